package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** My Scrapbook's Upload Photos link, From Camera, then From Storage: each photo goes up (504), the scrapbook page shows it. */
public class UploadPhotoTest {
	@Test
	public void uploadFromCameraAndStorage() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		// The root the file browser opens; c/Pictures/night.jpg is read from under it.
		Phone.storage(new File("target/phone").getAbsolutePath());
		Phone.loginAs("alice", "pw");
		Phone.menu("My Scrapbook");
		Phone.link("Upload Photos");
		assertEquals(0, Phone.pictures());
		Phone.menu("Continue");
		Phone.pick("From Camera");
		Phone.command("Capture");
		Phone.command("Continue");
		Phone.until("the photo on the page", () -> Phone.pictures() == 1);

		Phone.link("Upload Photos");
		Phone.menu("Continue");
		Phone.pick("From Storage");
		Phone.openFile("c/");
		Phone.openFile("Pictures/");
		Phone.openFile("night.jpg");
		// Continue only once the file is read, or there is no image data to send.
		Phone.until("the picture read", () -> Phone.browser().imageData != null);
		Phone.command("Continue");
		Phone.until("both photos on the page", () -> Phone.pictures() == 2);
		// The server holds both photos, one from the camera and one from storage.
		assertEquals(2, server.state.photosOf(alice).size());
	}
}
