/*
 * Drives a logged-in client through three incoming contact requests, each answered a different
 * way, and checks either the server's state or the request the client sends. Three peers are
 * registered and activated, and each sends a 405 record naming amy; the client then shows their
 * requests one after another. request() waits until the pop-up names the expected sender before
 * the test answers it, so an answer is never given to the wrong request. The third answer is
 * checked by reading the dispatcher's private request field through reflection until a 998 record
 * shows up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Contact requests (412) pop up (8): Reject (414), Allow sharing the mobile number (413 -> 402, listed), View User (profile page). */
public class ContactRequestTest {
	@Test
	public void requestsAnswered() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		for (String name : new String[] {"bob", "carol", "dan"}) {
			server.state.register(name, "pw", "6102").activated = true;
			RecordSet add = new RecordSet((short) 405);
			add.addEntry(new TypedValue((short) 12, "amy"));
			new Peer(name, "pw").send(add);
		}
		request(canvas, "bob");
		Phone.choose("Reject");
		request(canvas, "carol");
		while (!"Share Mobile".equals(canvas.popupForm.getItemValue(canvas.popupForm.getSelectedIndex())))
			Phone.key(Canvas.DOWN); // the toggle's first row: its label wraps onto a second one
		Phone.command("Edit");
		Phone.choose("Allow");
		Phone.waitContacts(canvas, "Friends: carol(1)");
		assertEquals("carol", amy.contacts.get(0).username);
		assertEquals("amy's number shared with carol (413 entry 4)", "6101", server.state.user("carol").contacts.get(0).mobile);
		request(canvas, "dan");
		Phone.choose("View User");
		Phone.waitScreen(48);
		// Both fields are private, so reflection reads the dispatcher held by the canvas and then
		// the last request that dispatcher was given.
		Field connection = ChatCanvas.class.getDeclaredField("connection");
		Field request = MessageDispatcher.class.getDeclaredField("request");
		connection.setAccessible(true);
		request.setAccessible(true);
		RecordSet sent = null;
		// Polls every 50 ms until Phone.TIMEOUT runs out. The field may be null or hold an earlier
		// record, so only an id of 998 ends the loop early; on timeout sent keeps the last value
		// read and the asserts below fail.
		for (long end = System.currentTimeMillis() + Phone.TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(50))
			if ((sent = (RecordSet) request.get(connection.get(canvas))) != null && sent.getId() == 998)
				break;
		assertEquals(998, sent.getId());
		assertEquals("http://gateway.chatservice.example/pages/profile?user=dan", sent.getStringEntry((short) 1));
	}

	/** Waits for the pop-up of the request from this user. */
	static void request(ChatCanvas canvas, String from) throws Exception {
		// Screen 8 may still show the previous request's text when it reappears, so the loop also
		// waits for the labels to begin with "<from> has".
		Phone.waitScreen(8);
		while (!Phone.labels(canvas.popupForm).startsWith(from + " has"))
			Thread.sleep(50);
	}
}
