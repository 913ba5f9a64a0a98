package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J4: a server and port typed by hand, and the empty-server mistake. */
public class ManualServerTest {
	@Test
	public void manualServerIsTestedAndSaved() throws Exception {
		Phone.startServer();
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		Phone.choose("Manual");
		Phone.waitScreen(13);
		Phone.fill("Server", "");
		Phone.choose("Connect");
		assertEquals("Error: Server is required.", Phone.dialog());
		Phone.command("Back");
		Phone.fill("Server", "localhost");
		Phone.fill("Port", "9119");
		Phone.choose("Connect");
		Phone.waitScreen(43);
		assertEquals("localhost", ChatCanvas.loadConnectionString(1));
		assertEquals("9119", ChatCanvas.loadConnectionString(2));
	}
}
