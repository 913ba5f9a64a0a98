/*
 * Acts as the single screen and controller of a chat client: paint draws whichever page the static
 * currentScreen names and overlays the menu or dialog that commandState selects through
 * getActiveMenu, while commandAction and keyPressed turn softkeys and keys into state changes and
 * requests sent through the MessageDispatcher. The constructor starts a background thread in
 * run(), which waits for the first splash paint or ten seconds and then calls buildMenus to create
 * the roster, chat manager, menus and connection; the rest of the class relies on those objects
 * existing. Many public static fields are written by other classes and read here on each repaint,
 * such as pending messages, page load progress and service URLs. Settings persist in RMS record
 * stores, each holding one decimal string in record 1.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own thread on run(), and CommandListener so
 * softkeys from this canvas, the camera form and every text box created here all arrive in
 * commandAction.
 */
public class ChatCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * Canvas size, read once in the constructor; paint uses these for centring, framing and
	 * partial repaints instead of querying the canvas again.
	 */
	public  static int   		  screenWidth;
	public  static int	  		  screenHeight;
	/**
	 * Top of the area below the title band, set in the constructor to the small font's line height
	 * plus 4, so a 12 pixel line gives 16.
	 */
	public  static int			  contentTop;
	/**
	 * Height from contentTop to the bottom of the screen; paint frames the contact list inside
	 * this band and centres overlay menus within it.
	 */
	public  static int			  contentHeight;
	/**
	 * Queue of String[] entries for incoming contact requests: element 0 is the requester handed
	 * to the popup and to allow or reject requests, element 1 is the address opened by View User.
	 * Only the first element is ever read here, and paint raises the popup whenever the queue is
	 * non-empty on screens 10 or 6.
	 */
	public  Vector	       pendingRequests      = new Vector();

	private Main		  midlet;
	/**
	 * Created in buildMenus together with contactList; both are null until run() has finished its
	 * loading pass, and paint, keyPressed and commandAction use them without null checks.
	 */
	public  ChatManager	  chatManager          = null;
	public  Roster	  contactList          = null;
	/**
	 * Built when the camera is chosen as a photo source and set back to null by Close on screen
	 * 45; paint and the Capture command expect it to exist while that screen is current.
	 */
	private CameraCapture	  cameraView           = null;
	/**
	 * Created and started in buildMenus; every request to the server in this class goes through
	 * this object.
	 */
	private MessageDispatcher connection           = null;
	/**
	 * The web page shown on screens 44, 46 and 48, or null when none is open; Close paths test it
	 * to decide whether to return to the page or to the chat screens.
	 */
	private HtmlPage		  session              = null;
	private FileBrowser	  storageBrowser       = null;
	/**
	 * Plain LCDUI form made current while the camera is active, so its Capture and Close commands,
	 * attached in buildMenus, reach commandAction.
	 */
	public  Form		      cameraForm           = new Form("Camera");
	/**
	 * Form for the current full screen; paint rebuilds it only when it is null or its pageType
	 * differs from currentScreen, so values typed into a form survive repaints.
	 */
	public  FormPage		  currentForm          = null;
	public  FormPage		  popupForm            = null; // allow/reject and other pop-ups
	/**
	 * Group picked for renaming or deleting, kept so the Continue handler can send its number
	 * after the text box or confirmation closes.
	 */
	public  Message		  selectedGroup;
	/**
	 * Contact picked from the roster or chat, kept across dialogs so later handlers (details,
	 * delete, mail, move to group) know the target.
	 */
	public  Message		  selectedContact;
	/**
	 * Room entries as RecordSets; showChatRoomList reads entry 1 as the room name and entries 4
	 * and 3 as the two counts shown beside it.
	 */
	public  Vector		  chatRooms		   = new Vector();
	/**
	 * Stack of received-file records; peekReceivedFile and popReceivedFile both work on the last
	 * element, so the newest file is offered first.
	 */
	private Vector		  receivedFiles        = new Vector();
	/**
	 * Nesting counter for beginBusy and endBusy; busy stays true until the count drops to zero or
	 * below.
	 */
	public  int               busyCount            = 0;
	/**
	 * Image counts for the current web page; paint shows them as "Loading Images n/m" while
	 * loadPhase is 2.
	 */
	public  static int			  totalImages          = 0;
	public  static int			  loadedImages         = 0;
	/**
	 * While true, run() toggles cursorBlink every 750 ms and repaints only the title band.
	 */
	public  static boolean		  busy                 = false;
	/**
	 * True until run() finishes its first wait; paint shows only the splash image while it is set.
	 */
	public  static boolean		  loading              = true;
	/**
	 * Set when the user starts a camera test; run() then probes one resolution per loop until
	 * cameraTestStep passes 8.
	 */
	public	static boolean        cameraTesting        = false;
	public	static int			  settingsIndex	       = 1;
	/**
	 * Resolution index 1 to 8 probed next by run(); the Back handler for state 40 sets it to 9 so
	 * no further probe is made.
	 */
	public	static int			  cameraTestStep       = 1;
	/**
	 * Network selector used by getNetworkName, connectToIm and the IM menus; 85, 86 and 87 are the
	 * three networks the code knows, any other value gives a null name.
	 */
	public	int				  imNetwork		       = 1;
	public	static String		  callerNumber;
	public  static boolean		  accountActivated;
	public	static boolean		  msnChatEnabled       = false;
	public	static boolean		  yahooChatEnabled     = false;
	public	static boolean		  aimChatEnabled       = false;
	public	static boolean		  msnActive	           = false;
	public	static boolean		  yahooActive	       = false;
	public	static boolean		  aimActive	           = false;
	public	static boolean		  showOffline          = false;
	/**
	 * Page of the room list last requested; More Rooms resets it to 1 and the paging values 4 and
	 * 5 increment or decrement it before sending.
	 */
	public	static int			  chatRoomPage         = 1;
	public	static String  		  deviceModel          = null;
	public	static int			  smallCameraDisplay   = 0;
	/**
	 * Login announcement: when announcementType is 1 advanceLogin shows the text in a dialog,
	 * otherwise it opens announcementUrl as a web page.
	 */
	public	static String		  announcementText     = null;
	public	static byte		      announcementType     = 1;
	/**
	 * Message queued by other classes and consumed by paint: type 1 shows it in an info dialog,
	 * any other type opens the string as a web page address.
	 */
	public  static String		  pendingMessage       = null;
	public  static byte			  pendingMessageType   = 1;
	public  static String		  pendingTitle         = null;
	public  static String		  currency          = null;
	public  static boolean        pendingRefresh       = false;
	/**
	 * Search text of the last room search, or null for the general list; the paging values reuse
	 * it so next and previous pages stay within the same search.
	 */
	private		 String		      roomSearchKey;
	/**
	 * Where the IM sign-in sequence is: 0 while advanceLogin asks for IM setup, 1 while
	 * connectToIm walks the networks after login, 2 when the user opens the IM menus, 3 during
	 * Remove IM and 4 once the walk is over. The Back handlers read it to decide whether a failure
	 * should move to the next network.
	 */
	public  int				      loginStage           = 0;
	/**
	 * When true on a web page, Select calls the page's confirmSelection instead of a menu item and
	 * the softkeys change to Select and Back.
	 */
	public  static boolean        busyMode             = false;
	/**
	 * Result of the last session.paint; when true the page menu gets an extra Continue entry.
	 */
	private static boolean        linkShown		   = false;
	public  static int			  loadPhase            = 0;      // 0=loading 1=paint text 2=images 3=complete
	public  Vector			  	  historyStack		   = new Vector();
	/**
	 * Pixel arrays keyed by icon number 0 to 52: 52 holds the 118 by 62 splash image stored by the
	 * constructor, the others are 12 by 12 icons cut lazily from the icon sheet.
	 */
	public  static Hashtable	  	  imageCache		   = new Hashtable();
	/**
	 * Toggled by run() while busy so whatever paints the title band can blink.
	 */
	public  boolean			  cursorBlink	       = false;
	private Thread			  	  uiThread;
	/**
	 * Commands are created in buildMenus; paint removes all of them and adds back the set that
	 * fits the current state on every repaint, and commandAction tells them apart by identity.
	 */
	private Command               continueCommand;
	private Command               menuCommand;
	private Command               backCommand;
	private Command               writeCommand;
	private Command               closeCommand;
	private Command               finishCommand;
	private Command               selectCommand;
	private Command               captureCommand;
	private Command               sendCommand;
	private Command               editCommand;
	private Command               unblockCommand;
	private Command               exitCommand;
	private Command               blankCommand;
	private Command               okCommand;
	private Command               noCommand;
	/**
	 * Command that FIRE triggers on ordinary screens; paint assigns it alongside the softkeys, so
	 * it always matches what was last painted.
	 */
	private Command               defaultCommand;
	/**
	 * Fixed menus built once in buildMenus and reused; getActiveMenu maps commandState 1, 2, 3, 10
	 * and 39 to main, group, settings, open-rooms and mail menus.
	 */
	private ListMenu              mainMenu;
	private ListMenu              groupMenu;
	private ListMenu              settingsMenu;
	/**
	 * Rebuilt by showGroupPicker each time a group must be chosen; its item values are group
	 * numbers read by the Finish and Continue handlers.
	 */
	private ListMenu              groupPickerMenu;
	private ListMenu              openRoomsMenu;
	private ListMenu              mailMenu;
	/**
	 * Yes or no style dialog shown under state 22; its own command state tells the Back handler
	 * which state to restore.
	 */
	public  ListMenu              confirmDialog;
	/**
	 * Holder for every menu built on the fly (room list, user menu, presence, IM lists, camera
	 * settings); getActiveMenu returns it for any state without a fixed menu.
	 */
	public  ListMenu              currentMenu;
	public  ListMenu			  progressDialog      = null;
	public  ListMenu              errorDialog             = null;   // simple dialog
	public  ListMenu              infoDialog              = null;   // simple dialog
	public  static String			  amountLabel	       = "Amount (AUD$)";
	/**
	 * One pixel off-screen image whose Graphics exists only to measure font metrics before the
	 * canvas has been painted.
	 */
	public  static Graphics         measureGraphics       = Image.createImage(1, 1).getGraphics();
	public  static Font             mediumFont		              = null; 
	public  static Font             largeFont		              = null; 
	/**
	 * Line height of the small font as returned by getTextLineHeight; the content band starts 4
	 * pixels below it.
	 */
	public  int          fontHeight		       = 0;

	/**
	 * 0 means no overlay; a positive value selects the overlay menu through getActiveMenu and the
	 * softkeys paint adds, and many handlers branch on it before looking at the screen.
	 */
	private int            commandState = 0;
	/**
	 * Records what the next Continue, Send or Back should do once a text box or dialog closes; the
	 * same number can mean different things depending on whether a dialog or a text box is
	 * showing.
	 */
	public  static int	       pendingAction = 0;
	/**
	 * Text box currently or last shown; handlers compare display.getCurrent() with it to know that
	 * a Continue or Back came from text entry.
	 */
	private TextBox        inputBox;
	public  Display      display;
	/**
	 * Text carried between two input steps, such as the SMS body typed before the number, or the
	 * username chosen before the group picker opens.
	 */
	public  static String  pendingText = "";
	public  static String  callBackNumber  = "";
	/**
	 * Used for two things: marks that an action was refused until the account is activated, and
	 * during contact requests and adds it carries the add-to-list or share-mobile choice to the
	 * send call.
	 */
	private static boolean needsActivation = false;
	/**
	 * Share-mobile choice from the contact-request popup, read when the request is accepted after
	 * the group picker.
	 */
	private static boolean shareMobile     = false;
	public  static int		currentScreen = 0; // navigation indicator

	public  static String	    statusText = "";
	/**
	 * IM credentials record; null until fetched or first created, then entries 15–16, 18–19 and
	 * 21–22 hold user name and password for networks 85, 86 and 87.
	 */
	public  RecordSet	    imSettings = null;
	/**
	 * Set once the user picks the Connection Type item; screen 42 then titles its form "Connection
	 * Type" and offers Back.
	 */
	public  static boolean   connectionTypeChosen = false;
	/**
	 * Addresses sent by the server; while one is null, choosing its menu entry requests it first,
	 * and once set the entry opens it directly in a web page.
	 */
	public  static String    scrapbookUrl      = null;
	public  static String	announcementUrl   = null;
	public  static String	accountUrl        = null;
	public  static String	communityUrl      = null;
	public  static String	profileUrl        = null;
	public  static String	photoUrl          = null;
	public  static String	mailUrl           = null;
	public	static int		unreadMailCount = 0;
/**
 * Constructor.
 */
public ChatCanvas(Main midlet) {
	
	this.midlet = midlet;
	// The thread starts before the display and fonts are set, but run() immediately waits on this
	// object while loading is true, so buildMenus runs only after paint's notify or the ten second
	// timeout.
	this.uiThread = new Thread(this);
	this.uiThread.start();
	this.display = Display.getDisplay(this.midlet);
	// Canvas size is read once here; later size changes are not picked up.
	screenWidth = getWidth();
	screenHeight = getHeight();
	// measure the font height
	measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL));
	ChatCanvas.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	ChatCanvas.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	this.fontHeight = getTextLineHeight(measureGraphics);
	// Example: a small font with baseline 12 gives fontHeight 12, contentTop 16, and on a 208
	// pixel tall screen contentHeight 192.
	contentTop = fontHeight + 4;
	contentHeight = screenHeight - contentTop;

	// The splash resource is loaded and its 118 by 62 pixels copied into an int array, which paint
	// draws with drawRGB while loading.
	Image image = null;
	try {
		image = Image.createImage("/k.png");
	} catch (Exception e) {}

	// 118 × 62 = 7316 ARGB values, scanned with a row length of 118.
	int [] rgbData = new int[118*62];
	image.getRGB(rgbData, 0, 118, 0, 0, 118, 62);
	// Stored under 52 so getCachedIcon(52) returns it directly; getCachedIcon never tries to slice
	// key 52 from the icon sheet.
	imageCache.put(new Integer(52), rgbData);
}
/**
 * Returns the font's baseline position when it is greater than 4, otherwise the full font height;
 * a font with baseline 12 and height 15 yields 12.
 */
public static int getTextLineHeight(Graphics g) {
	
	if (g.getFont().getBaselinePosition() > 4) {
		return g.getFont().getBaselinePosition();
	} else {
		return g.getFont().getHeight();
	}
}
/**
 * Icon ids outside 0 to 52 return null; any other id not yet cached is cut from the icon sheet
 * first, then read back from imageCache.
 */
public static int[] getCachedIcon(int iconId) {

	if (iconId < 0 || iconId > 52) {
		// only index 0 -> 52 is allowed.
		return null;
	}
	if (iconId != 52 && imageCache.get(new Integer(iconId)) == null) {
		// The sheet is laid out five icons per column: id 7 gives x = (7 / 5) × 12 = 12 and y = (7
		// % 5) × 12 = 24.
		cacheIconSprite((iconId / 5) * 12, (iconId % 5) * 12, new Integer(iconId));
	}
	return (int[]) imageCache.get(new Integer(iconId));
}
/**
 * Loads the icon sheet anew on each call, copies the 12 by 12 block at the given position into a
 * 144-int array and caches it under the given key; only the small array is kept.
 */
public static void cacheIconSprite(int sprite_x, int sprite_y, Integer hashValue) {
	
	Image iconSheet = null;
	try {
		iconSheet = Image.createImage("/j.png");
	} catch (Exception e) {}
	int[] iconData = new int[12 * 12];
	iconSheet.getRGB(iconData, 0, 12, sprite_x, sprite_y, 12, 12);
	imageCache.put(hashValue, iconData);
	iconSheet = null;
}
/**
 * Counts nested busy periods and wakes run() from its idle wait, so blinking starts at once rather
 * than after up to 30 seconds.
 */
public void beginBusy() {
	
    synchronized (this) {
        busyCount++;
        busy = true;
        try {
        	notify();
        } catch (Exception e) {}
    }
}
/**
 * Decrements the nesting count and clears busy when it reaches zero or below; run() notices on its
 * next pass, after the current 750 ms sleep.
 */
public void endBusy() {
	synchronized (this) {
		busyCount--;
		if (busyCount <= 0) {
			busy = false;
		}
	}
}

/**
 * Passes page data on to the open HtmlPage; data arriving when no page is open is dropped.
 */
public void feedSessionData(byte[] data, int type, int messageId) {

	if (session != null) {
		session.onImageLoaded(data, type, messageId);
	}
}

public void setCommandState(int state) {
	this.commandState = state;
}

public int getCommandState() {
	return this.commandState;
}

/**
 * Opens a web page: resets the load machine in paint to phase 0, creates the page before sending
 * request 998 with the address and instructions, so feedSessionData has a session to pass replies
 * to, clears the overlay and starts the page's loading animation.
 */
public void startSession(String url, String instructions, int screen) {

	loadPhase = 0;
	this.session = new HtmlPage(this, connection);
	// The page's base address is derived from the requested URL so relative links on it can be
	// resolved by HtmlPage.
	HtmlPage.baseUrl = Utils.baseUrl(url);
	currentScreen = screen;
	this.commandState = 0;
	this.connection.sendTwoText((short) 998, url, instructions);
	session.startAnimation();
	repaint();
}
/**
 * Maps the network code to its display name; any code other than 85, 86 or 87 gives null, which
 * callers append as text.
 */
public String getNetworkName() {
	if (imNetwork == 85) {
		return "MSN";
	} else if (imNetwork == 86) {
		return "Yahoo!";
	} else if (imNetwork == 87) {
		return "AIM";
	}
	return null;
}

