/*
 * Chooses HTTP as the connection on first start, logs in, then has the server queue a 5 record on
 * amy's session. The record's text is expected in a dialog, and with HTTP it can reach the client
 * only through the poll. Before login, the screen-43 form must mention "using HTTP is" and setting
 * 10 must hold Main.HTTP_MODE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

import chatserver.GatewayServer;
import chatserver.Packet;
import chatserver.State;

/** HTTP connection test, login with the session id, and the poll for what the server queued. */
public class HttpConnectionTest {
	@Test
	public void httpLoginPollsQueuedPackets() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		Phone.choose("HTTP");
		Phone.waitScreen(43);
		assertTrue(Phone.labels(Phone.formOf(43)).indexOf("using HTTP is") >= 0);
		assertEquals(Main.HTTP_MODE, ChatCanvas.loadSetting(10));
		Phone.choose("Login");
		Phone.fill("Username", "amy");
		Phone.fill("Password", "secret");
		Phone.choose("Login");
		Phone.waitScreen(10);
		// The push is done while holding the lock on server.state, the object that also holds the
		// session.
		synchronized (server.state) {
			server.state.sessionOf(amy).push(new Packet(5).putString(2, "Maintenance at noon").putByte(3, 1));
		}
		assertTrue(Phone.dialog().indexOf("Maintenance at noon") >= 0);
	}
}
