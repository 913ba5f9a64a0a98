/*
 * Logs an unactivated user in, resends the code with a new mobile number and enters the code the
 * server holds. It then checks activation on both the server record and the phone, and that the
 * number was stored.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Resend Code (205) back to the activation screen, then Enter Code (204): the account is activated. */
public class ActivationTest {
	@Test
	public void resentCodeActivatesTheAccount() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		Phone.connectByTcp();
		Phone.choose("Login");
		Phone.fill("Username", "amy");
		Phone.fill("Password", "secret");
		Phone.choose("Login");
		Phone.waitScreen(41);
		Phone.choose("Resend Code");
		Phone.waitScreen(40);
		// The number typed here must reach the server's record, as the last assertion checks.
		Phone.fill("Mobile Number", "61400000109");
		Phone.choose("Continue");
		Phone.waitScreen(41);
		Phone.choose("Enter Code");
		Phone.type(amy.activationCode);
		Phone.command("Continue");
		assertTrue(Phone.dialog().startsWith("Success:"));
		assertTrue(amy.activated && ChatCanvas.accountActivated);
		assertTrue(amy.mobile.equals("61400000109"));
	}
}
