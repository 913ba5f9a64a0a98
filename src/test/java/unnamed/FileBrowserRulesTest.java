/*
 * Builds a memory card on disk, opens the From Storage browser from a chat, and checks both its
 * listings and how it answers each kind of file. Phone.files() returns rows joined by "|", each a
 * name, a colon and a number. sorted() splits and sorts those rows so the checks don't depend on
 * listing order. Three directories are made, but only c/ and e/ are expected as roots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** The rules From Storage rests on: roots shorter than 5 characters, file types by name, "..." up, pictures only, the size limit, a picture file that does not decode. */
public class FileBrowserRulesTest {
	@Test
	public void rootsTypesAndLimits() throws Exception {
		File card = new File("target/phone-rules/.microemulator/filesystem").getAbsoluteFile();
		for (String dir : new String[] {"c", "e", "memory"})
			new File(card, dir).mkdirs();
		for (String file : new String[] {"notes.txt", "song.mp3", "Sunset.GIF"})
			Files.write(new File(card, "c/" + file).toPath(), new byte[1]);
		// One byte past 150 * 1024, so the file is just over the size that must be refused.
		Files.write(new File(card, "c/big.jpg").toPath(), new byte[150 * 1024 + 1]);
		// Text bytes under a picture extension: the file is read but yields no image.
		Files.write(new File(card, "c/broken.jpg").toPath(), "no picture".getBytes());
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.user(server, "bob", "6102");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		new Peer("bob", "pw");
		// Passes the directory two levels above filesystem, which is target/phone-rules.
		Phone.storage(card.getParentFile().getParent());
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Chat");
		Phone.waitScreen(6);
		Phone.menu("Send Photo");
		Phone.pick("From Storage");
		Phone.until("the roots", () -> Phone.files().contains("c/"));
		assertEquals("[, c/:40, e/:40]", sorted(Phone.files()));
		Phone.openFile("c/");
		Phone.until("c/ listed", () -> Phone.files().startsWith("|...:44|"));
		assertEquals("[, ...:44, Sunset.GIF:41, big.jpg:41, broken.jpg:41, notes.txt:43, song.mp3:42]", sorted(Phone.files()));

		Phone.openFile("notes.txt"); // not a picture: stays
		assertEquals(0, Phone.browser().mode);
		Phone.openFile("big.jpg");
		Phone.until("the size refused", () -> "File size too large.".equals(Phone.browser().status));
		assertNull(Phone.browser().imageData);
		Phone.command("Back");
		assertEquals(0, Phone.browser().mode);
		Phone.openFile("broken.jpg"); // read, but no picture: nothing to send
		assertNull(Phone.browser().imageData);
		Phone.command("Back");
		Phone.openFile("...");
		Phone.until("the roots again", () -> Phone.files().contains("|c/:40|"));
	}

	private static String sorted(String rows) {
		// The listing starts with "|", so the first element is empty; it sorts first and shows as
		// the blank entry at the front of each expected string.
		String[] each = rows.split("\\|");
		Arrays.sort(each);
		return Arrays.toString(each);
	}
}
