/*
 * Sends messages from a contact and from a stranger through peer connections. It checks that each
 * sender gets one tab, named by the contact's display name or the username, and that new messages
 * mark a tab dirty. It also checks that opening the chat selects and clears the sender's tab, and
 * that later messages keep it clean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The rule private chat rests on: which tab an incoming message (500) lands in. */
public class ChatTabTest {
	@Test
	public void messagesLandInTheirSendersTab() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.user(server, "carol", "6103");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		Peer bob = new Peer("bob", "pw"), carol = new Peer("carol", "pw");
		ChatCanvas canvas = Phone.loginAs("alice", "pw");

		bob.message(1, "bob", "alice", "hi");
		// Tab 0 is the first tab opened, here by bob's message.
		ChatView bobTab = Phone.tab(0);
		assertEquals("a contact's tab has the contact's name", "Bob: hi", Phone.chatText(bobTab));
		assertTrue(bobTab.isDirty());
		bob.message(1, "bob", "alice", "are you there?");
		carol.message(1, "carol", "alice", "hello");
		// carol's message opens a second tab instead of joining bob's.
		ChatView carolTab = Phone.tab(1);
		assertEquals("a stranger's tab has the username", "carol: hello", Phone.chatText(carolTab));
		assertEquals("the same sender, the same tab", "Bob: hi\nBob: are you there?", Phone.chatText(bobTab));

		Phone.focusContact("Bob"); // Chat with Bob opens the tab he wrote in
		Phone.menu("Chat");
		Phone.waitScreen(6);
		// Index 0 is bob's tab, so Chat reuses it instead of opening another.
		assertEquals(0, canvas.chatManager.getSelected());
		assertFalse(bobTab.isDirty());
		assertEquals(carolTab, Phone.tab(1));
		bob.message(1, "bob", "alice", "yes");
		// Polls because the message arrives over the connection asynchronously.
		Phone.until("bob's third line", () -> Phone.chatText(bobTab).endsWith("Bob: yes"));
		assertFalse("the open tab does not blink", bobTab.isDirty());
	}
}
