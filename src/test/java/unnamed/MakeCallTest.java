/*
 * Calls a contact that has a mobile number only. The Make Call form (17) takes its destination
 * from the contact and its origin from alice's own number. Continue on Call Now opens a confirm
 * dialog, and its Continue gives the Success dialog before the list returns. A second Make Call
 * opens Help? on screen 18, whose Close goes back to the form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Make Call (17): the numbers, Call Now -> 800 -> Confirm -> Continue -> 800 -> "Success"; Help? -> 7 -> popup. */
public class MakeCallTest {
	@Test
	public void callContactThenHelp() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101234");
		Phone.contact(server, alice, "Dave", null, "61400000004");
		ChatCanvas canvas = Phone.loginAs("alice", "pw");
		Phone.focusContact("Dave");
		Phone.menu("Make Call");
		Phone.waitScreen(17);
		assertEquals("61400000004", canvas.currentForm.getItemValue(1)); // Destination Number: the contact's
		assertEquals("6101234", canvas.currentForm.getItemValue(4)); // Origin Number: the user's own
		Phone.command("Continue"); // on Call Now
		// The confirm dialog is neither the info (20) nor the error (21) state that Phone.dialog()
		// waits for. So the test waits for command state 22 and reads canvas.confirmDialog itself.
		Phone.until("the Confirm dialog", () -> canvas.getCommandState() == 22);
		assertEquals("Confirm: Call 61400000004 from 6101234 for AUD 0.10 a minute? mig33 will ring 6101234 first.",
				Phone.menuText(canvas.confirmDialog));
		Phone.command("Continue");
		assertEquals("Success: mig33 is ringing you on 6101234. Answer to be connected to 61400000004.", Phone.dialog());
		Phone.command("Continue");
		Phone.waitScreen(10);

		Phone.menu("Make Call");
		Phone.waitScreen(17);
		Phone.choose("Help?");
		Phone.waitScreen(18);
		// labels joins items with '|', so replacing it with spaces lets the popup's first labels
		// be matched as one sentence.
		assertTrue(Phone.labels(canvas.popupForm), Phone.labels(canvas.popupForm).replace('|', ' ').startsWith("Make Call: mig33 rings you"));
		Phone.command("Close");
		Phone.waitScreen(17);
	}
}
