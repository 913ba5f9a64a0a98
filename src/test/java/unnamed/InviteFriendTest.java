/*
 * Fills in the Invite Friend form with a mobile number, keeps the name already filled in, and
 * submits. The client must show a success dialog naming the number, and the server's first SMS log
 * entry must be the invitation to that number, naming alice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;

/** Invite Friend (23): Mobile Number, Your name -> 900 -> "Success". */
public class InviteFriendTest {
	@Test
	public void inviteFriendBySms() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.user(server, "alice", "6101");
		Phone.loginAs("alice", "pw");
		Phone.menu("Invite Friend");
		Phone.waitScreen(23);
		Phone.fill("Mobile Number", "61400000009");
		Phone.choose("Invite Friend"); // Your name: alice, as given
		assertEquals("Success: Your invitation has been sent to 61400000009.", Phone.dialog());
		assertEquals("61400000009: alice invites you to join mig33, chat from your mobile phone: http://portal.example",
				server.state.smsLog.get(0));
	}
}