/**
 * Runs once from run() after loading: creates the roster and chat manager, the commands and the
 * fixed menus, then starts the connection and picks the first screen. Menu ids 1, 2, 10, 39 and 3
 * equal the commandState values getActiveMenu maps to them.
 */
private void buildMenus() {

	// The chat manager takes the roster, so the roster must exist first.
	this.contactList = new Roster(this);
	this.chatManager = new ChatManager(this, contactList);
	this.selectCommand = new Command("Select", Command.OK, 1);
	this.menuCommand = new Command("Menu", Command.OK, 1);
	this.sendCommand = new Command("Send", Command.OK, 1);
	this.editCommand = new Command("Edit", Command.OK, 1);
	this.continueCommand = new Command("Continue", Command.OK, 1);
	this.finishCommand = new Command("Finish", Command.OK, 1);
	this.unblockCommand = new Command("Unblock", Command.OK, 1);
	this.blankCommand = new Command(" ", Command.OK, 1);
	this.captureCommand = new Command("Capture", Command.OK, 1);

	this.writeCommand = new Command("Write", Command.BACK, 1);
	this.closeCommand = new Command("Close", Command.BACK, 1);
	this.backCommand = new Command("Back", Command.BACK, 1);
	this.exitCommand = new Command("Exit", Command.BACK, 1);
	this.okCommand = new Command("Ok", Command.OK, 1);
	this.noCommand = new Command("No", Command.BACK, 1);

	// Registers commandAction for this canvas; without it no softkey on the canvas would be
	// handled.
	setCommandListener(this);

	//--- Build mainMenu
	this.mainMenu = new ListMenu(this, 1, "Menu", 0);
	// Entry 0 of the main menu is rewritten by the Menu handler and by FIRE before each display,
	// to Chat, a disabled Chat or Send Mail depending on the contact.
	this.mainMenu.addItem(-1, "Chat", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "View Details", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "My Profile",  (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "My Account",  (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Other IM",  (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	this.mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);
	
	//--- Build groupMenu
	this.groupMenu = new ListMenu(this, 2, "Menu", 0);
	// Entry 0 of the group menu is rewritten to Expand or Collapse each time the menu opens,
	// disabled for an empty group.
	this.groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "My Profile",  (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "My Account",  (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Other IM",  (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	this.groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	//--- Build openRoomMenu
	this.openRoomsMenu = new ListMenu(this, 10, "Menu", 0);
	this.openRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "My Profile",  (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "My Account",  (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Other IM",  (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	this.openRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	//--- Build mailMenu
	this.mailMenu = new ListMenu(this, 39, "Menu", 0);
	this.mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, null, (byte) 1, null, -1);

	this.mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "My Account",  (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Other IM",  (byte) 1, null, -1);
	this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	this.mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	//--- Build settings Menu
	this.settingsMenu = new ListMenu(this, 3, "Settings", 0);
	// Setting items show their stored value as the right-hand text; Save Password starts as ON
	// here, and the Select handlers refresh Save Password and Sound from the stores after each
	// toggle.
	this.settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
	this.settingsMenu.addItem(-1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
	this.settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
	// Index 3 is overwritten with HTTP or TCP from Main.connectionMode each time Settings is
	// opened.
	this.settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
	// Item kind is 1 when Utils reports media support and 2 otherwise, for both camera entries.
	this.settingsMenu.addItem(-1, "Camera Settings", Utils.hasMediaSupport() ? (byte) 1 : (byte) 2, null, -1);
	this.settingsMenu.addItem(-1, "Camera Retest", Utils.hasMediaSupport() ? (byte) 1 : (byte) 2, null, -1);
	this.settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

	//--- Build camera for view
	this.cameraForm.addCommand(this.captureCommand);
	this.cameraForm.addCommand(this.closeCommand);
	this.cameraForm.setCommandListener(this);

	//--- Create and start the connection.
	this.connection = new MessageDispatcher(this, midlet, contactList, chatManager);
	// The connection is started only after the roster and chat manager exist, since it was
	// constructed with both.
	this.connection.start();

	//--- check if we need to display login
	if (MessageDispatcher.loadCredentials()) {
		this.currentForm = new FormPage("mig33", 15, null);
		this.currentForm.setCredentials(MessageDispatcher.credentials[0], loadSetting(1) == 0
						? null
						: MessageDispatcher.credentials[1]);
		currentScreen = 15;
	} else {
		this.popupForm = new FormPage("mig33", 49, null);
		currentScreen = 49;
	}
}

/**
 * Draws the screen named by currentScreen, then the overlay for commandState, then resets the
 * softkeys. It also acts on queued events: pending contact requests, pending messages and received
 * files become popups during paint.
 */
public void paint(Graphics g) {

	// While loading, only the splash is drawn; the notify wakes run() from its ten second wait so
	// menus are built as soon as the canvas is first shown.
	if (loading) {
		// The 118 by 62 splash is centred horizontally by subtracting half its width, 59, from the
		// screen centre.
		g.drawRGB(getCachedIcon(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
		g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
		synchronized (this) {
			try {
				notify();
			} catch (Exception e) {}
		}
		return;
	}
	
	//-------------------------------------------------------------------------
	// pop-up buddy request
	if (!pendingRequests.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {

		// A contact request interrupts only the contact list and chat screens; the first queued
		// request becomes popup 8 and any overlay is cleared.
		synchronized (pendingRequests) {
			String[] requestDetail = (String[]) pendingRequests.firstElement();
			this.popupForm = new FormPage("Contact Request", 8, requestDetail[0]);
			currentScreen = 8;
			setCommandState(0);
		}
	} else if (pendingMessage != null && display.getCurrent() != this.inputBox) {

		if (pendingMessageType != 1) {
			startSession(pendingMessage, null, 48);
			pendingMessage = null;
			return;
		}
		// standard pending message
		showInfoDialog(pendingMessage, 43, "Info", 0, currentScreen, 20);
		pendingMessage = null;
	}
	//-------------------------------------------------------------------------

	if (currentScreen == 10 || currentScreen == 6) {

		// --- Display contact list
		chatManager.paint(g);
		g.setColor(142, 179, 231);
		g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
		g.setColor(255, 255, 255);
		g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
		g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
		if (chatManager.getSelected() == -1) {
			contactList.paint(g);
		} else {
			chatManager.getEntry(chatManager.getSelected()).paint(g);
		}

		// A received file turns into dialog 37 carrying entry 4 of the newest record; paint gives
		// that state OK and No instead of Back.
		if (!receivedFiles.isEmpty()) {
			synchronized (receivedFiles) {
				RecordSet fileInfo = peekReceivedFile();
				currentMenu = new ListMenu(this, 37, "File Received", 0);
				currentMenu.wrapText(fileInfo.getStringEntry((short) 4));
				setCommandState(37);
			}
		}

		// Bevelled frame: dark lines on the left and top, light lines on the right and bottom of
		// the content area.
		g.setColor(51, 85, 153);
		g.drawLine(2, contentTop + contentHeight - 2,  2, contentTop + 2);
		g.drawLine(2, contentTop + 2,  screenWidth - 2, contentTop + 2);
		g.setColor(136, 170, 221);
		g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
		g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
	} else if (currentScreen == 44 || currentScreen == 48 || currentScreen == 46) {

		// --- Display HTML Session
		if (loadPhase == 0) {

			HtmlPage.statusText = "Loading...";

		} else if (loadPhase == 1 && HtmlPage.lines != null) {

			try {
				session.layout(g);
				if (totalImages > 0) {
					HtmlPage.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/").append(totalImages).toString();
					loadPhase = 2;
				} else {
					loadPhase = 3;
				}
			} catch (Exception e) {
				loadPhase = 3;
				HtmlPage.statusText = "Error loading";
			}

		} else if (loadPhase == 2) {

			// loadedImages must exceed totalImages: with 3 images the status reads 0/3 up to 3/3
			// and completes when the count reaches 4.
			if (loadedImages > totalImages) {
				HtmlPage.statusText = "Loading Complete";
				loadPhase = 3;
			} else {
				HtmlPage.statusText = new StringBuffer("Loading Images ").append(loadedImages).append("/").append(totalImages).toString();
			}
		}
		// Once complete the loading animation is stopped; this happens on every paint in phase 3.
		if (loadPhase == 3) {
			// stop Loading animation
			session.stopAnimation();
		}
		// The page reports whether a link is shown, which decides whether its menu offers
		// Continue.
		linkShown = session.paint(g);
	} else if (currentScreen == 45) {

		// --- Camera preview
		if (cameraView.state >= 1) {
			cameraView.paint(g);
		}
	} else if (currentScreen == 47) {

		storageBrowser.paint(g);
	} else {

		// --- Form Items
		if (this.currentForm == null || this.currentForm.pageType != currentScreen) {

			switch (currentScreen) {

			case 3:
				this.currentForm = new FormPage("Add Contact", currentScreen, null);
				break;
			case 4:
				this.currentForm = new FormPage("Add mig33 contact", currentScreen, null);
				break;
			case 9:
				this.currentForm = new FormPage("Contact Details", currentScreen, null);
				break;
			case 11:
				this.currentForm = new FormPage("Create Room", currentScreen, null);
				break;
			case 13:
				this.currentForm = new FormPage("Connection Type", currentScreen, null);
				break;
			case 14:
				this.currentForm = new FormPage("Forgot Details", currentScreen, null);
				break;
			case 15:
				this.currentForm = new FormPage("Login", currentScreen, null);
				// Credentials are reloaded from storage each time the login form is rebuilt; the
				// password is filled only when the Save Password setting is 1.
				MessageDispatcher.loadCredentials();
				this.currentForm.setCredentials(MessageDispatcher.credentials[0], loadSetting(1) == 1
						? MessageDispatcher.credentials[1]
						: null);
				break;
			case 17:
				this.currentForm = new FormPage("Make Call", currentScreen, null);
				break;
			case 22:
				// Title follows imNetwork: 85 and 86 each have their own title, any other value
				// gets the third network's title; the network name is passed as the form's detail.
				this.currentForm = new FormPage(imNetwork == 85 ? "MSN Setup" : imNetwork == 86 ? "Yahoo! Setup" : "AIM Setup", currentScreen, getNetworkName());
				break;
			case 23:
				this.currentForm = new FormPage("Invite Friend", currentScreen, null);
				break;
			case 30:
				this.currentForm = new FormPage("Registration", currentScreen, null);
				break;
			case 34:
				this.currentForm = new FormPage("Search Room", currentScreen, null);
				break;
			case 40:
				this.currentForm = new FormPage("Resend Code", currentScreen, null);
				break;
			case 41:
				this.currentForm = new FormPage("Activate Account", currentScreen, null);
				break;
			case 42:
				this.currentForm = new FormPage(connectionTypeChosen ? "Connection Type" : "mig33", currentScreen, null);
				break;
			case 43:
				this.currentForm = new FormPage("Welcome to mig33", currentScreen, null);
				break;
			default:
				break;
			}
		}
		// display popups
		if (popupForm == null || popupForm.pageType != currentScreen) {
			if (currentScreen == 8) {
				popupForm = new FormPage("Contact Request", currentScreen, " ");
			} else if (currentScreen == 1) {
				popupForm = new FormPage("About mig33", currentScreen, null);
			} else if (currentScreen == 49) {
				popupForm = new FormPage("mig33", currentScreen, null);
			}
		}

		// paint
		switch (currentScreen) {

			case 1:
			case 8:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				popupForm.paint(g);
				break;
			default:
				this.currentForm.paint(g);
				break;
		}
	}

	// The overlay is centred in the content band with a grey shadow 3 pixels right and down; on a
	// 176 pixel wide screen a 120 pixel menu starts at x 28 and its shadow at 31.
	ListMenu activeMenu = getActiveMenu();
	if (activeMenu != null) {

		g.setColor(160, 160, 160);
		g.fillRect((screenWidth - activeMenu.width) / 2 + 3, (contentHeight - activeMenu.height) / 2 + contentTop + 3, activeMenu.width, activeMenu.height);
		// Clipping to the menu rectangle keeps its contents from drawing over the screen below.
		g.setClip((screenWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + contentTop, activeMenu.width, activeMenu.height);
		activeMenu.paint(g);
	}
	//-------------------------------------------------------------------------
	// Assign Commands
	removeCommand(this.selectCommand);
	removeCommand(this.menuCommand);
	removeCommand(this.writeCommand);
	removeCommand(this.closeCommand);
	removeCommand(this.finishCommand);
	removeCommand(this.editCommand);
	removeCommand(this.continueCommand);
	removeCommand(this.exitCommand);
	removeCommand(this.backCommand);
	removeCommand(this.unblockCommand);
	removeCommand(this.blankCommand);
	removeCommand(this.captureCommand);
	removeCommand(okCommand);
	removeCommand(noCommand);

	// With an overlay the softkeys depend on the overlay state; states 20, 21, 23, 37 and 40
	// return before the shared Back is added, and 37 leaves defaultCommand as it was.
	if (this.commandState > 0) {
		//popups and dialogs on top
		switch (this.commandState) {

		case 8:
			addCommand(this.finishCommand);
			this.defaultCommand = this.finishCommand;
			break;
		case 20:
			addCommand(this.continueCommand);
			this.defaultCommand = this.continueCommand;
			return;
		case 21:
		case 23:
		case 40:
			addCommand(blankCommand);
			addCommand(this.backCommand);
			this.defaultCommand = this.backCommand;
			return;
		case 22:
			addCommand(this.continueCommand);
			this.defaultCommand = this.continueCommand;
			break;
		case 34:
			addCommand(this.unblockCommand);
			this.defaultCommand = this.unblockCommand;
			break;
		case 37:
			addCommand(this.okCommand);
			addCommand(noCommand);
			return;
		default:
			addCommand(this.selectCommand);
			this.defaultCommand = this.selectCommand;
			break;
		}
		addCommand(this.backCommand);

	} else {

		// Without an overlay the softkeys depend on the screen.
		switch (currentScreen) {

		case 1:
		case 12:
		case 18:
		case 35:
		case 36:
			addCommand(blankCommand);
			addCommand(this.closeCommand);
			this.defaultCommand = this.closeCommand;
			break;

		case 3:
		case 4:
		case 9:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 22:
		case 23:
		case 30:
		case 34:
		case 40:
		case 41:
		case 42:
		case 43:

			// Item kind 5 on a form offers Continue, any other item offers Edit.
			if (currentForm.getItemType(currentForm.getSelectedIndex()) == 5) {
				addCommand(this.continueCommand);
				this.defaultCommand = this.continueCommand;
			} else {
				addCommand(this.editCommand);
				this.defaultCommand = this.editCommand;
			}
			// Screens 41, 15 and 42 get no Back here; 15 and the first-run version of 42 get Exit
			// instead, and the Connection Type version of 42 gets Back.
			if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
				addCommand(this.backCommand);
			}
			if (currentScreen == 15 || (currentScreen == 42 && currentForm.title.equals("mig33"))) {
				addCommand(this.exitCommand);
			} else if (currentScreen == 42 && currentForm.title.equals("Connection Type")) {
				addCommand(this.backCommand);
			}
			break;

		case 6:
			addCommand(this.menuCommand);
			addCommand(this.writeCommand);
			this.defaultCommand = this.writeCommand;
			break;

		case 8:
			if (popupForm.getItemType(popupForm.getSelectedIndex()) == 5) {
				addCommand(this.continueCommand);
				this.defaultCommand = this.continueCommand;
			} else {
				addCommand(this.editCommand);
				this.defaultCommand = this.editCommand;
			}
			break;

		case 10:
			addCommand(this.menuCommand);
			this.defaultCommand = this.menuCommand;
			break;

		case 44:
		case 46:
		case 48:
			// In busy mode a web page offers Select and Back, which forward to the page; otherwise
			// Menu and Close.
			if (busyMode) {
				addCommand(this.selectCommand);
				this.defaultCommand = this.selectCommand;
				addCommand(this.backCommand);
			} else {
				addCommand(this.menuCommand);
				this.defaultCommand = this.menuCommand;
				addCommand(this.closeCommand);
			}
			break;

		case 45:
			// Continue appears only once the camera reports state 2.
			if (cameraView.state == 2) {
				addCommand(this.continueCommand);
				this.defaultCommand = this.continueCommand;
			}
			addCommand(this.closeCommand);
			break;

		case 47:
			// Mode 0 of the storage browser offers Continue and Close; any other mode offers
			// Continue only when an image has been loaded, and otherwise leaves FIRE on Back.
			if (storageBrowser.mode == 0) {
				addCommand(this.continueCommand);
				addCommand(this.closeCommand);
				this.defaultCommand = this.continueCommand;
				break;
			}
			if (storageBrowser.imageData != null) {
				addCommand(this.continueCommand);
				this.defaultCommand = this.continueCommand;
			} else {
				addCommand(this.blankCommand);
				this.defaultCommand = this.backCommand;
			}
			addCommand(this.backCommand);
			break;

		case 49:
			this.defaultCommand = this.continueCommand;
			addCommand(this.continueCommand);
			addCommand(this.exitCommand);
			break;

		default:
			break;
		}
	}
}

/**
 * Reads one integer setting from its own record store, holding a decimal string in record 1. An
 * empty store is first given a default and that default is returned: 1 for choices 1 and 2, the
 * current active flag for 4, 5 and 7, 0 for 6, 8 and 9; choice 10 returns -1 without writing. Any
 * exception returns the value reached so far, so an unknown choice returns 1.
 */
public static int loadSetting(int choice) {

	int result = 1;
	RecordStore store = null;

	try {
		switch (choice) {
		case 1:
			store = RecordStore.openRecordStore("Save Password", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("Sound", true);
			break;
		case 4:
			store = RecordStore.openRecordStore("MSN", true);
			break;
		case 5:
			store = RecordStore.openRecordStore("Yahoo!", true);
			break;
		case 6:
			store = RecordStore.openRecordStore("Show offline contacts", true);
			break;
		case 7:
			store = RecordStore.openRecordStore("AIM", true);
			break;
		case 8:
			store = RecordStore.openRecordStore("Camera Settings", true);
			break;
		case 9:
			store = RecordStore.openRecordStore("Camera Calibration", true);
			break;
		case 10:
			store = RecordStore.openRecordStore("TCP", true);
			break;
		default:
			break;
		}

		byte[] data = null;
		if (store.getNumRecords() == 0) {

			if (choice == 4) {
				result = msnActive ? 1 : 0;
			} else if (choice == 5) {
				result = yahooActive ? 1 : 0;
			} else if (choice == 6) {
				result = 0;
			} else if (choice == 7) {
				result = aimActive ? 1 : 0;
			} else if (choice == 8) {
				result = 0;
			} else if (choice == 9) {
				result = 0;
			} else if (choice == 10) {
				// The return still passes through finally, so the store is closed.
				return -1;
			}
			// Example: the first read of the Sound store writes "1" and returns 1; later reads
			// parse record 1.
			data = new StringBuffer().append(result).toString().getBytes();
			store.addRecord(data, 0, data.length);
		} else {
			result = Integer.parseInt(new String(store.getRecord(1)));
		}
	} catch (Exception e) {
		// get the default value
		return result;
	} finally {
		closeStore(store);
	}
	return result;
}
/**
 * Writes the value as a decimal string into record 1 of the matching store. Only choice 10 adds a
 * first record here; the others overwrite record 1, which loadSetting creates on its first read.
 * Errors are ignored.
 */
public static void saveSetting(int choice, int value) {

	RecordStore store = null;
	try {
		switch (choice) {
		case 1:
			store = RecordStore.openRecordStore("Save Password", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("Sound", true);
			break;
		case 4:
			store = RecordStore.openRecordStore("MSN", true);
			break;
		case 5:
			store = RecordStore.openRecordStore("Yahoo!", true);
			break;
		case 6:
			store = RecordStore.openRecordStore("Show offline contacts", true);
			break;
		case 7:
			store = RecordStore.openRecordStore("AIM", true);
			break;
		case 8:
			store = RecordStore.openRecordStore("Camera Settings", true);
			break;
		case 9:
			store = RecordStore.openRecordStore("Camera Calibration", true);
			break;
		case 10:
			store = RecordStore.openRecordStore("TCP", true);
			break;
		default:
			break;
		}
		byte[] data = new StringBuffer().append(value).toString().getBytes();
		if (choice != 10 || store.getNumRecords() != 0) {
			store.setRecord(1, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
	} catch (Exception e) {} finally {
		closeStore(store);
	}
}
/**
 * Records whether a capture resolution worked, 1 or 0, in a store named after the query fragment
 * captureSnapshot sends for that index 1 to 8; the record is added on first use and overwritten
 * after.
 */
public static void saveCameraResolution(int resolution, int supported) {

	RecordStore store = null;
	try {
		switch (resolution) {

		case 1:
			store = RecordStore.openRecordStore("&width=120&height=160", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("&width=240&height=320", true);
			break;
		case 3:
			store = RecordStore.openRecordStore("&width=288&height=352", true);
			break;
		case 4:
			store = RecordStore.openRecordStore("&width=480&height=640", true);
			break;
		case 5:
			store = RecordStore.openRecordStore("&width=160&height=120", true);
			break;
		case 6:
			store = RecordStore.openRecordStore("&width=320&height=240", true);
			break;
		case 7:
			store = RecordStore.openRecordStore("&width=352&height=288", true);
			break;
		case 8:
			store = RecordStore.openRecordStore("&width=640&height=480", true);
			break;
		default:
			break;
		}
		byte[] data = new StringBuffer().append(supported).toString().getBytes();
		if(store.getNumRecords() == 0){
			store.addRecord(data, 0, data.length);
		}
		else{
			store.setRecord(1, data, 0, data.length);
		}

	} catch (Exception e) {} finally {
		closeStore(store);
	}
}
/**
 * Returns the stored 1 or 0 for a resolution index; an empty store is given 0 first, and 0 is also
 * returned after any error, so untested resolutions count as unsupported.
 */
public static int loadCameraResolution(int resolution) {

	int supported = 0;
	RecordStore store = null;
	try {
		switch (resolution) {

		case 1:
			store = RecordStore.openRecordStore("&width=120&height=160", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("&width=240&height=320", true);
			break;
		case 3:
			store = RecordStore.openRecordStore("&width=288&height=352", true);
			break;
		case 4:
			store = RecordStore.openRecordStore("&width=480&height=640", true);
			break;
		case 5:
			store = RecordStore.openRecordStore("&width=160&height=120", true);
			break;
		case 6:
			store = RecordStore.openRecordStore("&width=320&height=240", true);
			break;
		case 7:
			store = RecordStore.openRecordStore("&width=352&height=288", true);
			break;
		case 8:
			store = RecordStore.openRecordStore("&width=640&height=480", true);
			break;
		default:
			break;
		}
		byte[] data = null;

		if (store.getNumRecords() == 0) {
			data = new StringBuffer().append(supported).toString().getBytes();
			store.addRecord(data, 0, data.length);
		} else {
			supported = Integer.parseInt(new String(store.getRecord(1)));
		}
	} catch (Exception e) {} finally {
		closeStore(store);
	}
	return supported;

}
/**
 * Probes one resolution by taking a snapshot and storing the outcome. Returns false only when the
 * player cannot be set up; a failed snapshot still returns true but saves 0, and an index outside
 * 1 to 8 takes no snapshot and returns true.
 */
public boolean captureSnapshot(int resolution) {

	Player camera = null;
	String request = null;

	try {

		// Three listed device models are given the image capture locator, all others the video
		// locator; a null deviceModel throws and the method returns false.
		if (deviceModel.indexOf("Nokia5300") != -1 || deviceModel.indexOf("Nokia6233") != -1 || deviceModel.indexOf("Nokia6085") != -1) {
			camera = Manager.createPlayer("capture://image");
		} else {
			camera = Manager.createPlayer("capture://video");
		}
		camera.realize();

		VideoControl vc = (VideoControl) camera.getControl("VideoControl");
		// The control is put in GUI-primitive mode and, when smallCameraDisplay is 1, shrunk to
		// 120 by 160 before the player starts.
		vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

		if (smallCameraDisplay == 1) {
			vc.setDisplaySize(120, 160);
		}

		camera.start();

		switch (resolution) {
		case 1:
			request = "&width=120&height=160";
			break;
		case 2:
			request = "&width=240&height=320";
			break;
		case 3:
			request = "&width=288&height=352";
			break;
		case 4:
			request = "&width=480&height=640";
			break;
		case 5:
			request = "&width=160&height=120";
			break;
		case 6:
			request = "&width=320&height=240";
			break;
		case 7:
			request = "&width=352&height=288";
			break;
		case 8:
			request = "&width=640&height=480";
			break;
		default:
			break;
		}
		try {

			if (request != null) {
				// Example: index 6 requests "encoding=jpeg&width=320&height=240"; reaching the
				// save call marks that resolution supported.
				vc.getSnapshot(new StringBuffer("encoding=jpeg").append(request).toString());
				saveCameraResolution(resolution, 1);
			}
		} catch (Exception e) {
			saveCameraResolution(resolution, 0);
		}
	} catch (Exception e) {
		return false;
	} finally {
		// The player is stopped and closed on every path, including failures, so the next probe
		// can open the camera again.
		if (camera != null) {
			try {
				camera.stop();
			} catch (Exception e) {}
			camera.close();
		}
		camera = null;
	}
	return true;
}
/**
 * Reads the stored server (1) or port (2) string; returns null when nothing is stored or on any
 * error, including an unknown choice.
 */
public static String loadConnectionString(int choice) {

	RecordStore store = null;
	try {
		switch (choice) {
		case 1:
			store = RecordStore.openRecordStore("Server", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("Port", true);
			break;
		default:
			break;
		}
		if (store.getNumRecords() == 0) {
			return null;
		} else {
			return new String(store.getRecord(1));
		}
	} catch (Exception e) {
		return null;
	} finally {
		closeStore(store);
	}
}
/**
 * Stores the server or port string, adding the first record or overwriting record 1; a null value
 * throws and is ignored.
 */
public static void saveConnectionString(int choice, String value) {

	RecordStore store = null;
	try {
		switch (choice) {
		case 1:
			store = RecordStore.openRecordStore("Server", true);
			break;
		case 2:
			store = RecordStore.openRecordStore("Port", true);
			break;
		default:
			break;
		}
		byte[] data = value.getBytes();
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
	} catch (Exception e) {} finally {
		closeStore(store);
	}
}

/**
 * Close a store
 *
 * @param store
 *            the intended store
 */
public static void closeStore(RecordStore store) {

	// Tolerates a null store and ignores close errors, so every finally block here can call it
	// unconditionally.
	try {
		if (store != null) {
			store.closeRecordStore();
		}
	} catch (Exception e) {}
}

/**
 * Add recent item
 *
 * @param item
 *            the new item
 */
public void addRecentItem(String item) {

	RecordStore store = null;
	RecordEnumeration re = null;

	try {
		// open store
		store = RecordStore.openRecordStore("frms", true);

		re = store.enumerateRecords(null, null, false);

		// A name already stored returns at once; finally still closes the store and destroys the
		// enumeration.
		for (int j = 1; j <= store.getNumRecords(); j++) {
			if (item.compareTo(new String(re.nextRecord())) == 0) {
				return;
			}
		}

		re.reset();

		// With five or more records, the one the unordered enumeration returns first is deleted,
		// so a sixth new name keeps the count at five.
		if (store.getNumRecords() >= 5) {
			store.deleteRecord(re.nextRecordId());
		}

		store.addRecord(item.getBytes(), 0, item.getBytes().length);

	} catch (Exception e) {} finally {
		closeStore(store);
		if (re != null) {
			re.destroy();
		}
	}
}

/**
 * Get recent items
 *
 * @return the recent items
 */
private String getRecentItems() {

	RecordStore store = null;
	String rooms = "";
	RecordEnumeration recordIterator = null;

	try {
		store = RecordStore.openRecordStore("frms", false);

		recordIterator = store.enumerateRecords(null, null, false);

		while (recordIterator.hasNextElement()) {
			rooms = rooms + ";" + new String(recordIterator.nextRecord());
		}

	} catch (Exception e) {} finally {
		closeStore(store);
		if (recordIterator != null) {
			recordIterator.destroy();
		}
	}
	return rooms;
}

/**
 * Shows a text dialog and sets pendingAction and currentScreen for what follows. Type 20 builds
 * infoDialog, any other type builds errorDialog, and commandState becomes the type so
 * getActiveMenu shows the dialog; source is handed to the dialog and later restored from its
 * getCommandState().
 */
public void showInfoDialog(String message, int action, String title, int source, int screen, int type) {

	// display info dialog with action as needed
	pendingAction = action;
	currentScreen = screen;

	if (type == 20) {

		this.infoDialog = new ListMenu(this, type, title, source);
		this.infoDialog.wrapText(message);

	} else {

		this.errorDialog = new ListMenu(this, type, title, source);
		this.errorDialog.wrapText(message);
	}
	setCommandState(type);
}
/**
 * Shows progress dialog 23 and makes this canvas current, which also closes any open text box;
 * Back in state 23 restores the dialog's source state and signals the connection.
 */
public synchronized void showPendingDialog(String title, int source, String message) {

	setCommandState(23);
	this.progressDialog = new ListMenu(this, 23, title, source);
	this.progressDialog.wrapText(message);
	this.display.setCurrent(this);
	this.progressDialog.start();
}
/**
 * Builds IM account menu 24 for the network in imNetwork; Remove IM is kind 1 only when that
 * network is marked active. The current state is kept as the menu's parent.
 */
public synchronized void showImAccountMenu() {

	String title = null;
	boolean removeEnabled = false;

	if (this.imNetwork == 85) {
		title = "MSN";
		if (msnActive) {
			removeEnabled = true;
		}
	} else if (this.imNetwork == 86) {
		title = "Yahoo!";
		if (yahooActive) {
			removeEnabled = true;
		}
	} else if (this.imNetwork == 87) {
		title = "AIM";
		if (aimActive) {
			removeEnabled = true;
		}
	}
	this.currentMenu = new ListMenu(this, 24, title, getCommandState());
	this.currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
	this.currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
	this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
	this.currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
	this.currentMenu.addItem(-1, "Remove IM", removeEnabled ? (byte) 1 : (byte) 2, null, -1);

	setCommandState(24);
}
/**
 * Builds camera menu 36: the stored choice from setting 8 is marked "*", and each resolution whose
 * probe stored 0 is added as kind 2. Item values 0 to 8 equal their positions, so saving the
 * selected index saves the value.
 */
public void showCameraSettingsMenu() {

	int current = loadSetting(8);
	this.currentMenu = new ListMenu(this, 36, "Camera Settings", 3);
	this.currentMenu.addItem(-1, "Camera Default", (byte) 1, current == 0 ? "*" : null, 0);
	this.currentMenu.addItem(-1, "120x160", loadCameraResolution(1) == 0 ? (byte) 2 : (byte) 1, current == 1 ? "*" : null, 1);
	this.currentMenu.addItem(-1, "240x320", loadCameraResolution(2) == 0 ? (byte) 2 : (byte) 1, current == 2 ? "*" : null, 2);
	this.currentMenu.addItem(-1, "288x352", loadCameraResolution(3) == 0 ? (byte) 2 : (byte) 1, current == 3 ? "*" : null, 3);
	this.currentMenu.addItem(-1, "480x640", loadCameraResolution(4) == 0 ? (byte) 2 : (byte) 1, current == 4 ? "*" : null, 4);
	this.currentMenu.addItem(-1, "160x120", loadCameraResolution(5) == 0 ? (byte) 2 : (byte) 1, current == 5 ? "*" : null, 5);
	this.currentMenu.addItem(-1, "320x240", loadCameraResolution(6) == 0 ? (byte) 2 : (byte) 1, current == 6 ? "*" : null, 6);
	this.currentMenu.addItem(-1, "352x288", loadCameraResolution(7) == 0 ? (byte) 2 : (byte) 1, current == 7 ? "*" : null, 7);
	this.currentMenu.addItem(-1, "640x480", loadCameraResolution(8) == 0 ? (byte) 2 : (byte) 1, current == 8 ? "*" : null, 8);

	setCommandState(36);
}

/**
 * Walks the post-login steps from the given stage onward; each "stage <=" test lets a later stage
 * skip earlier steps. Stage 0 warns when a TCP preference is stored but HTTP is in use; stage 1
 * opens activation screen 41 for an inactive account; stage 2 shows any announcement; stage 3 asks
 * for setup of the first enabled but inactive IM network, or starts connecting. Continue with
 * action 20 resumes at 1 and action 14 resumes at 3.
 */
public synchronized void advanceLogin(int stage) {

	if (stage == 0 && loadSetting(10) == Main.SOCKET_MODE && Main.connectionMode == Main.HTTP_MODE) {
		showInfoDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
	} else if (stage <= 1 && !accountActivated) {
		currentScreen = 41;
		needsActivation = false;
	} else if (stage <= 2 && (announcementText != null || announcementUrl != null)) {

		if (announcementType == 1) {
			showInfoDialog(announcementText, 14, "Announcement", 0, currentScreen, 20);
		} else {
			// For a page announcement, pendingAction 14 makes Close on the page resume the walk at
			// stage 3.
			pendingAction = 14;
			startSession(announcementUrl, null, 48);
		}
	} else if (stage <= 3) {

		this.imNetwork = 85; // start with MSN
		this.loginStage = 0;
		setCommandState(0);

		// Networks are checked in the order 85, 86, 87; the first enabled one that is not active
		// gets setup form 22, and Back on it during stage 0 disables it and calls this method
		// again.
		if (loadSetting(4) == 1 && !msnActive) {

			currentScreen = 22;
			this.currentForm = null;
			this.imNetwork = 85;

		} else if (loadSetting(5) == 1 && !yahooActive) {

			currentScreen = 22;
			this.currentForm = null;
			this.imNetwork = 86;

		} else if (loadSetting(7) == 1 && !aimActive) {

			currentScreen = 22;
			this.currentForm = null;
			this.imNetwork = 87;

		} else {

			this.loginStage = 1;
			currentScreen = 10;
			this.imNetwork = 85;
			connectToIm();
		}
	}
}
/**
 * Connects the next enabled IM network at or after imNetwork. The "<=" tests let the walk skip
 * disabled networks: with imNetwork 86, setting 5 off and setting 7 on, the third branch connects
 * network 87. When nothing is left the walk ends with loginStage 4 on the contact list.
 */
public synchronized void connectToIm() {

	if (loadSetting(4) == 1 && this.imNetwork == 85) {

		showPendingDialog("Connect", 0, "Connecting to MSN");
		// Each network is sent request 206 with its own code, 2, 4 or 3, plus the show-offline
		// flag.
		connection.sendSetting((short) 206, 2, 1, showOffline);

	} else if (loadSetting(5) == 1 && this.imNetwork <= 86) {

		showPendingDialog("Connect", 0, "Connecting to Yahoo!");
		this.imNetwork = 86;
		connection.sendSetting((short) 206, 4, 1, showOffline);

	} else if (loadSetting(7) == 1 && this.imNetwork <= 87) {

		showPendingDialog("Connect", 0, "Connecting to AIM");
		this.imNetwork = 87;
		connection.sendSetting((short) 206, 3, 1, showOffline);

	} else {

		this.loginStage = 4;
		currentScreen = 10;
		setCommandState(0);
	}
}

/**
 * Cuts text to fit length pixels with "..." appended; at least one character is kept. Example with
 * 6 pixel characters, a 9 pixel ellipsis and length 40: the budget is 31, prefixes grow to 5
 * characters (30 pixels), and the result is 5 characters plus "..." at 39 pixels.
 */
public static String truncateText(String text, int length, Graphics g) {

	if (g.getFont().stringWidth(text) <= length) {
		return text;
	}
	int index = 1;
	while (index < text.length()
			&& g.getFont().stringWidth(text.substring(0, index + 1)) <= (length - g.getFont().stringWidth("..."))) {
		index++;
	}
	return text.substring(0, index).concat("...");
}
public void updateChatStatus(int contactId, int presence) {
	chatManager.updateStatus(contactId, presence);
}
/**
 * Phone number boxes can end with a character 0; it is removed before the number is used or sent.
 */
private void trimTrailingNull() {
	// remove a trailing null character from phone number input
	if (inputBox.getConstraints() == TextField.PHONENUMBER
			&& inputBox.getString().length() > 0
			&& inputBox.getString().charAt(inputBox.getString().length() - 1) == 0) {
		inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
	}
}

/**
 * Lists chatRooms as menu 7 over the contact list: room items carry value -1 so Select joins them
 * by name, and the actions after them carry values 1 to 3; Select also understands 4 and 5 for
 * paging. The page counter restarts at 1.
 */
private void showChatRoomList(){
	chatRoomPage = 1;

	//ROOM LIST
	this.currentMenu = new ListMenu(this, 7, "Chat Rooms", 0);
	for (int i = 0; i < chatRooms.size(); ++ i) {
		RecordSet roomDetail = (RecordSet) chatRooms.elementAt(i);
		this.currentMenu.addItem(0, roomDetail.getStringEntry((short) 1), (byte) 1,
				new StringBuffer("(").append(roomDetail.getIntEntry((short) 4)).append("/").append(roomDetail.getIntEntry((short) 3)).append(")").toString(), -1);
	}
	this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
	this.currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
	this.currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
	this.currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

	currentScreen = 10;
	setCommandState(7);
}

/**
 * Fills the group picker with one item per group, its number stored as the item value; callers
 * open the picker only when more than one group exists and otherwise use value 0 directly.
 */
private int showGroupPicker(String title, int source){
	this.groupPickerMenu = new ListMenu(this, 8, title, source);

	Vector allGroups = contactList.getGroups();
	for (int i = 0; i < allGroups.size(); ++i) {
		this.groupPickerMenu.addItem(-1, ((Message) allGroups.elementAt(i)).getTitle(), (byte) 1, null, ((Message) allGroups.elementAt(i)).getNumber());
	}
	return this.groupPickerMenu.size();
}

/**
 * Builds user menu 29 for the open chat: chat type 3 gets room actions, type 2 group-chat actions,
 * and other chats get Add only when their id is -1 and Invite and Block only when a username is
 * known. The canvas is made current because this can be reached from a text box.
 */
private void showUserMenu(){
	ChatView openChat = this.chatManager.getEntry(this.chatManager.getSelected());

	setCommandState(29);
	this.currentMenu = new ListMenu(this, 29, "Menu", 0);
	this.currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

	if (openChat.getChatType() == 3) {

		this.currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);

	} else if (openChat.getChatType() == 2) {

		this.currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);

	} else {

		if (openChat.getId() == -1) {
			this.currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		}
		if (openChat.getUsername() != null) {
			this.currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
			this.currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
		}
		this.currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
		this.currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
	}
	openChat = null;
	this.display.setCurrent(this);
}

/**
 * Reopens the menu matching the selected roster item: kind 0 the group menu (2), kind 1 the main
 * menu (1), kind 3 the open-rooms menu (10); other kinds leave commandState unchanged.
 */
private void returnToContactScreen(){
	switch (contactList.getItem(contactList.getSelectedIndex()).getKind()) {
	case 0:
		setCommandState(2);
		break;
	case 1:
		setCommandState(1);
		break;
	case 3:
		setCommandState(10);
		break;
	default:
		break;
	}
}

/**
 * Dispatches on which command fired, then on commandState, whether a text box is showing, or
 * currentScreen. Several branches re-enter this method with another command, so changes to one
 * command's handling can affect FIRE and the page menu.
 */
public void commandAction(Command command, Displayable displayable) {

	//-------------------- Blank command
	if (command == this.blankCommand) {
		return;
	}

	//-------------------- OK
	if (command == this.okCommand) {
		// open the received file in a session
		loadPhase = 0;
		this.session = new HtmlPage(this, connection);
		currentScreen = 48;
		this.commandState = 0;
		this.connection.sendShortText((short) 998, peekReceivedFile().getStringEntry((short) 5));
		popReceivedFile();
		session.startAnimation();
		repaint();
	} else if (command == noCommand) {

		// No discards the newest received file and clears the dialog.
		setCommandState(0);
		popReceivedFile();
		repaint();
		//-------------------------------------------- Capture Button
	} else if (command == this.captureCommand) {

		// Capture switches back to this canvas so paint can draw the preview once the camera state
		// is 1.
		cameraView.state = 1;
		display.setCurrent(this);
		cameraView.start();
		repaint();

		// -----------------------  Close Button
	} else if (command == this.closeCommand) {

		// Close goes back by screen: popup 1 returns to the settings menu on the contact list, 12
		// to 11, 18 to the current form's screen, 35 to 34, 36 to 30.
		switch (currentScreen) {
		case 1:
			currentScreen = 10;
			setCommandState(3);
			break;
		case 12:
			currentScreen = 11;
			break;
		case 18:
			currentScreen = currentForm.pageType;
			break;
		case 35:
			currentScreen = 34;
			break;
		case 36:
			currentScreen = 30;
			break;
		case 44:
		case 46:
		case 48:
			// Closing a page signals the connection and stops the animation; if it was the
			// announcement (action 14) the login walk resumes, otherwise the chat or contact list
			// is shown, and the page is dropped.
			connection.signal();
			session.stopAnimation();
			if (pendingAction == 14) {
				pendingAction = 0;
				advanceLogin(3);
			} else if (chatManager.getSelected() == -1) {
				currentScreen = 10;
			} else {
				currentScreen = 6;
			}
			session = null;
			break;
		case 45:
			// Closing the camera or storage browser returns to the open page when one exists; the
			// camera player is closed so the device camera is released.
			if (session != null) {
				currentScreen = 48;
			} else if (chatManager.getSelected() == -1) {
				currentScreen = 10;
			} else {
				currentScreen = 6;
			}
			display.setCurrent(this);
			cameraView.closePlayer();
			cameraView = null;
			break;
		case 47:
			if (session != null) {
				currentScreen = 48;
			} else if (chatManager.getSelected() == -1) {
				currentScreen = 10;
			} else {
				currentScreen = 6;
			}
			storageBrowser = null;
			break;
		default:
			break;
		}
		repaint();

		// ---------------------------  Menu command
	} else if (command == this.menuCommand) {

		// Menu opens the user menu on a chat, a page menu on web pages, or on the contact list the
		// menu for the selected item's kind.
		if (currentScreen == 6) {
			showUserMenu();
		} else if (currentScreen == 10) {

		    Message currentItem = contactList.getItem(contactList.getSelectedIndex());

			if (currentItem.getKind() == 3) {
				setCommandState(10);
				this.openRoomsMenu.reset();
			} else if (currentItem.getKind() == 4) {
				setCommandState(39);
				this.mailMenu.reset();
			} else if (currentItem.getKind() == 0) {

				// An empty group gets a disabled Expand; otherwise the label follows the collapsed
				// state.
				if (currentItem.getMemberCount() == 0) {
					// group is empty
					this.groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
				} else {
					this.groupMenu.setItem(0, -1, currentItem.isCollapsed() ? "Expand" : "Collapse", (byte) 1, null, -1);
				}
				setCommandState(2);
				this.groupMenu.reset();

			} else if (currentItem.getKind() == 1) {

				// A contact counts as reachable when it has a status other than 99. With a mail
				// address known, an unreachable contact with a username gets Send Mail instead of
				// Chat.
				boolean opt = currentItem.hasStatus() && currentItem.getStatus() != 99;

				// offer mail when chat is not possible
				if (mailUrl != null) {

					if (opt) {
						this.mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
					} else if (currentItem.getUsername() != null) {
						this.mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
					} else {
						this.mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
					}
				} else {
					this.mainMenu.setItem(0, -1, "Chat", opt ? (byte) 1 : (byte) 2, null, -1);
				}

				// setup main menu
				setCommandState(1);
				this.mainMenu.reset();
			}
		} else if (currentScreen == 48 || currentScreen == 44 || currentScreen == 46) {

			// The page menu keeps the current state as its parent; Continue is offered only when
			// the last paint showed a link.
			this.currentMenu = new ListMenu(this, 38, "Menu", getCommandState());
			if (linkShown) {
				this.currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
			}
			this.currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
			setCommandState(38);
		}
		repaint();
		// --------------------------------------------------------------- Unblock Command
	} else if (command == this.unblockCommand) {

		// Unblock acts on the selected entry of the blocked-users menu, showing progress first and
		// then sending the unblock flag.
		showPendingDialog("Blocked Users", getCommandState(), new StringBuffer("Unblocking ").append(this.currentMenu.getText(this.currentMenu.getSelected())).toString());
		this.connection.sendFlag(currentMenu.getText(currentMenu.getSelected()), false);

		// --------------------------------------------------------------- Back Command
	} else if (command == this.backCommand) {

		// Back with an overlay closes or steps back within it according to commandState.
		if (this.commandState > 0) {

			switch (this.commandState) {

				case 1:
				case 2:
				case 10:
				case 29:
					setCommandState(0);
					break;
				case 3:
				case 9:
				case 25:
				case 27:
					returnToContactScreen();
					break;
				case 7:
					// A list whose last item has a value from 0 to 3, like the one
					// showChatRoomList builds, closes to the open-rooms menu; any other list is
					// replaced by a fresh list of chatRooms.
					if (this.currentMenu.getValue(this.currentMenu.size() - 1) <= 3
							&& this.currentMenu.getValue(this.currentMenu.size() - 1) != -1) {
						setCommandState(10);
						break;
					}
					this.showChatRoomList();
					break;
				case 8:
					// The picker returns to the state it was opened from, with -1 treated as 0.
					setCommandState(this.groupPickerMenu.getCommandState() == -1 ? 0 : this.groupPickerMenu.getCommandState());
					break;
				case 21:
					// An error dialog whose parent is -1 sends the user back to the login screen
					// with the roster reset.
					if (this.errorDialog.getCommandState() == -1) {
						currentScreen = 15;
						this.contactList.reset();
						this.setCommandState(0);
						break;
					}
					setCommandState(this.errorDialog.getCommandState());
					if (this.errorDialog.getCommandState() == 7) {
						this.showChatRoomList();
					} else if (this.errorDialog.getCommandState() == 29) {
						this.showUserMenu();
					}

					// During the IM walk a failed network is disabled and the next one tried:
					// after a failure on 85, setting 4 is saved as 0, imNetwork becomes 86 and
					// connectToIm runs again; after 87, the walk ends on the contact list.
					if (this.loginStage == 1) { // in case IM login fails

						if (this.imNetwork == 85) {
							this.imNetwork = 86;
							saveSetting(4, 0);
							connectToIm();
							break;
						}
						if (this.imNetwork == 86) {
							this.imNetwork = 87;
							saveSetting(5, 0);
							connectToIm();
							break;
						}
						saveSetting(7, 0);
						currentScreen = 10;
						setCommandState(0);
					}
					break;
				case 22:
					// A confirmation opened from the IM account menu returns to a freshly built IM
					// account menu, so the Remove entry reflects the current active flag.
					if (this.confirmDialog.getCommandState() == 24) {
						showImAccountMenu();
						break;
					}
					setCommandState(this.confirmDialog.getCommandState());
					break;
				case 23:
					// Cancelling progress returns to the dialog's source state and signals the
					// connection.
					setCommandState(this.progressDialog.getCommandState());
					this.connection.signal();
					this.progressDialog.stop();
					break;
				case 24:
					// Back from the IM account menu goes to the list of IM networks and marks
					// loginStage 2.
					this.loginStage = 2;
					this.currentMenu = new ListMenu(this, 27, "IMs", 0);
					this.currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
					this.currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
					this.currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
					setCommandState(27);
					break;
				case 28:
					// Back from the photo source menu returns to the open page if there is one,
					// otherwise to the user menu.
					if (this.session != null) {
						currentScreen = 48;
						this.setCommandState(0);
						break;
					}
					this.setCommandState(29);
					this.showUserMenu();
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					this.showUserMenu();
					break;
				case 34:
					setCommandState(3);
					break;
				case 40:
					// Abandons a running camera test: clearing the flag stops run() probing and
					// step 9 means no further resolution would be probed.
					cameraTestStep = 9;
					cameraTesting = false;
					setCommandState(3);
					break;
				default:
					// Any other state returns to the parent stored in the active menu.
					setCommandState(this.getActiveMenu().getCommandState());
					break;
			}

		} else if (this.display.getCurrent() == this.inputBox) {

			switch (pendingAction) {

				case 0:
				case 1:
					this.returnToContactScreen();
					break;
				case 2:
					pendingAction = 1;
					showTextInput("SMS Message:", pendingText != null ? pendingText : "", 160, TextField.ANY);
					return;
				case 4:
					currentScreen = 3;
					break;
				case 5:
					pendingAction = 4;
					showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
					return;
				case 6:
					currentScreen = 17;
					break;
				case 10:
					setCommandState(2);
					break;
				case 13:
					currentScreen = 41;
					break;
				case 15:
					currentScreen = 40;
					break;
				case 38:
					this.showUserMenu();
					break;
				default:
					break;
			}
			// Every path that did not return restores this canvas over the text box.
			this.display.setCurrent(this);

		} else if (this.commandState != -1 && currentScreen != 14 && currentScreen != 42 && currentScreen != 30) {

			switch (currentScreen) {

				case 3:
				case 17:
				case 23:
					this.returnToContactScreen();
					currentScreen = 10;
					break;
				case 4:
					if (chatManager.getSelected() == -1) {
						currentScreen = 3;
						break;
					}
					currentScreen = 6;
					break;
				case 9:
					if (chatManager.getSelected() != -1) {
						this.showUserMenu();
						break;
					}
					this.returnToContactScreen();
					currentScreen = 10;
					break;
				case 11:
				case 34:
					this.showChatRoomList();
					break;
				case 13:
					currentScreen = 42;
					break;
				case 22:
					// During the login walk Back on IM setup disables that network and continues
					// the walk; when opened from the IM menus it returns to the IM account menu
					// and ends the walk.
					if (this.loginStage == 0) {
						// disable and continue
						switch (this.imNetwork) {
							case 85:
								saveSetting(4, 0);
								break;
							case 86:
								saveSetting(5, 0);
								break;
							case 87:
								saveSetting(7, 0);
								break;
							default:
								break;
						}
						this.advanceLogin(3);
						break;
					}
					if (this.loginStage == 2) {
						this.loginStage = 4;
						currentScreen = 10;
						showImAccountMenu();
					}
					break;
				case 40:
					currentScreen = 41;
					break;
				case 44:
				case 48:
					busyMode = false;
					break;
				case 47:
					// Back in the storage browser returns it to listing mode and forgets the
					// loaded image.
					this.storageBrowser.mode = 0;
					this.storageBrowser.imageData = null;
					this.storageBrowser.status = "Processing...";
					break;
				default:
					break;
			}

		} else {

			currentScreen = 15;
			setCommandState(0);
		}
		repaint();
		// --------------------------------------------------------------- Select Command
	} else if (command == this.selectCommand) {

		// Select acts on the overlay menu unless busy mode is on; disabled items are ignored.
		// Without an overlay, or in busy mode, it confirms the page's selection instead.
		ListMenu activeMenu = getActiveMenu();
		if (activeMenu != null && !busyMode) {

			if (!activeMenu.isDisabled(activeMenu.getSelected())) {

				String selectedText = activeMenu.getText(activeMenu.getSelected());

				switch (this.commandState) {

				case 7:
					// Room list values: -1 joins the named room and records it as recent; 1
					// requests the general list, 2 opens search, 3 opens room creation, 4 and 5
					// request the next or previous page of the same search.
					if (this.currentMenu.getValue(this.currentMenu.getSelected()) != -1) {

						if (this.currentMenu.getValue(this.currentMenu.getSelected()) == 1) {
							this.roomSearchKey = null;
							chatRoomPage = 1;
							showPendingDialog("Chat Rooms", 0, "Retrieving...");
							this.connection.sendRoomListRequest(null, -1, null);
						} else if (this.currentMenu.getValue(this.currentMenu.getSelected()) == 2) {
							currentScreen = 34;
							setCommandState(0);
						} else if (this.currentMenu.getValue(this.currentMenu.getSelected()) == 3) {
							this.roomSearchKey = null;
							currentScreen = 11;
							setCommandState(0);
						} else if (this.currentMenu.getValue(this.currentMenu.getSelected()) == 4) {
							showPendingDialog("Chat Rooms", 0, "Retrieving...");
							this.connection.sendRoomListRequest(roomSearchKey != null ? roomSearchKey : null, ++chatRoomPage, null);
						} else if (this.currentMenu.getValue(this.currentMenu.getSelected()) == 5) {
							showPendingDialog("Chat Rooms", 0, "Retrieving...");
							this.connection.sendRoomListRequest(roomSearchKey != null ? roomSearchKey : null, --chatRoomPage, null);
						}
						this.repaint();
					} else {
						addRecentItem(this.currentMenu.getText(this.currentMenu.getSelected()));
						showPendingDialog("Chat Rooms", 7, "Joining chat room...");
						this.connection.sendShortText((short) 703, currentMenu.getText(currentMenu.getSelected()));
					}
					break;

				case 9:
				{
					// Presence item ids map to codes: 10 gives 1, 11 gives 4, 12 gives 3 and 14
					// gives 99; e.g. the Busy item, id 12, sends 3.
					int selection = 1;
					switch (this.currentMenu.getId(this.currentMenu.getSelected())) {
					case 10:
						selection = 1;
						break;
					case 11:
						selection = 4;
						break;
					case 12:
						selection = 3;
						break;
					case 14:
						selection = 99;
						break;
					default:
						break;
					}
					showPendingDialog("Presence", 0, "Changing Presence");
					this.connection.sendByteCode(selection);
					break;
				}

				case 25:
					// The chosen chat label maps to network code 1, 4, 6 or 5 before the chat is
					// opened for selectedContact.
					if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("mig33 chat")) {
						chatManager.upsertContact(selectedContact, 1, 1);
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("MSN chat")) {
						chatManager.upsertContact(selectedContact, 4, 1);
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Yahoo! chat")) {
						chatManager.upsertContact(selectedContact, 6, 1);
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("AIM chat")) {
						chatManager.upsertContact(selectedContact, 5, 1);
					}
					repaint();
					break;

				case 27:
					// The chosen IM name sets imNetwork before the account menu is built for it.
					if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("MSN")) {
						imNetwork = 85;
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Yahoo!")) {
						imNetwork = 86;
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("AIM")) {
						imNetwork = 87;
					}
					showImAccountMenu();
					repaint();
					break;

				case 28:
					// Camera needs a new CameraCapture and the camera form current; if building it
					// throws, an error dialog is shown on the chat screen with the exception
					// message.
					if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Camera")) {
						try {
							currentScreen = 45;
							this.commandState = 0;
							this.cameraForm.deleteAll();
							this.cameraView = new CameraCapture(this);
							this.display.setCurrent(this.cameraForm);
						} catch (Exception e) {
							showInfoDialog(new StringBuffer("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. ")
									.append(e.getMessage()).toString(), pendingAction, "Error", 0, 6, 21);
							repaint();
						}
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Storage")) {
						// Storage starts a file browser on screen 47 at its first entry.
						currentScreen = 47;
						this.commandState = 0;
						this.storageBrowser = new FileBrowser(this);
						this.storageBrowser.selected = 0;
						this.storageBrowser.start();
						repaint();
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Scrapbook")) {
						// The scrapbook address is requested first when unknown, otherwise opened
						// directly.
						if (photoUrl == null) {
							showPendingDialog("Send Photo", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 6, null);
						} else {
							startSession(photoUrl, null, 48);
							repaint();
						}
					}
					break;

				case 29:
					if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("View User's Profile")) {

						ChatView vc = this.chatManager.getEntry(this.chatManager.getSelected());

						// Profile lookup depends on chat type: rooms request the user list (707)
						// and group chats the participant list (754), both with pendingAction 40,
						// while one-to-one chats ask for the profile by username.
						if (vc.getChatType() == 3) {
							pendingAction = 40;
							showPendingDialog("View User's Profile", getCommandState(), "List room users");
							connection.sendShortText((short) 707, vc.getLabel());
						} else if (vc.getChatType() == 2) {
							pendingAction = 40;
							showPendingDialog("Group Chat", 0, "Retrieving Info...");
							connection.sendShortText((short) 754, vc.getLabel());
						} else if (vc.getUsername() != null) {
							showPendingDialog("View Profile", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 2, vc.getUsername());
						}
						vc = null;
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Invite User")) {

						this.currentMenu = new ListMenu(this, 32, "Invite User", 0);
						// Candidates for invitation are roster contacts of kind 1 with a username,
						// presence other than 99, and a name different from the logged-in user;
						// the roster is locked while it is scanned.
						synchronized (contactList) {
							int contactCount = contactList.getItemCount();
							for (int i = 0; i < contactCount; i++) {
								// only online mig33 contacts other than the user
								if (contactList.getItem(i).getKind() == 1
										&& contactList.getItem(i).getUsername() != null
										&& contactList.getItem(i).getPresence() != 99
										&& !contactList.getItem(i).getUsername().equals(MessageDispatcher.credentials[0])) {

									this.currentMenu.addItem(-1, contactList.getItem(i).getUsername(), (byte) 1, null, -1);
								}
							}
						}

						// With no candidate a warning dialog is shown whose parent is the user
						// menu (29).
						if (this.currentMenu.size() == 0) {
							showInfoDialog("None of your contacts are online.", pendingAction, "Warning", 29, currentScreen, 21);
						} else {
							setCommandState(32);
						}
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Private Chat")) {

						// Private Chat and Kick User both request the room's user list;
						// pendingAction 41 or 39 records which of them asked.
						pendingAction = 41;
						showPendingDialog("Private Chat", 29, "Retrieving...");
						connection.sendShortText((short) 707, chatManager.getEntry(chatManager.getSelected()).getLabel());

					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Kick User")) {

						pendingAction = 39;
						showPendingDialog("Kick User", 29, "Retrieving...");
						connection.sendShortText((short) 707, chatManager.getEntry(chatManager.getSelected()).getLabel());

					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Leave Room")) {

						showPendingDialog("Leave Room", 0, "Processing...");
						connection.sendShortText((short) 704, chatManager.getEntry(chatManager.getSelected()).getLabel());

					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Add to Contact List")) {

						// A chat with a known username opens the add-contact form directly; a
						// group chat first fetches its participants with pendingAction 42, so
						// state 35 can open the form for the picked name.
						if (this.chatManager.getEntry(this.chatManager.getSelected()).getUsername() != null) {
							this.currentForm = new FormPage("Add mig33 contact", 4, this.chatManager.getEntry(this.chatManager.getSelected()).getUsername());
							currentScreen = 4;
							setCommandState(0);
						} else {
							pendingAction = 42;
							showPendingDialog("Group Chat", 0, "Retrieving Info...");
							this.connection.sendShortText((short) 754, this.chatManager.getEntry(this.chatManager.getSelected()).getLabel());
						}
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Block User")) {

						// Blocking asks for confirmation first; Continue with action 35 then sends
						// the block flag for the chat's username.
						pendingAction = 35;
						this.confirmDialog = new ListMenu(this, 22, "Block User", getCommandState());
						confirmDialog.wrapText(new StringBuffer("Are you sure you would like to block ").append(chatManager.getEntry(chatManager.getSelected()).getUsername()).append(" ?").toString());
						setCommandState(22);
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Close Chat")) {

						// Group chats send a leave request (753) and wait for the reply; other
						// chats are removed locally at once.
						if (this.chatManager.getEntry(this.chatManager.getSelected()).getChatType() == 2) {
							showPendingDialog("Leave Room", 0, "Leaving group chat...");
							connection.sendShortText((short) 753, chatManager.getEntry(chatManager.getSelected()).getLabel());
						} else {
							this.chatManager.removeSelected();
							setCommandState(0);
						}
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Send Photo")) {

						this.currentMenu = new ListMenu(this, 28, "Send Photo", getCommandState());
						// pendingAction -1 marks the photo as going to the open chat; Continue on
						// screens 45 and 47 checks for it.
						pendingAction = -1;

						//camera or file or scrapbook
						this.currentMenu.addItem(-1, "From Camera", Utils.hasMediaSupport() ? (byte) 1 : (byte) 2, null, -1);
						this.currentMenu.addItem(-1, "From Storage", Utils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
						this.currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
						setCommandState(28);
					}
					repaint();
					break;

				case 30:
					// Kicks the selected user from the room named by the open chat's label.
					showPendingDialog("Kick User", 0, "Request Kick...");
					connection.sendKick(currentMenu.getText(currentMenu.getSelected()), chatManager.getEntry(chatManager.getSelected()).getLabel());
					break;

				case 31:
					// The first entry asks for a username to chat with (action 38); any other
					// entry opens a chat with that name stored as property 57.
					if (currentMenu.getSelected() == 0) {
						pendingAction = 38;
						showTextInput("Enter Username", "", 320, TextField.ANY);
					} else {
						Message contact = new Message(currentMenu.getText(currentMenu.getSelected()), 1, 1, 0);
						contact.setProperty(57, currentMenu.getText(currentMenu.getSelected()));
						chatManager.upsertContact(contact, 1, 1);
						setCommandState(0);
						repaint();
					}
					break;

				case 32:
					showPendingDialog("Invite User", getCommandState(), "Inviting user...");
					// When the chat has a label, the username argument is sent as null; the label
					// is always passed as the last argument.
					connection.sendInvite(chatManager.getEntry(chatManager.getSelected()).getLabel() != null
							? null
							: chatManager.getEntry(chatManager.getSelected()).getUsername(),
							currentMenu.getText(currentMenu.getSelected()), chatManager.getEntry(chatManager.getSelected()).getLabel());
					break;

				case 33:
					showPendingDialog("View Profile", getCommandState(), "Retrieving Info...");
					this.connection.sendByteText((byte) 2, currentMenu.getText(currentMenu.getSelected()));
					break;

				case 35:
					// Only a participant list fetched for Add to Contact List (action 42) opens
					// the add form; otherwise the picker just repaints.
					if (pendingAction == 42) {
						this.currentForm = new FormPage("Add mig33 contact", 4, currentMenu.getText(currentMenu.getSelected()));
						currentScreen = 4;
						setCommandState(0);
					}
					repaint();
					break;

				case 36:
					// The selected index is saved as the camera setting, which matches the item
					// values 0 to 8.
					saveSetting(8, this.currentMenu.getSelected());
					this.setCommandState(this.currentMenu.getCommandState());
					repaint();
					break;

				case 38:
					// Close Window leaves the page for the contact list; Continue re-enters this
					// method with continueCommand and no overlay, which reaches the page's
					// activate.
					if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Close Chat") ||
							this.currentMenu.getText(this.currentMenu.getSelected()).equals("Close Window")) {

						currentScreen = 10;
						setCommandState(0);
						session = null;
					} else if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Continue")) {
						setCommandState(0);
						commandAction(this.continueCommand, this);
					}
					repaint();
					break;

				default:
					// Shared by every fixed menu and the IM and settings menus: the selected
					// item's text decides the action.
					if (selectedText.compareTo("Chat") == 0) {

						// network starts at 1 and each later match overwrites it, so it matters
						// only when at most one option exists; one or zero entries open the chat
						// directly with that network, two or more show choice menu 25.
						int network = 1;
						selectedContact = contactList.getItem(this.contactList.getSelectedIndex());
						this.currentMenu = new ListMenu(this, 25, "Chat", getCommandState());

						if (selectedContact.getUsername() != null && selectedContact.getPresence() != 99) {
							this.currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
						}
						if (msnChatEnabled && selectedContact.getMsnUsername() != null && selectedContact.getMsnPresence() != 99) {
							this.currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
							network = 4;
						}
						if (yahooChatEnabled && selectedContact.getYahooId() != null && selectedContact.getYahooPresence() != 99) {
							this.currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
							network = 6;
						}
						if (aimChatEnabled && selectedContact.getAimUsername() != null && selectedContact.getAimPresence() != 99) {
							this.currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
							network = 5;
						}

						if (this.currentMenu.size() > 1) {
							setCommandState(25);
						} else {
							this.chatManager.upsertContact(selectedContact, network, 1);
						}
						repaint();

					} else if (selectedText.compareTo("Send Mail") == 0) {

						selectedContact = contactList.getItem(this.contactList.getSelectedIndex());
						// Mail is written in a text box with pendingAction 8; Continue then sends
						// it to selectedContact.
						pendingAction = 8;
						this.showTextInput("Write Message:", null, 320, TextField.ANY);
						this.commandState = 0;

					} else if (selectedText.compareTo("View Profile") == 0) {

						String userName = contactList.getItem(this.contactList.getSelectedIndex()).getUsername();

						if (userName != null) {
							showPendingDialog("View Profile", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 2, userName);
						}
					} else if (selectedText.compareTo("View Details") == 0) {

						// The details form is filled by label from the selected contact before it
						// is shown on screen 9.
						selectedContact = contactList.getItem(this.contactList.getSelectedIndex());

						this.currentForm = new FormPage("Contact Details", 9, null);

						for (int i = 0; i < currentForm.getItemCount(); i++) {
							if (this.currentForm.getItemType(i) == 0) {
								if (currentForm.getItemLabel(i).compareTo("Display Name") == 0) {
									currentForm.setItemValue(i, selectedContact.getDisplayName());
								} else if (currentForm.getItemLabel(i).compareTo("mig33 Username") == 0 && selectedContact.getUsername() != null) {
									currentForm.setItemValue(i, selectedContact.getUsername());
								} else if (currentForm.getItemLabel(i).compareTo("Mobile Number") == 0) {
									currentForm.setItemValue(i, selectedContact.getMobileNumber());
								} else if (currentForm.getItemLabel(i).compareTo("MSN Username") == 0) {
									currentForm.setItemValue(i, selectedContact.getMsnUsername());
								} else if (currentForm.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
									currentForm.setItemValue(i, selectedContact.getYahooId());
								} else if (currentForm.getItemLabel(i).compareTo("AIM Username") == 0) {
									currentForm.setItemValue(i, selectedContact.getAimUsername());
								}
							}
						}
						currentScreen = 9;
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("Sign In") == 0) {

						showPendingDialog("Connect", getCommandState(), new StringBuffer("Connecting to ").append(getNetworkName()).toString());
						// Sign In and Sign Out send 206 or 302 with network code 2, 4 or 3 for
						// imNetwork 85, 86 or 87.
						connection.sendSetting((short) 206, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, 1, showOffline);

					} else if (selectedText.compareTo("Sign Out") == 0) {

						showPendingDialog("Disconnect", getCommandState(), new StringBuffer("Disconnecting from ").append(getNetworkName()).toString());
						connection.sendSetting((short) 302, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, -1, false);

					} else if (selectedText.compareTo("Add/Edit IM") == 0) {
						this.loginStage = 2;

						// Without stored IM settings they are fetched (905); otherwise the setup
						// form is prefilled from the pair of entries for the chosen network, with
						// "" for a missing value.
						if (this.imSettings == null) {

							showPendingDialog("IM Details", getCommandState(), "Retrieving Info...");
							this.connection.sendEmpty((short) 905);

						} else {
							if (imNetwork == 85) {

								this.currentForm = new FormPage("MSN Setup", 22, "MSN");
								this.currentForm.setCredentials(imSettings.getStringEntry((short) 15) != null
										? imSettings.getStringEntry((short) 15)
										: "", imSettings.getStringEntry((short) 16) != null
									? imSettings.getStringEntry((short) 16)
									: "");

							} else if (imNetwork == 86) {

								this.currentForm = new FormPage("Yahoo! Setup", 22, "Yahoo!");
								this.currentForm.setCredentials(imSettings.getStringEntry((short) 18) != null
										? imSettings.getStringEntry((short) 18)
										: "", imSettings.getStringEntry((short) 19) != null
									? imSettings.getStringEntry((short) 19)
									: "");

							} else if (imNetwork == 87) {

								this.currentForm = new FormPage("AIM Setup", 22, "AIM");
								this.currentForm.setCredentials(imSettings.getStringEntry((short) 21) != null
										? imSettings.getStringEntry((short) 21)
										: "", imSettings.getStringEntry((short) 22) != null
									? imSettings.getStringEntry((short) 22)
									: "");
							}
							currentScreen = 22;
							setCommandState(0);
							repaint();
						}

					} else if (selectedText.compareTo("Open Chat Rooms") == 0) {

						this.roomSearchKey = null;
						// Opening rooms clears the old list and sends the recent room names along
						// with the list request.
						this.chatRooms.removeAllElements();
						showPendingDialog("Chat Rooms", 0, "Retrieving...");
						this.connection.sendRoomListRequest(null, -1, getRecentItems());

					} else if (selectedText.compareTo("Open Mail") == 0) {

						startSession(mailUrl, null, 48);
						repaint();

					} else if (selectedText.compareTo("Expand") == 0) {
						synchronized (contactList) {
							contactList.setItemState(false, this.contactList.getSelectedIndex());
						}
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("Collapse") == 0) {
						synchronized (contactList) {
							contactList.setItemState(true, this.contactList.getSelectedIndex());
							contactList.setDirty(true);
						}
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("Delete Contact") == 0) {

						pendingAction = 21;
						selectedContact = contactList.getItem(this.contactList.getSelectedIndex());
						confirmDialog = new ListMenu(this, 22, "Delete Contact", getCommandState());
						// The warning adds an extra sentence when the contact has any of the three
						// IM identities.
						confirmDialog.wrapText(new StringBuffer("You are about to delete \"").append(selectedContact.getDisplayName()).append("\" from your contact list.")
								.append(selectedContact.getMsnUsername() == null && selectedContact.getYahooId() == null
								&& selectedContact.getAimUsername() == null ? "" : "This will also delete this contact from your desktop IM.").toString());
						setCommandState(22);
						repaint();
					} else if (selectedText.compareTo("Delete Group") == 0) {

						selectedGroup = contactList.getItem(this.contactList.getSelectedIndex());

						// A group can be deleted only when it is empty and is not the last group;
						// otherwise a warning dialog is shown.
						if (selectedGroup.getMemberCount() == 0) {
							if (contactList.getGroups().size() > 1) {
								pendingAction = 22;
								confirmDialog = new ListMenu(this, 22, "Delete Group", getCommandState());
								confirmDialog.wrapText(new StringBuffer("You are about to delete the group \"").append(selectedGroup.getTitle()).append("\" from your contact list.").
										toString());
								setCommandState(22);
							} else {
								showInfoDialog("You must have at least one group.", pendingAction, "Warning", 2, currentScreen, 21);
							}
						} else {
							showInfoDialog("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2, currentScreen, 21);
						}
						repaint();
					} else if (selectedText.compareTo("Exit") == 0) {

						showPendingDialog("Logout", 0, "Logging Out...");
						connection.sendEmpty((short) 300);
					} else if (selectedText.compareTo("About mig33") == 0) {

						currentScreen = 1;
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("Make Call") == 0) {

						// Calling requires an activated account; otherwise a confirmation leads,
						// through action 23, to the activation screen.
						if (accountActivated) {

							boolean isSet = false;
							currentScreen = 17;
							setCommandState(0);
							this.currentForm = new FormPage("Make Call", 17, null);
							Message contact = contactList.getItem(contactList.getSelectedIndex());

							for (int i = 0; i < currentForm.getItemCount(); i++) {

								if (currentForm.getItemType(i) == 0) {

									if (currentForm.getItemLabel(i) != null && currentForm.getItemLabel(i).equals("Destination Number")) {
										// The destination is filled with the contact's mobile
										// number for contacts of kind 1; the origin always gets
										// callerNumber.
										if (contact.getKind() == 1 && contact.getMobileNumber() != null) {
											currentForm.setItemValue(i, contact.getMobileNumber());
											isSet = true;
										}
									} else if (currentForm.getItemLabel(i) != null && currentForm.getItemLabel(i).equals("Origin Number")) {
										currentForm.setItemValue(i, callerNumber);
										// When the destination was filled, the selection moves to
										// the first item of kind 5 after the origin, so the user
										// can submit directly.
										if (isSet) {
											// move the selection to the next button
											for (; currentForm.getItemType(i) != 5; i++) {
											}
											currentForm.setSelectedIndex(i);
										}
									}
								}
							}
						} else {

							needsActivation = true;
							confirmDialog = new ListMenu(this, 22, "Info", getCommandState());
							confirmDialog.wrapText("You need to activate your account first.");
							setCommandState(22);
							pendingAction = 23;
						}
						repaint();
					} else if (selectedText.compareTo("Add Contact") == 0) {

						currentScreen = 3;
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("Invite Friend") == 0) {

						currentScreen = 23;
						setCommandState(0);
						repaint();
					} else if (selectedText.compareTo("My Scrapbook") == 0) {

						if (scrapbookUrl == null) {
							showPendingDialog("My Scrapbook", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 1, null);
						} else {
							startSession(scrapbookUrl, null, 48);
							repaint();
						}
					} else if (selectedText.compareTo("mig33 Community") == 0) {

						if (communityUrl == null) {
							showPendingDialog("mig33 Community", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 5, null);
						} else {
							startSession(communityUrl, null, 48);
							repaint();
						}
					} else if (selectedText.compareTo("Add Group") == 0 || selectedText.compareTo("Rename Group") == 0) {

						// Add Group (action 0) and Rename Group (action 10) share one name box;
						// rename also records the group to change.
						if (selectedText.compareTo("Add Group") == 0) {
							pendingAction = 0;
						} else if (selectedText.compareTo("Rename Group") == 0) {
							pendingAction = 10;
							selectedGroup = contactList.getItem(this.contactList.getSelectedIndex());
						}
						setCommandState(0);
						this.showTextInput(selectedText.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);

					} else if (selectedText.compareTo("Send SMS") == 0) {

						if (accountActivated) {

							// The SMS flow first asks for the message (action 1) and then the
							// number; a contact of kind 1 is kept so its mobile number prefills
							// the number box.
							pendingAction = 1;
							selectedContact = null;
							selectedGroup = null;

							if (contactList.getItem(this.contactList.getSelectedIndex()).getKind() == 1) {
								selectedContact = contactList.getItem(this.contactList.getSelectedIndex());
							}
							setCommandState(0);
							this.showTextInput("SMS Message:", "", 160, TextField.ANY);
						} else {

							needsActivation = true;
							pendingAction = 23;
							confirmDialog = new ListMenu(this, 22, "Info", getCommandState());
							confirmDialog.wrapText("You need to activate your account first.");
							setCommandState(22);
							repaint();
						}
					} else if (selectedText.compareTo("Settings") == 0) {
						// show the current HTTP/TCP connection
						setCommandState(3);
						this.settingsMenu.reset();
						// Item 3 is refreshed with the live connection mode each time Settings
						// opens.
						this.settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.connectionMode == Main.HTTP_MODE ? "HTTP" : "TCP", -1);
						repaint();
					} else if (selectedText.compareTo("Move to Group") == 0) {
						selectedContact = contactList.getItem(this.contactList.getSelectedIndex());
						this.showGroupPicker("Add to Group", getCommandState());
						setCommandState(8);
						repaint();
					} else if (selectedText.compareTo("Set Presence") == 0) {
						this.currentMenu = new ListMenu(this, 9, "Presence", 0);
						this.currentMenu.addItem(10, "Online", (byte) 1, null, -1);
						this.currentMenu.addItem(11, "Away", (byte) 1, null, -1);
						this.currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
						this.currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);

						setCommandState(9);
						repaint();

					} else if (selectedText.compareTo("Other IM") == 0) {

						this.currentMenu = new ListMenu(this, 27, "IMs", 0);
						this.currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
						this.currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
						setCommandState(27);
						repaint();
					} else if (selectedText.compareTo("Save Password") == 0) {

						// Toggling reads the stored value, saves its opposite, then reads it again
						// to label the item.
						saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
						this.settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
						setCommandState(3);
						repaint();
					} else if (selectedText.compareTo("Sound") == 0) {

						saveSetting(2, loadSetting(2) == 1 ? 0 : 1);
						this.settingsMenu.setItem(1, -1, "Sound", (byte) 1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
						setCommandState(3);
						repaint();
					} else if (selectedText.compareTo("My Account") == 0) {

						if (accountUrl == null) {
							showPendingDialog("My Account", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 4, null);
						} else {
							startSession(accountUrl, null, 48);
							repaint();
						}
					} else if (selectedText.compareTo("My Profile") == 0) {

						if (profileUrl == null) {
							showPendingDialog("My Profile", getCommandState(), "Retrieving Info...");
							this.connection.sendByteText((byte) 3, null);
						} else {
							startSession(profileUrl, null, 48);
							repaint();
						}
					} else if (selectedText.compareTo("Remove IM") == 0) {
						pendingAction = 30;
						this.confirmDialog = new ListMenu(this, 22, "Remove IM", 24);
						confirmDialog.wrapText(new StringBuffer("Removing ").append(getNetworkName()).append(" IM will remove all ").append(getNetworkName()).append(
								" contacts as well as your login details for that messenger.").toString());

						setCommandState(22);
						repaint();

					} else if (selectedText.compareTo("Blocked Users") == 0) {

						showPendingDialog("Blocked Users", getCommandState(), "Retrieving...");
						this.connection.sendBlockedUsersRequest();

					} else if (selectedText.compareTo("Camera Settings") == 0 || selectedText.compareTo("Camera Retest") == 0) {

						// Retest clears the calibration flag so the test runs again from step 1.
						if (selectedText.compareTo("Camera Retest") == 0) {
							saveSetting(9, 0);
						}
						cameraTestStep = 1;
						// When uncalibrated, progress menu 40 is shown at 10% and run() is woken
						// to start probing at once.
						if (loadSetting(9) == 0) {

							cameraTesting = true;
							this.currentMenu = new ListMenu(this, 40, "Camera Settings", 3);
							this.currentMenu.wrapText(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
							setCommandState(40);
							synchronized (this) {
								try {
									notify();
								} catch (Exception e) {}
							}
						} else {
							this.showCameraSettingsMenu();
							repaint();
						}
					}
					break;
				}
			}
		} else {

			// Outside menus Select confirms the page's current choice and leaves busy mode.
			session.confirmSelection();
			busyMode = false;
			repaint();
		}
		// --------------------------------------------------------------- Write Command
	} else if (command == this.writeCommand) {

		// Write opens an empty message box with Send and Back; pendingAction 7 makes Send deliver
		// the text to the open chat.
		pendingAction = 7;
		setCommandState(0);
		this.inputBox = new TextBox("", "", 320, TextField.ANY);
		this.inputBox.addCommand(sendCommand);
		this.inputBox.addCommand(backCommand);
		this.inputBox.setCommandListener(this);
		this.inputBox.setTitle("Write Message:");
		this.display.setCurrent(this.inputBox);
		this.defaultCommand = this.sendCommand;

		// --------------------------------------------------------------- Finish command
	} else if (command == this.finishCommand) {

		// Finish is offered while the group picker (state 8) is open and submits with the picked
		// group number: adding by mobile on screen 3, moving selectedContact on screen 10, adding
		// by username on screen 4, or accepting the first pending request on screen 8.
		if (currentScreen == 3) {
			if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
				this.showPendingDialog("Add Contact", 8, "Processing...");
				this.connection.sendAddContact(this.inputBox.getString(), pendingText, null, null, null, null, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelected()), false);
			}
		} else if (currentScreen == 10) {
			this.showPendingDialog("Move to Group", 8, "Processing...");
			this.connection.sendIntPair(selectedContact.getId(), groupPickerMenu.getValue(groupPickerMenu.getSelected()));
		} else if (currentScreen == 4) {
			this.showPendingDialog("Add Contact", 0, "Processing...");
			this.connection.sendAddContact(null, null, pendingText, null, null, null, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelected()), needsActivation);
		} else if (currentScreen == 8) {
			String[] requestDetail = (String[]) pendingRequests.firstElement();
			this.showPendingDialog("Accept Contact", 0, "Processing...");
			this.connection.sendAllowRequest(requestDetail[0], needsActivation, shareMobile, this.groupPickerMenu.getValue(this.groupPickerMenu.getSelected()));
		}

		// --------------------------------------------------------------- Edit Command
	} else if (command == this.editCommand) {
		// Edit on forms 4, 9, 15, 22 and 30 opens a text box for text items (kinds 0 and 1),
		// toggles kind 6 checkboxes and ignores other kinds.
		pendingAction = 50;

		switch (currentScreen) {

		case 4:
		case 9:
		case 15:
		case 22:
		case 30:
			if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 0
					&& this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 1) {

				if (this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 6) {
					this.currentForm.setItemChecked(this.currentForm.getSelectedIndex(),
						!this.currentForm.isItemChecked(this.currentForm.getSelectedIndex()));
					this.repaint();
				}
				break;
			}
			// Screens 9, 15 and 22 use their own actions (11, 9, 25); forms 4 and 30 keep 50,
			// which lowercases username fields when saved.
			if (currentScreen == 9) {
				pendingAction = 11;
			} else if (currentScreen == 15) {
				pendingAction = 9;
			} else if (currentScreen == 22) {
				pendingAction = 25;
			}
			// The box type follows the label: Mobile Number uses phone entry, Password uses
			// password entry except on registration, everything else plain text.
			this.showTextInput(currentForm.getItemLabel(currentForm.getSelectedIndex()),
					currentForm.getItemValue(currentForm.getSelectedIndex()) != null ? currentForm.getItemValue(currentForm.getSelectedIndex()) : "", 320,
					currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number") ? TextField.PHONENUMBER
					: currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Password") && currentScreen != 30 ? TextField.PASSWORD : TextField.ANY);
			break;

		case 8:
			this.popupForm.setItemChecked(this.popupForm.getSelectedIndex(),
				!this.popupForm.isItemChecked(this.popupForm.getSelectedIndex()));
			this.repaint();
			break;

		default:
		{
			// Other forms use action 27 with plain text; the call, resend and forgot screens
			// switch to phone entry and their own actions, and the Port field uses numeric entry.
			pendingAction = 27;
			int mode = TextField.ANY;

			if (currentScreen == 23) {
				if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
					mode = TextField.PHONENUMBER;
				}
			} else if (currentScreen == 17) {
				pendingAction = 6;
				mode = TextField.PHONENUMBER;
			} else if (currentScreen == 40) {
				pendingAction = 15;
				mode = TextField.PHONENUMBER;
			} else if (currentScreen == 14) {
				pendingAction = 24;
				mode = TextField.PHONENUMBER;
			} else if (currentScreen == 13 && currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Port")) {
				mode = TextField.NUMERIC;
			}
			this.showTextInput(currentForm.getItemLabel(currentForm.getSelectedIndex()), currentForm.getItemValue(currentForm.getSelectedIndex()) != null ? currentForm.getItemValue(currentForm.getSelectedIndex()) : "", 320, mode);
			break;
		}
		}

		// --------------------------------------------------------------- Exit command
	} else if (command == this.exitCommand) {

		// On the login, connection and first-run screens Exit closes the app; elsewhere it logs
		// out first (300).
		if (currentScreen != 15 && currentScreen != 42 && currentScreen != 49) {
			this.showPendingDialog("Logout", 0, "Logging Out...");
			this.connection.sendEmpty((short) 300);
		} else {
			this.midlet.exitApp();
		}

		// --------------------------------------------------------------- Continue and Send
	} else if (command == this.continueCommand || command == this.sendCommand) {

		// Continue and Send share a handler: dialogs act on pendingAction, text boxes store or
		// send their input, and screens submit or navigate.
		if (this.commandState > 0) {

			// for dialogs -> continue
			switch (pendingAction) {

			// Actions 12, 16 and 44 just close the dialog; 12 also returns to login.
			case 12:
			case 16:
			case 44:
				setCommandState(0);
				if (pendingAction == 12) {
					currentScreen = 15;
				}
				break;

			case 14:
				// Finishing the announcement clears it and resumes the login walk at stage 3.
				announcementText = null;
				setCommandState(0);
				pendingAction = 0;
				advanceLogin(3);
				break;

			case 15:
				// Resend Code sends the number from the last text box (205) and returns, leaving
				// the progress dialog in charge.
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					this.trimTrailingNull();
					showPendingDialog("Resend Code", 0, "Requesting Authentication Code...");
					this.connection.sendShortText((short) 205, inputBox.getString());
				}
				return;

			case 18:
				// After activation the login walk resumes, unless activation was requested by a
				// blocked action, in which case the contact list is shown.
				if (!needsActivation) {
					advanceLogin(1);
					break;
				}
				needsActivation = false;
				currentScreen = 10;
				setCommandState(0);
				break;

			case 19:
				setCommandState(3);
				break;

			case 20:
				advanceLogin(1);
				break;

			case 21:
				// Deleting a contact or group sends 406 or 409 with its id or number and returns
				// without a repaint.
				this.showPendingDialog("Delete Contact", 0, "Processing...");
				this.connection.sendShortInt((short) 406, selectedContact.getId());
				return;

			case 22:
				showPendingDialog("Delete Group", 0, "Processing...");
				connection.sendShortInt((short) 409, selectedGroup.getNumber());
				return;

			case 23:
				currentScreen = 41;
				setCommandState(0);
				break;

			case 29:
				showPendingDialog("Make Call", 0, "Request Call Back...");
				connection.sendCallRequest(pendingText, callBackNumber, 0);
				break;

			case 30:
				// Removing an IM blanks both credential entries for that network in imSettings and
				// resends the profile.
				this.loginStage = 3;
				if (this.imSettings == null) {
					this.imSettings = new RecordSet((short) 906);
				}
				if (imNetwork == 85) {
					showPendingDialog("Remove IM", getCommandState(), "Remove MSN...");
					this.imSettings.addEntry(new TypedValue((short) 15, ""));
					this.imSettings.addEntry(new TypedValue((short) 16, ""));
				} else if (imNetwork == 86) {
					showPendingDialog("Remove IM", getCommandState(), "Remove YAHOO...");
					this.imSettings.addEntry(new TypedValue((short) 18, ""));
					this.imSettings.addEntry(new TypedValue((short) 19, ""));
				} else if (imNetwork == 87) {
					showPendingDialog("Remove IM", getCommandState(), "Remove AIM...");
					this.imSettings.addEntry(new TypedValue((short) 21, ""));
					this.imSettings.addEntry(new TypedValue((short) 22, ""));
				}
				connection.resendProfile();
				break;

			case 35:
				showPendingDialog("Block User", 29, "Processing...");
				connection.sendFlag(chatManager.getEntry(chatManager.getSelected()).getUsername(), true);
				break;

			case 38:
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					// The typed username is lowercased and a chat opened for it.
					Message contact = new Message(inputBox.getString().toLowerCase(), 1, 1, 0);
					contact.setProperty(57, inputBox.getString().toLowerCase());
					chatManager.upsertContact(contact, 1, 1);
					this.display.setCurrent(this);
				}
				break;

			case 43:
				setCommandState(this.infoDialog.getCommandState());
				break;

			case 46:
				setCommandState(0);
				this.commandAction(this.continueCommand, this);
				break;

			default:
				break;
			}
			repaint();

		} else if (this.display.getCurrent() == this.inputBox) {

			// Text box input is handled by pendingAction.
			switch (pendingAction) {

			case 0:
			case 8:
			case 10:
				// Empty input returns with the box still shown; otherwise the new group, rename or
				// mail request is sent and progress shown.
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					if (pendingAction == 0) {
						showPendingDialog("Add Group", 0, "Processing...");
						connection.sendAddGroup(inputBox.getString());
					} else if (pendingAction == 10) {
						showPendingDialog("Update", 0, "Processing...");
						connection.sendGroupRename(inputBox.getString(), selectedGroup.getNumber());
					} else if (pendingAction == 8) {
						showPendingDialog("Send Mail", 0, "Processing...");
						connection.sendMessageEnvelope((short) 9, selectedContact.getUsername(), selectedContact.getId(), inputBox.getString(), null, (short) 1);
					}
				}
				return;

			case 1:
				// First SMS step: keep the message in pendingText and ask for the number,
				// prefilled from selectedContact when it has one.
				pendingText = inputBox.getString();
				pendingAction = 2;
				showTextInput("Mobile Number", selectedContact != null && selectedContact.getMobileNumber() != null ? selectedContact.getMobileNumber() : "", 320, TextField.PHONENUMBER);
				return;

			case 2:
				// Second SMS step: the number box's text is the recipient and pendingText the
				// message body.
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					this.trimTrailingNull();
					this.showPendingDialog("SMS", 0, "Sending SMS...");
					this.connection.sendMessageEnvelope((short) 2, this.inputBox.getString(), -1, pendingText, null, (short) 1);
				}
				return;

			case 4:
				// Adding by phone: keep the number, then ask for a display name with action 5.
				if (inputBox.getString().length() > 0) {
					this.trimTrailingNull();
					pendingText = inputBox.getString();
					pendingAction = 5;
					this.showTextInput("Display Name", "", 320, TextField.ANY);
				}
				return;

			case 5:
				// inputBox now holds the display name and pendingText the number; with one group
				// the contact is added to it directly, otherwise the picker opens.
				if (showGroupPicker("Add to Group", getCommandState()) > 1) {
					setCommandState(8);
					break;
				}
				showPendingDialog("Add Contact", 0, "Processing...");
				connection.sendAddContact(inputBox.getString(), pendingText, null, null, null, null, groupPickerMenu.getValue(0), false);
				return;

			case 6:
			case 9:
			case 11:
			case 15:
			case 24:
			case 25:
			case 27:
				// Form edits write the typed text into the selected field; a box titled Username
				// is lowercased, other boxes are trimmed of a trailing 0 character first.
				if (inputBox.getTitle().equals("Username")) {
					currentForm.setItemValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
					break;
				}
				this.trimTrailingNull();
				currentForm.setItemValue(currentForm.getSelectedIndex(), inputBox.getString());
				break;

			case 7:
			{
				// Empty or blank messages return with the box still open; otherwise the message is
				// added to the open chat and sent under the chat manager lock.
				String message = inputBox.getString().trim();
				if (message.length() > 0) {
					synchronized (chatManager) {
						ChatView openChat = chatManager.getEntry(chatManager.getSelected());
						openChat.addMessage(0, MessageDispatcher.credentials[0], message);
						// Routing: a labelled chat sends by label and chat type; a chat with an id
						// sends to the identity for its network type; otherwise it sends by
						// username with id -1.
						if (openChat.getLabel() != null) {
							connection.sendMessageEnvelopeAlt((short) openChat.getType(), openChat.getLabel(), message, openChat.getChatType(), null, (short) 1);
						} else if (openChat.getId() != -1) {
							String id = null;
							switch (openChat.getType()) {
							case 1:
								id = openChat.getUsername();
								break;
							case 4:
								id = openChat.getMsnUsername();
								break;
							case 5:
								id = openChat.getAimUsername();
								break;
							case 6:
								id = openChat.getYahooId();
								break;
							default:
								break;
							}
							connection.sendMessageEnvelope((short) openChat.getType(), id, openChat.getId(), message, null, (short) 1);
						} else if (openChat.getUsername() != null) {
							connection.sendMessageEnvelope((short) openChat.getType(), openChat.getUsername(), -1, message, null, (short) 1);
						}
					}
					currentScreen = 6;
					break;
				}
				return;
			}

			case 13:
				// The activation code is sent (204) when non-empty, then the canvas returns.
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					showPendingDialog("Activate Account", 0, "Processing...");
					connection.sendShortText((short) 204, inputBox.getString());
				}
				break;

			case 31:
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					// The form label picks which IM identity slot receives the trimmed text; the
					// group argument is -1.
					if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("MSN")) {
						showPendingDialog("Add Contact", 0, "Processing...");
						connection.sendAddContact(null, null, null, null, inputBox.getString().trim(), null, -1, false);
					} else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) {
						showPendingDialog("Add Contact", 0, "Processing...");
						connection.sendAddContact(null, null, null, null, null, inputBox.getString().trim(), -1, false);
					} else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("AIM")) {
						showPendingDialog("Add Contact", 0, "Processing...");
						connection.sendAddContact(null, null, null, inputBox.getString().trim(), null, null, -1, false);
					}
				}
				return;

			case 47:
				// Empty input for a page field returns with the box still shown.
				if (inputBox.getString() != null && inputBox.getString().length() > 0) {
					session.setFieldValue(inputBox.getString());
					break;
				}
				return;

			case 50:
				// Username fields are stored lowercased, all other fields as typed.
				if (!currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("mig33 Username")
						&& !currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Recipient username")) {
					currentForm.setItemValue(currentForm.getSelectedIndex(), inputBox.getString());
					break;
				}
				currentForm.setItemValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
				break;

			default:
				break;
			}
			this.display.setCurrent(this);
			repaint();

		} else {

			switch (currentScreen) {

			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
				// The error dialog is built before validation so each failed check can set its
				// text.
				errorDialog = new ListMenu(this, 21, "Error", 0);

				// Help items request help text with code 4, 5, 2 or 1 for the call, registration,
				// create-room and search screens.
				if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).compareTo("Help?") == 0) {

					if (currentScreen == 17) {
						showPendingDialog("Make Call", 0, "Retrieving help...");
						this.connection.sendCode(4);
					} else if (currentScreen == 30) {
						showPendingDialog("Registration", 0, "Retrieving help...");
						this.connection.sendCode(5);
					} else if (currentScreen == 11) {
						showPendingDialog("Create Room", 0, "Retrieving help...");
						this.connection.sendCode(2);
					} else if (currentScreen == 34) {
						showPendingDialog("Search Room", 0, "Retrieving help...");
						this.connection.sendCode(1);
					}

				} else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33")) {

					currentScreen = 4;

				} else {

					// Some form items act as buttons that start an input box or change screen
					// instead of submitting the form.
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")
							&& this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
						pendingAction = 4;
						showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
						return;
					}
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
						pendingAction = 31;
						showTextInput("MSN Username", "", 320, TextField.ANY);
						return;
					}
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
						pendingAction = 31;
						showTextInput("AIM Username", "", 320, TextField.ANY);
						return;
					}
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!") && currentScreen == 3) {
						pendingAction = 31;
						showTextInput("Yahoo! ID", "", 320, TextField.ANY);
						return;
					}
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Connection Type")) {
						connectionTypeChosen = true;
						currentScreen = 42;
						repaint();
						return;
					}
					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Enter Code")) {
						pendingAction = 13;
						showTextInput("Enter Code", "", 320, TextField.NUMERIC);
						return;
					}

					if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Resend Code")) {

						currentScreen = 40;

					} else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Remind me later")) {

						if (!needsActivation) {
							this.advanceLogin(2);
						} else {
							needsActivation = false;
							currentScreen = 10;
						}
					} else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Forgot Details")) {

						currentScreen = 14;

					} else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Register")) {

						currentScreen = 30;

					} else {

						// ok is being clicked. validate and submit to server.
						boolean isValid 		= true;
						boolean shareMobileChecked = false;

						String userName 		= null;
						String password 		= null;
						String mobileNumber 	= null;
						String phoneNumber 		= null;  // dial
						String originNumber 	= null;  // origin
						String roomName			= null;
						String mig33Username	= null;
						String displayName     = null;
						String msn 				= null;
						String aim 				= null;
						String yahoo			= null;
						String host				= null;
						String port				= null;

						// iterate thru fields collecting and validating data
						for (int i = 0; i < this.currentForm.getItemCount(); i++) {
							String stringKey = this.currentForm.getItemLabel(i);
							String stringValue = this.currentForm.getItemValue(i);
							boolean isValueSet = stringValue != null && stringValue.length() > 0;

							if (this.currentForm.getItemType(i) == 0) {

								// On login the username also becomes the account name sent with
								// the password.
								if (stringKey.equals("Username") || stringKey.equals("Recipient username")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									userName = this.currentForm.getItemValue(i);
									if (currentScreen == 15) {
										mig33Username = stringValue;
									}
								} else if (stringKey.equals("Display Name") || stringKey.equals("Your name")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									displayName = stringValue;
								} else if (stringKey.equals("mig33 Username")) {
									if (isValueSet) {
										mig33Username = stringValue;
									} else if (currentScreen != 9) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
								} else if (stringKey.equals("MSN Username")) {
									if (isValueSet) {
										msn = stringValue;
									}
								} else if (stringKey.equals("AIM Username")) {
									if (isValueSet) {
										aim = stringValue;
									}
								} else if (stringKey.equals("Yahoo! ID")) {
									if (isValueSet) {
										yahoo = stringValue;
									}
								} else if (stringKey.equals("Password")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									password = stringValue;
								} else if (stringKey.equals("Mobile Number")) {
									if (isValueSet) {
										mobileNumber = stringValue;
									} else if (currentScreen != 9) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
								} else if (stringKey.equals("Destination Number")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									phoneNumber = stringValue;
								} else if (stringKey.equals("Origin Number")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									originNumber = stringValue;
								} else if (stringKey.equals("Room Name") || stringKey.equals("New room name")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									roomName = stringValue;
								} else if (stringKey.equals("Server")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									host = stringValue;
								} else if (stringKey.equals("Port")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									port = stringValue;
								}
							} else if (this.currentForm.getItemType(i) == 1) {

								if (stringKey.equals("Password")) {
									if (!isValueSet) {
										isValid = false;
										errorDialog.setText(new StringBuffer(stringKey).append(" is required.").toString());
										break;
									}
									password = stringValue;
									if (currentScreen == 15) {
										password = stringValue.toString();
									}
								}
							} else if (this.currentForm.getItemType(i) == 6) {

								// Checkbox items are identified by their value: terms must be
								// checked, Share Mobile is remembered, Save Password is stored at
								// once, and any other checkbox is saved as setting 4, 5, 7 or 6 by
								// its label.
								if (this.currentForm.getItemValue(i).equals("TC")) {
									if (!this.currentForm.isItemChecked(i)) {
										isValid = false;
										this.errorDialog.setText("You must agree to the terms and conditions.");
										break;
									}
								} else if (this.currentForm.getItemValue(i).equals("Share Mobile")) {

									shareMobileChecked = this.currentForm.isItemChecked(i);
								} else if (this.currentForm.getItemValue(i).equals("Save Password")) {

									saveSetting(1, this.currentForm.isItemChecked(i) ? 1 : 0);
									this.settingsMenu.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) == 1 ? "ON" : "OFF", -1);
								} else {

									int settingId;

									if (this.currentForm.getItemLabel(i).equals("MSN")) {
										settingId = 4;
									} else if (this.currentForm.getItemLabel(i).equals("Yahoo!")) {
										settingId = 5;
									} else if (this.currentForm.getItemLabel(i).equals("AIM")) {
										settingId = 7;
									} else {
										settingId = 6;
									}
									saveSetting(settingId, this.currentForm.isItemChecked(i) ? 1 : 0);

									if (this.currentForm.getItemLabel(i).equals("Show offline contacts")) {
										showOffline = this.currentForm.isItemChecked(i);
									}
								}
							}
						} // end for loop thru fields

						if (isValid) {

							// ok to submit to server
							switch (currentScreen) {

							// Adding by username keeps the name and share choice for the picker's
							// Finish, or sends directly when only one group exists.
							case 4:
								pendingText = mig33Username;
								needsActivation = shareMobileChecked;
								if (showGroupPicker("Add to Group", getCommandState()) > 1) {
									setCommandState(8);
									repaint();
									break;
								}
								showPendingDialog("Add Contact", 0, "Processing...");
								this.connection.sendAddContact(null, null, mig33Username, null, null, null, this.groupPickerMenu.getValue(0), shareMobileChecked);
								break;

							case 9:
								showPendingDialog("Update Details", 0, "Processing...");
								this.connection.sendUpdateContact(displayName, mobileNumber, mig33Username, msn, yahoo, aim, this.selectedContact.getId(), this.selectedContact.getNumber());
								break;

							case 11:
								showPendingDialog("Create Room", 0, "Processing...");
								this.connection.sendShortText((short) 705, roomName);
								break;

							case 13:
								// Manual connection switches to socket mode with the typed host
								// and port and tests it with request 2.
								Main.connectionMode = Main.SOCKET_MODE;
								GatewayConnection.gatewayHost = host;
								GatewayConnection.gatewayPort = port;
								showPendingDialog("Ping", 0, "Testing Connection...");
								this.connection.sendEmpty((short) 2);
								break;

							case 14:
								showPendingDialog("Forgot Details", 0, "Requesting Info...");
								connection.sendText(mobileNumber);
								break;

							case 15:
								showPendingDialog("Login", 0, "Connecting...");
								connection.sendLogin(mig33Username, password);
								break;

							case 17:
								showPendingDialog("Make Call", 0, "Retrieving Info...");
								this.connection.sendCallRequest(originNumber, phoneNumber, 1);
								break;

							case 22:
								// IM setup stores user name, password and a zero byte in the
								// network's three entries, then resends the profile.
								if (this.imSettings == null) {
									this.imSettings = new RecordSet((short) 906);
								}
								if (imNetwork == 85) {
									showPendingDialog("MSN Setup", getCommandState(), "Processing...");
									this.imSettings.addEntry(new TypedValue((short) 15, userName));
									this.imSettings.addEntry(new TypedValue((short) 16, password));
									this.imSettings.addEntry(new TypedValue((short) 17, (byte) 0));
								} else if (imNetwork == 86) {
									showPendingDialog("Yahoo! Setup", getCommandState(), "Processing...");
									this.imSettings.addEntry(new TypedValue((short) 18, userName));
									this.imSettings.addEntry(new TypedValue((short) 19, password));
									this.imSettings.addEntry(new TypedValue((short) 20, (byte) 0));
								} else if (imNetwork == 87) {
									showPendingDialog("AIM Setup", getCommandState(), "Processing...");
									this.imSettings.addEntry(new TypedValue((short) 21, userName));
									this.imSettings.addEntry(new TypedValue((short) 22, password));
									this.imSettings.addEntry(new TypedValue((short) 23, (byte) 0));
								}
								connection.resendProfile();
								break;

							case 23:
								showPendingDialog("Invite Friend", 0, "Processing...");
								connection.sendInviteFriend(mobileNumber, displayName);
								break;

							//Registration
							case 30:
								showPendingDialog("Registration", 0, "Registering User...");
								connection.sendRegistration(userName, password, mobileNumber);
								break;

							case 34:
								// A search clears the current menu, keeps the search text for
								// paging and requests the first page.
								this.currentMenu = null;
								this.roomSearchKey = roomName;
								chatRoomPage = 1;
								showPendingDialog("Search Room", 0, "Retrieving Info...");
								this.connection.sendRoomListRequest(roomName, -1, null);
								break;

							//RESEND CODE
							case 40:
								showPendingDialog("Resend Code", 0, "Processing...");
								this.connection.sendShortText((short) 205, mobileNumber);
								break;

							default:
								break;
							}
						} else {
							// On failure the prepared error dialog is shown with its message.
							setCommandState(21);
						}
					}
				}
				repaint();
				break;

			case 8:
				// Allow reads the selectable checkboxes: leaving Add to Contact List unchecked
				// clears needsActivation, leaving Share Mobile unchecked clears shareMobile. With
				// several groups the picker opens and Finish sends the acceptance.
				if (this.popupForm.getItemLabel(this.popupForm.getSelectedIndex()).equals("Allow")) {

					needsActivation = true;
					shareMobile = true;
					for (int i = 0; i < popupForm.getItemCount(); i++) {
						if (popupForm.getItemType(i) == 6 && popupForm.isItemSelectable(i)) {
							if (popupForm.getItemValue(i).equals("Add to Contact List")) {
								if (!popupForm.isItemChecked(i)) {
									needsActivation = false;
								}
							} else if (popupForm.getItemValue(i).equals("Share Mobile") && !popupForm.isItemChecked(i)) {
								shareMobile = false;
							}
						}
					}
					if (showGroupPicker("Add to Group", getCommandState()) > 1) {
						setCommandState(8);
						this.display.setCurrent(this);
						repaint();
						break;
					}
					showPendingDialog("Accept Contact", 0, "Processing...");
					synchronized (pendingRequests) {
						String[] requestDetail = (String[]) pendingRequests.firstElement();
						connection.sendAllowRequest(requestDetail[0], needsActivation, shareMobile, groupPickerMenu.getValue(0));
					}
				} else if (this.popupForm.getItemLabel(this.popupForm.getSelectedIndex()).equals("Reject")) {

					// Reject sends the requester from the first queued request (414).
					showPendingDialog("Contact Request", 0, "Processing...");
					synchronized (pendingRequests) {
						String[] requestDetail = (String[]) pendingRequests.firstElement();
						connection.sendShortText((short) 414, requestDetail[0]);
					}
				} else if (this.popupForm.getItemLabel(this.popupForm.getSelectedIndex()).equals("View User")) {

					synchronized (pendingRequests) {
						startSession(((String[]) pendingRequests.firstElement())[1], null, 48);
					}
					repaint();
				}
				break;

			case 42:
				// Manual opens screen 13; HTTP switches and stores HTTP mode; any other choice
				// switches to socket mode without storing it. The connection is then tested with
				// request 2.
				if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Manual")) {
					currentScreen = 13;
					repaint();
					return;
				}
				if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("HTTP")) {
					Main.connectionMode = Main.HTTP_MODE;
					saveSetting(10, Main.connectionMode);
				} else {
					Main.connectionMode = Main.SOCKET_MODE;
				}
				showPendingDialog("Connection", 0, "Connecting...");
				this.connection.sendEmpty((short) 2);
				break;

			case 43:
				if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Login")) {
					currentScreen = 15;
				} else if (this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Registration")) {
					currentScreen = 30;
				}
				repaint();
				break;

			case 44:
			case 46:
			case 48:
			{
				// The page's activate returns an action array or null: "2" sends element 1 to the
				// open chat as a photo message, "0" or "1" opens element 1 as a page with element
				// 2 as instructions, and any other code opens the upload source menu with action
				// 26.
				String[] nextAction = session.activate();

				if (nextAction != null) {
					if (nextAction[0].equals("2")) {

						synchronized (chatManager) {
							ChatView openChat = chatManager.getEntry(chatManager.getSelected());
							openChat.addMessage(0, MessageDispatcher.credentials[0], "Sending Photo in progress...");

							if (openChat.getId() != -1) {

								String id = null;
								switch (openChat.getType()) {
								case 1:
									id = openChat.getUsername();
									break;
								case 4:
									id = openChat.getMsnUsername();
									break;
								case 5:
									id = openChat.getAimUsername();
									break;
								case 6:
									id = openChat.getYahooId();
									break;
								default:
									break;
								}
								this.connection.sendMessageEnvelope((short) openChat.getType(), id, openChat.getId(), nextAction[1], null, (short) 5);
							} else if (openChat.getLabel() != null) {
								this.connection.sendMessageEnvelopeAlt((short) openChat.getType(), openChat.getLabel(), nextAction[1], openChat.getChatType(), null, (short) 5);
							}
						}

						currentScreen = 6;
					} else if (!nextAction[0].equals("0") && !nextAction[0].equals("1")) {

						this.currentMenu = new ListMenu(this, 28, "Upload Photos", getCommandState());
						pendingAction = 26;
						this.currentMenu.addItem(-1, "From Camera", Utils.hasMediaSupport() ? (byte) 1 : (byte) 2, null, -1);
						this.currentMenu.addItem(-1, "From Storage", Utils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
						setCommandState(28);
					} else {
						startSession(nextAction[1], nextAction[2], 48);
					}
				}
				repaint();
				break;
			}

			case 45:
			case 47:
				// In storage listing mode Continue selects the entry instead of sending.
				if (currentScreen == 47 && storageBrowser.mode == 0) {
					storageBrowser.select();
					break;
				}
				// Action -1 sends the captured or chosen image into the open chat; the same
				// placeholder text is added locally first.
				if (pendingAction == -1) {
					synchronized (chatManager) {
						ChatView openChat = chatManager.getEntry(chatManager.getSelected());
						openChat.addMessage(0, MessageDispatcher.credentials[0], "Sending Photo in progress...");
						if (openChat.getId() != -1) {
							String id = null;
							switch (openChat.getType()) {
							case 1:
								id = openChat.getUsername();
								break;
							case 4:
								id = openChat.getMsnUsername();
								break;
							case 5:
								id = openChat.getAimUsername();
								break;
							case 6:
								id = openChat.getYahooId();
								break;
							default:
								break;
							}
							connection.sendMessageEnvelope((short) openChat.getType(), id, openChat.getId(), "Sending Photo in progress...",
									currentScreen == 45 ? cameraView.imageData : storageBrowser.imageData, (short) 2);
						} else if (openChat.getLabel() != null) {
							connection.sendMessageEnvelopeAlt((short) openChat.getType(), openChat.getLabel(), null, openChat.getChatType(),
									currentScreen == 45 ? cameraView.imageData : storageBrowser.imageData, (short) 2);
						}
					}
					currentScreen = 6;
				} else if (pendingAction == 26) {
					// Action 26 uploads the image; with a page open its activate result supplies
					// the photo type, 3 becomes 1, and a null result returns without uploading.
					short photoType = 1;
					if (session != null) {
						String[] nextAction = session.activate();
						if (nextAction == null) {
							return;
						}
						photoType = Short.parseShort(nextAction[0]);
						if (photoType == 3) {
							photoType = 1;
						}
					}
					showPendingDialog("Upload Photos", 0, "Processing...");
					connection.sendPhoto((short) 1, currentScreen == 45 ? cameraView.imageData : storageBrowser.imageData, photoType);
					currentScreen = 48;
					pendingAction = -1;
				}
				repaint();
				break;

			case 49:
				// Continue on the first-run popup opens connection form 42.
				this.currentForm = new FormPage("mig33", 42, null);
				currentScreen = 42;
				repaint();
				break;

			default:
				break;
			}
		}
	}
}

