/*
 * amy's phone opens the room list, reaches the search form at screen 34 and reads its help. It
 * searches first for a name no room has, then for a part shared by six of the seven rooms, and
 * pages through the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;

/** Search (34): Help? (7 -> 6 popup), a name no room has ("No chat rooms found."), a part of names, Next. */
public class RoomSearchTest {
	@Test
	public void searchFindsRoomsByName() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.register("amy", "secret", "6101").activated = true;
		server.state.addRoom("Teens", 25, null);
		for (int i = 1; i <= 6; i++)
			server.state.addRoom("Lobby " + i, 10, null);
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.menu("Open Chat Rooms");
		Phone.menuItems("Chat Rooms");
		Phone.pick("Search");
		Phone.waitScreen(34);
		Phone.choose("Help?");
		// The help popup is screen 35, and Close returns to the form at 34.
		Phone.waitScreen(35);
		assertTrue(Phone.labels(canvas.popupForm).startsWith("Type a part of the room's name"));
		Phone.command("Close");
		Phone.waitScreen(34);
		Phone.fill("Room Name", "zzz");
		Phone.choose("Search");
		assertEquals("Error: No chat rooms found.", Phone.dialog());
		// Back returns to the room list, not the form, so Search is picked again.
		Phone.command("Back");
		Phone.menuItems("Chat Rooms");
		Phone.pick("Search");
		Phone.waitScreen(34);
		// Lowercase "lobby" matches the "Lobby n" names regardless of case, while Teens is left
		// out.
		Phone.fill("Room Name", "lobby");
		Phone.choose("Search");
		assertEquals("Lobby 1 (0/10)|Lobby 2 (0/10)|Lobby 3 (0/10)|Lobby 4 (0/10)|Lobby 5 (0/10)|Next|",
				Phone.menuItems("Chat Rooms (1/2)"));
		Phone.pick("Next"); // pages through what was searched
		assertEquals("Lobby 6 (0/10)|Previous|", Phone.menuItems("Chat Rooms (2/2)"));
	}
}
