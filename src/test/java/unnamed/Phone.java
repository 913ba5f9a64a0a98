package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import chatserver.GatewayServer;
import chatserver.State;

/** Runs the MIDlet from its start in headless MicroEmulator and drives it as a user does: keys, soft keys, typed text. */
public class Phone {
	/**
	 * 20 s is the limit every wait below gives the MIDlet, the server or the emulator.
	 */
	static final long TIMEOUT = 20000;

	/** Starts com.projectgoth.Roshan.Main with an empty record store and waits for its canvas. */
	public static ChatCanvas start() throws Exception {
		// With the store in memory, each start is a first start, so screens 49 and 42 show.
		return start("memory");
	}

	/** Starts the MIDlet with its record store in memory, or in files ("file") that a later start reads again. */
	public static ChatCanvas start(final String store) throws Exception {
		// Headless.main does not return while the MIDlet runs, so it gets a daemon thread that
		// ends with the test JVM.
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--rms", store, "com.projectgoth.Roshan.Main"});
			}
		};
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + TIMEOUT;
		// The canvas is current only once the MIDlet has finished starting.
		while (!(current() instanceof ChatCanvas)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not show its canvas");
			Thread.sleep(50);
		}
		return (ChatCanvas) current();
	}

	/** Starts the chat server stand-in on the ports the client's code names (TCP 9119, HTTP 80). */
	public static GatewayServer startServer() throws Exception {
		GatewayServer server = new GatewayServer(new State());
		// TCP 9119 is also the port Peer connects to. 80 serves the HTTP mode.
		server.start(9119, 80, "127.0.0.1");
		return server;
	}

	static DisplayAccess access() {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		// Null until the MIDlet is set up, so callers poll instead of failing.
		return midlet == null ? null : midlet.getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess access = access();
		return access == null ? null : access.getCurrent();
	}

	/** Waits until ChatCanvas shows the given screen. */
	public static void waitScreen(int screen) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The screen number alone is not enough, because a TextBox can be current while it stays
		// unchanged.
		while (ChatCanvas.currentScreen != screen || !(current() instanceof ChatCanvas)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " expected, screen " + ChatCanvas.currentScreen + " shown");
			Thread.sleep(50);
		}
	}

	/** Presses and releases a key given by its game action (Canvas.UP, Canvas.FIRE, ...). */
	public static void key(int gameAction) {
		// getKeyCode maps the game action to this device's key code.
		press(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Presses and releases a key given by its code ('1', '3', ...). */
	public static void press(int keyCode) {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		// Waits until the key's events are handled, so the next step sees their effect.
		settle();
	}

	/** Picks the soft-key command with this label on the screen shown. */
	public static void command(String label) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			// The screen is taken before its commands, so the command goes to the screen it was
			// found on.
			final Displayable shown = current();
			Object[] commands = access().getCurrentUI().getCommandsUI().toArray(); // the MIDlet changes them as it paints
			for (int i = 0; i < commands.length; i++) {
				final Command command = ((CommandUI) commands[i]).getCommand();
				if (label.equals(command.getLabel())) {
					access().getDisplay().callSerially(new Runnable() { // on the event thread, as a soft key is
						public void run() {
							access().commandAction(command, shown);
						}
					});
					settle();
					return;
				}
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no command " + label + " on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
	}

	/** The form on screen: the pop-up form where one is shown. */
	static FormPage form() {
		ChatCanvas canvas = (ChatCanvas) current();
		// Screens 8 and 49 use popupForm; all others use currentForm.
		return ChatCanvas.currentScreen == 8 || ChatCanvas.currentScreen == 49 ? canvas.popupForm : canvas.currentForm;
	}

	/** Waits for the screen and for its form, which the canvas makes when it first paints the screen. */
	public static FormPage formOf(int screen) throws InterruptedException {
		waitScreen(screen);
		// The form matches pageType only once the canvas has made it. Before that, the last
		// screen's form may still be there.
		for (long end = System.currentTimeMillis() + TIMEOUT; (form() == null || form().pageType != screen)
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		return form();
	}

	/** Moves the focus with DOWN, then UP, to the item with this label. */
	public static void focus(String label) throws InterruptedException {
		formOf(ChatCanvas.currentScreen);
		// 40 DOWNs, then 40 UPs, reach the item whether the focus wraps or stops at the end.
		for (int i = 0; i < 80; i++) {
			FormPage form = form();
			int at = form.getSelectedIndex();
			// Items of type 2 are passed over even when the label matches.
			if (label.equals(form.getItemLabel(at)) && form.getItemType(at) != 2)
				return;
			key(i < 40 ? Canvas.DOWN : Canvas.UP);
		}
		throw new AssertionError("no item " + label + " on screen " + ChatCanvas.currentScreen + ": " + labels(form()));
	}

	/** Focuses a button and presses Continue on it. */
	public static void choose(String button) throws InterruptedException {
		focus(button);
		command("Continue");
	}

	/** Focuses a field, picks Edit, types the text and confirms it. */
	public static void fill(String field, String text) throws InterruptedException {
		focus(field);
		command("Edit");
		type(text);
		command("Continue");
		// The TextBox closes on Continue. Waiting for the canvas keeps the next focus from
		// pressing keys on it.
		while (!(current() instanceof ChatCanvas))
			Thread.sleep(20);
	}

	/** From the first start, through the TCP connection test, to screen 43. */
	public static ChatCanvas connectByTcp() throws Exception {
		return connectByTcp("memory");
	}

	/** The same with the record store in memory or in files ("file", see start(String)). */
	public static ChatCanvas connectByTcp(String store) throws Exception {
		ChatCanvas canvas = start(store);
		waitScreen(49);
		command("Continue");
		waitScreen(42);
		choose("TCP");
		waitScreen(43);
		return canvas;
	}

	/** From the first start, through the connection test and login, to the contact list (screen 10). */
	public static ChatCanvas loginAs(String username, String password) throws Exception {
		return loginAs("memory", username, password);
	}

	/** The same with the record store in memory or in files ("file", see start(String)). */
	public static ChatCanvas loginAs(String store, String username, String password) throws Exception {
		ChatCanvas canvas = connectByTcp(store);
		choose("Login");
		waitScreen(15);
		fill("Username", username);
		fill("Password", password);
		choose("Login");
		waitScreen(10);
		return canvas;
	}

	/** From the first start to Login with these IM networks ticked ("MSN", "Yahoo!", "AIM"); answers the requests sent from there on. */
	public static Vector loginTicking(String username, String password, String... networks) throws Exception {
		// Requests are recorded only from the Login screen on, so the connection test's own
		// requests are left out.
		Vector sent = recordRequests(connectByTcp());
		choose("Login");
		fill("Username", username);
		fill("Password", password);
		for (int i = 0; i < networks.length; i++) {
			// Edit on a network's item ticks it.
			focus(networks[i]);
			command("Edit");
		}
		choose("Login");
		return sent;
	}

	/** The networks of the sign-ins (206 entry 1: 2 MSN, 4 Yahoo!, 3 AIM) among these requests, in turn. */
	public static String signIns(Vector sent) {
		StringBuffer order = new StringBuffer();
		for (int i = 0; i < sent.size(); i++)
			if (((RecordSet) sent.elementAt(i)).getId() == 206)
				order.append(((RecordSet) sent.elementAt(i)).getByteEntry((short) 1));
		return order.toString();
	}

	/** The menu or dialog on top of the canvas. */
	public static ListMenu activeMenu() throws Exception {
		// getActiveMenu is not public. It answers null when nothing is on top.
		Method method = ChatCanvas.class.getDeclaredMethod("getActiveMenu", new Class[0]);
		method.setAccessible(true);
		return (ListMenu) method.invoke(current(), new Object[0]);
	}

	/** Opens the Menu soft key and selects an item of it. */
	public static void menu(String item) throws Exception {
		command("Menu");
		pick(item);
	}

	/** Moves with DOWN to an item of the menu shown and selects it. */
	public static void pick(String item) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			// The menu is read only from the canvas, because a TextBox may still be current.
			ListMenu menu = current() instanceof ChatCanvas ? activeMenu() : null;
			if (menu != null && item.equals(menu.getText(menu.getSelected())))
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no menu item " + item + (menu == null ? "" : " in " + menuText(menu)));
			if (menu != null)
				keys(Canvas.DOWN);
			Thread.sleep(20);
		}
		command("Select");
	}

	/** Waits for an info (20) or error (21) dialog and answers "title: text". */
	public static String dialog() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// A dialog can only be on the canvas, so a closing TextBox is waited out first.
		until("the canvas", () -> current() instanceof ChatCanvas);
		ChatCanvas canvas = (ChatCanvas) current();
		while (canvas.getCommandState() != 20 && canvas.getCommandState() != 21) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no dialog on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
		return menuText(canvas.getCommandState() == 20 ? canvas.infoDialog : canvas.errorDialog);
	}

	/** "title: line line ..." of a menu or dialog as it is painted. */
	public static String menuText(ListMenu menu) throws Exception {
		// items is private; its entries are ListMenuItem objects or plain values, printed as they
		// are.
		Field field = ListMenu.class.getDeclaredField("items");
		field.setAccessible(true);
		Vector items = (Vector) field.get(menu);
		StringBuffer text = new StringBuffer(menu.title).append(":");
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			text.append(' ').append(item instanceof ListMenuItem ? ((ListMenuItem) item).text : item);
		}
		return text.toString();
	}

	/** The labels of a form's items, joined by '|'. */
	public static String labels(FormPage form) {
		StringBuffer labels = new StringBuffer();
		for (int i = 0; i < form.getItemCount(); i++)
			if (form.getItemLabel(i) != null)
				labels.append(form.getItemLabel(i)).append('|');
		return labels.toString();
	}

	/** Types text into the TextBox that Edit / Write opened. */
	public static void type(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// Edit or Write may open the TextBox a moment later.
		while (!(current() instanceof TextBox)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no text box on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
		((TextBox) current()).setString(text);
	}

	// ---- the contact list

	/** Presses keys: game actions such as Canvas.DOWN, or key codes from '0'. */
	public static void keys(int... keys) {
		for (int i = 0; i < keys.length; i++)
			if (keys[i] < Canvas.KEY_NUM0)
				key(keys[i]);
			else
				press(keys[i]);
	}

	/** The contact list as painted: "Group:" ("Group+:" collapsed), then "Name(presence)" of each contact shown. */
	public static String contacts(ChatCanvas canvas) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < canvas.contactList.getItemCount(); i++) {
			Message m = canvas.contactList.getItem(i);
			// Kind 0 is a group row and kind 1 a contact. Contacts with getHidden() other than 0
			// are not painted and not listed.
			if (m.getKind() == 0)
				text.append(' ').append(m.getTitle()).append(m.isCollapsed() ? "+:" : ":");
			else if (m.getKind() == 1 && m.getHidden() == 0)
				text.append(' ').append(m.getDisplayName()).append('(').append(m.getStatus()).append(')');
		}
		// trim drops the leading space; an empty list gives "".
		return text.toString().trim();
	}

	/** Waits until the contact list shows this. */
	public static void waitContacts(ChatCanvas canvas, String expected) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// This loop gives up without throwing, so assertEquals can show the expected list against
		// the one shown.
		while (!contacts(canvas).equals(expected) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		org.junit.Assert.assertEquals(expected, contacts(canvas));
	}

	/** Waits until no menu or dialog is on top of the screen (a request's "Processing..." has its answer). */
	public static void waitIdle(ChatCanvas canvas) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// Command state 0 means nothing is over the screen.
		while (canvas.getCommandState() != 0)
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still state " + canvas.getCommandState() + " on screen " + ChatCanvas.currentScreen);
			else
				Thread.sleep(50);
	}

	/** The selected row of the contact list: a group's title, a contact's name, or "Chat Rooms". */
	public static String selected(ChatCanvas canvas) {
		Message m = canvas.contactList.getItem(canvas.contactList.getSelectedIndex());
		return m.getKind() == 0 ? m.getTitle() : m.getKind() == 1 ? m.getDisplayName() : "Chat Rooms";
	}

	/** The lines of a chat tab as painted: "sender: text" per message. */
	public static String chatText(ChatView chat) {
		Vector lines;
		try {
			Field field = ChatView.class.getDeclaredField("lines");
			field.setAccessible(true);
			lines = (Vector) field.get(chat);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			ListRow row = (ListRow) lines.elementAt(i);
			// A row with a sender starts a new line. A row without one goes on after a space, so
			// (S, "a") then (null, "b") gives "Sa b".
			text.append(row.sender != null ? (i > 0 ? "\n" : "") + row.sender : " ").append(row.text);
		}
		return text.toString();
	}

	/** A page screen (44, 46, 48) shows its page laid out: loadPhase and HtmlPage.items of a page closed before don't count. */
	static boolean pageShown() {
		return (ChatCanvas.currentScreen == 44 || ChatCanvas.currentScreen == 46 || ChatCanvas.currentScreen == 48)
				&& ChatCanvas.loadPhase == 3 && HtmlPage.items != null;
	}

	/** Waits until the page just opened is laid out and answers "title: its text". */
	public static String pageText() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!pageShown()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no page on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
		Field field = LinkLabel.class.getDeclaredField("text");
		field.setAccessible(true);
		StringBuffer text = new StringBuffer(HtmlPage.title).append(":");
		for (int i = 0; i < HtmlPage.items.size(); i++) {
			RenderItem item = (RenderItem) HtmlPage.items.elementAt(i);
			// Only items with a link label add text.
			if (item.linkLabel != null)
				text.append(' ').append(field.get(item.linkLabel));
		}
		return text.toString();
	}

	/** A registered, activated user with password "pw". */
	public static State.User user(GatewayServer server, String name, String mobile) {
		// All users made here share the password "pw".
		State.User u = server.state.register(name, "pw", mobile);
		u.activated = true;
		return u;
	}

	/** Adds a contact (a mig33 username, or null for a mobile number only) to the owner's first group. */
	public static State.Contact contact(GatewayServer server, State.User owner, String display, String username, String mobile) {
		// The first group registration gives a user; the tests show it as Friends.
		State.Contact c = server.state.addContact(owner, owner.groups.get(0));
		c.displayName = display;
		c.username = username;
		c.mobile = mobile;
		return c;
	}

	/** Waits for the chat tab with this index. */
	public static ChatView tab(int index) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			try {
				// getEntry throws ArrayIndexOutOfBoundsException until the tab exists, and that
				// counts as "not yet".
				if (current() instanceof ChatCanvas)
					return ((ChatCanvas) current()).chatManager.getEntry(index);
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no chat tab " + index);
			Thread.sleep(50);
		}
	}

	/** Moves DOWN in the contact list to the contact with this display name. */
	public static void focusContact(String name) throws Exception {
		Roster list = ((ChatCanvas) current()).contactList;
		// At most 40 DOWNs, stopping at the first match; after that, it fails.
		for (int i = 0; i < 40 && !name.equals(list.getItem(list.getSelectedIndex()).getDisplayName()); i++)
			key(Canvas.DOWN);
		if (!name.equals(list.getItem(list.getSelectedIndex()).getDisplayName()))
			throw new AssertionError("no contact " + name);
	}

	/** Waits until the condition holds (what the server sends reaches the MIDlet on threads of its own). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("not reached: " + what);
			Thread.sleep(20);
		}
	}

	/** Waits for the TextBox with this title (one text box may follow another) and answers it. */
	public static TextBox textBox(String title) throws InterruptedException {
		// The title is checked too, because one TextBox may replace another.
		until("the text box " + title, () -> current() instanceof TextBox && title.equals(((TextBox) current()).getTitle()));
		return (TextBox) current();
	}

	/** Waits until the MIDlet has handled the events queued so far (or has ended). */
	public static void settle() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// A Runnable queued behind the pending events runs only once they are handled.
		CountDownLatch handled = new CountDownLatch(1);
		access().getDisplay().callSerially(handled::countDown);
		try {
			// Polled every 100 ms, so a MIDlet that has ended is noticed instead of waited on to
			// the timeout.
			for (long end = System.currentTimeMillis() + TIMEOUT; !handled.await(100, TimeUnit.MILLISECONDS);)
				if (MIDletBridge.getCurrentMIDlet() != midlet)
					return;
				else if (System.currentTimeMillis() > end)
					throw new AssertionError("the MIDlet does not handle its events");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the menu with this title; answers its items, "text hint" each, joined by '|'. */
	public static String menuItems(String title) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		ListMenu menu = null;
		// While command state is 23, the menu shown is not read.
		while (!(current() instanceof ChatCanvas) || ((ChatCanvas) current()).getCommandState() == 23
				|| (menu = activeMenu()) == null || !title.equals(menu.title)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no menu " + title + " on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
		Field connection = ChatCanvas.class.getDeclaredField("connection");
		connection.setAccessible(true);
		StringBuffer items = new StringBuffer();
		synchronized (connection.get(current())) { // the reply that makes the menu is dispatched in full
			for (int i = 0; i < menu.size(); i++) {
				// Empty hints add nothing, and items with null text are skipped.
				String hint = menu.getHint(i) != null && menu.getHint(i).length() > 0 ? " " + menu.getHint(i) : "";
				if (menu.getText(i) != null)
					items.append(menu.getText(i)).append(hint).append('|');
			}
		}
		return items.toString();
	}

	/** A request as the client builds one: entry ids and values (String, Byte, Short or Integer) in turn. */
	public static RecordSet packet(int id, Object... entries) {
		RecordSet packet = new RecordSet((short) id);
		// Entries come in pairs: an Integer id, then its value, e.g. packet(500, 1, (byte) 9, 8,
		// "hi"). An odd count throws at entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			short entry = ((Integer) entries[i]).shortValue();
			Object value = entries[i + 1];
			packet.addEntry(value instanceof String ? new TypedValue(entry, (String) value)
					: value instanceof Byte ? new TypedValue(entry, ((Byte) value).byteValue())
					: value instanceof Short ? new TypedValue(entry, ((Short) value).shortValue())
					: new TypedValue(entry, ((Integer) value).intValue()));
		}
		return packet;
	}

	/** Waits for the chat tab of this room or group chat (its label) or user (its detail) on screen 6. */
	public static ChatView waitChat(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			ChatManager tabs = ((ChatCanvas) current()).chatManager;
			// getSelected is -1 when no tab is open.
			ChatView chat = ChatCanvas.currentScreen == 6 && tabs.getSelected() != -1
					? tabs.getEntry(tabs.getSelected()) : null;
			if (chat != null && (name.equals(chat.getLabel()) || name.equals(chat.getUsername())))
				return chat;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no chat " + name + " on screen " + ChatCanvas.currentScreen);
			Thread.sleep(50);
		}
	}

	/** Waits until a chat tab shows this text; answers its lines ("sender: text ...") joined by spaces. */
	public static String awaitChat(ChatView chat, String text) throws Exception {
		Field field = ChatView.class.getDeclaredField("lines");
		field.setAccessible(true);
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			StringBuffer shown = new StringBuffer();
			synchronized (chat) {
				Vector lines = (Vector) field.get(chat);
				for (int i = 0; i < lines.size(); i++) {
					ListRow row = (ListRow) lines.elementAt(i);
					// Unlike chatText, rows are joined by spaces, so the searched text may run
					// across rows.
					shown.append(row.sender != null ? row.sender : "").append(row.text).append(' ');
				}
			}
			if (shown.toString().indexOf(text) != -1)
				return shown.toString();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no " + text + " in the chat: " + shown);
			Thread.sleep(50);
		}
	}

	/** Waits for the peer to get a message (500) with this text, passing over the others. */
	public static RecordSet awaitMessage(Peer peer, String text) throws Exception {
		while (true) {
			// Other 500s are taken off the received ones, so a later await will not see them.
			RecordSet message = peer.await(500);
			if (text.equals(message.getStringEntry((short) 8)))
				return message;
		}
	}

	/** From now on, each request the client sends is also added to the answer (MessageDispatcher.pending). */
	public static Vector recordRequests(ChatCanvas canvas) throws Exception {
		final Vector sent = new Vector();
		Field connection = ChatCanvas.class.getDeclaredField("connection");
		connection.setAccessible(true);
		Field pending = MessageDispatcher.class.getDeclaredField("pending");
		pending.setAccessible(true);
		// Only addElement is recorded; requests put in pending by any other method do not reach
		// sent.
		pending.set(connection.get(canvas), new Vector() {
			public synchronized void addElement(Object request) {
				sent.addElement(request);
				super.addElement(request);
			}
		});
		return sent;
	}

	/** The texts (8) of the messages (500) the peer has received and nobody awaited, each followed by '|'. */
	public static String unreadTexts(Peer peer) throws Exception {
		Field field = Peer.class.getDeclaredField("received");
		field.setAccessible(true);
		Vector received = (Vector) field.get(peer);
		StringBuffer texts = new StringBuffer();
		// The same lock as Peer.run and await, so no packet is added or taken during the read.
		synchronized (received) {
			for (int i = 0; i < received.size(); i++)
				if (((RecordSet) received.elementAt(i)).getId() == 500)
					texts.append(((RecordSet) received.elementAt(i)).getStringEntry((short) 8)).append('|');
		}
		return texts.toString();
	}

	// ---- photos

	/** MicroEmulator's JSR-75 file system, as the README's client start has it (--impl): its roots are the folders of home/.microemulator/filesystem. */
	public static void storage(String home) {
		// user.home is set before the file system is registered, so its roots come from that
		// folder.
		System.setProperty("user.home", home);
		new org.microemu.cldc.file.FileSystem().registerImplementation(new java.util.HashMap());
	}

	/** The file browser of screen 47 (From Storage). */
	public static FileBrowser browser() {
		return (FileBrowser) field(ChatCanvas.class, "storageBrowser", current());
	}

	/** The rows the file browser shows, "name:icon" each (40 folder, 41 picture, 42 sound, 43 other, 44 "..."), joined by '|'. */
	public static String files() {
		// The leading '|' makes every row "|name:icon|", so contains("|" + name + ":") matches
		// whole names only.
		StringBuffer rows = new StringBuffer("|");
		Vector items = (Vector) field(FileBrowser.class, "items", browser());
		for (int i = 0; i < items.size(); i++)
			rows.append(((ChoiceItem) items.elementAt(i)).hint).append(':').append(((ChoiceItem) items.elementAt(i)).id).append('|');
		return rows.toString();
	}

	/** Waits for a row of the file browser, moves to it with DOWN (then UP), opens it with Continue and waits for it. */
	public static void openFile(String name) throws Exception {
		until("the row " + name + " in " + files(), () -> files().contains("|" + name + ":"));
		Vector items = (Vector) field(FileBrowser.class, "items", browser());
		// The selection is read afresh from the browser each pass: 20 DOWNs, then 20 UPs.
		for (int i = 0; i < 40 && !name.equals(((ChoiceItem) items.elementAt(browser().selected)).hint); i++)
			key(i < 20 ? Canvas.DOWN : Canvas.UP);
		command("Continue");
		until("the browser's task done", () -> browser().task == -1); // its thread lists or reads
	}

	static Object field(Class type, String name, Object of) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(of);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A JPEG of this size. */
	public static byte[] jpeg(int width, int height) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A new BufferedImage is all zero, so this is a black picture, encoded as JPEG by ImageIO.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The pictures on the page on screen once it is laid out (-1 before). */
	public static int pictures() {
		int count = 0;
		for (int i = 0; pageShown() && i < HtmlPage.items.size(); i++)
			count += ((RenderItem) HtmlPage.items.elementAt(i)).image != null ? 1 : 0;
		// -1 tells "not laid out yet" apart from a page with no pictures.
		return pageShown() ? count : -1;
	}

	/** Moves DOWN on the page on screen to the link with this text. */
	public static void link(String text) throws Exception {
		// pageText waits until the page is laid out.
		pageText();
		for (int i = 0; i < 40; i++) {
			RenderItem item = pageItem();
			if (item.linkLabel != null && text.equals(field(LinkLabel.class, "text", item.linkLabel)))
				return;
			key(Canvas.DOWN);
		}
		throw new AssertionError("no link " + text + " on " + pageText());
	}

	/** Waits for the Camera Settings list: its items joined by '|', each with "-" if greyed out, " *" if chosen. */
	public static String cameraList() throws Exception {
		until("the Camera Settings list", () -> current() instanceof ChatCanvas && ((ChatCanvas) current()).getCommandState() == 36);
		ListMenu menu = activeMenu();
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < menu.size(); i++)
			items.append(menu.getText(i)).append(menu.isDisabled(i) ? "-" : "").append(menu.getHint(i) != null ? " *" : "").append('|');
		return items.toString();
	}

	// ---- web pages

	/** The page item in focus. */
	static RenderItem pageItem() {
		// selectedLink indexes links, and the link's firstItem indexes items.
		return (RenderItem) HtmlPage.items.elementAt(((PageLink) HtmlPage.links.elementAt(HtmlPage.selectedLink)).firstItem);
	}

	/** Moves DOWN (then UP) on the page to an item of this kind (RenderItem.kind: 2 button, 3 checkbox, 4 field, 6 list, 7 link ...) and picks Continue on it (Menu, Continue). */
	public static void pageChoose(int kind) throws Exception {
		// The same 40 DOWNs, then 40 UPs, as focus.
		for (int i = 0; i < 80 && pageItem().kind != kind; i++)
			key(i < 40 ? Canvas.DOWN : Canvas.UP);
		// On a page, Continue is in the Menu, not on a soft key.
		menu("Continue");
	}

	/** Picks Continue on the page's next field of this kind (4 text, 8 text area) and types the text in its TextBox. */
	public static void pageFill(int kind, String text) throws Exception {
		pageChoose(kind);
		type(text);
		command("Continue");
		// The page is current again only once the TextBox has closed.
		until("the page", () -> current() instanceof ChatCanvas);
	}

	/** How far down the page on screen is scrolled (HtmlPage.scrollTop). */
	public static int pageTop() throws Exception {
		// The HtmlPage shown is held in the canvas's private session.
		return ((HtmlPage) field(ChatCanvas.class, "session", current())).scrollTop;
	}
}
