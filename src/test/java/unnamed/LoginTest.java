package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** J6: login with the challenge and hash, then the contact list. */
public class LoginTest {
	@Test
	public void loginShowsGroupsAndContacts() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		State.Contact bob = server.state.addContact(amy, amy.groups.get(0));
		bob.displayName = "Bob";
		bob.mobile = "6102";
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		assertEquals("Friends", canvas.contactList.getItem(1).getTitle());
		assertEquals("Bob", canvas.contactList.getItem(2).getSender());
	}
}
