/*
 * Logs an unactivated user in against a local gateway server. It checks that Send SMS and Make
 * Call both answer with the activation notice, then enters the code the server holds and checks
 * that Send SMS now opens its message box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** SMS and calls need an activated account; after activation (204) they open. */
public class ActivationRuleTest {
	@Test
	public void smsAndCallsWaitForActivation() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "pw", "6101");
		// Gives amy the pending code that is typed in later on the activation screen.
		server.state.newActivationCode(amy);
		ChatCanvas canvas = Phone.connectByTcp();
		Phone.choose("Login");
		Phone.waitScreen(15);
		Phone.fill("Username", "amy");
		Phone.fill("Password", "pw");
		Phone.choose("Login");
		Phone.waitScreen(41);
		// Skipping activation here leaves the account unactivated, so both menu entries below are
		// still refused.
		Phone.choose("Remind me later");
		Phone.waitScreen(10);

		Phone.menu("Send SMS");
		assertEquals("Info: You need to activate your account first.", Phone.menuText(canvas.confirmDialog));
		Phone.command("Back"); // to the menu
		Phone.pick("Make Call");
		assertEquals("Info: You need to activate your account first.", Phone.menuText(canvas.confirmDialog));
		// Continue on this notice, unlike Back, leads straight to the activation screen.
		Phone.command("Continue"); // to the activation screen
		Phone.waitScreen(41);
		Phone.choose("Enter Code");
		Phone.type(amy.activationCode);
		Phone.command("Continue");
		assertEquals("Success: Your account has been activated.", Phone.dialog());
		Phone.command("Continue");
		Phone.waitScreen(10);
		Phone.menu("Send SMS");
		Phone.textBox("SMS Message:");
	}
}
