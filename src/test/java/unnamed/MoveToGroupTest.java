/*
 * Moves Dave from amy's first group to Work through the menu. It checks both the redrawn contact
 * list and the group id the server holds for Dave.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Move to Group, pick the group, Finish -> 411 -> the contact under the new group. */
public class MoveToGroupTest {
	@Test
	public void contactMoved() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		State.Group work = server.state.addGroup(amy, "Work");
		// amy.groups.get(0) is her first group, which the expected list shows as Friends.
		State.Contact dave = server.state.addContact(amy, amy.groups.get(0));
		dave.displayName = "Dave";
		dave.mobile = "61400000004";
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		// Two DOWNs move the selection to Dave's row before the menu opens.
		Phone.keys(Canvas.DOWN, Canvas.DOWN);
		Phone.menu("Move to Group");
		Phone.keys(Canvas.DOWN);
		Phone.command("Finish");
		// waitContacts polls, because the list is redrawn only after the server answers the move.
		Phone.waitContacts(canvas, "Friends: Work: Dave(99)");
		assertEquals(work.id, dave.groupId);
	}
}
