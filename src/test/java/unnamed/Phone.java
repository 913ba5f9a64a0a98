package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs the MIDlet from its start in headless MicroEmulator and drives it as a user does: keys, soft keys, typed text. */
public class Phone {
	static final long TIMEOUT = 20000;

	/** Starts com.projectgoth.Roshan.Main with an empty record store and waits for its canvas. */
	public static ChatCanvas start() throws Exception {
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.projectgoth.Roshan.Main"});
			}
		};
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!(current() instanceof ChatCanvas)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not show its canvas");
			Thread.sleep(50);
		}
		return (ChatCanvas) current();
	}

	static DisplayAccess access() {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		return midlet == null ? null : midlet.getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess access = access();
		return access == null ? null : access.getCurrent();
	}

	/** Waits until ChatCanvas shows the given screen. */
	public static void waitScreen(int screen) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (ChatCanvas.currentScreen != screen || !(current() instanceof ChatCanvas)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " expected, screen " + ChatCanvas.currentScreen + " shown");
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key given by its game action (Canvas.UP, Canvas.FIRE, ...). */
	public static void key(int gameAction) {
		press(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Presses and releases a key given by its code ('1', '3', ...). */
	public static void press(int keyCode) {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
	}

	/** Picks the soft-key command with this label on the screen shown. */
	public static void command(String label) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			Displayable shown = current();
			Vector commands = access().getCurrentUI().getCommandsUI();
			for (int i = 0; i < commands.size(); i++) {
				Command command = ((CommandUI) commands.elementAt(i)).getCommand();
				if (label.equals(command.getLabel())) {
					access().commandAction(command, shown);
					return;
				}
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no command " + label + " on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
	}

	/** Types text into the TextBox that Edit / Write opened. */
	public static void type(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!(current() instanceof TextBox)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no text box on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
		((TextBox) current()).setString(text);
	}
}
