package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;

/**
 * The rule the room list rests on: the rooms chosen are kept on the phone (RMS "frms", once each, MicroEmulator enumerates the
 * newest first) and sent with 700; the list shows those the server still has.
 */
public class RecentRoomsTest {
	@Test
	public void recentRoomsListed() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.register("amy", "secret", "6101").activated = true;
		for (int i = 1; i <= 6; i++)
			server.state.addRoom("Room " + i, 10, null);
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		for (String room : new String[] {"Room 1", "Room 5", "Room 3", "Room 1", "Gone"}) // as choosing rooms does
			canvas.addRecentItem(room);
		Phone.menu("Open Chat Rooms");
		assertEquals("Room 3 (0/10)|Room 5 (0/10)|Room 1 (0/10)|More Rooms|Search|Create Room|", Phone.menuItems("Chat Rooms"));
	}
}
