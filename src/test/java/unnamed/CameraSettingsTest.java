/*
 * Runs Camera Retest from Settings against the emulated camera and checks the list and the
 * progress text. It picks 320x240, checks that setting 8 became 6, then sends a camera photo to
 * bob and checks that the stored JPEG really is 320x240.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Settings, Camera Retest: 8 resolutions tried with progress, those the 320x240 camera fails greyed; the pick is used. */
public class CameraSettingsTest {
	@Test
	public void retestPickAndCapture() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		new Peer("bob", "pw");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Settings");
		Phone.pick("Camera Retest");
		ListMenu progress = Phone.activeMenu();
		// In this list text a trailing - marks a greyed size and * marks the current choice.
		assertEquals("Camera Default *|120x160|240x320-|288x352-|480x640-|160x120|320x240|352x288-|640x480-|", Phone.cameraList());
		assertEquals("Camera Settings: Please wait.. 90%", Phone.menuText(progress));
		Phone.pick("320x240");
		assertEquals(6, ChatCanvas.loadSetting(8));

		Phone.command("Back"); // to Bob's menu
		Phone.pick("Chat");
		Phone.waitScreen(6);
		Phone.menu("Send Photo");
		Phone.pick("From Camera");
		Phone.command("Capture");
		Phone.command("Continue");
		Phone.awaitChat(Phone.waitChat("bob"), "Photo Sent!");
		// The photo is decoded from the server's store, so the check uses its real pixel size, not
		// the label picked.
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(server.state.photosOf(alice).get(0).jpeg));
		assertEquals("320x240", photo.getWidth() + "x" + photo.getHeight());
	}
}
