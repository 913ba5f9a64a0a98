/*
 * Blocks bob from amy's chat, then acts as bob through a second connection to check that a text
 * message and a photo record are both refused with the same notice. Afterwards it unblocks him
 * from Settings and checks that the block list then reports empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Chat Menu, Block User, Continue -> 417 (bob's messages and photos are refused); Settings, Blocked Users -> 415 -> 416 list, Unblock -> 417. */
public class BlockTest {
	@Test
	public void blockAndUnblock() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		State.User bob = server.state.register("bob", "pw", "6102");
		// bob is added to amy's first group so he is listed and can be focused for a chat.
		State.Contact contact = server.state.addContact(amy, amy.groups.get(0));
		contact.displayName = contact.username = "bob";
		Peer peer = new Peer("bob", "pw");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.waitContacts(canvas, "Friends: bob(1)");
		// Two steps down move from the top of the list onto bob.
		Phone.keys(Canvas.DOWN, Canvas.DOWN);
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.menu("Block User");
		Phone.command("Continue");
		// Waiting for the canvas to go idle lets the block reach the server before it is checked.
		Phone.waitIdle(canvas);
		assertTrue(server.state.isBlocked(amy, bob));
		assertEquals("amy does not accept your messages. Your message was not delivered.",
				peer.await(peer.message(1, "bob", "amy", "let me in"), 0).getStringEntry((short) 2));
		RecordSet photo = new RecordSet((short) 500); // one of bob's photos (6 = 5, its id in 8)
		photo.addEntry(new TypedValue((short) 1, (byte) 1));
		photo.addEntry(new TypedValue((short) 4, "amy"));
		photo.addEntry(new TypedValue((short) 6, (short) 5));
		// The photo id is the one the server assigned when it stored the photo, so the record
		// refers to a real photo of bob.
		photo.addEntry(new TypedValue((short) 8, String.valueOf(server.state.addPhoto(bob, new byte[] { 1 }).id)));
		assertEquals("amy does not accept your messages. Your message was not delivered.",
				peer.await(peer.send(photo), 0).getStringEntry((short) 2));

		Phone.menu("Close Chat");
		Phone.menu("Settings");
		Phone.pick("Blocked Users");
		Phone.command("Unblock");
		// The list still shows bob right after Unblock; the server is checked only after the
		// canvas goes idle.
		assertEquals("Blocked Users: bob", Phone.menuText(canvas.currentMenu));
		Phone.waitIdle(canvas);
		assertFalse(server.state.isBlocked(amy, bob));
		Phone.menu("Settings");
		Phone.pick("Blocked Users");
		assertEquals("Error: Your block list is empty.", Phone.dialog());
	}
}
