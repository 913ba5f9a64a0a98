/*
 * Stand-in for a phone camera (JSR-135): MicroEmulator 2.0.4 has no camera.
 * Part of the Manager shadow: loads the emulator's own Manager (and its package-private
 * players, which must share its loader) from the emulator jar, behind the shadow.
 * Everything else (Player, MediaException, org.microemu.*) comes from the parent, so
 * the host's players are the same Player type the MIDlet sees.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

final class HostMediaLoader extends ClassLoader {

	private static final String PACKAGE = "javax.microedition.media.";

	// API types shared with the MIDlet: never loaded twice
	private static final String[] SHARED = { "Player", "PlayerListener", "Control", "Controllable", "MediaException" };

	// the emulator's Manager.class, the folder of the others is beside it
	private final URL hostManager;

	HostMediaLoader(Class<?> shadow) throws ClassNotFoundException {
		super(shadow.getClassLoader() != null ? shadow.getClassLoader() : ClassLoader.getSystemClassLoader());
		this.hostManager = findHostManager(shadow);
	}

	// the copy of Manager.class that is not the shadow's own
	private URL findHostManager(Class<?> shadow) throws ClassNotFoundException {
		String path = shadow.getName().replace('.', '/') + ".class";
		URL own = shadow.getResource("/" + path);
		try {
			Enumeration<URL> all = getParent().getResources(path);
			while (all.hasMoreElements()) {
				URL url = all.nextElement();
				if (own == null || !url.toString().equals(own.toString())) {
					return url;
				}
			}
		} catch (IOException e) {
			throw new ClassNotFoundException(path, e);
		}
		throw new ClassNotFoundException("no emulator copy of " + path);
	}

	/**
	 * Host-own media classes are defined here before the parent is asked, unlike ClassLoader's
	 * default loadClass, which delegates to the parent first.
	 */
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = findLoadedClass(name);
		if (c == null) {
			byte[] code = isHostOwn(name) ? read(name) : null;
			if (code == null) {
				return super.loadClass(name, resolve);
			}
			c = defineClass(name, code, 0, code.length);
		}
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}

	// a class of the emulator's javax.microedition.media that is not API
	private static boolean isHostOwn(String name) {
		if (!name.startsWith(PACKAGE) || name.indexOf('.', PACKAGE.length()) != -1) {
			return false;
		}
		String simple = name.substring(PACKAGE.length());
		int inner = simple.indexOf('$');
		String outer = inner == -1 ? simple : simple.substring(0, inner);
		for (int i = 0; i < SHARED.length; i++) {
			if (SHARED[i].equals(outer)) {
				return false;
			}
		}
		return true;
	}

	// the class file beside the host's Manager.class, null where the host has none
	private byte[] read(String name) {
		InputStream in = null;
		try {
			in = new URL(hostManager, name.substring(PACKAGE.length()) + ".class").openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
