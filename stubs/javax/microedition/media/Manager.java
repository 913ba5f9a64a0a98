/*
 * Stand-in for a phone camera (JSR-135): MicroEmulator 2.0.4 has no camera, its
 * Manager.createPlayer(String) answers null. This class sits before the emulator jar
 * on the class path and shadows the emulator's Manager: "capture://..." gets a
 * CapturePlayer; every other call is handed on to the emulator's own Manager, loaded
 * from the emulator jar by HostMediaLoader.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String CAPTURE = "capture://";

	// the emulator's own Manager class, loaded on first use
	private static Class<?> host;

	public Manager() {
	}

	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol != null && protocol.equals("capture")) {
			return new String[] { "image/jpeg" };
		}
		return (String[]) callQuietly("getSupportedContentTypes", protocol);
	}

	public static String[] getSupportedProtocols(String contentType) {
		String[] hosts = (String[]) callQuietly("getSupportedProtocols", contentType);
		if (contentType != null && !contentType.equals("image/jpeg")) {
			return hosts;
		}
		String[] all = new String[hosts.length + 1];
		System.arraycopy(hosts, 0, all, 0, hosts.length);
		all[hosts.length] = "capture";
		return all;
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (locator.startsWith(CAPTURE)) {
			return new CapturePlayer(locator);
		}
		return (Player) call("createPlayer", new Class<?>[] { String.class }, new Object[] { locator });
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return (Player) call("createPlayer", new Class<?>[] { InputStream.class, String.class },
				new Object[] { stream, type });
	}

	public static void playTone(int note, int duration, int volume) throws MediaException {
		try {
			call("playTone", new Class<?>[] { int.class, int.class, int.class },
					new Object[] { Integer.valueOf(note), Integer.valueOf(duration), Integer.valueOf(volume) });
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	private static synchronized Class<?> host() throws ClassNotFoundException {
		if (host == null) {
			host = new HostMediaLoader(Manager.class).loadClass(Manager.class.getName());
		}
		return host;
	}

	// call a static method of the emulator's Manager, its exceptions come out as they are
	private static Object call(String name, Class<?>[] types, Object[] args) throws IOException, MediaException {
		Method method;
		try {
			method = host().getMethod(name, types);
		} catch (Exception e) {
			throw new MediaException("emulator media unavailable: " + e);
		}
		try {
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			if (cause instanceof MediaException) {
				throw (MediaException) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new MediaException(cause.toString());
		} catch (IllegalAccessException e) {
			throw new MediaException(e.toString());
		}
	}

	// the two listing calls declare nothing: an empty list where the host fails
	private static Object callQuietly(String name, String arg) {
		try {
			Object result = call(name, new Class<?>[] { String.class }, new Object[] { arg });
			return result != null ? result : new String[0];
		} catch (Exception e) {
			return new String[0];
		}
	}
}
