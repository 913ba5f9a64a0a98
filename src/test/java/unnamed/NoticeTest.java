/*
 * An announcement queued with its flag set before login appears as a page (screen 48) right after
 * login. Later notices show as an Info dialog when the flag is false and as a page when it is
 * true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.ChatHandler;
import chatserver.GatewayServer;

/** The announcement at login (203 entries 3/4) as a page; server notices (5) as an Info dialog and as a page. */
public class NoticeTest {
	@Test
	public void announcementPageThenNotices() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.user(server, "alice", "6101");
		// Queued before the client connects, so it arrives as part of the login.
		ChatHandler.announce(server.state, "Welcome to the new mig33!", true);
		Phone.connectByTcp();
		Phone.choose("Login");
		Phone.waitScreen(15);
		Phone.fill("Username", "alice");
		Phone.fill("Password", "pw");
		Phone.choose("Login");
		Phone.waitScreen(48);
		assertEquals("mig33: Welcome to the new mig33!", Phone.pageText());
		Phone.command("Close");
		Phone.waitScreen(10);

		// Sent to the logged-in session: false here gives a dialog, and true in the next notice
		// gives a page.
		ChatHandler.notice(server.state, "The server restarts at 2am.", false);
		assertEquals("Info: The server restarts at 2am.", Phone.dialog());
		Phone.command("Continue");
		ChatHandler.notice(server.state, "New chat rooms are open.", true);
		Phone.waitScreen(48);
		assertEquals("mig33: New chat rooms are open.", Phone.pageText());
	}
}
