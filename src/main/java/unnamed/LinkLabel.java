package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//Piece of page text: keeps the font and colour it was laid out with
public class LinkLabel {
	/**Text*/
	private String text;
	/**Font*/
	private Font font;
	/**Colour*/
	private int color;

	/**
	 * New label in the current font and colour of g
	 * @param g
	 * @param text
	 */
	public LinkLabel(Graphics g, String text) {
		this.text = text;
		this.font = g.getFont();
		this.color = g.getColor();
	}

	/**
	 * Draw the label, highlighted when focused
	 * @param g
	 * @param x
	 * @param y
	 * @param focused
	 */
	public void paint(Graphics g, int x, int y, boolean focused) {
		g.setFont(font);
		if (focused) {
			g.setColor(0xfbca6a);
			g.fillRect(x, y, font.stringWidth(text), font.getHeight());
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
