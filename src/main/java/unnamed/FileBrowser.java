/*
 * Runs a file picker on its own thread. The UI thread calls select(), which records a task and a
 * path under this object's lock and notifies, and run() carries the task out and repaints. Task 0
 * lists the file-system roots, 1 lists currentPath, 2 loads the chosen file as an image, and -1
 * means idle. Because task starts at 0, the first pass lists the roots. pathStack holds the
 * directories entered, root first, so the "..." row can step back. mode 0 paints a list centred on
 * the selected row; mode 1 paints the loaded image, scrolled by the move and scroll methods.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FileBrowser extends Thread {
	private ChatCanvas canvas;
	/**
	 * Items
	 */
	private Vector items = new Vector();
	/**
	 * root url
	 */
	public static String rootUrl = "file:///";
	/**
	 * path stack
	 */
	private Vector pathStack = new Vector();
	/**
	 * selected item index
	 */
	public int selected = 0;
	/**
	 * Font height
	 */
	private int fontHeight;
	/**
	 * Row height
	 */
	private int rowHeight;
	/**
	 * Width
	 */
	private int textWidth;
	/**
	 * Margin
	 */
	private int margin;
	/**
	 * scroll
	 */
    private int scrollY, scrollX;
	/**
	 * mode
	 * 0-browse mode
	 * 1-imview mode
	 */
	public int mode;
	/**
	 * task
	 */
	public int task;
	/**
	 * Current path
	 */
	private String currentPath;
	/**
	 * File image data
	 */
	public byte[] imageData;
	/**
	 * Image
	 */
	public Image image;
	/**
	 * status
	 */
	public String status="Processing...";
    /**
     * File browser
     */
	public FileBrowser(ChatCanvas canvas) {
		this.canvas=canvas;
		// fontHeight is the step between list rows and the title bar height. rowHeight sizes the
		// larger selected row, and textWidth leaves a fontHeight-wide strip on the right for
		// arrows.
		fontHeight = ChatCanvas.measureGraphics.getFont().getHeight();
		rowHeight = ChatCanvas.largeFont.getHeight() + 4;
		textWidth = ChatCanvas.screenWidth - fontHeight;
		margin = 4;
		mode=0;
	}

	/**
	 * List roots
	 */
	public void listRoots() {
		try {
			Enumeration en = FileSystemRegistry.listRoots();
			items.removeAllElements();
			while (en.hasMoreElements()) {
				String str = (String) en.nextElement();
				// Only root names shorter than five characters are listed. Each is added as item
				// type 40 so select() can enter it.
				if(str.length()<5) {
					items.addElement(new ChoiceItem(40, 0, str, str));
				}
			}
		} catch (Exception e) {
			// Any failure is reported in an error dialog rather than thrown.
			canvas.showInfoDialog(e.toString(), ChatCanvas.pendingAction, "Error", 0,
					ChatCanvas.currentScreen, 21);
		}
	}
	/**
	 * Read file
	 */
	public byte[] readFile(String path) throws Exception {
		FileConnection fc = null;
		InputStream is = null; // Input
		ByteArrayOutputStream baos = null; // Output
		try {
			// Open file connection
			fc = (FileConnection) Connector.open(rootUrl + path, Connector.READ);
			// Rejects files over 153600 bytes before reading any data.
			if (fc.fileSize() > 150 * 1024)
				throw new Exception("File size too large.");
			is = fc.openInputStream();
			baos = new ByteArrayOutputStream();
			int data;
			// Copies one byte at a time until read returns -1.
			while ((data = is.read()) != -1)
				baos.write(data);
			return baos.toByteArray();
		} catch (Exception e) {
			// Rethrows with only the message, which run() shows as the status text.
			throw new Exception(e.getMessage());
		} finally {
			// Each resource is closed separately, and close failures are ignored. This also runs
			// after a successful return.
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
				}
			}
		}
	}
    /**
     * List directory
     * @param path
     */
	public void listDirectory(String path) {
		// The new listing replaces items, so the selection goes back to the first row.
		selected = 0;
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(rootUrl + path, Connector.READ); // Open connection
			Enumeration fileList = fc.list(); // List file
			items.removeAllElements();
			// The first row is always "...". At root depth its name is null, so select() returns
			// to the roots. Deeper, it is non-null, so select() pops one directory.
			if (pathStack.size() == 1)
				items.addElement(new ChoiceItem(44, 0, null, "..."));
			else
				items.addElement(new ChoiceItem(44, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
			while (fileList.hasMoreElements()) {
				String fileName = (String) fileList.nextElement();
				// Directory names from list() end in "/", so "E:/" + "Photos/" gives "E:/Photos/",
				// which getFileType types as 40.
				items.addElement(new ChoiceItem(getFileType(fileName), 0, path + fileName, fileName));
			}
		} catch (Exception e) {
			canvas.showInfoDialog(e.toString(), ChatCanvas.pendingAction, "Error", 0,
					ChatCanvas.currentScreen, 21);
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
		}
	}
    /**
     * Paint
     * @param graphics
     */
	public void paint(Graphics graphics) {
		Utils.clearArea(graphics, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
		// With an empty list in mode 0, only the cleared screen is drawn.
		if (mode == 0 && items.size() >0) {
			// The selected row is centred vertically. Rows above and below are drawn outward from
			// it.
			int selectedTop = ChatCanvas.screenHeight / 2 - rowHeight / 2;

			// Selected item
			int sp = selectedTop; // Start position
			Utils.drawButtonFrame(graphics, margin - 2,
					textWidth + 2, sp, sp + rowHeight);
			// Draws a 12x12 icon from a cached RGB array whose scanlength is 12.
			graphics.drawRGB(ChatCanvas.getCachedIcon(((ChoiceItem) items.elementAt(selected)).id), 0,
					12, margin, ChatCanvas.screenHeight / 2 - 6, 12, 12, true);
			graphics.setFont(ChatCanvas.largeFont);
			graphics.drawString(ChatCanvas.truncateText(((ChoiceItem) items
					.elementAt(selected)).hint, textWidth - margin * 2 - 12, graphics),
					margin * 2 + 12, ChatCanvas.screenHeight / 2
							- graphics.getFont().getHeight() / 2, Graphics.LEFT
							| Graphics.TOP);
			graphics.setFont(ChatCanvas.measureGraphics.getFont());

			// Upper items
			if (selected > 0) {
				// Rows above step up by fontHeight and stop once they reach the title bar.
				for (int i = selected - 1; i >= 0; i--) {
					sp -= fontHeight;
					graphics.drawRGB(ChatCanvas
							.getCachedIcon(((ChoiceItem) items.elementAt(i)).id), 0, 12,
							margin, sp, 12, 12, true);
					graphics.drawString(ChatCanvas.truncateText(((ChoiceItem) items
							.elementAt(i)).hint, textWidth - margin * 2 - 12,
							graphics), margin * 2 + 12, sp, Graphics.LEFT
							| Graphics.TOP);
					if (sp <= fontHeight)
						break;
				}
				ChatCanvas.drawUpArrow(graphics, ChatCanvas.screenWidth - fontHeight / 2 - margin,
						selectedTop - 4);
			}
			// Lower items
		    sp = ChatCanvas.screenHeight / 2 + rowHeight / 2;
			if (selected < items.size() - 1) {
				for (int i = selected + 1; i < items.size(); i++) {
					graphics.drawRGB(ChatCanvas
							.getCachedIcon(((ChoiceItem) items.elementAt(i)).id), 0, 12,
							margin, sp, 12, 12, true);
					graphics.drawString(ChatCanvas.truncateText(((ChoiceItem) items
							.elementAt(i)).hint, textWidth - margin * 2 - 12,
							graphics), margin * 2 + 12, sp, Graphics.LEFT
							| Graphics.TOP);
					if (sp >= ChatCanvas.screenHeight - fontHeight)
						break;
					sp += fontHeight;
				}
				ChatCanvas.drawDownArrow(graphics, ChatCanvas.screenWidth - fontHeight / 2 - margin,
						ChatCanvas.screenHeight / 2 + rowHeight / 2 + 4);
			}
			// Draw title bar
			Utils.drawTitleBar(graphics, "Select File", fontHeight, true);
		} else if (mode == 1) {
			// Draw image
			if (imageData != null) {
				// The image is offset by the scroll position and shifted below the title bar. The
				// status text shows until the data is set.
				graphics.drawImage(image, -scrollX, fontHeight - scrollY,
						Graphics.LEFT | Graphics.TOP);
			} else {
				graphics.setColor(0, 0, 0);
				graphics.drawString(status,
						ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2
								- (graphics.getFont().getHeight() + 4)
								/ 2, Graphics.HCENTER | Graphics.TOP);
			}
			Utils.drawTitleBar(graphics, "Confirm", fontHeight, true);
			if (imageData != null) {
				if (scrollY != 0)
					ChatCanvas.drawUpArrow(graphics, textWidth+fontHeight / 2, fontHeight + 4);
				// The visible image height is screenHeight - 2*fontHeight, the same height
				// moveDown uses.
				if (scrollY + ChatCanvas.screenHeight-2*fontHeight < image.getHeight())
					ChatCanvas.drawDownArrow(graphics, ChatCanvas.screenWidth - fontHeight / 2,
							ChatCanvas.screenHeight - 2 * fontHeight);
				if (scrollX > 0)
					ChatCanvas.drawLeftArrow(graphics, 2, ChatCanvas.screenHeight-2 * fontHeight
							 + 6);
				if (scrollX + textWidth < image.getWidth())
					ChatCanvas.drawRightArrow(graphics, textWidth, ChatCanvas.screenHeight - 2 * fontHeight
							+ 6);
			}
		}
	}
    /**
     * Get file type.
     * @param fileName
     * @return
     */
	public int getFileType(String fileName) {
		// Lower-casing makes the extension tests case-insensitive. 40 marks directories, 41
		// images, 42 mp3, 44 the back row and 43 anything else.
		fileName = fileName.toLowerCase();
		if (fileName.endsWith("/"))
			return 40;
		if (fileName.endsWith(".mp3"))
		   return 42;
		if (fileName.endsWith(".gif")||fileName.endsWith(".jpeg")||fileName.endsWith(".jpg"))
			return 41;
		if (fileName.endsWith("..."))
			return 44;
		return 43;
	}
    /**
     * Move down
     */
	public void moveDown() {
		if (mode == 0) {
			if(selected <this. items.size() - 1)
				selected++;
		} else if (mode == 1) {
			// Scrolls 20 pixels, or just the remainder. Example: screenHeight 208, fontHeight 14
			// and image height 195 at scrollY 0 give bottom 180, so 15 remains and scrollY becomes
			// 15.
			int bottom = scrollY + ChatCanvas.screenHeight - 2 * fontHeight; // Bottom
			if (image.getHeight() > bottom) {
				if (image.getHeight() - bottom < 20) {
					scrollY = scrollY + image.getHeight() - bottom;
				} else {
					scrollY = scrollY + 20;
				}
			}
		}
	}
    /**
     * Move up
     */
	public void moveUp() {
		if (mode == 0) {
			if (selected > 0)
				selected--;
		} else if (mode == 1) {
			if (scrollY > 0) {
				// Steps up 20 pixels but never below 0.
				if (scrollY > 20) {
					scrollY = scrollY - 20;
				} else {
					scrollY = 0;
				}
			}
		}
	}
    /**
     * Scroll left.
     */
	public void scrollLeft() {
		if (mode == 1) {
			if (scrollX > 0) {
				if (scrollX > 20) {
					scrollX = scrollX - 20;
				} else {
					scrollX = 0;
				}
			}
		}
	}
    /**
     * Scroll right.
     */
	public void scrollRight() {
		if (mode == 1) {
			// Uses textWidth as the visible width. Example: width 250, textWidth 160 and scrollX
			// 80 leave 10, so scrollX becomes 90.
			if (scrollX + textWidth < image.getWidth()) {
				if (image.getWidth() - scrollX - textWidth > 20) {
					scrollX = scrollX + 20;
				} else {
					scrollX = scrollX
							+ (image.getWidth() - scrollX - textWidth);
				}
			}
		}
	}
    /**
     * Select current item.
     */
	public void select() {
		synchronized (this) {
			// Types 42 and 43 change neither task nor mode, so the notify only wakes run() for an
			// idle pass and a repaint.
			int type = ((ChoiceItem) items.elementAt(selected)).id;
			if (type== 40) {
				currentPath = ((ChoiceItem) items.elementAt(selected)).name;
				pathStack.addElement(currentPath);
				task = 1;
			} else if (type == 44) {
				if (((ChoiceItem) items.elementAt(selected)).name == null)
					task = 0;
				else {
					// Pops the directory being left. The new top is the parent to list.
					pathStack.removeElementAt(pathStack.size() - 1);
					currentPath = pathStack.elementAt(pathStack.size() - 1)
							.toString();
					task = 1;
				}
			} else if (type == 41) {
				// mode switches at once, so paint shows the status text while the image loads.
				mode = 1;
				task = 2;
				currentPath = ((ChoiceItem) items.elementAt(selected)).name;
			}
			try {
				// notify needs this monitor, which the enclosing synchronized block holds.
				this.notify();
			} catch (Exception ex) {

			}
		}
	}
    /**
     * Run.
     */
	public void run() {
		// Loops for the life of the thread. While a task runs the lock is held, so select() blocks
		// until it ends.
		while (true) {
			synchronized (this) { // select() sets the task under this lock: none is lost while one is done
				if (task == 0) {
					pathStack.removeAllElements();
					listRoots();
					task = -1;
				} else if (task == 1) {
					listDirectory(currentPath);
					task = -1;
				} else if (task == 2) {
					try {
						byte[] data = readFile(currentPath);
						image = Image.createImage(data, 0, data.length);
						imageData = data; // paint shows the image once it is made
					} catch (Exception e) {
						status = e.getMessage();
					}
					// A new image starts at the top-left corner.
					task = -1;
					scrollY = 0;
					scrollX = 0;
				} else {
					synchronized (this) {
						try {
							// Waiting releases the lock so select() can set a task. After 30
							// seconds without a notify, the loop repaints and waits again.
							this.wait(30000);
						} catch (Exception ex) {
						}
					}
				}
			}
			// Repaints outside the lock after every pass, including idle timeouts.
			this.canvas.repaint();
		}
	}

}
