/*
 * Manages groups from the group row that one DOWN focuses. Deleting the only group is refused,
 * then a group is added, renamed and deleted. The server's list is checked after the rename, where
 * the new group sits at index 1 after the default one, and again after the delete.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Add Group (408 -> 401), Rename Group (410), Delete Group (409); the last group is not deleted. */
public class GroupsTest {
	@Test
	public void addRenameAndDeleteGroups() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.keys(Canvas.DOWN);
		Phone.menu("Delete Group");
		assertEquals("Warning: You must have at least one group.", Phone.dialog());
		Phone.command("Back"); // back to the group's menu
		Phone.pick("Add Group");
		Phone.type("Work");
		Phone.command("Continue");
		Phone.waitContacts(canvas, "Friends: Work:");
		Phone.waitIdle(canvas);
		Phone.menu("Rename Group");
		Phone.type("Office");
		Phone.command("Continue");
		Phone.waitContacts(canvas, "Friends: Office:");
		assertEquals("Office", amy.groups.get(1).name);
		Phone.waitIdle(canvas);
		Phone.menu("Delete Group");
		Phone.command("Continue");
		Phone.waitContacts(canvas, "Friends:");
		assertEquals(1, amy.groups.size());
	}
}
