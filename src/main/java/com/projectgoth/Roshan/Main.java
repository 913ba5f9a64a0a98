/*
 * Starts the app: the first startApp picks the transport from setting 10, HTTP only if it equals
 * HTTP_MODE and socket for any other value, and creates the single ChatCanvas, which each later
 * startApp (after a pause) shows again.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;

//The MIDlet: the program's start
public class Main extends MIDlet {
	public static final String VERSION = "1.0";
	public static final int SOCKET_MODE = 1;
	public static final int HTTP_MODE = 2;
	/** Transport in use: SOCKET_MODE or HTTP_MODE */
	public static int connectionMode;
	private ChatCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			connectionMode = ChatCanvas.loadSetting(10) == HTTP_MODE ? HTTP_MODE : SOCKET_MODE;
			canvas = new ChatCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		// destroyApp holds nothing to release, so exiting comes down to notifyDestroyed.
		destroyApp(true);
		notifyDestroyed();
	}
}
