/*
 * Points the phone's file storage at the build's target/phone folder, then walks alice's phone
 * from her chat with bob through the file browser to a picture and sends it. The bytes the server
 * keeps as alice's first photo must equal the file on disk.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** Send Photo, From Storage on the build's memory card: roots, folders, "...", a picture, Continue: its bytes go to bob. */
public class PhotoFromStorageTest {
	@Test
	public void browseAndSend() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		Peer bob = new Peer("bob", "pw");
		Phone.storage(new File("target/phone").getAbsolutePath()); // stubs/phone/MemoryCard, made at compile
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.menu("Send Photo");
		Phone.pick("From Storage");
		Phone.openFile("c/");
		Phone.openFile("Pictures/");
		// Going up with "..." and back into Pictures/ makes the browser return to the parent
		// folder and descend again.
		Phone.openFile("...");
		Phone.openFile("Pictures/");
		Phone.openFile("beach.jpg");
		// Continue is pressed only once the browser holds the picture's bytes, polled by until.
		Phone.until("the picture read", () -> Phone.browser().imageData != null);
		Phone.command("Continue");
		Phone.awaitChat(Phone.waitChat("bob"), "Photo Sent!");
		bob.await(502);
		// The expected bytes are read from the disk file behind the c/ root's Pictures/beach.jpg.
		assertArrayEquals(Files.readAllBytes(new File("target/phone/.microemulator/filesystem/c/Pictures/beach.jpg").toPath()),
				server.state.photosOf(alice).get(0).jpeg);
	}
}
