/*
 * Builds amy's account on a local server with contacts known by username, mobile or MSN address,
 * then logs in with MSN and offline contacts shown. It checks the listing and presence, moves the
 * selection with number keys and arrows, collapses and expands Friends, and checks that an MSN
 * contact going offline stays listed as offline.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Groups and contacts with presence; Collapse / Expand; keys 1/3/7/9, UP/DOWN; "Show offline contacts". */
public class ContactListTest {
	@Test
	public void contactListFromTheServer() throws Exception {
		GatewayServer server = Phone.startServer();
		State state = server.state;
		state.register("bob", "pw", "6102").activated = true;
		state.register("carol", "pw", "6103");
		State.User amy = state.register("amy", "secret", "6101");
		amy.activated = true;
		State.Group work = state.addGroup(amy, "Work");
		// Three contacts in the default group, one by username, one by mobile and one by MSN
		// address; their display names are set in the loop below.
		state.addContact(amy, amy.groups.get(0)).username = "bob";
		state.addContact(amy, amy.groups.get(0)).mobile = "6104";
		state.addContact(amy, amy.groups.get(0)).msn = "eve@hotmail.com";
		state.addContact(amy, work).username = "carol";
		for (State.Contact c : amy.contacts)
			c.displayName = c.username != null ? c.username : c.mobile != null ? "Dave" : "Eve";
		Phone.contact(server, amy, "Kai", null, null).msn = "kai@hotmail.com";
		state.setImAccount(amy, "msn", "amy@hotmail.com", "pw");
		// Only Eve is online on MSN, so she shows (1) while Kai, with no presence set, shows (99).
		state.setImPresence("msn", "eve@hotmail.com", State.ONLINE);
		// Connecting bob's peer puts him online, so he shows (1) while carol, not connected, stays
		// (99).
		new Peer("bob", "pw");

		// MSN and "Show offline contacts" ticked: Eve and Kai, only on MSN, come with its sign-in, Kai offline too
		Phone.loginTicking("amy", "secret", "MSN", "Show offline contacts");
		Phone.waitScreen(10);
		ChatCanvas canvas = (ChatCanvas) Phone.current();
		Phone.waitContacts(canvas, "Friends: bob(1) Eve(1) Dave(99) Kai(99) Work: carol(99)");

		Phone.keys(Canvas.DOWN, Canvas.DOWN);
		assertEquals("bob", Phone.selected(canvas));
		// Key 7 jumps from bob to carol, the last contact.
		Phone.keys(Canvas.KEY_NUM7);
		assertEquals("carol", Phone.selected(canvas));
		// Key 1 goes from carol to Chat Rooms, and UP comes back to carol.
		Phone.keys(Canvas.KEY_NUM1);
		assertEquals("Chat Rooms", Phone.selected(canvas));
		Phone.keys(Canvas.UP);
		assertEquals("carol", Phone.selected(canvas));
		// Keys 3 and 9 repeat the same round trip as 1 and UP.
		Phone.keys(Canvas.KEY_NUM3);
		assertEquals("Chat Rooms", Phone.selected(canvas));
		Phone.keys(Canvas.KEY_NUM9);
		assertEquals("carol", Phone.selected(canvas));

		// Lands on the Friends group, so Collapse applies to it, as the listing after it shows.
		Phone.keys(Canvas.KEY_NUM1, Canvas.DOWN);
		Phone.menu("Collapse");
		Phone.waitContacts(canvas, "Friends+: Work: carol(99)");
		Phone.keys(Canvas.DOWN);
		// With Friends collapsed, DOWN skips its hidden contacts and goes straight to Work.
		assertEquals("Work", Phone.selected(canvas));
		Phone.keys(Canvas.UP);
		Phone.menu("Expand");
		Phone.waitContacts(canvas, "Friends: bob(1) Eve(1) Dave(99) Kai(99) Work: carol(99)");

		// Eve signs out of MSN: shown offline, not dropped, as "Show offline contacts" is ticked
		state.setImPresence("msn", "eve@hotmail.com", State.OFFLINE);
		// Eve now sorts after Dave, as online contacts come first and offline ones follow by name.
		Phone.waitContacts(canvas, "Friends: bob(1) Dave(99) Eve(99) Kai(99) Work: carol(99)");
	}
}
