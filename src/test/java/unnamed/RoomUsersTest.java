/*
 * amy admins Lobby, where bob's and carol's Peers sit, and opens it on her phone. Three menus
 * built from the room's users then start a private chat with bob, kick carol and ask for bob's
 * profile page. The last is checked from the records the canvas sends, captured by recordRequests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The room's users (707 -> 708, admins marked) for Private Chat, Kick User (706) and View User's Profile. */
public class RoomUsersTest {
	@Test
	public void roomUsersMenus() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		server.state.register("bob", "secret", "6102").activated = true;
		server.state.register("carol", "secret", "6103").activated = true;
		// Passing amy as the third argument makes her the room's admin, listed as "(Admin)".
		server.state.addRoom("Lobby", 25, amy);
		Peer bob = new Peer("bob", "secret"), carol = new Peer("carol", "secret");
		bob.await(bob.send(Phone.packet(703, 1, "Lobby")), 1);
		carol.await(carol.send(Phone.packet(703, 1, "Lobby")), 1);
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.menu("Open Chat Rooms");
		Phone.menuItems("Chat Rooms");
		Phone.pick("Lobby");
		Phone.waitChat("Lobby");

		Phone.menu("Private Chat");
		// The list starts with Enter Username and ends with amy, marked Admin.
		assertEquals("Enter Username|bob|carol|amy (Admin)|", Phone.menuItems("Private Chat"));
		Phone.pick("bob");
		Phone.waitChat("bob");
		// LEFT goes from bob's tab back to Lobby's.
		Phone.key(Canvas.LEFT);
		Phone.waitChat("Lobby");

		Phone.menu("Kick User");
		Phone.menuItems("Kick User");
		Phone.pick("carol");
		Phone.awaitMessage(carol, "You have been kicked out of the room by amy");
		// bob, still in the room, is told of carol's kick.
		Phone.awaitMessage(bob, "carol has been kicked out by amy");

		Vector sent = Phone.recordRequests(canvas);
		Phone.menu("View User's Profile");
		// carol, kicked, is gone from the list.
		assertEquals("bob|amy (Admin)|", Phone.menuItems("View User's Profile"));
		Phone.pick("bob");
		// sent fills as the canvas sends; this polls every 50 ms until it holds two records or
		// Phone.TIMEOUT passes.
		long end = System.currentTimeMillis() + Phone.TIMEOUT;
		while (sent.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		RecordSet profile = (RecordSet) sent.elementAt(1); // after 707: 910 type 2, the profile page's address
		assertEquals("910 2 bob",
				profile.getId() + " " + profile.getByteEntry((short) 1) + " " + profile.getStringEntry((short) 2));
	}
}
