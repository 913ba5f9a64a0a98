package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//Submit button of a page form
public class GoButton {
	/**Label*/
	private String label;

	/**
	 * New button
	 * @param label
	 */
	public GoButton(String label) {
		this.label = label;
	}

	/**
	 * Draw the button
	 * @param g
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param focused
	 */
	public void paint(Graphics g, int left, int top, int right, int bottom, boolean focused) {
		Utils.drawButtonFrame(g, left, right, top, bottom);
		if (focused)
			Utils.drawFocusFrame(g, left, right, top, bottom);
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(label, (left + right) / 2, top + 1, Graphics.HCENTER | Graphics.TOP);
	}
}
