/*
 * Stand-in for a phone camera (JSR-135): MicroEmulator 2.0.4 has none. The Player that
 * the shadow Manager gives for "capture://...": its VideoControl shows a preview Item
 * and takes snapshots, a generated picture (gradient, clock) encoded with javax.imageio.
 * Its sensor is 320x240, as a phone's: a snapshot asked for wider or taller than that fails; a snapshot
 * takes a moment (EXPOSURE), as on a phone, so a camera test shows its progress.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player {

	private static final int DEFAULT_WIDTH = 160;
	private static final int DEFAULT_HEIGHT = 120;
	private static final int SENSOR_WIDTH = 320;
	private static final int SENSOR_HEIGHT = 240;
	private static final long EXPOSURE = 150;

	private final String locator;
	private final Video video = new Video();
	private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
	private int state = UNREALIZED;
	private int loopCount = 1;
	private long startedAt;
	private long mediaTime;
	private int frames;

	CapturePlayer(String locator) {
		this.locator = locator;
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			state = STARTED;
			startedAt = System.currentTimeMillis();
		}
		video.startPreview();
		notifyListeners(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED) {
				return;
			}
			mediaTime = getMediaTime();
			state = PREFETCHED;
		}
		notifyListeners(PlayerListener.STOPPED, Long.valueOf(mediaTime));
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
		}
		synchronized (this) {
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
			state = CLOSED;
		}
		notifyListeners(PlayerListener.CLOSED, null);
		listeners.removeAllElements();
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkRealized();
		// No MediaException for a live source here; the current time comes back unchanged.
		return getMediaTime(); // live capture: time cannot be moved
	}

	public synchronized long getMediaTime() {
		// A closed player still answers with the time held, where JSR-135 throws
		// IllegalStateException in the CLOSED state.
		if (state == STARTED) {
			return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
		}
		return mediaTime;
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		// Always TIME_UNKNOWN, even when closed; the JSR-135 Player throws IllegalStateException
		// from getDuration in the CLOSED state.
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		checkRealized();
		return "video/x-capture";
	}

	/**
	 * No state check here, while JSR-135 throws IllegalStateException when STARTED or CLOSED; the
	 * count is used only by toString.
	 */
	public void setLoopCount(int count) {
		if (count == 0) {
			throw new IllegalArgumentException("loop count 0");
		}
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		checkRealized();
		return new Control[] { video };
	}

	public Control getControl(String type) {
		checkRealized();
		if (type == null) {
			throw new IllegalArgumentException("control type is null");
		}
		if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
			return video;
		}
		return null;
	}

	public String toString() {
		return "CapturePlayer[" + locator + ", loops " + loopCount + "]";
	}

	private void checkOpen() {
		if (getState() == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void checkRealized() {
		int now = getState();
		if (now == UNREALIZED || now == CLOSED) {
			throw new IllegalStateException("player not realized");
		}
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.elementAt(i).playerUpdate(this, event, data);
			} catch (RuntimeException e) {
			}
		}
	}

	// one generated frame
	private BufferedImage frame(int width, int height) {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		try {
			float shift = (System.currentTimeMillis() / 100 % 100) / 100f;
			g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(shift, 0.6f, 0.95f),
					width, height, Color.getHSBColor(shift + 0.5f, 0.7f, 0.45f)));
			g.fillRect(0, 0, width, height);
			g.setColor(Color.WHITE);
			g.drawRect(2, 2, width - 5, height - 5);
			g.drawLine(width / 2 - 6, height / 2, width / 2 + 6, height / 2);
			g.drawLine(width / 2, height / 2 - 6, width / 2, height / 2 + 6);
			try {
				// text needs fonts; the picture is good without
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(9, height / 10)));
				String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
				g.drawString("camera stand-in", 8, 6 + g.getFontMetrics().getAscent());
				g.drawString(time + "  #" + (++frames), 8, height - 8);
				g.drawString(width + "x" + height, 8, height / 2 + g.getFontMetrics().getAscent() / 2);
			} catch (Throwable e) {
			}
		} finally {
			g.dispose();
		}
		return picture;
	}

	private static byte[] encode(BufferedImage picture, String format) throws MediaException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(picture, format, out)) {
				throw new MediaException("no " + format + " writer");
			}
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	// value of key in "encoding=jpeg&width=..&height=..", or null
	private static String param(String type, String key) {
		int from = 0;
		while (from < type.length()) {
			int end = type.indexOf('&', from);
			if (end == -1) {
				end = type.length();
			}
			int eq = type.indexOf('=', from);
			if (eq != -1 && eq < end && type.substring(from, eq).trim().equals(key)) {
				return type.substring(eq + 1, end).trim();
			}
			from = end + 1;
		}
		return null;
	}

	private static int size(String type, String key, int fallback) throws MediaException {
		String value = param(type, key);
		if (value == null) {
			return fallback;
		}
		try {
			int n = Integer.parseInt(value);
			if (n >= 1 && n <= 4096) {
				return n;
			}
		} catch (NumberFormatException e) {
		}
		throw new MediaException("unsupported " + key + ": " + value);
	}

	// the camera's VideoControl
	private final class Video implements VideoControl {

		private int displayWidth = DEFAULT_WIDTH;
		private int displayHeight = DEFAULT_HEIGHT;
		private Item item;
		private Thread preview;

		public synchronized Object initDisplayMode(int mode, Object arg) {
			if (mode != USE_GUI_PRIMITIVE) {
				throw new IllegalArgumentException("display mode " + mode + " not supported");
			}
			if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
				throw new IllegalArgumentException("GUI " + arg + " not supported");
			}
			// A repeat call returns the same Item, where JSR-135 throws IllegalStateException once
			// the display mode has been set.
			if (item == null) {
				try {
					item = new ImageItem(null, previewImage(), Item.LAYOUT_CENTER, "camera");
				} catch (Throwable e) {
					// no lcdui device (run outside the emulator)
					item = new StringItem(null, "[camera]");
				}
			}
			return item;
		}

		/**
		 * Accepted before initDisplayMode too; JSR-135 throws IllegalStateException then.
		 */
		public void setDisplaySize(int width, int height) throws MediaException {
			if (width < 1 || height < 1) {
				throw new IllegalArgumentException("display size " + width + "x" + height);
			}
			synchronized (this) {
				displayWidth = width;
				displayHeight = height;
			}
			refresh();
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			// Only realization is checked: no IllegalStateException before initDisplayMode and no
			// SecurityException for a missing permission, both of which JSR-135 defines; sizes
			// over 320x240 fail, a limit of this stub only.
			checkRealized();
			String type = imageType == null ? "encoding=jpeg" : imageType;
			String encoding = param(type, "encoding");
			String format;
			if (encoding == null || encoding.equals("jpeg") || encoding.equals("jpg") || encoding.equals("image/jpeg")) {
				format = "jpg";
			} else if (encoding.equals("png") || encoding.equals("image/png")) {
				format = "png";
			} else {
				throw new MediaException("unsupported encoding: " + encoding);
			}
			int width = size(type, "width", DEFAULT_WIDTH);
			int height = size(type, "height", DEFAULT_HEIGHT);
			if (width > SENSOR_WIDTH || height > SENSOR_HEIGHT) {
				throw new MediaException("unsupported size " + width + "x" + height + ": the sensor is "
						+ SENSOR_WIDTH + "x" + SENSOR_HEIGHT);
			}
			try {
				Thread.sleep(EXPOSURE);
			} catch (InterruptedException e) {
				throw new MediaException("snapshot interrupted");
			}
			return encode(frame(width, height), format);
		}

		// a few frames a second while the player runs
		void startPreview() {
			synchronized (this) {
				if (preview != null && preview.isAlive()) {
					return;
				}
				preview = new Thread("camera stand-in preview") {
					public void run() {
						while (CapturePlayer.this.getState() == STARTED) {
							refresh();
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								return;
							}
						}
					}
				};
				preview.setDaemon(true);
			}
			preview.start();
		}

		private Image previewImage() throws MediaException {
			byte[] png = encode(frame(displayWidth, displayHeight), "png");
			return Image.createImage(png, 0, png.length);
		}

		private void refresh() {
			Item shown;
			synchronized (this) {
				shown = item;
			}
			if (shown instanceof ImageItem) {
				try {
					((ImageItem) shown).setImage(previewImage());
				} catch (Throwable e) {
				}
			}
		}
	}
}
