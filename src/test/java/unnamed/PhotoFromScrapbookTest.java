package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Send Photo, From Scrapbook: the photo page (910 type 6), a photo's tag, Continue: its id goes into the chat (500 kind 5). */
public class PhotoFromScrapbookTest {
	@Test
	public void pickAndSend() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		server.state.addPhoto(server.state.user("bob"), Phone.jpeg(80, 60)); // photo 1, bob's
		server.state.addPhoto(alice, Phone.jpeg(120, 90)); // photos 2 and 3
		server.state.addPhoto(alice, Phone.jpeg(100, 75));
		Peer bob = new Peer("bob", "pw");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.menu("Send Photo");
		Phone.pick("From Scrapbook");
		assertEquals("My Photos: Select a photo to send:", Phone.pageText());
		assertEquals("http://gateway.chatservice.example/pages/photos?user=alice", ChatCanvas.photoUrl);
		for (int i = 0; i < 20 && HtmlPage.selectedLink == 0; i++)
			Phone.key(Canvas.DOWN); // to the second photo, below the first
		Phone.menu("Continue");
		Phone.awaitChat(Phone.waitChat("bob"), "Photo Sent!");
		assertEquals("http://gateway.chatservice.example/pages/photos?id=3", bob.await(502).getStringEntry((short) 5));
	}
}
