package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.ImHandler;
import chatserver.State;

/**
 * MSN and AIM ticked on the Login screen sign in once each (206), and only their chats are offered; an MSN
 * contact added (405); the network drops (207); sign-ins list only the online contacts ("Show offline contacts"
 * off); Sign Out (302, then 207) takes the network's contacts off.
 */
public class ImSignInTest {
	@Test
	public void signInDropAndSignOut() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = Phone.user(server, "amy", "6101");
		server.state.setImAccount(amy, "msn", "amy@hotmail.com", "pw");
		server.state.setImAccount(amy, "aim", "amyaim", "pw");
		Phone.contact(server, amy, "Eve", null, null).msn = "eve@hotmail.com";
		Phone.contact(server, amy, "Kai", null, null).msn = "kai@hotmail.com"; // offline on MSN
		State.Contact fay = Phone.contact(server, amy, "Fay", null, null);
		fay.msn = "fay@hotmail.com";
		// Fay is also on Yahoo!, which is not ticked, so no Yahoo! chat may be offered.
		fay.yahoo = "fay_y";
		fay.aim = "fayaim";
		server.state.setImPresence("msn", "eve@hotmail.com", State.ONLINE);
		server.state.setImPresence("msn", "fay@hotmail.com", State.ONLINE);
		server.state.setImPresence("yahoo", "fay_y", State.ONLINE);
		server.state.setImPresence("aim", "fayaim", State.ONLINE);
		Vector sent = Phone.loginTicking("amy", "pw", "MSN", "AIM");
		ChatCanvas canvas = (ChatCanvas) Phone.current();
		Phone.until("AIM signed in", () -> ChatCanvas.aimChatEnabled);
		Phone.waitIdle(canvas);
		// "23" means MSN, then AIM, each signed in once even though Fay is on both.
		assertEquals("MSN 2, AIM 3, once each", "23", Phone.signIns(sent));
		Phone.waitContacts(canvas, "Friends: Eve(1) Fay(1)");
		Phone.focusContact("Fay");
		Phone.menu("Chat");
		// menuItems ends each item with '|'.
		assertEquals("MSN chat|AIM chat|", Phone.menuItems("Chat"));
		Phone.command("Back"); // to the contact's Menu

		Phone.pick("Add Contact");
		Phone.choose("MSN");
		Phone.type("joe@hotmail.com");
		Phone.command("Continue");
		// The added MSN contact is listed at once, at status 99.
		Phone.waitContacts(canvas, "Friends: Eve(1) Fay(1) joe@hotmail.com(99)");

		ImHandler.drop(server.state, "amy", "msn");
		// A drop by the network has its own wording, apart from the one for Sign Out.
		assertEquals("MSN: You have been signed out of MSN: the network closed the connection.", Phone.dialog());
		// Eve is only on MSN and leaves the list; Fay stays through AIM.
		Phone.waitContacts(canvas, "Friends: Fay(1)");
		Phone.command("Back");
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign In");
		Phone.waitContacts(canvas, "Friends: Eve(1) Fay(1)"); // joe and Kai, offline on MSN, are left out
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign Out");
		assertEquals("MSN: You have signed out of MSN.", Phone.dialog());
		Phone.waitContacts(canvas, "Friends: Fay(1)");
		// After the MSN sign-out, only AIM is left signed in for this session on the server.
		assertEquals("[aim]", server.state.imSignedIn.get(server.state.sessionOf(amy)).toString());
	}
}
