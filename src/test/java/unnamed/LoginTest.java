/*
 * Drives a fresh client through login against a server holding amy with one group and the contact
 * Bob. The phone connects by TCP, and the login form is sent three times: first with no password,
 * then with a wrong one, then with the right one. amy is never marked activated, so the activation
 * screen (41) comes before the contact list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Login mistakes, then login through the activation screen to the contact list. */
public class LoginTest {
	@Test
	public void loginShowsGroupsAndContacts() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		State.Contact bob = server.state.addContact(amy, server.state.addGroup(amy, "Friends"));
		bob.displayName = "Bob";
		bob.mobile = "6102";
		ChatCanvas canvas = Phone.connectByTcp();
		Phone.choose("Login");
		Phone.fill("Username", "amy");
		Phone.choose("Login");
		assertEquals("Error: Password is required.", Phone.dialog());
		Phone.command("Back");
		Phone.fill("Password", "wrong");
		Phone.choose("Login");
		assertTrue(Phone.dialog().startsWith("Error: Incorrect"));
		Phone.command("Back");
		Phone.fill("Password", "secret");
		Phone.choose("Login");
		Phone.waitScreen(41);
		Phone.choose("Remind me later");
		Phone.waitScreen(10);
		// Rows 1 and 2 are the group title and then its single contact.
		assertEquals("Friends", canvas.contactList.getItem(1).getTitle());
		assertEquals("Bob", canvas.contactList.getItem(2).getDisplayName());
	}
}
