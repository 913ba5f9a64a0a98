package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

import chatserver.GatewayServer;

/** Settings → Save Password and Sound OFF, kept at the next start; Current Conn. TCP; About mig33 with the version. */
public class SettingsTest {
	@Test
	public void togglesKeptAcrossStarts() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("mig33").toString()); // the record store's files
		GatewayServer server = Phone.startServer();
		Phone.user(server, "amy", "6101");
		Phone.loginAs("file", "amy", "pw");
		Phone.menu("Settings");
		// One pick each turns both settings OFF, as the list below shows.
		Phone.pick("Save Password");
		Phone.pick("Sound");
		assertEquals("Save Password OFF|Sound OFF|Blocked Users|Current Conn. TCP|Camera Settings|Camera Retest|About mig33|",
				Phone.menuItems("Settings"));
		Phone.pick("About mig33");
		ChatCanvas canvas = (ChatCanvas) Phone.current();
		// Waits until the popup is the About page, pageType 1.
		Phone.until("the About page", () -> canvas.popupForm != null && canvas.popupForm.pageType == 1);
		String about = canvas.popupForm.title + ": " + Phone.labels(canvas.popupForm);
		assertTrue(about, about.startsWith("About mig33: Ver: 1.0|"));
		Phone.command("Close");
		Phone.command("Back"); // to the Menu
		Phone.pick("Exit");
		Phone.until("the MIDlet ends", () -> !(Phone.current() instanceof ChatCanvas));

		// the next start, with fresh classes as on a phone
		new Thread(() -> Headless.main(new String[] {"--rms", "file", "com.projectgoth.Roshan.Main"})).start();
		// The check also waits for screen 15, the login screen, so the form read below is filled
		// in.
		Phone.until("the login screen", () -> Phone.current() != null && !(Phone.current() instanceof ChatCanvas)
				&& Phone.current().getClass().getName().equals("unnamed.ChatCanvas") && get(Phone.current(), "currentScreen").equals(15));
		Object login = get(Phone.current(), "currentForm"), settings = get(Phone.current(), "settingsMenu");
		// With Save Password OFF, the password item (4) comes back empty as null.
		assertNull("no password", login.getClass().getMethod("getItemValue", int.class).invoke(login, 4));
		// Index 1 of the settings menu is Sound; its hint keeps OFF.
		assertEquals("Sound", "OFF", settings.getClass().getMethod("getHint", int.class).invoke(settings, 1));
	}

	/**
	 * Fields are read through the object's own class, since it comes from the second start.
	 */
	static Object get(Object of, String field) {
		return Phone.field(of.getClass(), field, of); // the classes of the second start
	}
}
