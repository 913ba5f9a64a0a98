/*
 * Adds a contact by mobile number with a display name. It checks that the phone lists the contact
 * under Work, and that the server stored the number and Work's group id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Add Contact, Mobile Number, number, display name, group -> 405 -> 402, listed. */
public class AddMobileContactTest {
	@Test
	public void mobileContactListed() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		State.Group work = server.state.addGroup(amy, "Work");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.menu("Add Contact");
		Phone.waitScreen(3);
		Phone.choose("Mobile Number");
		Phone.type("61400000004");
		Phone.command("Continue");
		// Typing only once a TextBox titled Display Name is current keeps the name from going into
		// the number box.
		while (!(Phone.current() instanceof TextBox) || !((TextBox) Phone.current()).getTitle().equals("Display Name"))
			Thread.sleep(20); // the emulator shows the next text box a little later
		Phone.type("Dave");
		Phone.command("Continue");
		Phone.waitScreen(3);
		Phone.keys(Canvas.DOWN);
		Phone.command("Finish");
		// The contact is listed by the display name typed in, not by its number.
		Phone.waitContacts(canvas, "Friends: Work: Dave(99)");
		assertEquals("61400000004", amy.contacts.get(0).mobile);
		assertEquals(work.id, amy.contacts.get(0).groupId);
	}
}
