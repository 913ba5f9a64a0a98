/*
 * Chooses Exit from the menu and checks two things: the emulator's current MIDlet is no longer the
 * app's Main, and the server holds no session for amy. The wait loop polls every 50 ms until the
 * MIDlet changes or Phone.TIMEOUT runs out, and the assert after it reports which happened.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.Main;

import chatserver.GatewayServer;
import chatserver.State;

/** Menu, Exit: logout (300), then the MIDlet ends. */
public class ExitTest {
	@Test
	public void exitLogsOutAndEndsTheMidlet() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User amy = server.state.register("amy", "secret", "6101");
		amy.activated = true;
		Phone.loginAs("amy", "secret");
		Phone.menu("Exit");
		long end = System.currentTimeMillis() + Phone.TIMEOUT;
		while (MIDletBridge.getCurrentMIDlet() instanceof Main && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Main);
		assertNull(server.state.sessionOf(amy));
	}
}
