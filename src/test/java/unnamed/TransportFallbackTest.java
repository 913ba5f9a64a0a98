package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

import chatserver.GatewayServer;
import chatserver.State;

/** The transport choice: TCP chosen, both ports refused, the client goes on by HTTP and keeps it. */
public class TransportFallbackTest {
	@Test
	public void tcpRefusedFallsBackToHttp() throws Exception {
		// The -1 port is what leaves TCP refused here, so the client has to fall back to HTTP.
		new GatewayServer(new State()).start(-1, 80, "127.0.0.1");
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		Phone.choose("TCP");
		Phone.waitScreen(43);
		assertTrue(Phone.labels(Phone.formOf(43)).indexOf("using HTTP is") >= 0);
		// Setting 10 keeps the transport, so HTTP stays chosen for later starts.
		assertEquals(Main.HTTP_MODE, ChatCanvas.loadSetting(10));
	}
}