/**
 * Show the text input dialog.
 *
 */
public void showTextInput(String title, String defaultContent, int maxSize, int  constraints) {
	// A new text box is built each time with Continue and Back and shown at once; Continue becomes
	// the FIRE default.
	this.inputBox = new TextBox(title, defaultContent, maxSize, constraints);
	this.inputBox.setCommandListener(this);
	this.inputBox.removeCommand(this.editCommand);
	this.inputBox.removeCommand(this.finishCommand);
	this.inputBox.removeCommand(this.sendCommand);
	this.inputBox.addCommand(this.continueCommand);
	this.inputBox.addCommand(this.backCommand);
	this.display.setCurrent(this.inputBox);
	this.defaultCommand = this.continueCommand;
}

/**
 * Maps keys through game actions: up and down move the overlay selection or scroll the current
 * screen, left and right switch chats or scroll, FIRE runs the default action, and some number
 * keys scroll lists and pages.
 */
public void keyPressed(int keyCode) {

	int action = getGameAction(keyCode);

	switch (action) {

	case Canvas.UP:

		// With an overlay up and down move its selection instead of the screen.
		if (this.commandState > 0) {
			this.getActiveMenu().moveUp();
			this.repaint();
			break;
		}

		switch (currentScreen) {

			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				this.popupForm.scrollUp();
				this.repaint();
				break;

			case 6:
			{
				ChatView openChat = chatManager.getEntry(chatManager.getSelected());
				if (openChat.scrollUp()) {
					// Only the content band is repainted for chat and list scrolling; the title
					// band is left alone.
					this.repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				}
				break;
			}

			case 10:
				this.contactList.selectPrevious();
				this.repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				break;

			case 44:
			case 48:
				session.scrollUp();
				repaint();
				break;

			case 47:
				this.storageBrowser.moveUp();
				this.repaint();
				break;

			default:
				// two forms on this screen -> pick the current one
				(currentScreen == 8 ? this.popupForm : this.currentForm).selectPrevious();
				this.repaint();
				break;
		}
		break;

	case Canvas.LEFT:

		// Without an overlay, left and right on the contact list or chat move the chat selection
		// one way or the other.
		if (getCommandState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
			chatManager.moveSelection(1);
			repaint();
			break;
		}
		if (currentScreen != 48 && currentScreen != 44) {
			if (currentScreen == 47) {
				storageBrowser.scrollLeft();
				repaint();
			}
			break;
		}
		session.scrollLeft();
		repaint();
		break;

	case Canvas.RIGHT:

		if (getCommandState() == 0 && (currentScreen == 10 || currentScreen == 6)) {
			chatManager.moveSelection(2);
			repaint();
			break;
		}
		if (currentScreen != 48 && currentScreen != 44) {
			if (currentScreen == 47) {
				storageBrowser.scrollRight();
				repaint();
			}
			break;
		}
		session.scrollRight();
		repaint();
		break;

	case Canvas.DOWN:

		if (getCommandState() > 0) {
			this.getActiveMenu().moveDown();
			this.repaint();
			break;
		}

		switch (currentScreen) {

			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				this.popupForm.scrollDown();
				this.repaint();
				break;

			case 6:
			{
				ChatView openChat = chatManager.getEntry(chatManager.getSelected());
				if (openChat.scrollDown()) {
					this.repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				}
				break;
			}

			case 10:
				this.contactList.selectNext();
				this.repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				break;

			case 44:
			case 48:
				session.scrollDown();
				repaint();
				break;

			case 47:
				this.storageBrowser.moveDown();
				this.repaint();
				break;

			default:
				// two forms on this screen -> pick the current one
				(currentScreen == 8 ? this.popupForm : this.currentForm).selectNext();
				this.repaint();
				break;
		}
		break;

	case Canvas.FIRE:

		// open user information menu then go to chat
		if (currentScreen == 10 && getCommandState() == 0) {

			Message currentItem = contactList.getItem(this.contactList.getSelectedIndex());
			if (currentItem.getKind() == 3) {
	   			setCommandState(10);
				this.openRoomsMenu.reset();

			} else if (currentItem.getKind() == 4) {
				setCommandState(39);
				this.mailMenu.reset();

			} else if (currentItem.getKind() == 1) {

				// default to main menu for contacts
				setCommandState(1);
				boolean connectable = !(currentItem.hasStatus() && currentItem.getStatus() == 99);

				if (mailUrl != null) {
					if (connectable) {
						this.mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
					} else if (currentItem.getUsername() != null) {
						this.mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
					} else {
						this.mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
					}
				} else {
					this.mainMenu.setItem(0, -1, "Chat", connectable ? (byte) 1 : (byte) 2, null, -1);
				}
				this.mainMenu.reset();

			} else if (currentItem.getKind() == 0) {

				setCommandState(2);
				this.groupMenu.reset();
			}
			commandAction(menuCommand, this);
			commandAction(selectCommand, this);
			break;
		}
		// Outside web pages FIRE runs the command paint last made default.
		if (currentScreen != 48 && currentScreen != 44 && currentScreen != 46) {
			if (this.defaultCommand != null) {
				this.commandAction(this.defaultCommand, this);
			}
			break;
		}
		// On pages FIRE confirms in busy mode, runs the overlay default when an overlay is up, and
		// otherwise opens the page menu and selects its current entry.
		if (busyMode) {
			commandAction(selectCommand, this);
			break;
		}
		if (defaultCommand != null && getCommandState() != 0) {
			commandAction(defaultCommand, this);
			break;
		}
		commandAction(menuCommand, this);
		commandAction(selectCommand, this);
		break;

	default:

		if (this.getCommandState() == 0) {

			if (currentScreen == 10) {

				// alt compat scroller
				if (keyCode == Canvas.KEY_NUM3) {
					this.contactList.scrollUp();
				} else if (keyCode == Canvas.KEY_NUM9) {
					this.contactList.scrollDown();
				} else if (keyCode == Canvas.KEY_NUM1) {
					this.contactList.scrollToTop();
				} else if (keyCode == Canvas.KEY_NUM7) {
					this.contactList.scrollToBottom();
				}
			} else if (currentScreen == 48 || currentScreen == 46 || currentScreen == 44) {

				if (keyCode == Canvas.KEY_NUM9) {
					session.scrollPageDown();
				} else if (keyCode == Canvas.KEY_NUM3) {
					session.scrollPageUp();
				}
			}
			this.repaint();
		}
		break;
	}
}
/**
 * Maps commandState to its overlay: fixed menus for 1, 2, 3, 8, 10 and 39, the dialogs for 20 to
 * 23, null for 0, and currentMenu for any other state.
 */
