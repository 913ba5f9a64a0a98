package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Set Presence -> 600 -> the users who have this one as a contact see it (404). */
public class SetPresenceTest {
	@Test
	public void otherUsersSeeTheNewPresence() throws Exception {
		GatewayServer server = Phone.startServer();
		State state = server.state;
		state.register("amy", "secret", "6101").activated = true;
		State.User bob = state.register("bob", "pw", "6102");
		// Amy is on bob's contact list, so amy's presence changes reach bob.
		State.Contact amy = state.addContact(bob, bob.groups.get(0));
		amy.displayName = amy.username = "amy";
		Peer peer = new Peer("bob", "pw");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		// Amy's login itself first shows bob that she is online.
		assertEquals(State.ONLINE, peer.await(404).getByteEntry((short) 2).byteValue());

		Phone.menu("Set Presence");
		Phone.pick("Away");
		// The 404 that follows the Away choice.
		RecordSet seen = peer.await(404);
		assertEquals(amy.id, seen.getIntEntry((short) 1).intValue());
		assertEquals(State.AWAY, seen.getByteEntry((short) 2).byteValue());
		Phone.waitIdle(canvas);
		// After the change, the client is back on screen 10.
		assertEquals(10, ChatCanvas.currentScreen);
	}
}
