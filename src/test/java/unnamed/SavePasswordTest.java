package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

import chatserver.GatewayServer;
import chatserver.State;

/** With Save Password ticked, the next start opens Login filled in. */
public class SavePasswordTest {
	@Test
	public void nextStartOpensLoginFilledIn() throws Exception {
		// A new temporary home, so no record store is left from another run.
		File home = Files.createTempDirectory("mig33").toFile();
		System.setProperty("user.home", home.getPath()); // the record store's files
		GatewayServer server = Phone.startServer();
		State.User amy = Phone.user(server, "amy", "6101");
		Phone.loginAs("file", "amy", "pw");
		Phone.menu("Exit");
		Phone.until("the MIDlet ends", () -> !(Phone.current() instanceof ChatCanvas));

		// the next start, with fresh classes as on a phone
		new Thread() {
			public void run() {
				// Run on its own thread so that this test can keep polling the screens.
				Headless.main(new String[] {"--rms", "file", "com.projectgoth.Roshan.Main"});
			}
		}.start();
		// The new canvas has the same class name but is not a ChatCanvas here, being a class of
		// the second start, so its fields are read by reflection.
		Phone.until("the MIDlet starts again", () -> Phone.current() != null
				&& Phone.current().getClass().getName().equals("unnamed.ChatCanvas") && !(Phone.current() instanceof ChatCanvas));
		Class canvas = Phone.current().getClass();
		// currentScreen is read with a null target, so it must be a static field.
		Phone.until("the login screen", () -> field(canvas, null, "currentScreen").equals(Integer.valueOf(15)));
		Object form = field(canvas, Phone.current(), "currentForm");
		// Form item 1 holds the username and item 4 the password.
		assertEquals("amy", form.getClass().getMethod("getItemValue", int.class).invoke(form, 1));
		assertEquals("pw", form.getClass().getMethod("getItemValue", int.class).invoke(form, 4));
	}

	static Object field(Class type, Object of, String name) {
		try {
			return type.getField(name).get(of);
		} catch (ReflectiveOperationException e) {
			// Reflection failures are rethrown unchecked so that the lambdas passed to Phone.until
			// can call this.
			throw new IllegalStateException(e);
		}
	}
}