private ListMenu getActiveMenu() {

	if (getCommandState() == 0) {
		return null;
	} else if (getCommandState() == 3) {
		return this.settingsMenu;
	} else if (getCommandState() == 1) {
		return this.mainMenu;
	} else if (getCommandState() == 2) {
		return this.groupMenu;
	} else if (getCommandState() == 8) {
		return this.groupPickerMenu;
	} else if (getCommandState() == 10) {
		return this.openRoomsMenu;
	} else if (getCommandState() == 21) {
		return this.errorDialog;
	} else if (getCommandState() == 20) {
		return this.infoDialog;
	} else if (getCommandState() == 22) {
		return this.confirmDialog;
	} else if (getCommandState() == 23) {
		return this.progressDialog;
	} else if (getCommandState() == 39) {
		return this.mailMenu;
	} else {
		return this.currentMenu;
	}
}
/**
 * Draws a small black triangle pointing up: four rows starting at the apex, each one pixel lower,
 * one pixel further left and two pixels wider, spanning 2 to 8 pixels; the caller's colour is
 * restored.
 */
public static void drawUpArrow(Graphics g, int xCoord, int yCoord) {

	int color = g.getColor();
	g.setColor(0, 0, 0);

	for (int i = 0; i < 4; i++) {
		g.drawLine(xCoord, yCoord, xCoord + (2 * i + 1), yCoord);
		xCoord--;
		yCoord++;
	}
	g.setColor(color);
}
/**
 * Mirror of the up arrow: rows start one pixel above yCoord and grow upward, so the narrow tip is
 * at the bottom.
 */
