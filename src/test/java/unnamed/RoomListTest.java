/*
 * Seven ten-seat rooms exist and bob's Peer sits in Room 2 while amy's phone pages through the
 * room list, joins Room 6 from the second page, returns to screen 10 and reopens the list. Once a
 * room is recent, the list changes from the first five rooms to the recent ones only.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;

/** Open Chat Rooms (700 with the recent rooms) -> More Rooms -> Next / Previous -> a room joined is recent; More Rooms starts at page 1. */
public class RoomListTest {
	@Test
	public void roomListPagesAndRecentRooms() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.register("amy", "secret", "6101").activated = true;
		server.state.register("bob", "secret", "6102").activated = true;
		for (int i = 1; i <= 7; i++)
			server.state.addRoom("Room " + i, 10, null);
		Peer bob = new Peer("bob", "secret");
		// bob joins Room 2 and waits for the type 1 answer, so the list shows it as 1/10.
		bob.await(bob.send(Phone.packet(703, 1, "Room 2")), 1);
		Phone.loginAs("amy", "secret");

		Phone.menu("Open Chat Rooms");
		// With no recent rooms the list shows five rooms, bob's Room 2 first, and three actions.
		assertEquals("Room 2 (1/10)|Room 1 (0/10)|Room 3 (0/10)|Room 4 (0/10)|Room 5 (0/10)|More Rooms|Search|Create Room|",
				Phone.menuItems("Chat Rooms"));
		Phone.pick("More Rooms");
		// More Rooms shows five rooms a page in name order, so seven rooms make two pages.
		assertEquals("Room 1 (0/10)|Room 2 (1/10)|Room 3 (0/10)|Room 4 (0/10)|Room 5 (0/10)|Next|",
				Phone.menuItems("Chat Rooms (1/2)"));
		Phone.pick("Next");
		assertEquals("Room 6 (0/10)|Room 7 (0/10)|Previous|", Phone.menuItems("Chat Rooms (2/2)"));
		Phone.pick("Previous");
		Phone.menuItems("Chat Rooms (1/2)");
		Phone.pick("Next");
		Phone.menuItems("Chat Rooms (2/2)");
		Phone.pick("Room 6");
		Phone.waitChat("Room 6");

		Phone.key(Canvas.LEFT);
		Phone.waitScreen(10);
		Phone.menu("Open Chat Rooms");
		// Now only the recent Room 6 is listed, with amy counted in it.
		assertEquals("Room 6 (1/10)|More Rooms|Search|Create Room|", Phone.menuItems("Chat Rooms"));
		Phone.pick("More Rooms"); // the first page again
		assertEquals("Room 1 (0/10)|Room 2 (1/10)|Room 3 (0/10)|Room 4 (0/10)|Room 5 (0/10)|Next|",
				Phone.menuItems("Chat Rooms (1/2)"));
	}
}
