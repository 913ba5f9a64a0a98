/*
 * bob's Peer joins Lobby first, then amy's phone joins from the room list, and the two trade
 * messages through the room before amy leaves. Each step on the phone is checked from bob's side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;

/** Join a room (703) -> its tab; a member's message arrives; Write -> 500 to the room; Leave Room (704). */
public class RoomTalkTest {
	@Test
	public void talkInARoomThenLeaveIt() throws Exception {
		GatewayServer server = Phone.startServer();
		server.state.register("amy", "secret", "6101").activated = true;
		server.state.register("bob", "secret", "6102").activated = true;
		server.state.addRoom("Lobby", 25, null);
		Peer bob = new Peer("bob", "secret");
		bob.await(bob.send(Phone.packet(703, 1, "Lobby")), 1);
		Phone.loginAs("amy", "secret");
		Phone.menu("Open Chat Rooms");
		Phone.menuItems("Chat Rooms");
		Phone.pick("Lobby");
		ChatView lobby = Phone.waitChat("Lobby");
		// bob is told of amy's joining as a room message.
		Phone.awaitMessage(bob, "amy has entered");

		// Kind byte 3 addresses the room named in entry 4.
		bob.await(bob.send(Phone.packet(500, 1, (byte) 1, 2, "bob", 3, (byte) 3, 4, "Lobby", 6, (short) 1, 8, "hi amy")), 1);
		Phone.awaitChat(lobby, "bob: hi amy");
		Phone.command("Write");
		Phone.type("hello bob");
		Phone.command("Send");
		RecordSet message = Phone.awaitMessage(bob, "hello bob");
		assertEquals("amy in Lobby", message.getStringEntry((short) 2) + " in " + message.getStringEntry((short) 4));

		Phone.menu("Leave Room");
		Phone.waitScreen(10);
		Phone.awaitMessage(bob, "amy has left");
		// After amy leaves, bob is the only member left on the server.
		assertEquals(1, server.state.room("Lobby").members.size());
	}
}
