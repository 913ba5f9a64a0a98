/*
 * Five Peers register and log in; four join Lobby and dave then logs out, leaving eve outside.
 * bob's room message must reach amy and carol, and a group chat amy makes must carry carol's
 * message to amy and bob, while eve's tries are refused. After a ping round, the unread queues
 * show no copy where none belongs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import chatserver.GatewayServer;

/** The rule rooms and group chats rest on: a room's or group chat's message reaches every member, and only them. */
public class RoomMessageTest {
	/**
	 * Builds a 500 record: entry 2 the sender, entry 3 the kind byte (3 for a room, 2 for a group
	 * chat below), entry 4 the room name or group chat id, entry 8 the text.
	 */
	static RecordSet message(String from, int kind, String to, String text) {
		return Phone.packet(500, 1, (byte) 1, 2, from, 3, (byte) kind, 4, to, 6, (short) 1, 8, text);
	}

	@Test
	public void messageReachesEveryMember() throws Exception {
		GatewayServer server = Phone.startServer();
		String[] names = {"amy", "bob", "carol", "dave", "eve"};
		Peer[] peers = new Peer[names.length];
		server.state.addRoom("Lobby", 25, null);
		for (int i = 0; i < names.length; i++) {
			server.state.register(names[i], "secret", "610" + i).activated = true;
			peers[i] = new Peer(names[i], "secret");
		}
		Peer amy = peers[0], bob = peers[1], carol = peers[2], dave = peers[3], eve = peers[4];
		// Peers 0 to 3 join Lobby; eve, at index 4, stays out.
		for (int i = 0; i < 4; i++)
			peers[i].await(peers[i].send(Phone.packet(703, 1, "Lobby")), 1);
		dave.await(dave.send(Phone.packet(300)), 1); // logged out: out of the room

		bob.await(bob.send(message("bob", 3, "Lobby", "hi room")), 1);
		assertEquals("bob", Phone.awaitMessage(amy, "hi room").getStringEntry((short) 2));
		assertEquals("bob", Phone.awaitMessage(carol, "hi room").getStringEntry((short) 2));
		// eve's send is answered by type 0, whose entry 2 holds the refusal.
		assertEquals("You are not in the chat room Lobby.", eve.await(eve.send(message("eve", 3, "Lobby", "me too")), 0)
				.getStringEntry((short) 2));

		// amy asks with 751 for a group chat with bob and carol; the 750 reply's entry 1 is the
		// chat's id, used as the destination below, and bob is told with amy as entry 2.
		String chat = amy.await(amy.send(Phone.packet(751, 1, "bob", 2, "carol")), 750).getStringEntry((short) 1);
		assertEquals("amy", bob.await(750).getStringEntry((short) 2));
		carol.await(carol.send(message("carol", 2, chat, "hi group")), 1);
		assertEquals(chat, Phone.awaitMessage(amy, "hi group").getStringEntry((short) 4));
		Phone.awaitMessage(bob, "hi group");
		assertEquals("You are not in this group chat.", eve.await(eve.send(message("eve", 2, chat, "me too")), 0)
				.getStringEntry((short) 2));

		for (Peer peer : peers) // everything sent has arrived once each answers a ping
			peer.await(peer.send(Phone.packet(2)), 3);
		// The trailing '|' matches a whole text: senders get no copy of their own message, and
		// dave, logged out, none of the room's.
		assertFalse(Phone.unreadTexts(bob).contains("hi room|"));
		assertFalse(Phone.unreadTexts(carol).contains("hi group|"));
		assertFalse(Phone.unreadTexts(dave).contains("hi room|"));
		assertFalse(Phone.unreadTexts(eve).contains("hi "));
	}
}
