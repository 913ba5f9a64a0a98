/*
 * Logs an activated user in and stops the server under the running client. It expects the
 * lost-connection dialog, whose Back leads to the login screen (15).
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The server goes away: "Connection to server is lost", Back, Login. */
public class LostConnectionTest {
	@Test
	public void lostConnectionLeadsBackToLogin() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		Phone.loginAs("amy", "secret");
		server.stop();
		assertTrue(Phone.dialog().indexOf("Connection to server is lost") >= 0);
		Phone.command("Back");
		Phone.waitScreen(15);
	}
}
