package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Menu, View Details (9), edit, Update -> 407 -> 402, the contact replaced. */
public class UpdateDetailsTest {
	@Test
	public void detailsUpdated() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		State.Contact dave = server.state.addContact(amy, amy.groups.get(0));
		dave.displayName = "Dave";
		dave.mobile = "61400000004";
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		// Two DOWNs move from the group row to Dave's row.
		Phone.keys(Canvas.DOWN, Canvas.DOWN);
		Phone.menu("View Details");
		Phone.waitScreen(9);
		Phone.fill("Display Name", "David");
		Phone.choose("Update");
		// Dave has no mig33 username, so he shows 99.
		Phone.waitContacts(canvas, "Friends: David(99)");
		assertEquals("David", dave.displayName);
		// A 407 replaces every field, so the mobile number survives only because the form sends it
		// again.
		assertEquals("61400000004", dave.mobile);
	}
}