public static void drawDownArrow(Graphics g, int xCoord, int yCoord) {

	int color = g.getColor();
	g.setColor(0, 0, 0);
	yCoord--;

	for (int i = 0; i < 4; i++) {
		g.drawLine(xCoord, yCoord, xCoord + (2 * i + 1), yCoord);
		xCoord--;
		yCoord--;
	}
	g.setColor(color);
}
/**
 * Four vertical lines moving right, each one pixel higher and two pixels taller, so the tip points
 * left.
 */
public static void drawLeftArrow(Graphics g, int xCoord, int yCoord) {

	int color = g.getColor();
	g.setColor(0, 0, 0);
	for (int i = 0; i < 4; i++) {
		g.drawLine(xCoord, yCoord, xCoord, yCoord + (2 * i + 1));
		xCoord++;
		yCoord--;
	}
	g.setColor(color);
}
/**
 * Starts one pixel left of xCoord and grows leftward, so the tip points right.
 */
public static void drawRightArrow(Graphics g, int xCoord, int yCoord) {

	int color = g.getColor();
	g.setColor(0, 0, 0);

	xCoord--;

	for (int i = 0; i < 4; i++) {
		g.drawLine(xCoord, yCoord, xCoord, yCoord + (2 * i + 1));
		xCoord--;
		yCoord--;
	}
	g.setColor(color);
}

