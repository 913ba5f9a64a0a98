package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one chat's text wrapped into screen-width rows, and paints them with sender names and
 * inline 12x12 smiley icons inside a scrollable window.
 */
public class ChatView {

	public static int padding = 3;
	/**
	 * Computed once when the class loads, from the ChatCanvas sizes; later size changes are not
	 * picked up.
	 */
	public static int areaHeight = ChatCanvas.contentHeight - (2 * padding);
	public static int areaWidth = ChatCanvas.screenWidth - (2 * padding);

	private Vector lines; // lines of text, each one fits the screen width

	private int lineHeight; // height/size of one line

	/**
	 * While rows exist, 0 <= firstVisible <= lastVisible < lines.size(); paint indexes the Vector
	 * on that basis.
	 */
	private int firstVisible = 0; // index of first visible line in the list
	private int lastVisible = 0; // index of last visible line in the list

	private boolean isDirty = false; // is there something in this view that is
	// needing an update
	private int type; // view type
	private String label = null; // label text
	private int chatType = 0; // 1 private chat, 2 group chat, 3 chat room
	
	private Message message = null;
	
	public static int DIRECTION_FORWARD = 0;
	public static int DIRECTION_BACKWARD = 1;
	/**
	 * Forward paints top-down from firstVisible; backward paints bottom-up from lastVisible, so
	 * the newest row sits on the bottom edge.
	 */
	public int direction = DIRECTION_FORWARD; 
	
	
	
	/**
	 * Codes must stay lowercase because text is lowercased before matching, and each code needs a
	 * case in getSmileyIcon.
	 */
	private final static String[] smileyCodes = new String[] { ":)", ":-)",  // 0
			":|", ":-|",  // 2
			":(", ":-(",  // 4
			":d", ":-d",  // 6
			":s", ":-s",  // 8
			":p", ":-p",  // 10
			";)", ";-)",  // 12
			":o", ":-o",  // 14
			":-*", ":*",  // 16
			":x",         // 18
			":@" };       // 19

	public ChatView(Message inMessage, int inType, String inLabel,
			int inChatType) {
		message = inMessage;
		type = inType;

		label = inLabel;
		chatType = inChatType;

		lines = new Vector();

		// Three pixels of spacing between rows.
		lineHeight = ChatCanvas.getTextLineHeight(ChatCanvas.measureGraphics) + 3;
	}

