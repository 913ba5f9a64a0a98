package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static helpers: strings, urls, colours, images and the common painting
public class Utils {

	/**
	 * Replace every occurrence of from with to
	 */
	public static String replace(String s, String from, String to) {
		// Null in gives null out; a from that is never found returns s itself without building a
		// copy.
		if (s == null) return null;
		int i = s.indexOf(from);
		if (i < 0) return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (i >= 0) {
			// Copies the text between matches, then the replacement.
			sb.append(s.substring(start, i)).append(to);
			start = i + from.length();
			i = s.indexOf(from, start);
		}
		// Adds the tail after the last match.
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * Field n (1 based) of s split at sep, or null past the last.
	 * skipEmpty: a run of separators counts as one (no empty fields)
	 */
	public static String splitField(String s, int n, char sep, boolean skipEmpty) {
		int len = s.length();
		int start = 0;
		for (int i = 1; ; i++) {
			if (skipEmpty) {
				while (start < len && s.charAt(start) == sep) start++;
				if (start == len) return null;
			}
			// After the last field, end was len, so start is len + 1 and any further n gives null.
			if (start > len) return null;
			int end = s.indexOf(sep, start);
			if (end < 0) end = len;
			// Without skipEmpty a trailing or doubled separator yields "": splitField("a,,b", 2,
			// ',', false) is "", while with skipEmpty it is "b".
			if (i == n) return s.substring(start, end);
			start = end + 1;
		}
	}

	/**
	 * Number of double quotes in s
	 */
	public static int countQuotes(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '"') count++;
		}
		return count;
	}

	/**
	 * "#rrggbb" to 0xrrggbb (0 if unreadable)
	 */
	public static int parseColor(String s) {
		if (s.startsWith("#")) s = s.substring(1);
		try {
			// The mask keeps only the low 24 bits: "1123456" gives 0x123456. A value too large for
			// an int throws and gives 0.
			return Integer.parseInt(s, 16) & 0xffffff;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Absolute url of ref on a page whose baseUrl() is base
	 */
	public static String resolveUrl(String ref, String base) {
		if (base == null) return ref;
		// has its own scheme (http:, wtai:...)
		for (int i = 0; i < ref.length(); i++) {
			char c = ref.charAt(i);
			// A colon before any '/', '?' or '#' marks a scheme. A colon in first place does not
			// count.
			if (c == ':' && i > 0) return ref;
			if (c == '/' || c == '?' || c == '#') break;
		}
		int scheme = base.indexOf("://");
		int root = base.indexOf('/', scheme < 0 ? 0 : scheme + 3);
		if (root < 0) {
			root = base.length();
			// A base with no path gets a '/', so root marks the end of the host and the append
			// below still joins cleanly.
			base = base + "/";
		}
		// A "//host" ref takes the scheme of base. With no "://" in base, substring(0, 0) leaves
		// ref alone.
		if (ref.startsWith("//")) return base.substring(0, scheme + 1) + ref;
		if (ref.startsWith("/")) return base.substring(0, root) + ref;
		// walk up for ./ and ../
		while (true) {
			if (ref.startsWith("./")) {
				ref = ref.substring(2);
			} else if (ref.startsWith("../")) {
				ref = ref.substring(3);
				int up = base.lastIndexOf('/', base.length() - 2);
				if (up >= root) base = base.substring(0, up + 1);
			} else {
				break;
			}
		}
		return base + ref;
	}

	/**
	 * Folder of url, ending with '/' (null for null)
	 */
	public static String baseUrl(String url) {
		if (url == null) return null;
		// Query and fragment go first, so a '/' inside them is not taken as the folder.
		int end = url.indexOf('?');
		if (end >= 0) url = url.substring(0, end);
		end = url.indexOf('#');
		if (end >= 0) url = url.substring(0, end);
		int scheme = url.indexOf("://");
		int slash = url.lastIndexOf('/');
		if (slash < (scheme < 0 ? 0 : scheme + 3)) return url + "/";
		return url.substring(0, slash + 1);
	}

	/**
	 * Image resized to w x h (nearest pixel)
	 */
	public static Image scaleImage(Image img, int w, int h) {
		int sw = img.getWidth();
		int sh = img.getHeight();
		int[] row = new int[sw];
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Reads one source row per output row: y * sh / h, so halving 100 rows reads rows 0,
			// 2, 4 and so on.
			img.getRGB(row, 0, sw, 0, y * sh / h, sw, 1);
			for (int x = 0; x < w; x++) {
				out[y * w + x] = row[x * sw / w];
			}
		}
		// true keeps the alpha read by getRGB.
		return Image.createRGBImage(out, w, h, true);
	}

	/**
	 * Title bar across the top (as the contact list header);
	 * statusBar: also a bar of the same height at the bottom.
	 * Leaves the small font and black set for the caller's status text.
	 */
	public static void drawTitleBar(Graphics g, String title, int height, boolean statusBar) {
		int w = ChatCanvas.screenWidth;
		int bottom = ChatCanvas.screenHeight - height;
		int[] rgb;
		// The gradient fills rows 0 to height - 2. Row height - 1 is left for the dark border
		// line.
		for (int i = 0; i < height - 1; i++) {
			rgb = ChatManager.interpolateColor(197, 218, 247, 243, 248, 254, i, 0, height - 2);
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(0, i, w, i);
			// The bottom bar mirrors the top one: its border sits at bottom and its gradient runs
			// below it.
			if (statusBar) g.drawLine(0, bottom + 1 + i, w, bottom + 1 + i);
		}
		g.setColor(59, 97, 156);
		g.drawLine(0, height - 1, w, height - 1);
		if (statusBar) g.drawLine(0, bottom, w, bottom);
		g.setFont(ChatCanvas.measureGraphics.getFont());
		g.setColor(0, 0, 0);
		if (title != null) {
			// The 4 px margin keeps the centred title off the screen edges.
			g.drawString(ChatCanvas.truncateText(title, w - 4, g), w / 2,
					height / 2 - ChatCanvas.getTextLineHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * White box with a sunken frame (as the canvas frame); leaves black set
	 */
	public static void drawButtonFrame(Graphics g, int left, int right, int top, int bottom) {
		g.setColor(255, 255, 255);
		// Filling inside the frame lines keeps the fill from painting over them.
		g.fillRect(left + 1, top + 1, right - left - 1, bottom - top - 1);
		g.setColor(51, 85, 153);
		// Dark top and left edges with light bottom and right edges give the sunken look.
		g.drawLine(left, bottom, left, top);
		g.drawLine(left, top, right, top);
		g.setColor(136, 170, 221);
		g.drawLine(right, top, right, bottom);
		g.drawLine(right, bottom, left, bottom);
		g.setColor(0, 0, 0);
	}

	/**
	 * Highlight on the frame of a focused item; leaves black set
	 */
	public static void drawFocusFrame(Graphics g, int left, int right, int top, int bottom) {
		g.setColor(255, 128, 0);
		g.drawRect(left, top, right - left, bottom - top);
		// The second, inset rectangle makes the outline 2 px thick, drawn inward.
		g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
		g.setColor(0, 0, 0);
	}

	/**
	 * White from (0, 0) to (w, h); leaves black set
	 */
	public static void clearArea(Graphics g, int w, int h) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 0);
	}

	/**
	 * Camera capture available (JSR-135)
	 */
	public static boolean hasMediaSupport() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	/**
	 * File connection available (JSR-75)
	 */
	public static boolean hasFileConnection() {
		return System.getProperty("microedition.io.file.FileConnection.version") != null;
	}
}