/**
 * Adds a received file; paint offers the newest one first.
 */
public void pushReceivedFile(RecordSet message) {
	synchronized (this) {
		receivedFiles.addElement(message);
	}
}
/**
 * Removes the newest received file; the OK and No handlers call it after reading it with
 * peekReceivedFile.
 */
public void popReceivedFile() {
	synchronized (this) {
		receivedFiles.removeElementAt(receivedFiles.size() - 1);
	}
}
/**
 * Returns the newest received file, or null when none is queued.
 */
public RecordSet peekReceivedFile() {
	synchronized (receivedFiles) {
		if (receivedFiles.size() > 0) {
			return (RecordSet) receivedFiles.elementAt(receivedFiles.size() - 1);
		}
		return null;
	}
}
/**
 * Background loop: finishes start-up, runs camera test steps, blinks while busy, and otherwise
 * sleeps until notified or for 30 seconds.
 */
public void run() {

	while (true) {

		if (loading) {

			synchronized (this) {
				try {
					// Waits until paint's first splash notify or ten seconds, then builds the
					// menus and repaints into the real first screen; this branch runs only once.
					wait(10000);
				} catch (Exception ex) {}
			}
			loading = false;

			this.buildMenus();
			this.repaint();
			continue;
		}

		if (cameraTesting) { // Camera test session

			// Probes one resolution per pass; after probing step 1 the progress text shows 20%,
			// and once step 9 is reached calibration is stored as done and the camera menu shown.
			if (cameraTestStep <= 8) {
				captureSnapshot(cameraTestStep);
				cameraTestStep++;
				this.currentMenu.setText(new StringBuffer("Please wait.. ").append(cameraTestStep * 10).append("%").toString());
			} else {
				cameraTesting = false;
				saveSetting(9, 1);
				this.showCameraSettingsMenu();
			}
			this.repaint();
			continue;
		}

		if (busy) { // low priority blink

			// Toggles the blink and repaints only the title band, 750 ms per pass, until busy
			// clears.
			this.cursorBlink = !this.cursorBlink;
			this.repaint(0, 0, screenWidth, contentTop);
			try {
				Thread.sleep(750);
			} catch (Exception e) {}
			continue;
		}

		synchronized (this) {
			try {
				// Idle wait; beginBusy, paint during loading and the camera test start notify this
				// object to end it early.
				wait(30000);
			} catch (Exception ex) {}
		}
	}
}
}
