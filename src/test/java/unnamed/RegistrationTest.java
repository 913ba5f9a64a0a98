/*
 * Connects by TCP and registers a new user through the registration form, first without and then
 * with the terms agreed, and checks the server stored the mobile number. Logging in afterwards
 * must carry the new username.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;

/** Registration (its Help?: 7 -> 6, popup 36), then login with the new credentials. */
public class RegistrationTest {
	@Test
	public void registeredUserLogsInWithNewCredentials() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.connectByTcp();
		Phone.choose("Registration");
		Phone.waitScreen(30);
		Phone.choose("Help?");
		Phone.waitScreen(36);
		// The popup's labels come joined with '|', replaced by spaces to read as one sentence.
		String help = Phone.labels(((ChatCanvas) Phone.current()).popupForm).replace('|', ' ');
		assertTrue(help, help.startsWith("Username: 3 to 20 letters"));
		Phone.command("Close");
		Phone.waitScreen(30);
		Phone.fill("Username", "newbie");
		Phone.fill("Password", "pw1234");
		Phone.fill("Mobile Number", "61400111222");
		// Stops on the first item of type 6; Edit there gives the terms error on Submit, while
		// Edit one item UP gives success.
		while (Phone.form().getItemType(Phone.form().getSelectedIndex()) != 6)
			Phone.key(Canvas.DOWN);
		Phone.command("Edit");
		Phone.choose("Submit");
		assertEquals("Error: You must agree to the terms and conditions.", Phone.dialog());
		Phone.command("Back");
		Phone.key(Canvas.UP);
		Phone.command("Edit");
		Phone.choose("Submit");
		assertTrue(Phone.dialog(), Phone.dialog().startsWith("Success:"));
		assertEquals("61400111222", server.state.user("newbie").mobile);
		Phone.command("Continue");
		Phone.waitScreen(15);
		Phone.choose("Login");
		Phone.waitScreen(41);
		// credentials[0] holds the username the login used.
		assertEquals("newbie", MessageDispatcher.credentials[0]);
	}
}
