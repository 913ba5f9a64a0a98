package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.ImHandler;
import chatserver.State;

/** Private chat with an MSN contact: Eve writes on MSN (500 type 4); MSN chat, Write, Send to her MSN id; refused once signed out. */
public class ImChatTest {
	@Test
	public void chatWithMsnContact() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = Phone.user(server, "amy", "6101");
		server.state.setImAccount(amy, "msn", "amy@hotmail.com", "pw");
		Phone.contact(server, amy, "Eve", null, null).msn = "eve@hotmail.com";
		server.state.setImPresence("msn", "eve@hotmail.com", State.ONLINE);
		ChatCanvas canvas = Phone.loginAs("amy", "pw");
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign In");
		Phone.waitIdle(canvas);
		// Eve on the list shows the MSN sign-in is done before her message arrives.
		Phone.waitContacts(canvas, "Friends: Eve(1)");
		ImHandler.receive(server.state, "amy", "msn", "eve@hotmail.com", "hi amy"); // after the sign-in's 402s
		ChatView chat = Phone.tab(0);
		Phone.awaitChat(chat, "Eve: hi amy");
		Phone.focusContact("Eve");
		Phone.menu("Chat"); // MSN chat, the only one: its tab
		Phone.waitScreen(6);
		Phone.command("Write");
		Phone.type("hi eve");
		Phone.command("Send");
		Phone.waitScreen(6);
		// LEFT leaves the chat for the list, where Other IM is in the Menu. RIGHT later goes back
		// to screen 6.
		Phone.key(Canvas.LEFT);
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign Out"); // after the message: the client sends its requests in turn
		// The sign-out's dialog is awaited, so the second message goes after the sign-out.
		Phone.dialog();
		Phone.command("Back");
		Phone.key(Canvas.RIGHT);
		Phone.waitScreen(6);
		Phone.command("Write");
		Phone.type("still there?");
		Phone.command("Send");
		Phone.until("the error line", () -> Phone.chatText(chat).contains("Error"));
		String text = Phone.chatText(chat);
		// Only one Error line is allowed: the first message, sent while signed in, went through.
		assertTrue(text, text.trim().startsWith("Eve: hi amy\namy: hi eve\n")
				&& text.endsWith("amy: still there?\nError: You are not signed in to MSN.") && text.indexOf("Error") == text.lastIndexOf("Error"));
	}
}
