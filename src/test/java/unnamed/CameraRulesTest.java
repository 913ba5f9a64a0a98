package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import chatserver.GatewayServer;
import chatserver.State;

/**
 * The rules Camera Settings rests on: the first use tests the camera; each listed size is the one that was tried,
 * saved and is asked of the camera; a greyed size cannot be picked; once tested, the list comes at once.
 */
public class CameraRulesTest {
	@Test
	public void sizesTriedSavedAndAsked() throws Exception {
		GatewayServer server = Phone.startServer();
		State.User alice = Phone.user(server, "alice", "6101");
		Phone.contact(server, alice, "Bob", "bob", "6102");
		Phone.loginAs("alice", "pw");
		Phone.focusContact("Bob");
		Phone.menu("Settings");
		Phone.pick("Camera Settings");
		Phone.cameraList();
		ListMenu list = Phone.activeMenu();
		// getEncoding is reached by reflection because it is not accessible from here.
		Method encoding = CameraCapture.class.getDeclaredMethod("getEncoding", int.class);
		encoding.setAccessible(true);
		// Entries 1 to 8 are sizes. Entry 0 is Camera Default.
		for (int i = 1; i <= 8; i++) {
			String[] size = list.getText(i).split("x");
			assertEquals("encoding=jpeg&width=" + size[0] + "&height=" + size[1], encoding.invoke(null, i));
			boolean fits = Integer.parseInt(size[0]) <= 320 && Integer.parseInt(size[1]) <= 240; // the camera stand-in
			// 1 is saved for a size that worked and 0 for one that failed.
			assertEquals(list.getText(i), fits ? 1 : 0, ChatCanvas.loadCameraResolution(i));
		}

		// Picking a greyed size leaves the screen as it was and saves nothing in setting 8.
		Phone.pick("640x480"); // greyed
		assertEquals(36, ((ChatCanvas) Phone.current()).getCommandState());
		assertEquals(0, ChatCanvas.loadSetting(8));
		Phone.pick("160x120");
		assertEquals(5, ChatCanvas.loadSetting(8));
		Phone.pick("Camera Settings");
		// A second open shows the list straight away without testing again.
		assertEquals("no new test", 36, ((ChatCanvas) Phone.current()).getCommandState());
		// "-" marks a greyed size and "*" the chosen one.
		assertEquals("Camera Default|120x160|240x320-|288x352-|480x640-|160x120 *|320x240|352x288-|640x480-|", Phone.cameraList());
	}
}
