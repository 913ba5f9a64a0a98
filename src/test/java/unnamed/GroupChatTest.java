/*
 * Turns amy's private chat with bob into a group chat by inviting carol. It then checks messages
 * both ways, a photo sent to both other members, the add-contact form filled in from a member, and
 * leaving the chat. Both contacts go into amy's first group with their username and display name
 * set to the peer's name, so menus list them by that name. The group chat's id is known only from
 * the 750 record bob receives, and every later lookup of the chat view and of the server's group
 * chat uses it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/**
 * Invite User (751 -> 750) turns a chat into a group chat; its messages and a photo (502 to the others); Add to Contact List (754 -> 755);
 * Close Chat (753).
 */
public class GroupChatTest {
	@Test
	public void groupChatFromAPrivateChat() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		for (String name : new String[] {"bob", "carol"}) {
			server.state.register(name, "secret", "6102").activated = true;
			State.Contact contact = server.state.addContact(amy, amy.groups.get(0));
			contact.username = contact.displayName = name;
		}
		Peer bob = new Peer("bob", "secret"), carol = new Peer("carol", "secret");
		ChatCanvas canvas = Phone.loginAs("amy", "secret");
		Phone.focusContact("bob");
		Phone.menu("Chat");
		Phone.waitChat("bob");

		Phone.menu("Invite User");
		assertEquals("bob|carol|", Phone.menuItems("Invite User"));
		Phone.pick("carol");
		String id = bob.await(750).getStringEntry((short) 1); // bob's chat with amy becomes the group chat
		ChatView group = Phone.waitChat(id);
		assertEquals(2, group.getChatType());
		Phone.awaitMessage(carol, "amy has invited carol to the group chat");

		// carol sends a 500 record addressed to the group id and waits for the server's answer to
		// it. The text must then reach bob and show in amy's view prefixed "carol: ".
		carol.await(carol.send(Phone.packet(500, 1, (byte) 1, 2, "carol", 3, (byte) 2, 4, id, 6, (short) 1, 8, "hi all")), 1);
		Phone.awaitMessage(bob, "hi all");
		Phone.awaitChat(group, "carol: hi all");
		Phone.command("Write");
		Phone.type("hello both");
		Phone.command("Send");
		Phone.awaitMessage(bob, "hello both");
		Phone.awaitMessage(carol, "hello both");
		Phone.menu("Send Photo");
		Phone.pick("From Camera");
		Phone.command("Capture");
		Phone.command("Continue");
		Phone.awaitChat(Phone.waitChat(id), "Photo Sent!");
		assertEquals("amy has sent you a photo. View it now?", bob.await(502).getStringEntry((short) 4));
		assertEquals("http://gateway.chatservice.example/pages/photos?id=1", carol.await(502).getStringEntry((short) 5));

		Phone.menu("Add to Contact List");
		assertEquals("bob|carol|", Phone.menuItems("Add to Contact List"));
		Phone.pick("carol");
		Phone.waitScreen(4);
		Phone.focus("mig33 Username");
		// The focused form item's value is the username taken from the chosen member.
		assertEquals("carol", canvas.currentForm.getItemValue(canvas.currentForm.getSelectedIndex()));
		Phone.command("Back");
		Phone.waitChat(id);

		Phone.menu("Close Chat");
		Phone.waitScreen(10);
		Phone.awaitMessage(bob, "amy has left the group chat");
		// After amy leaves, the server's group chat still holds two members, bob and carol.
		assertEquals(2, server.state.groupChats.get(id).members.size());
	}
}
