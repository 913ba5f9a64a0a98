package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollList
{
	public String name;
	public int originX, originY;
	public int selected = 0;
	public Vector items;
	public int width;
	public int firstVisible = 0;
	public int lastVisible = 0;
	public int cursor = 0;
	
	public void drawItem(Graphics g, int lx, int ly, int rx, int ry, boolean focused)
	{
		Utils.drawButtonFrame(g, lx, rx, ly, ry);
		if (focused) {
			Utils.drawFocusFrame(g, lx, rx, ly, ry);
		}
		g.setColor(0,0,0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		ChatCanvas.drawDownArrow(g, rx-10, ly + HtmlPage.lineSpacing/2);
		// The closed control shows the confirmed selection, not the cursor.
		g.drawString(ChatCanvas.truncateText(((KeyValue)items.elementAt(selected)).key, rx-lx-10, g),
				  			       lx+2, ly+1, Graphics.TOP | Graphics.LEFT);	
	}
	
	public void paint(Graphics g)
	{
		int clx, clyStart;
		// The box is centred vertically and always sized for visibleRows rows, whatever the item
		// count.
		int cly = clyStart = HtmlPage.screenHeight / 2 - HtmlPage.visibleRows * HtmlPage.lineSpacing / 2;
		int lx = clx = HtmlPage.screenWidth / 2 - width / 2; // keep top-left corner to draw the border after items
		g.setColor(255, 255, 255);
		g.fillRect(clx, cly, width, HtmlPage.visibleRows*HtmlPage.lineSpacing);
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (i == cursor) {
				g.setColor(226,226,226);
				g.fillRect(clx, cly, width, HtmlPage.lineSpacing);
			}
			g.setColor(0,0,0);
			g.drawString(ChatCanvas.truncateText(((KeyValue)items.elementAt(i)).key, width-4-HtmlPage.lineSpacing, g), 
					clx+4+12, cly, Graphics.TOP | Graphics.LEFT);
			if (i == selected) {
				// The 12-pixel marker is centred in the row's left margin, before the text at
				// clx+16.
				g.drawRGB(ChatCanvas.getCachedIcon(2), 0, 12,
						clx+HtmlPage.lineSpacing/2-6, cly+(HtmlPage.lineSpacing-12)/2, 12, 12, true);
			}
			cly += HtmlPage.lineSpacing;
		}
		g.setColor(0, 0, 0);
		g.drawRect(lx, clyStart, width, HtmlPage.visibleRows*HtmlPage.lineSpacing);
	}
	
	/**
	 * Creates new ScrollList object 
	 * @param name the name sent with the form
	 * @param originX int value of X origin point
	 * @param originY int value of Y origin point
	 * @param selected int value of selected index (<code>KeyValue</code> item)
	 * @param width int value of width of control
	 * @param items Vector object of KeyValues for scroll list
	 */
	public ScrollList(String name, int originX, int originY, int selected, int width, Vector items)
	{
		this.name = name;
		this.originX = originX;
		this.originY = originY;
		this.selected = selected;
		this.items = items;
		this.width = width;
	}
	
	/**
	 * Moves selection down.
	 *
	 */
	public void moveDown()
	{
		if (cursor == lastVisible) {
			// This is end of last page
			if (lastVisible == items.size() - 1) {
				firstVisible = cursor = 0;
				alignLastFromFirst();
			} else {
				lastVisible++;
				cursor++;
				alignFirstFromLast();
			}
		} else {
			cursor++;
		}
	}
	
	/**
	 * Moves selection up.
	 *
	 */
	public void moveUp()
	{
		if (cursor == firstVisible) {
			// End of first page
			if (firstVisible == 0) {
				cursor = lastVisible = items.size() - 1;
				alignFirstFromLast();
			} else {
				cursor--;
				firstVisible--;
				alignLastFromFirst();
			}
		} else {
			cursor--;
		}
	}
	
	/**
	 * Finish selection.
	 *
	 */
	public void confirmSelection()
	{
		synchronized (this) {
			selected = cursor;
		}	
	}
	
	/**
	 * Reset cursor and list to selected position and value
	 *
	 */
	public void resetToSelected()
	{
		cursor = selected;
		// A selection within the first page keeps the page at the top; otherwise the selection
		// becomes the bottom row.
		if (cursor < HtmlPage.visibleRows) {
			firstVisible = 0;
			alignLastFromFirst();
		} else {
			lastVisible = cursor;
			alignFirstFromLast();
		}
	}
	
	// Computes the first visible row so that the page ends at lastVisible
	private void alignFirstFromLast()
	{
		if (lastVisible-(HtmlPage.visibleRows-1)<=0) {
			firstVisible = 0;
		} else {
			// With visibleRows 5 and lastVisible 7, firstVisible becomes 3, so the page holds rows
			// 3 to 7.
			firstVisible = lastVisible-(HtmlPage.visibleRows-1);
		}		
	}
	
	// Computes the last visible row so that the page starts at firstVisible
	private void alignLastFromFirst()
	{
		// Clamps to the last item, so a short list ends the page early; an empty list gives -1 and
		// paint then draws no rows.
		if (firstVisible + (HtmlPage.visibleRows-1)>=items.size()-1) {
			lastVisible = items.size()-1;
		} else {
			lastVisible = firstVisible + (HtmlPage.visibleRows-1);
		}
	}
}
