/*
 * Walks the Create Room screen from the room list. An empty name gives an error dialog, Help?
 * opens a text pop-up and Close returns to the form, and a named room is then created with the
 * client landing in its chat. On the server the room is found under its lower-cased name, with amy
 * as its only admin and only member.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Create Room (11): empty name refused, Help? (7 -> 6 popup), then a name -> 705 -> in the new room. */
public class CreateRoomTest {
	@Test
	public void createRoomJoinsIt() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.register("amy", "secret", "6101").activated = true;
		server.state.addRoom("Lobby", 25, null);
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.menu("Open Chat Rooms");
		Phone.menuItems("Chat Rooms");
		Phone.pick("Create Room");
		Phone.waitScreen(11);
		Phone.choose("Create");
		assertEquals("Error: New room name is required.", Phone.dialog());
		Phone.command("Back");
		Phone.choose("Help?");
		Phone.waitScreen(12);
		assertTrue(Phone.labels(canvas.popupForm).startsWith("Type a name for your new room"));
		Phone.command("Close");
		Phone.waitScreen(11);
		Phone.fill("New room name", "Amys Den");
		Phone.choose("Create");
		Phone.awaitChat(Phone.waitChat("Amys Den"), "Amys Den: Welcome to Amys Den");
		State.Room den = server.state.room("amys den");
		assertEquals("[amy]", den.admins.toString());
		assertEquals(1, den.members.size());
	}
}
