/*
 * With the server's mail switch on, a mail that bob sends before alice logs in shows as one unread
 * mail. alice then mails carol, who has no session, and the server stores that text as carol's
 * first mail. Opening the Mail row shows bob's mail as a page, and the unread count then has to
 * reach zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** With mail on (203 entry 13), Send Mail to an offline contact (500 type 9); the Mail row's Open Mail page. */
public class MailTest {
	@Test
	public void sendMailAndOpenMail() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.mailEnabled = true;
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		State.User carol = Phone.user(server, "carol", "6103");
		Phone.contact(server, alice, "Carol", "carol", null);
		// The Peer signs bob in and sends type 9, a mail, so it is waiting when alice logs in.
		new Peer("bob", "pw").message(9, "bob", "alice", "Dinner at 7?");
		ChatCanvas canvas = Phone.loginAs("alice", "pw");
		assertEquals(1, ChatCanvas.unreadMailCount); // "Mail (1)"

		Phone.focusContact("Carol"); // offline
		Phone.menu("Send Mail");
		Phone.type("Lunch on Friday?");
		Phone.command("Continue");
		assertEquals("Send Mail: Your mail to carol has been sent.", Phone.dialog());
		assertEquals("Lunch on Friday?", server.state.mailOf(carol).get(0).text);
		Phone.command("Continue");

		Phone.press(Canvas.KEY_NUM1); // the top of the list, then the Mail row
		Phone.key(Canvas.DOWN);
		assertEquals("the Mail row", 4, canvas.contactList.getItem(canvas.contactList.getSelectedIndex()).getKind());
		Phone.menu("Open Mail");
		String page = Phone.pageText();
		assertTrue(page, page.startsWith("Mail (1):") && page.contains("From bob") && page.contains("Dinner at 7?"));
		// until polls for up to Phone.TIMEOUT (20000 ms) for the count to reach zero, and fails
		// the test otherwise.
		Phone.until("the mail read", () -> ChatCanvas.unreadMailCount == 0);
	}
}
