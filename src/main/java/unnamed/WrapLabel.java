package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//Label in GUI
public class WrapLabel {
	/** Hint*/
	public String hint;
	/** Text*/
	public String text;
	/**Name sent with the form*/
	public String name;
	/**Max line*/
	public int maxLines = 1;
	/**Line width*/
	public int lineWidth=5;
	/**
	 *  Draw Wrap label
	 * @param g
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @param isActive
	 */
	public void draw(Graphics g, int left, int top, int right,
			int bottom, boolean isActive) {
		Utils.drawButtonFrame(g, left,
				right, top, bottom);
		if(isActive) Utils.drawFocusFrame(g, left, left+this.lineWidth,top, bottom);
		if(text==null||text.length()==0) return;
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Font font=g.getFont();
		char[] data = new char[text.length()];
		text.getChars(0, text.length(), data, 0);
		int x=left + 2;
		int lineLen = 0;
		int lineCount=1;
		int y=top+1;
		for (int i = 0; i < data.length; i++) {
			char c = data[i];
			int len = font.charWidth(c);
			lineLen += len;
			// lineWidth is in pixels. Text breaks at any character once the running width exceeds
			// it, and anything past maxLines lines is dropped.
			if (lineLen > lineWidth) {
				if (lineCount>= maxLines)
					break;
				lineCount++;
				y+=font.getHeight()+1;
				lineLen = len;
				x=left+2;
			}
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			// The next character starts where this one ends, measured from the running line width.
			x=lineLen+left+2;
		}
	}
			
}
