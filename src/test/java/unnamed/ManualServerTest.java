package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/** A server and port typed by hand, and the empty-server mistake; later connections use what was saved. */
public class ManualServerTest {
	@Test
	public void manualServerIsTestedAndSaved() throws Exception {
		GatewayServer server = new GatewayServer(new State()); // only on a port of its own
		server.start(9200, -1, "127.0.0.1");
		Phone.user(server, "amy", "6101");
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		Phone.choose("Manual");
		Phone.waitScreen(13);
		// An empty Server must be refused before any connection is tried.
		Phone.fill("Server", "");
		Phone.choose("Connect");
		assertEquals("Error: Server is required.", Phone.dialog());
		Phone.command("Back");
		Phone.fill("Server", "localhost");
		Phone.fill("Port", "9200");
		Phone.choose("Connect");
		Phone.waitScreen(43);
		// Connection strings 1 and 2 keep the server and port that passed the test, for later
		// connections.
		assertEquals("localhost", ChatCanvas.loadConnectionString(1));
		assertEquals("9200", ChatCanvas.loadConnectionString(2));
		Phone.choose("Login");
		Phone.fill("Username", "amy");
		Phone.fill("Password", "pw");
		Phone.choose("Login");
		Phone.waitScreen(10);
	}
}