	public void paint(Graphics g) {

		synchronized (this) {
			if (lines.size() > 0) {
				int i;
				int yOffset;
				int xOffset = padding + 3;
				
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));
				i = (direction == DIRECTION_FORWARD) ? firstVisible : lastVisible;
				// Backward painting starts at the last row slot: the area top plus areaHeight
				// minus one lineHeight.
				yOffset = (direction == DIRECTION_FORWARD) ? 
						ChatCanvas.contentTop + padding : ChatCanvas.contentTop + padding + areaHeight  - lineHeight;
				for (;(direction == ChatView.DIRECTION_FORWARD) ?
						i <= lastVisible : i >= firstVisible; i += (direction == DIRECTION_FORWARD) ? 1 : -1) {
					ListRow row = (ListRow) lines.elementAt(i);
					String str = row.text;
					int x;
					int lastIndex = 0, searchIndex = 0;
					x = xOffset;
					if (row.sender != null) {
						// Ids outside 0 to 4 keep whatever color g already has.
						switch (row.colorId) {
						case 0:
							g.setColor(0x086834);
							break;
						case 1:
							g.setColor(0x406AC0);
							break;
						case 2:
							g.setColor(255, 0, 0);
							break;
						case 3:
							g.setColor(255, 115, 0);
							break;
						case 4:
							g.setColor(0xFCC504);
							break;
						}

						g.drawString(row.sender, xOffset, yOffset,
								Graphics.TOP | Graphics.LEFT);
						x += row.senderWidth;
					}
					int sl = str.length();
					g.setColor(0, 0, 0);
					// Text between smileys is drawn as plain runs; each code is replaced by its
					// icon, and x advances by 12 instead of the code's own width.
					while (searchIndex < sl) {
						String s = findSmiley(str, searchIndex);
						if (s.length() > 0) {
							String s2 = str.substring(lastIndex, searchIndex);
							g.drawString(s2, x, yOffset, Graphics.TOP
									| Graphics.LEFT);
							x += g.getFont().stringWidth(s2);
							// Offset 0 and scan length 12 read one 12x12 ARGB icon, with alpha
							// blending on.
							g.drawRGB(ChatCanvas.getCachedIcon(getSmileyIcon(s)),
									0, 12, x, yOffset, 12, 12, true);
							x += 12;
							searchIndex += s.length();
							lastIndex = searchIndex;
						} else {
							searchIndex++;
						}
					}
					g.drawString(str.substring(lastIndex), x, yOffset,
							Graphics.TOP | Graphics.LEFT);
					if (direction == DIRECTION_FORWARD)
						yOffset += lineHeight;
					else
						yOffset -= lineHeight;
				} 

				// arrows
				if (firstVisible > 0
						|| (firstVisible == 0 && 
								(direction != DIRECTION_FORWARD && yOffset < ChatCanvas.contentTop + padding))) {
					// Backward painting draws one row more than fits, so the top row can be cut
					// off even when firstVisible is 0; yOffset ending above the area top signals
					// that.
					drawUpArrow(g, padding, ChatCanvas.contentTop + padding);
				}
				if (lastVisible < lines.size() - 1
						|| (lastVisible == lines.size() - 1 && 
								(direction != DIRECTION_BACKWARD && yOffset > ChatCanvas.contentTop + areaHeight + padding))) {
					// Forward painting can likewise run past the bottom, leaving the last row
					// partly hidden.
					drawDownArrow(g, padding, ChatCanvas.contentTop + padding);
				}
			}
		}
	}

	// Data

	/** Accessor methods for Chat Views **/

	public String getDisplayName() {
		// Without a message, the string accessors return null and the int accessors return -1.
		return (message != null) ? message.getDisplayName() : null;
	}

	public int getStatus() {
		return (message != null) ? message.getStatus() : -1;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getId() {
		return (message != null) ? message.getId() : -1;
	}

	public String getUsername() {
		return (message != null) ? message.getUsername() : null;
	}

	public String getAimUsername() {
		return (message != null) ? message.getAimUsername() : null;
	}

	public String getMsnUsername() {
		return (message != null) ? message.getMsnUsername() : null;
	}

	public String getYahooId() {
		return (message != null) ? message.getYahooId() : null;
	}

	public int getType() {
		return type;
	}

	public void setType(int inType) {
		type = inType;
	}

	public void setMessage(Message inMessage) {
		message = inMessage;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String inLabel) {
		label = inLabel;
	}

	/**
	 * Synchronized on the same monitor as addMessage and paint.
	 */
	public synchronized boolean isDirty() {
		return isDirty;
	}

	public synchronized void setDirty(boolean inIsDirty) {
		isDirty = inIsDirty;
	}

	/**
	 * Adds a message from the given sender. The long text is broken down to
	 * small chunks, each fits in the screen in one line
	 */
	public synchronized void addMessage(int inColorId, String from, String body) {
		synchronized (this) {
			ListRow row = null; // row currently being filled
			String token; // word being processed
			String lowerToken; // lower case copy of the word for smiley search
			int cVis = 0; // character visited
			int lastW = 0; // split position within a word too long for a line
			int colonIndex; // index of ':' in the word
			int semicolonIndex; // index of ';' in the word
			String highlight = ""; // text to be put on the current line
			int bgOff = 0; // icon widths of smileys in the current word
			int hgOff = 0; // icon widths of smileys on the current line
			int bgOffSegmentsWidth = 0;// text widths of smiley codes in the
										// current word
			int hgOffSegmentsWidth = 0; // text widths of smiley codes on the
										// current line
			int words; // number of words
			// body must not be null. An empty or blank body adds no rows, not even the sender's.
			String text = body.trim(); // string to be split
			int textLen = text.length(); // total characters in text
			// Widths are in pixels. A smiley code counts as its 12 px icon rather than its
			// characters, so a row is text width - code widths + icon widths. A code 8 px wide
			// therefore adds 4.
			int wordIconLen = 12; // 12x12 icon size
			// One icon width plus 1 px is held back on every row.
			int areaWidth = ChatView.areaWidth - wordIconLen - 1; // width
																	// available
																	// for text
			Font f = ChatCanvas.measureGraphics.getFont();

			row = new ListRow();
			// The name is cut so that it and the ":" after it fit on one row; only this first row
			// carries a sender.
			row.sender = ChatCanvas.truncateText(from,
					areaWidth - f.stringWidth(":"), ChatCanvas.measureGraphics);
			row.senderWidth = f.stringWidth(row.sender); // width of the sender label
			row.colorId = inColorId;
			// The first row's text begins with the colon that follows the sender name.
			highlight = ":";

			// count spaces to get word count

			words = 0;
			// Words are counted as spaces plus one, so two spaces in a row give an empty word.
			if (textLen > 0) {
				do {
					words++;
					cVis = text.indexOf(" ", cVis) + 1;
				} while (cVis > 0);
			}

			cVis = 0;
			// process words
			for (int wordId = 0; wordId < words; wordId++) {
				// select word
				if (wordId < words - 1) {
					token = text.substring(cVis, text.indexOf(" ", cVis));
					cVis = text.indexOf(" ", cVis) + 1;
				} else {
					token = text.substring(cVis, textLen);
				}
				// find smiley codes starting with ':' or ';'
				colonIndex = token.indexOf(":");
				semicolonIndex = token.indexOf(";");
				lowerToken = token.toLowerCase();

				// measure the smiley codes in the word, searching from the
				// first of both indexes
				while ((colonIndex >= 0 || semicolonIndex >= 0) && colonIndex != semicolonIndex) {
					boolean smileyFound = false;
					// Start from whichever of the two marks comes first.
					int searchIndex = ((colonIndex >= 0 && (semicolonIndex < 0 || colonIndex < semicolonIndex)) ? colonIndex : semicolonIndex);
					int code;
					for (code = 0; code < smileyCodes.length; code++) {
						if (lowerToken.startsWith(smileyCodes[code], searchIndex)) {
							smileyFound = true;
							break;
						}
					}
					if (smileyFound) {
						bgOff += wordIconLen;
						bgOffSegmentsWidth += f.stringWidth(smileyCodes[code]);
						hgOffSegmentsWidth += f.stringWidth(smileyCodes[code]);
						hgOff += wordIconLen;
						// Resume after the matched code so its characters are not matched again.
						colonIndex = token.indexOf(":",
								searchIndex + smileyCodes[code].length());
						semicolonIndex = token.indexOf(";",
								searchIndex + smileyCodes[code].length());
					} else if ((searchIndex + 1 < token.length())) {
						searchIndex++;
						colonIndex = token.indexOf(":", searchIndex);
						semicolonIndex = token.indexOf(";", searchIndex);
					} else {
						break;
					}
				}
				// check if line can fit the word
				if (highlight.length() > 0
						&& f.stringWidth(highlight + " " + token)
								- hgOffSegmentsWidth + hgOff + row.senderWidth <= areaWidth) {
					highlight += " " + token;
				}
				// check if an empty line can fit the word
				else if (highlight.length() == 0
						&& f.stringWidth(token) - hgOffSegmentsWidth + hgOff
								+ row.senderWidth <= areaWidth) {
					highlight += token;
				}
				// split a word that is too long for a line
				else if (f.stringWidth(token) - bgOffSegmentsWidth + bgOff > areaWidth) {
					do {
						lastW = 0;
						while (token.length() >= lastW + 1) {
							// A smiley code is taken whole and charged as an icon, so a code is
							// never cut across rows.
							String s = findSmiley(token, lastW);
							if (s.length() == 0) {
								if (highlight.length() > 0
										&& f.stringWidth(highlight + " "
												+ token.substring(0, lastW + 1))
												- hgOffSegmentsWidth + hgOff
												+ row.senderWidth <= areaWidth) {
									lastW++;
									continue;
								} else if (highlight.length() == 0
										&& f.stringWidth(token.substring(0, lastW + 1)) 
										- hgOffSegmentsWidth + hgOff
												+ row.senderWidth <= areaWidth) {
									lastW++;
									continue;
								}
							} else {
								if (highlight.length() > 0
										&& f.stringWidth(highlight + " "
												+ token.substring(0, lastW + 1))
												- hgOffSegmentsWidth + hgOff
												+ wordIconLen + row.senderWidth <= areaWidth) {
									hgOff += wordIconLen;
									hgOffSegmentsWidth += f.stringWidth(s);
									lastW += s.length();
									continue;
								} else if (highlight.length() == 0
										&& f.stringWidth(token.substring(0, lastW + 1)) 
										- hgOffSegmentsWidth + hgOff
												+ wordIconLen + row.senderWidth <= areaWidth) {
									hgOff += wordIconLen;
									hgOffSegmentsWidth += f.stringWidth(s);
									lastW += s.length();
									continue;
								}
							}
							break;
						}
						// Emit a row holding the part that fit, then carry on with the rest of the
						// word on empty rows.
						if (highlight.length() > 0) {
							row.text = highlight + " " + token.substring(0, lastW);
							lines.addElement(row);
							row = new ListRow();
						} else {
							row.text = token.substring(0, lastW);
							lines.addElement(row);
							row = new ListRow();
						}
						// continue with the rest of the word
						hgOffSegmentsWidth = 0;
						hgOff = 0;
						highlight = "";
						token = token.substring(lastW, token.length());
					} while (f.stringWidth(token) - hgOffSegmentsWidth + hgOff
							+ row.senderWidth > areaWidth);
					// The remainder that fits becomes the start of the next row.
					highlight = token;
				} else {
					// start a new line with this word
					row.text = highlight;
					lines.addElement(row);
					row = new ListRow();
					hgOffSegmentsWidth = bgOffSegmentsWidth;
					hgOff = bgOff;
					highlight = token;
				}
				// The last word flushes the pending row.
				if (wordId + 1 == words) { // no more words to add
					row.text = highlight;
					lines.addElement(row);
					row = new ListRow();
					hgOffSegmentsWidth = 0;
					hgOff = 0;
				}
				// Per-word smiley sums reset for the next word.
				bgOff = 0;
				bgOffSegmentsWidth = 0;
			}
			// At most 100 rows are kept; the oldest are dropped first.
			while (lines.size() > 100)
				lines.removeElementAt(0);

			// Jump to the newest row. For example, 30 rows with areaHeight 100 and lineHeight 15
			// give firstVisible 29 - 6 = 23, and seven rows are painted bottom-up. If all rows
			// fit, paint forward from row 0.
			lastVisible = lines.size() - 1;
			firstVisible = lastVisible - (areaHeight / lineHeight);
			if (firstVisible < 0) {
				firstVisible = 0;
				direction = DIRECTION_FORWARD;
			} else
				direction = DIRECTION_BACKWARD;

		} // synchronized
	}

	public void drawUpArrow(Graphics g, int x1, int y1) {
		// Up arrow
		int i;
		int l = 0;
		x1 += (ChatView.areaWidth - 6);
		y1 += 2;
		g.setColor(0, 0, 0);
		for (i = 0; i < 4; i++) {
			g.drawLine(x1, y1, x1 + l + 1, y1);
			x1--;
			y1++;
			l += 2;
		}
	}

	/**
	 * The same shape reversed, 8 down to 2 px, near the bottom right.
	 */
	public void drawDownArrow(Graphics g, int x1, int y1) {
		int i;
		int l = 6;
		x1 += (ChatView.areaWidth - 10);
		y1 += ChatView.areaHeight - 6;
		g.setColor(0, 0, 0);
		for (i = 0; i < 4; i++) {
			g.drawLine(x1, y1, x1 + l + 1, y1);
			x1++;
			y1++;
			l -= 2;
		}
	}

	/**
	 * In forward mode the window moves up one row. In backward mode only the direction flips, so
	 * the same rows repaint top-down and the clipped top row shows in full. Returns true whenever
	 * rows exist and false when empty.
	 */
	public boolean scrollUp() {
		synchronized (this) {
			if (lines.size() > 0) {
				if (firstVisible > 0 && direction == DIRECTION_FORWARD) {
					firstVisible--;
					lastVisible--;
				}
				direction = DIRECTION_FORWARD;
				return true;
			}
		}
		return false;
	}

	/**
	 * In backward mode the window moves down one row. Then, if its rows fill the area, painting
	 * turns backward so the last row sits on the bottom edge.
	 */
	public boolean scrollDown() {
		synchronized (this) {
			if (lines.size() > 0) {
				if (lastVisible < lines.size() - 1
						&& direction == DIRECTION_BACKWARD) {
					firstVisible++;
					lastVisible++;
				}
				// Counts lastVisible - firstVisible + 1 rows; for example, 7 rows of 15 px give
				// 105 >= 100.
				int viewHeight = 0;
				int index = firstVisible;

				do {
					viewHeight += lineHeight;
					index++;
				} while(index <= lastVisible);
				
				if (viewHeight >= areaHeight)
					direction = DIRECTION_BACKWARD;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first code in the table that starts at offset, ignoring case, or "" when none
	 * does.
	 */
	private String findSmiley(String s, int offset) {
		s = s.toLowerCase();
		for (int i = 0; i < smileyCodes.length; i++) {
			if (s.startsWith(smileyCodes[i], offset)) {
				return smileyCodes[i];
			}
		}
		return "";
	}

	/**
	 * Both spellings of a code map to the same icon index for ChatCanvas.getCachedIcon; any other
	 * string gives 0.
	 */
	private int getSmileyIcon(String s) {
		for (int i = 0; i < smileyCodes.length; i++) {
			if (s.compareTo(":)") == 0 || s.compareTo(":-)") == 0) {
				return 20;
			} else if (s.compareTo(":|") == 0 || s.compareTo(":-|") == 0) {
				return 21;
			} else if (s.compareTo(":(") == 0 || s.compareTo(":-(") == 0) {
				return 22;
			} else if (s.compareTo(":d") == 0 || s.compareTo(":-d") == 0) {
				return 23;
			} else if (s.compareTo(";)") == 0 || s.compareTo(";-)") == 0) {
				return 24;
			} else if (s.compareTo(":-p") == 0 || s.compareTo(":p") == 0) {
				return 26;
			} else if (s.compareTo(":s") == 0 || s.compareTo(":-s") == 0) {
				return 25;
			} else if (s.compareTo(":o") == 0 || s.compareTo(":-o") == 0) {
				return 27;
			} else if (s.compareTo(":*") == 0 || s.compareTo(":-*") == 0) {
				return 28;
			} else if (s.compareTo(":x") == 0) {
				return 29;
			} else if (s.compareTo(":@") == 0) {
				return 9;
			}
		}
		return 0;
	}
}
