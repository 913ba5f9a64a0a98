/*
 * Drives alice's phone against a fresh gateway server, with bob registered as her contact and
 * logged in through a Peer. Alice opens the chat with bob, captures a photo and sends it. The test
 * checks the text bob receives and the JPEG the server stored for alice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** A chat's Menu, Send Photo, From Camera, Capture, Continue: the JPEG (500) reaches bob as a received file, "Photo Sent!". */
public class PhotoFromCameraTest {
	@Test
	public void captureAndSend() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		Peer bob = new Peer("bob", "pw");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.menu("Send Photo");
		Phone.pick("From Camera");
		Phone.command("Capture");
		Phone.command("Continue");
		Phone.awaitChat(Phone.waitChat("bob"), "Photo Sent!");
		// bob's Peer blocks until a 502 record arrives; its entry 4 carries the prompt and entry 5
		// the stored photo's page address.
		RecordSet got = bob.await(502);
		assertEquals("alice has sent you a photo. View it now?", got.getStringEntry((short) 4));
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(server.state.photosOf(alice).get(0).jpeg));
		assertEquals("the camera's default size", 160, photo.getWidth());
		// The id is 1 because this capture is the first photo added to the server's state.
		assertEquals(got.getStringEntry((short) 5), "http://gateway.chatservice.example/pages/photos?id=1");
	}
}
