package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.ImHandler;
import chatserver.State;

/** J43: Other IM → MSN → Sign In (206), an MSN contact added (405), the network drops (207), Sign Out (302). */
public class ImSignInTest {
	@Test
	public void signInDropAndSignOut() throws Exception {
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
		Phone.menu("Add Contact");
		Phone.choose("MSN");
		Phone.type("joe@hotmail.com");
		Phone.command("Continue");
		Phone.waitContacts(canvas, "Friends: Eve(1) joe@hotmail.com(99)");

		ImHandler.drop(server.state, "amy", "msn");
		assertEquals("MSN: You have been signed out of MSN: the network closed the connection.", Phone.dialog());
		Phone.waitContacts(canvas, "Friends:");
		Phone.command("Back");
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign In");
		Phone.waitContacts(canvas, "Friends: Eve(1) joe@hotmail.com(99)");
		Phone.menu("Other IM");
		Phone.pick("MSN");
		Phone.pick("Sign Out");
		Phone.menuItems("MSN");
		assertEquals("[]", server.state.imSignedIn.get(server.state.sessionOf(amy)).toString());
	}
}
