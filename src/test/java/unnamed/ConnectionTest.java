/*
 * Starts the phone fresh with a local server and walks through the first-run connection screens.
 * It checks that TCP mode, the server host and port 9119 were saved, and that the result form
 * mentions TCP.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

/** TCP connection test from the first start. */
public class ConnectionTest {
	@Test
	public void tcpPingFallsBackToPort9119AndSavesIt() throws Exception {
		Phone.startServer();
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		Phone.command("Continue");
		Phone.waitScreen(43);
		// Setting 10 holds the mode; connection strings 1 and 2 hold the host and port checked
		// next.
		assertEquals(Main.SOCKET_MODE, ChatCanvas.loadSetting(10));
		assertEquals("server.example", ChatCanvas.loadConnectionString(1));
		assertEquals("9119", ChatCanvas.loadConnectionString(2));
		String labels = Phone.labels(Phone.formOf(43));
		assertTrue(labels, labels.indexOf("using TCP is") >= 0);
	}
}
