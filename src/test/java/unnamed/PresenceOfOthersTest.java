/*
 * Registers amy with bob and carol as contacts in her first group, logs bob and carol in as Peers
 * and amy on the phone, then opens a chat from the list. Each Peer then sends a presence record,
 * and the test waits for the list to re-sort and reads the open chat's rows by reflection.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** A contact changes presence -> 404 -> the list is sorted again; "<name> is away" in an open chat. */
public class PresenceOfOthersTest {
	@Test
	public void presenceOfContactsReachesTheList() throws Exception {
		GatewayServer server = Phone.startServer();
		State state = server.state;
		State.User amy = state.register("amy", "secret", "6101");
		amy.activated = true;
		for (String name : new String[] {"bob", "carol"}) {
			state.register(name, "pw", "6102").activated = true;
			// Each contact goes into amy's first group, the "Friends" group the list heading
			// shows.
			State.Contact c = state.addContact(amy, amy.groups.get(0));
			c.displayName = c.username = name;
		}
		Peer bob = new Peer("bob", "pw"), carol = new Peer("carol", "pw");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.waitContacts(canvas, "Friends: bob(1) carol(1)");
		Phone.keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		Phone.menu("Chat");
		Phone.waitScreen(6);

		carol.send(presence(State.AWAY));
		bob.send(presence(State.OFFLINE));
		// carol, now away, sorts ahead of bob, now offline.
		Phone.waitContacts(canvas, "Friends: carol(4) bob(99)");
		// lines is private in ChatView, so it is read by reflection from the selected chat tab.
		Field lines = ChatView.class.getDeclaredField("lines");
		lines.setAccessible(true);
		StringBuffer chat = new StringBuffer();
		Vector rows = (Vector) lines.get(canvas.chatManager.getEntry(canvas.chatManager.getSelected()));
		for (int i = 0; i < rows.size(); i++)
			chat.append(((ListRow) rows.elementAt(i)).sender).append(((ListRow) rows.elementAt(i)).text).append('|');
		assertTrue(chat.toString(), chat.toString().indexOf("carol is away") >= 0);
	}

	/**
	 * Builds a 600 record whose entry 1 holds the presence value cast to a single byte.
	 */
	static RecordSet presence(int presence) {
		RecordSet set = new RecordSet((short) 600);
		set.addEntry(new TypedValue((short) 1, (byte) presence));
		return set;
	}
}
