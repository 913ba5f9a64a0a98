/*
 * Opens a chat with bob while his Peer holds a session, then ends that session on the server. Once
 * the chat shows an Info line, alice sends a message. The server's refusal is expected as an Error
 * line directly after alice's own line.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The server refuses a message (0): its text is an error line in that chat. */
public class MessageErrorTest {
	@Test
	public void refusedMessageShowsErrorLine() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		State.User bob = Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		// The Peer is not kept; constructing it signs bob in, so Bob is online when alice opens
		// the chat.
		new Peer("bob", "pw");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		ChatView chat = Phone.tab(0);
		server.state.endSession(server.state.sessionOf(bob), "logged out"); // bob signs out
		// Waiting for the Info line makes the client see bob go offline before the message is
		// sent.
		Phone.until("bob offline", () -> Phone.chatText(chat).contains("Info:"));
		Phone.command("Write");
		Phone.type("are you there?");
		Phone.command("Send");
		Phone.until("the error line", () -> Phone.chatText(chat).contains("Error"));
		assertTrue(Phone.chatText(chat), Phone.chatText(chat).endsWith("alice: are you there?\nError: bob is offline. Your message was not delivered."));
	}
}
