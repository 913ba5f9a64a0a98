/*
 * Deletes the only contact from the contact list and checks that the server dropped it. The
 * contact sits in amy's first group, so two DOWN presses move focus past that group's row onto the
 * contact; after Continue the list shows the group with no entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Menu, Delete Contact, Continue -> 406 -> gone. */
public class DeleteContactTest {
	@Test
	public void contactDeleted() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		server.state.addContact(amy, amy.groups.get(0)).displayName = "Dave";
		amy.contacts.get(0).mobile = "61400000004";
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.keys(Canvas.DOWN, Canvas.DOWN);
		Phone.menu("Delete Contact");
		Phone.command("Continue");
		Phone.waitContacts(canvas, "Friends:");
		assertEquals(0, amy.contacts.size());
	}
}
