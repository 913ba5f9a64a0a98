/*
 * Draws a scrollable popup list on a ChatCanvas and tracks which window of rows is visible. Rows
 * are either ListMenuItem objects (from addItem, insertItem or setItem), navigated with a
 * highlighted selection, or String lines built by wrapText, which modes 20, 21, 22, 23, 37 and 40
 * paint centred with no selection. moveDown, moveUp and setSelected change selectedIndex,
 * topIndex, bottomIndex and scrollDir. paint then picks paintList (top down) or paintListReverse
 * (bottom up), and each writes back the end of the range it actually drew. Item changes lock the
 * items vector, selection changes lock the menu, and start runs a thread that repaints the canvas
 * once a second until stop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListMenu implements Runnable {

	/**
	 * moveDown and moveUp set it in the text modes and paint sets it otherwise; 1 makes paint call
	 * paintListReverse.
	 */
	private int scrollDir = 0;	// 0 = paint from the top, 1 = paint from the bottom
	/**
	 * Holds either ListMenuItem rows or wrapped String lines; the per-index accessors below cast
	 * to ListMenuItem, so they only apply to menus filled through addItem, insertItem or setItem.
	 */
	private Vector items;
	private int selectedIndex = 0;
	/**
	 * First and last indices of the visible window; each paint rewrites one of them, so they
	 * describe the last frame drawn.
	 */
	private int topIndex = 0;
	private int bottomIndex = 0;
	public int mode;
	public String title;
	public int commandState;
	/**
	 * Animation state for paintPageIndicator: how many slots currently show the first icon and
	 * whether the slots are filling or emptying.
	 */
	private int columnIndex = 1;
	private boolean columnDirection = true;
	/**
	 * volatile so run sees the null written by stop; the loop keeps going only while this still
	 * refers to its own thread.
	 */
	private volatile Thread thread = null;
	public int width;
	public int height;
	/**
	 * Static, so every ListMenu shares these sizes and each constructor overwrites rowHeight and
	 * headerHeight with the current measurement font.
	 */
	public static int headerHeight;
	public static int separatorHeight = 3;
	public static int rowHeight;
	public static int indent = 4;
	private ChatCanvas canvas;

	public ListMenu(ChatCanvas canvas, int mode, String title, int commandState) {
		this.canvas = canvas;
		this.mode = mode;
		this.title = title;
		this.commandState = commandState;
		// Two pixels of padding over the font height; a 12-pixel font gives 14-pixel rows.
		rowHeight = ChatCanvas.measureGraphics.getFont().getHeight()+2;
		headerHeight = rowHeight;
		// Integer division happens first, so a 240-pixel screen gives 240/8*7 = 210, and a
		// 300-pixel content area gives 300/16*15 = 270.
		width = ChatCanvas.screenWidth/8*7;
		height = ChatCanvas.contentHeight/16*15;
		items = new Vector();
	}

	/**
	 * Index 0 is neither above bottomIndex nor below topIndex here, so setSelected leaves the
	 * window at 0..0 until the next paint widens it.
	 */
	public void reset() {
		synchronized(this)
		{
			topIndex = 0;
			bottomIndex = 0;
			setSelected(0);
		}
	}
	
	public void addItem(int id, String text, byte kind, String hint, int value) {
		synchronized(items)
		{
			items.addElement(new ListMenuItem(this, id, text, kind, hint, value));
		}
	}
	/**
	 * Inserted rows get an empty hint and value -1; index may equal size() to append, and the
	 * Vector throws for anything larger.
	 */
	public void insertItem(int id, int index, String text, byte kind) {
		synchronized(items)
		{
			items.insertElementAt(new ListMenuItem(this, id, text, kind, "", -1), index);
		}
	}

	public String getText(int index) {
		return ((ListMenuItem) items.elementAt(index)).text;
	}
	
	
	/**
	 * Kind 2 is the only kind read in this class; it greys the row out when painted.
	 */
	public boolean isDisabled(int index) {
		return (((ListMenuItem) items.elementAt(index)).kind==2);
	}

	public int getValue(int index) {
		return ((ListMenuItem) items.elementAt(index)).value;
	}
	
	public String getHint(int index) {
		return ((ListMenuItem) items.elementAt(index)).hint;
	}
	
	public void setHint(int index, String text) {
		((ListMenuItem) items.elementAt(index)).hint = text;
		
	}
	
	public int getSelected() {
		return selectedIndex;
	}
	
	public int getCommandState() {
		return commandState;
	}

	/**
	 * Clears all rows and refills them with wrapped lines under the items lock, so paint never
	 * sees a half-built list.
	 */
	public void setText(String text) {
		synchronized(items)
		{
			items.removeAllElements();
			wrapText(text);
		}
	}

	/**
	 * Moves the window one step at a time after the selection. Example: top 2, bottom 6, selecting
	 * 7 gives top 3, bottom 7; selecting 1 from there gives top 1, bottom 6.
	 */
	public void setSelected(int index) {
		synchronized(this)
		{
			if (index > bottomIndex) {
				topIndex++;
				bottomIndex = index;
			} else if (index < topIndex) {
				topIndex = index;
				bottomIndex--;
			}
			selectedIndex = index;
		}
	}

	public void setItem(int index, int id, String text, byte kind, String hint, int value) {
		synchronized(items)
		{
			items
					.setElementAt(new ListMenuItem(this, id, text, kind, hint, value),
							index);
		}
	}
	
	public int getId(int index) {
		return ((ListMenuItem) items.elementAt(index)).id;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Mode 23 ignores the key. The text modes scroll the window only; other modes move the
	 * selection, skip one separator row and wrap to the first row after the last.
	 */
	public void moveDown() {
		synchronized(items)
		{
			if (mode == 23) {
			} else if ((mode == 21) || (mode == 20)
					|| (mode == 22) || (mode == 37)
					|| (mode == 40)) {
				// Scrolls only if the rows plus the header overflow: with height 270 and rowHeight
				// 14, 18 rows give 270 - 266 = 4 and stay put, while 19 rows give -10 and scroll.
				if (bottomIndex <= items.size() - 1 && height - (rowHeight * (items.size() + 1)) <= 0) {
					if (bottomIndex != items.size() - 1) {
						bottomIndex++;
						topIndex++;
					}
					// Tells paint to draw upward from bottomIndex, keeping the last row against
					// the bottom edge.
					scrollDir = 1;
				}
			} else if (getSelected() < items.size() - 1
					&& getSelected() < bottomIndex) {
				setSelected(getSelected() + 1);
				// A null text marks a separator row; only one is skipped per key press.
				if (getText(getSelected()) == null) {
					setSelected(getSelected() + 1);
				}
				if (getSelected() <= items.size() - 1
						&& getSelected() > bottomIndex) {
					bottomIndex++;
				}
			} else if (getSelected() < items.size() - 1
					&& getSelected() == bottomIndex) {
				// Bottom grows before setSelected runs, so the new index equals bottomIndex and
				// setSelected leaves topIndex alone.
				setSelected(++bottomIndex);
				if (getText(getSelected()) == null) {
					setSelected(++bottomIndex);
				}
			} else {
				// Past the last row the selection wraps to the first.
				topIndex = 0;
				setSelected(0);
			}
		}
	}

	public void moveUp() {
		synchronized(items)
		{
			if (mode == 23) {
			} else if ((mode == 21) || (mode == 20)
					|| (mode == 22) || (mode == 37)
					|| (mode == 40)) {
				// Same overflow test as moveDown; at topIndex 0 only scrollDir changes, switching
				// paint back to top-down drawing.
				if (topIndex >= 0 && height - (rowHeight * (items.size() + 1)) <= 0) {
					if (topIndex > 0) {
						bottomIndex--;
						topIndex--;
					}
					scrollDir = 0;
				}
			} else if (getSelected() > 0 && getSelected() > topIndex) {
				setSelected(getSelected() - 1);
				if (getText(getSelected()) == null) {
					setSelected(getSelected() - 1);
				}
				if (getSelected() >= 0 && getSelected() < topIndex) {
					topIndex--;
				}
			} else if (getSelected() > 0 && getSelected() == topIndex) {
				// The new index is below topIndex, so setSelected moves topIndex to it.
				setSelected(getSelected() - 1);
				bottomIndex--;
				if (getText(getSelected()) == null) {
					setSelected(getSelected() - 1);
					bottomIndex--;
				}
			} else {
				// From the first row the selection wraps to the last, which is also made the
				// bottom so paint can take the bottom-up branch when rows overflow.
				setSelected(items.size() - 1);
				bottomIndex = items.size() - 1;
			}
		}
	}

	/**
	 * Splits text on single spaces and packs words greedily into lines no wider than width minus 4
	 * pixels, then sets the window to the rows that fit under the header.
	 */
	public void wrapText(String text) {
		synchronized(items)
		{
			int wordCount = 0;
			int spaceIndex = 0;
			String word = "";
			String line = "";
			
			// determine words count
			if (text.length() > 0) {
				// Counts one word per space plus one: for "a b c" the search finds spaces at 1 and
				// 3, then indexOf returns -1, so spaceIndex becomes 0 and the count stops at 3.
				do {
					wordCount++;
				} while ((spaceIndex = text.indexOf(" ", spaceIndex) + 1) > 0);
			}
			// store lines in vector
			spaceIndex = 0;
			for (int wordIdx = 0; wordIdx < wordCount; wordIdx++) {
				// append next word
				if (wordIdx < (wordCount-1)) {
					word = text.substring(spaceIndex, text.indexOf(" ", spaceIndex));
					spaceIndex = text.indexOf(" ", spaceIndex) + 1;
				} else {
					word = text.substring(spaceIndex, text.length());
				}
				// wrap as neccessary and store line
				if (line.length() > 0
						&& ChatCanvas.measureGraphics.getFont().stringWidth(
								line + " " + word) <= width - 4) {
					line = line.concat(" " + word);
				} else if (line.length() == 0
						&& ChatCanvas.measureGraphics.getFont().stringWidth(word) <= width
								- 4) {
					line = line.concat(word);
				} else {
					if (line.length() > 0)
						items.addElement(line);
					line = word;
				}
				// After the last word, whatever line remains is stored.
				if (wordIdx + 1 == wordCount)
					items.addElement(line);
			}
			topIndex = 0;
			int p = 0;
			int spaceUntilBottom;
			// Counts rows until the space under the header runs out. With height 270 and rowHeight
			// 14 the loop runs while 256, 242, ..., 4 stay positive, so 19 rows and bottomIndex
			// 18, the last one partly clipped.
			for (spaceUntilBottom = height - rowHeight; spaceUntilBottom > 0
					&& p < items.size(); p++) {
				spaceUntilBottom -= rowHeight;
			}
			bottomIndex = p - 1;
		}
	}
	

	public void paint(Graphics g) {
		synchronized(items)
		{
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			// Centres the menu: a 210-pixel menu on a 240-pixel screen starts 15 pixels in.
			int xpos = (ChatCanvas.screenWidth-width)/2;
			int ypos = (ChatCanvas.contentHeight-height)/2+ChatCanvas.contentTop;
			
			// The text modes keep the scrollDir set by moveDown or moveUp.
			if (mode == 21 || mode == 22
					|| mode == 20 || mode == 37
					|| mode == 40) {
			} else if (mode == 23) {
				scrollDir = 0;
			}
			else if (getSelected() == topIndex) {
				scrollDir = 0;
				paintList(g, xpos,ypos);

			}else if (getSelected() == bottomIndex) {
				// Selection is on the last visible row: add row heights from the end of the list,
				// header included, and draw bottom-up only if the rows do not all fit.
				int h = rowHeight;

				int descIndex = items.size() - 1;
				while (descIndex >= 0 && h <= height) {
					h += (getText(descIndex) == null) ? separatorHeight : rowHeight;
					descIndex--;
				}
				if (h > height) {
					scrollDir = 1; // painting from bottom upwards
				} else {
					scrollDir = 0; 
				}

			}
			if (scrollDir == 0) {
				paintList(g, xpos,ypos);
			} else {
				paintListReverse(g, xpos, ypos);
			}
		}
	}


	/**
	 * Paints the list downwards, starting at the top index.
	 */
	private void paintList(Graphics g, int xpos, int ypos) {
		int textLineHeight = ChatCanvas.getTextLineHeight(g);
		// fill body
		g.setColor(255, 255, 255);
		g.fillRect(xpos, ypos, width, height);
		int yPos = 0;
		
		// draw title
		if (mode == 21) {
			// Mode 21 gets a red header; every other mode gets light blue.
			g.setColor(255, 128, 128);
		} else {
			g.setColor(170, 204, 238);
		}
		g.fillRect(xpos + 2, ypos + 2, width - 3, headerHeight - 2);
		g.setColor(0, 0, 0);
		g.drawString(title, xpos + width / 2, ypos + headerHeight / 2 - textLineHeight / 2,
				Graphics.HCENTER | Graphics.TOP);
		yPos = headerHeight;
		
		// draw  items until item.size() or until yPos >= height
		int p = topIndex;
		if (mode == 21 || mode == 20 || mode == 22
				|| mode == 23 || mode == 37
				|| mode == 40) {
			while (yPos < height && p <= items.size() - 1) {
				g.drawString((String) items.elementAt(p), xpos + width / 2, ypos + yPos + rowHeight
						/ 2 - textLineHeight / 2, Graphics.HCENTER
						| Graphics.TOP);
				yPos += rowHeight;
				p++;
			}
			if(mode == 23) paintPageIndicator(g, xpos, ypos);
		} else {
			while (yPos < height && p <= items.size() - 1) {
				int indentH = 0;
				// paint selection highlighted
				if (p == getSelected()) {
					// Starts 3 pixels left of the text, which is drawn at indent*2 or indent*2 +
					// 12 past xpos.
					int lhilighOffset = xpos+indent*2-3;
					if (getId(p) != -1 && ChatCanvas.getCachedIcon(getId(p)) != null) {
						lhilighOffset += 12; // 12 pixel wide icon
					}
					g.setColor(242, 245, 251);
					g.fillRect(lhilighOffset+1, ypos+yPos+2, g.getFont().stringWidth(
							getText(p))+3, rowHeight-3);
					g.setColor(51, 85, 153);
					g.drawRect(lhilighOffset, ypos+yPos+1, g.getFont().stringWidth(
							getText(p))+4, rowHeight-2);
				}
				// paint item
				g.setColor(0, 0, 0);
				if (ChatCanvas.getCachedIcon(getId(p)) != null) {
					// The cached icon is a 12x12 ARGB array with scan length 12, drawn with alpha
					// processing.
					g.drawRGB(ChatCanvas.getCachedIcon(getId(p)), 0, 12, xpos + indent, ypos + yPos
							+ (rowHeight - 12) / 2, 12, 12, true);
					indentH = indent * 2 + 12;
					if (isDisabled(p)) {
						g.setColor(192, 192, 192);
					}
					g.drawString(getText(p), xpos + indentH, ypos + yPos + rowHeight / 2
							- textLineHeight / 2, Graphics.LEFT | Graphics.TOP);
					if (getHint(p) != null && getHint(p).length() > 0)
						g.drawString(getHint(p), xpos + width - 8, ypos + yPos + rowHeight
								/ 2 - textLineHeight / 2, Graphics.RIGHT
								| Graphics.TOP);
					yPos += rowHeight;
				} else if (getText(p) == null) {
					g.setColor(160, 160, 160);
					g.drawLine(xpos + 4, ypos + yPos + 1, xpos + width - 4, ypos + yPos + 1);
					// Separators take only separatorHeight pixels instead of a full row.
					yPos += separatorHeight;
				} else {
					indentH = indent * 2;
					if (isDisabled(p)) {
						g.setColor(192, 192, 192);
					}
					g.drawString(getText(p), xpos + indentH, ypos + yPos + rowHeight / 2
							- textLineHeight / 2, Graphics.LEFT | Graphics.TOP);
					if (getHint(p) != null && getHint(p).length() > 0)
						g.drawString(getHint(p), xpos + width - 8, ypos + yPos + rowHeight
								/ 2 - textLineHeight / 2, Graphics.RIGHT
								| Graphics.TOP);
					yPos += rowHeight;
				}
				
				p++;
			}
			// Records the last row drawn, which may be only partly visible; moveDown and paint
			// compare against it.
			bottomIndex = p - 1;
		}
		// draw indicators
		if (mode != 23) {
			if (topIndex > 0) {
				ChatCanvas.drawUpArrow(g, xpos + width - 8, ypos + rowHeight + 3);
			}
			// The down arrow appears only when the drawn rows ran past the bottom edge.
			if ((yPos > height) && (bottomIndex <= items.size() - 1 && bottomIndex != topIndex)) {
				ChatCanvas.drawDownArrow(g, xpos + width - 11, ypos + height - 7);
			}
		}

		g.setColor(0, 0, 0);
		g.drawRect(xpos, ypos, width - 1, height - 1);
		g.drawRect(xpos, ypos, width, headerHeight);
	}
	/**
	 * Paints the list upwards, starting at the bottom index.
	 */
	private void paintListReverse(Graphics g, int xpos, int ypos) {
		int textLineHeight = ChatCanvas.getTextLineHeight(g);
		// fill body
		g.setColor(255, 255, 255);
		g.fillRect(xpos, ypos, width, height);

		// Starts 2 pixels above the bottom edge; each branch below subtracts its row height before
		// drawing, so yPos is always the top of the row being drawn.
		int yPos = height - 2;
		int p = bottomIndex;

		g.setColor(0, 0, 0);
		if (mode == 21 || mode == 20 || mode == 22
				|| mode == 37 || mode == 40) {
			// Stops once there is no room left above the header.
			while (yPos - rowHeight > 0 && p >= 0) {
				g.drawString((String) items.elementAt(p), xpos + width / 2, ypos + yPos - rowHeight
						+ (rowHeight) / 2 - textLineHeight / 2, Graphics.HCENTER
						| Graphics.TOP);
				yPos -= rowHeight;
				p--;
			}
			
		} else if (mode != 23) {
			// draw items
			while (yPos > rowHeight && p >= 0) {
				int indentH = 0;
				// paint selection highlighted
				if (p == getSelected()) {
					int lhilighOffset = xpos+indent*2-3;
					if (getId(p) != -1 && ChatCanvas.getCachedIcon(getId(p)) != null) {
						lhilighOffset += 12; // 12 pixel wide icon
					}
					g.setColor(242, 245, 251);
					g.fillRect(lhilighOffset+1, ypos+yPos+2-rowHeight, g.getFont().stringWidth(
							getText(p))+3, rowHeight-3);
					g.setColor(51, 85, 153);
					g.drawRect(lhilighOffset, ypos+yPos+1-rowHeight, g.getFont().stringWidth(
							getText(p))+4, rowHeight-2);
				}
				// paint item
				g.setColor(0, 0, 0);
				if (getId(p) != -1 && ChatCanvas.getCachedIcon(getId(p)) != null) {
					yPos -= rowHeight;
					g.drawRGB(ChatCanvas.getCachedIcon(getId(p)), 0, 12, xpos + indent, ypos + yPos
							+ (rowHeight - 12) / 2, 12, 12, true);
					indentH = indent * 2 + 12;
					if (isDisabled(p)) {
						g.setColor(192, 192, 192);
					}
					g.drawString(getText(p), xpos + indentH, ypos + yPos + rowHeight / 2
							- textLineHeight / 2, Graphics.LEFT | Graphics.TOP);
					if (getHint(p) != null && getHint(p).length() > 0)
						g.drawString(getHint(p), xpos + width - 8, ypos + yPos + rowHeight
								/ 2 - textLineHeight / 2, Graphics.RIGHT
								| Graphics.TOP);
				} else if (getText(p) == null) {
					g.setColor(160, 160, 160);
					yPos -= separatorHeight;
					g.drawLine(xpos + 4, ypos + yPos + 1, xpos + width - 4, ypos + yPos + 1);
				} else {
					indentH = indent * 2;
					yPos -= rowHeight;
					if (isDisabled(p)) {
						g.setColor(192, 192, 192);
					}
					g.drawString(getText(p), xpos + indentH, ypos + yPos + rowHeight / 2
							- textLineHeight / 2, Graphics.LEFT | Graphics.TOP);
					if (getHint(p) != null && getHint(p).length() > 0)
						g.drawString(getHint(p), xpos + width - 8, ypos + yPos + rowHeight
								/ 2 - textLineHeight / 2, Graphics.RIGHT
								| Graphics.TOP);
				}
				
				p--;
			}
		}
		
		// The first row drawn becomes topIndex, so the window is anchored at bottomIndex and its
		// top follows from how many rows fit.
		topIndex = p + 1;
		// draw head
		if(mode != 21) {
			g.setColor(0xaa, 0xcc, 0xee);
		} else {
			g.setColor(255, 128, 128);
		}
		g.fillRect(xpos + 2, ypos + 2, width - 3, rowHeight - 2);
		g.setColor(0, 0, 0);
		g.drawString(title, xpos + width / 2, ypos + rowHeight / 2 - textLineHeight / 2,
				Graphics.HCENTER | Graphics.TOP);

		// draw indicators
		if (mode != 23) {
			if (topIndex > 0) {
				ChatCanvas.drawUpArrow(g, xpos + width - 8, ypos + rowHeight + 3);
			}
			if (bottomIndex < items.size() - 1) {
				ChatCanvas.drawDownArrow(g, xpos + width - 8, ypos + height - 7);
			}
		}

		g.setColor(0, 0, 0);
		g.drawRect(xpos, ypos, width - 1, height - 1);
		g.drawRect(xpos, ypos, width, rowHeight);
	}

	private void paintPageIndicator(Graphics g, int xpos, int ypos) {
		// Fits 16-pixel slots into the width minus a 10-pixel margin and centres them: width 210
		// gives 12 slots, starting 9 pixels in.
		int pageCount = (width-10)/16;  //10 pixel. margin
		int xnPos = xpos+(width-(pageCount*16))/2;
		int ynPos = ypos+height-20;
		for (int index = 0; index < pageCount; index++) {
			// The first icon fills slots left to right while columnDirection is true, and the
			// second icon refills them while it is false.
			if ((columnDirection && index < columnIndex)
					|| (!columnDirection && index >= columnIndex)) {
				g.drawRGB(ChatCanvas.getCachedIcon(7), 0, 12, xnPos + 16 * index, ynPos, 12, 12,
						true);
			} else {
				g.drawRGB(ChatCanvas.getCachedIcon(8), 0, 12, xnPos + 16 * index, ynPos, 12, 12,
						true);
			}
		}
		// Each paint advances one slot; after the last slot the direction flips and the count
		// restarts at 1.
		columnIndex++;
		if (columnIndex > pageCount) {
			columnDirection = (columnDirection) ? false : true;
			columnIndex = 1;
		}
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	public void run() {
		Thread currentThread = Thread.currentThread();

		try {
			while (currentThread == thread) {
				// repaint the canvas once a second
				canvas.repaint();

				Thread.sleep(1000);
			}
		} catch (Exception e) {
		}
	}
}
