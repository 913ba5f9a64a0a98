package unnamed;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/**
 * A contact on several networks shows the presence of the first one online: mig33, MSN, Yahoo!, AIM. One only on
 * MSN is not listed while MSN is not signed in.
 */
public class SeveralNetworksTest {
	@Test
	public void firstNetworkOnlineShown() throws Exception {
		GatewayServer server = Phone.startServer();
		State state = server.state;
		State.User amy = state.register("amy", "secret", "6101");
		amy.activated = true;
		state.register("bob", "pw", "6102");
		State.Contact bob = state.addContact(amy, amy.groups.get(0));
		bob.displayName = bob.username = "bob";
		bob.msn = "bob@hotmail.com";
		// Eve is only on MSN; she is online there but must still not be listed.
		Phone.contact(server, amy, "Eve", null, null).msn = "eve@hotmail.com";
		state.setImPresence("msn", "eve@hotmail.com", State.ONLINE);
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		// No network reports bob yet, so he shows 99.
		Phone.waitContacts(canvas, "Friends: bob(99)");
		state.setImPresence("msn", "bob@hotmail.com", State.AWAY);
		Phone.waitContacts(canvas, "Friends: bob(4)");
		Peer peer = new Peer("bob", "pw");
		// Once bob signs in on mig33, its presence wins over MSN's away.
		Phone.waitContacts(canvas, "Friends: bob(1)");
		peer.send(PresenceOfOthersTest.presence(State.BUSY));
		Phone.waitContacts(canvas, "Friends: bob(3)");
		peer.send(PresenceOfOthersTest.presence(State.OFFLINE));
		// With mig33 offline, the MSN presence (away, 4) is shown again.
		Phone.waitContacts(canvas, "Friends: bob(4)");
		state.setImPresence("msn", "bob@hotmail.com", State.OFFLINE);
		// With every network offline, bob shows 99 again.
		Phone.waitContacts(canvas, "Friends: bob(99)");
	}
}
