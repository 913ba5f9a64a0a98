/*
 * Alice's phone chats with her contact bob, whose Peer receives the typed message, while carol,
 * not a contact, messages alice and gets a tab of her own. Tabs are read and selected through
 * chatManager, and selecting a tab clears its unread mark.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Chat with a contact, Write, Send (500); a message from another user blinks in its tab; LEFT / RIGHT; Close Chat. */
public class PrivateChatTest {
	@Test
	public void chatWithContactSwitchTabsAndClose() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.user(server, "carol", "6103");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		Peer bob = new Peer("bob", "pw"), carol = new Peer("carol", "pw");
		ChatCanvas canvas = Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.command("Write");
		Phone.type("hello bob :)");
		Phone.command("Send");
		// Entry 2 of the 500 record is the sender and entry 8 the text.
		RecordSet got = bob.await(500);
		assertEquals("alice", got.getStringEntry((short) 2));
		assertEquals("hello bob :)", got.getStringEntry((short) 8));
		assertEquals("alice: hello bob :)", Phone.chatText(Phone.tab(0)));

		// carol is not in alice's contacts, yet her message opens a second tab at index 1.
		carol.message(1, "carol", "alice", "hi alice");
		ChatView carolTab = Phone.tab(1);
		assertEquals("carol", carolTab.getDisplayName());
		assertTrue("an unread tab blinks", carolTab.isDirty());
		// RIGHT selects the next tab, and selecting it is what clears carol's unread mark.
		Phone.key(Canvas.RIGHT);
		assertEquals(1, canvas.chatManager.getSelected());
		assertFalse(carolTab.isDirty());
		assertEquals("carol: hi alice", Phone.chatText(carolTab));
		Phone.key(Canvas.LEFT);
		assertEquals(0, canvas.chatManager.getSelected());

		Phone.menu("Close Chat");
		Phone.waitScreen(10);
		// With the first tab closed, carol's tab moves to index 0.
		assertEquals(carolTab, Phone.tab(0));
	}
}
