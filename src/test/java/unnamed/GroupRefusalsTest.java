/*
 * Collapses a group that holds a contact, then checks that Delete Group is refused with a warning
 * and that both the list and the server stay unchanged. The contact is put in the first group,
 * Friends; one DOWN focuses that group's row before Collapse, and the "+" after Friends in the
 * list text marks it as collapsed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The group refusals: a group with contacts, even collapsed (hidden) ones, is not deleted. */
public class GroupRefusalsTest {
	@Test
	public void groupWithHiddenContactsKept() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		server.state.addGroup(amy, "Work");
		State.Contact dave = server.state.addContact(amy, amy.groups.get(0));
		dave.displayName = "Dave";
		dave.mobile = "61400000004";
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.keys(Canvas.DOWN);
		Phone.menu("Collapse");
		Phone.waitContacts(canvas, "Friends+: Work:");
		Phone.menu("Delete Group");
		assertEquals("Warning: Group must be empty and must not contain hidden contacts.", Phone.dialog());
		Phone.command("Back");
		// The first Back closes the dialog and returns to the group's menu; the second leaves that
		// menu.
		Phone.command("Back");
		assertEquals("Friends+: Work:", Phone.contacts(canvas));
		assertEquals(2, amy.groups.size());
	}
}
