/*
 * Shows a live camera preview on the canvas's cameraForm and takes one snapshot. The constructor
 * opens, realizes and starts the player and adds its view Item, start() runs run() on a new
 * thread, and run() stores the JPEG bytes, sets state to 2 and releases the camera. paint() then
 * decodes the picture, shrinks it to fit the screen, and keeps it for later repaints; while there
 * is no picture, or on failure, it draws the status text. A failed snapshot leaves the player
 * running.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera screen (45): preview on cameraForm, then one JPEG snapshot.
 */
public class CameraCapture implements Runnable {
	private ChatCanvas canvas;
	private Player player;
	private VideoControl videoControl;
	/**
	 * 0-preview, 1-capturing, 2-captured
	 */
	public int state = 0;
	/**
	 * The JPEG taken
	 */
	public byte[] imageData;
	/**
	 * The picture fitted to the screen
	 */
	private Image image;
	private String status = "Capturing...";
	private boolean running = false;
	/**
	 * Camera Settings (setting 8): 1-4 portrait, 5-8 the same sizes turned
	 */
	private static final int[] SHORT_SIDE = { 120, 240, 288, 480 };
	private static final int[] LONG_SIDE = { 160, 320, 352, 640 };

	/**
	 * Open the camera and put its view on the camera form.
	 * Throws where the phone has no camera.
	 */
	public CameraCapture(ChatCanvas canvas) throws Exception {
		this.canvas = canvas;
		String model = ChatCanvas.deviceModel == null ? "" : ChatCanvas.deviceModel;
		if (model.indexOf("Nokia5300") != -1 || model.indexOf("Nokia6233") != -1 || model.indexOf("Nokia6085") != -1) {
			player = Manager.createPlayer("capture://image");
		} else {
			player = Manager.createPlayer("capture://video");
		}
		if (player == null) {
			throw new MediaException("No camera");
		}
		try {
			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			if (videoControl == null) {
				throw new MediaException("No video control");
			}
			Item view = (Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			// With setting smallCameraDisplay at 1 the preview is fixed at 120x160; otherwise the
			// control keeps its own size.
			if (ChatCanvas.smallCameraDisplay == 1) {
				videoControl.setDisplaySize(120, 160);
			}
			canvas.cameraForm.append(view);
			player.start();
		} catch (Exception e) {
			// The camera is released before the original exception goes on to the caller, so a
			// failed open does not hold the player.
			closePlayer();
			throw e;
		}
	}

	/**
	 * Take the snapshot in the background.
	 */
	public synchronized void start() {
		// Only one capture thread at a time, and none once a picture exists; after a failure
		// imageData is still null, so start() can try again.
		if (running || imageData != null) {
			return;
		}
		running = true;
		new Thread(this).start();
	}

	public void run() {
		try {
			byte[] data = snapshot();
			// Cleared before imageData is set, so the next paint decodes the new bytes instead of
			// showing an older scaled picture.
			image = null;
			imageData = data;
			state = 2;
			// the preview is gone: free the camera
			closePlayer();
		} catch (Exception e) {
			status = new StringBuffer("Unable to capture. ").append(e.getMessage()).toString();
		} catch (Error e) {
			status = "Unable to capture.";
		}
		// Reached on success and on failure alike, so start() is unblocked and the repaint shows
		// either the picture or the new status.
		running = false;
		canvas.repaint();
	}

	/**
	 * Snapshot at the chosen resolution, else the camera default.
	 */
	private byte[] snapshot() throws MediaException {
		// Falls back in three steps: the chosen size, then plain JPEG, then the camera's default
		// (null); only the last step's MediaException reaches run().
		int choice = ChatCanvas.loadSetting(8);
		if (choice >= 1 && choice <= 8) {
			try {
				return videoControl.getSnapshot(getEncoding(choice));
			} catch (MediaException e) {}
		}
		try {
			return videoControl.getSnapshot("encoding=jpeg");
		} catch (MediaException e) {}
		return videoControl.getSnapshot(null);
	}

	private static String getEncoding(int choice) {
		// Example: choice 6 gives i = 1, not portrait, so width 320 and height 240; choice 2 gives
		// the same index but width 240 and height 320.
		int i = (choice - 1) % 4;
		boolean portrait = choice <= 4;
		return new StringBuffer("encoding=jpeg&width=").append(portrait ? SHORT_SIDE[i] : LONG_SIDE[i])
				.append("&height=").append(portrait ? LONG_SIDE[i] : SHORT_SIDE[i]).toString();
	}

	public void paint(Graphics g) {
		int width = ChatCanvas.screenWidth;
		int height = ChatCanvas.screenHeight;
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		if (state == 2 && imageData != null) {
			if (image == null) {
				try {
					image = Image.createImage(imageData, 0, imageData.length);
					int w = image.getWidth();
					int h = image.getHeight();
					// shrink to fit the screen, keeping the aspect
					if (w * height > h * width && w > width) {
						image = Utils.scaleImage(image, width, h * width / w);
					} else if (h > height) {
						image = Utils.scaleImage(image, w * height / h, height);
					}
				} catch (Exception e) {
					status = "Unable to show the picture.";
				}
			}
			if (image != null) {
				g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
		}
		g.setColor(0, 0, 0);
		g.drawString(status, width / 2, height / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	public void closePlayer() {
		// The field is cleared first, so a second call does nothing; a failing stop is ignored so
		// close still runs.
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.stop();
			} catch (Exception e) {}
			p.close();
		}
	}
}
