/*
 * Adds a mig33 user as a contact through the phone's menus against a local server. It first checks
 * that an empty username is refused, then that bob appears under Work and that bob's peer
 * connection receives a request naming amy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Add Contact, mig33, username, group -> 405 -> 402, listed; the user added gets a request (412). */
public class AddMig33ContactTest {
	@Test
	public void addedUnderTheGroupPicked() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		server.state.addGroup(amy, "Work");
		server.state.register("bob", "pw", "6102");
		Peer bob = new Peer("bob", "pw");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.menu("Add Contact");
		Phone.waitScreen(3);
		Phone.choose("mig33");
		Phone.waitScreen(4);
		Phone.choose("Continue");
		assertEquals("Error: mig33 Username is required.", Phone.dialog());
		Phone.command("Back");

		Phone.fill("mig33 Username", "bob");
		Phone.choose("Continue");
		// One step down selects Work rather than the first group, as the expected listing shows.
		Phone.keys(Canvas.DOWN);
		Phone.command("Finish");
		Phone.waitContacts(canvas, "Friends: Work: bob(1)");
		assertEquals("amy", bob.await(412).getStringEntry((short) 1));
	}
}
