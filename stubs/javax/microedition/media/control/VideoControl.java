/*
 * Stand-in for a phone camera (JSR-135): MicroEmulator 2.0.4 has no camera and no
 * VideoControl. Only what the MIDlet calls (CameraCapture, ChatCanvas.captureSnapshot).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	// display mode: the video shown by an lcdui Item
	int USE_GUI_PRIMITIVE = 0;

	// returns the Item (arg null) that shows the video
	Object initDisplayMode(int mode, Object arg);

	void setDisplaySize(int width, int height) throws MediaException;

	// one frame, encoded as asked: "encoding=jpeg&width=..&height=.."
	byte[] getSnapshot(String imageType) throws MediaException;
}
