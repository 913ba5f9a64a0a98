/*
 * Queues outgoing protocol records built from UI actions, sends them one at a time from its own
 * thread over a GatewayConnection, and routes each reply record to the chat canvas, roster, chat
 * manager and app. Each send method fills a RecordSet with numbered TypedValue entries and passes
 * it to enqueue. run takes the head of the queue, stamps it with a sequence flag and opens the
 * socket if needed. It then dispatches the returned records directly or, when the socket call
 * returns null, waits on this object until dispatch or signal sets the responded flag. dispatch
 * compares each reply's flags with the in-flight request to tell replies from unsolicited records,
 * and updates many static ChatCanvas fields. Login credentials persist in a record store and are
 * mirrored in a shared static array.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs as one worker thread. The pending queue is guarded by its own monitor, while the
 * send-and-dispatch step and dispatch itself lock this object, so a timed wait inside run releases
 * that lock and lets dispatch or signal run from another thread.
 */
public class MessageDispatcher extends Thread {
	/**
	 * Created lazily by ensureConnected and set back to null after disconnects or failed connects,
	 * so the next send builds a fresh one.
	 */
	private GatewayConnection connection;
	private ChatCanvas display;
	private ChatManager chatManager;
	private Main app;
	private Roster view;
	/**
	 * Shared by all instances: index 0 holds the username and index 1 the password, both filled by
	 * loadCredentials; they stay null when loading fails.
	 */
	public static String[] credentials = new String[2];
	/**
	 * FIFO of records waiting to be sent; enqueue appends and notifies, run removes from the front
	 * while holding the same monitor.
	 */
	private Vector pending = new Vector();
	/**
	 * The record currently in flight, or null for an HTTP poll; dispatch reads it to decide how
	 * each reply is handled.
	 */
	private RecordSet request = null;
	/**
	 * Cleared before each send and set once a reply to the in-flight request has been handled; run
	 * checks it after its timed wait to detect a lost answer.
	 */
	private boolean responded = false;
	/**
	 * Becomes true on reply 403 and false on 301 or a rejected login; while true, an idle run loop
	 * sends periodic poll requests.
	 */
	private boolean connected = false;
	/**
	 * Set on reply 203; reportDisconnect only tears down the connection when this is true.
	 */
	private boolean loggedIn = false;

	public MessageDispatcher(ChatCanvas display, Main app, Roster view, ChatManager chatManager) {
		this.display = display;
		this.app = app;
		this.chatManager = chatManager;
		this.view = view;
	}

	/**
	 * Returns whether the next send can go ahead. Only socket mode opens anything here; in other
	 * modes, or when already connected, it just makes sure the GatewayConnection object exists and
	 * returns true. In socket mode the target comes from one of three sources: on screen 13 the
	 * current static gateway host and port, with no saved host a fixed fallback chain, and
	 * otherwise the host and port saved as connection strings 1 and 2.
	 */
	private boolean ensureConnected() {
		if (this.connection == null) {
			this.connection = new GatewayConnection(this);
		}
		if (Main.connectionMode == Main.SOCKET_MODE && !this.connection.isConnected()) {
			// Screen 13 uses whatever host and port GatewayConnection currently holds; dispatch
			// case 3 saves them only after the server answers on this screen.
			if (ChatCanvas.currentScreen == 13) {
				try {
					this.connection.connect(new StringBuffer()
							.append("socket://")
							.append(GatewayConnection.gatewayHost)
							.append(":")
							.append(GatewayConnection.gatewayPort)
							.toString());
				} catch (Exception e) {
					// A failure drops the connection object so the next attempt starts from a new
					// one; run turns the false result into an error record 0.
					connection.disconnect();
					connection = null;
					return false;
				}
			} else if (
					ChatCanvas.loadConnectionString(1) == null) {
				// With no saved host, a fixed host is tried on port 25 first and on port 9119 if
				// that connect throws.
				try {
					this.connection.connect("socket://server.example:25");
					// The static host and port are updated only after connect returns, so they
					// describe the socket that actually opened, which is what dispatch case 3
					// later saves.
					GatewayConnection.gatewayHost = "server.example";
					GatewayConnection.gatewayPort = "25";
				} catch (Exception e) {
					this.connection.disconnect();
					this.connection = null;
					this.connection = new GatewayConnection(this);
					try {
						this.connection.connect(
								"socket://server.example:9119");
						GatewayConnection.gatewayHost = "server.example";
						GatewayConnection.gatewayPort = "9119";
					} catch (Exception e2) {
						// both ports failed: fall back to HTTP mode
						this.connection.disconnect();
						// Returns true although no socket opened: the new GatewayConnection is
						// used in HTTP mode from here on, and the mode stays switched until a
						// disconnect restores it from setting 10.
						Main.connectionMode = Main.HTTP_MODE;
						this.connection = new GatewayConnection(this);
						return true;
					}
				}
			} else {
				try {
					// Uses the host and port saved as connection strings 1 and 2, which dispatch
					// case 3 writes after a successful exchange on screen 42 or 13.
					this.connection.connect(new StringBuffer()
							.append("socket://")
							.append(ChatCanvas.loadConnectionString(1))
							.append(":")
							.append(ChatCanvas.loadConnectionString(2))
							.toString());
				} catch (Exception e) {
					this.connection.disconnect();
					this.connection = null;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Called from UI code; the notify wakes run if it is waiting up to one second on the empty
	 * queue, so the record goes out without the idle delay.
	 */
	public void enqueue(RecordSet message) {
		synchronized(this.pending) {
			this.pending.addElement(message);
			this.pending.notify();
		}
	}

	/**
	 * Reads record 1 of the SignIn store as two UTF strings, username then password, into a fresh
	 * credentials array. It returns false if the store is missing, the record cannot be read, or
	 * either slot ends up null; the array is replaced first, so a failure leaves null slots
	 * instead of stale values.
	 */
	public static boolean loadCredentials() {
		RecordStore store = null;
		DataInputStream input;
		boolean success = true;
		
		credentials = new String[2];
		input = null;
		try {
			store = RecordStore.openRecordStore("SignIn", false);
			byte[] data = store.getRecord(1);
			input = new DataInputStream(new ByteArrayInputStream(data));
			credentials[0] = input.readUTF();
			credentials[1] = input.readUTF();
			input.close();
		} catch (Exception e) { 
			success = false;
		} finally {
			// Runs whether or not reading succeeded; store may still be null here when opening it
			// threw.
			ChatCanvas.closeStore(store);
		}

		if (credentials[0] == null || credentials[1] == null) {
			success = false;
		}
		return success;
	}

	/**
	 * Replaces the stored credentials. Deleting the store first means the new record is the only
	 * one in a fresh store and gets record id 1, the id loadCredentials reads. A missing store on
	 * delete and any write failure are both ignored, so the only sign of a failed save is
	 * loadCredentials later returning false.
	 */
	public static void saveCredentials(String username, String password) {
		RecordStore store = null;

		try {
			RecordStore.deleteRecordStore("SignIn");
		} catch (RecordStoreException e) { }
		try {
			store = RecordStore.openRecordStore("SignIn", true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			output.writeUTF(username);
			output.writeUTF(password);
			output.close();
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			ChatCanvas.closeStore(store);
		}
	}

	public void sendShortText(short id, String text) {
		RecordSet message;
		message = new RecordSet(id);
		message.addEntry(new TypedValue((short) 1, text));
		enqueue(message);
	}
	/**
	 * Entry 2 is left out entirely when text2 is null, so the receiver sees a one-entry record.
	 */
	public void sendTwoText(short id, String text1, String text2) {
		RecordSet message;
		message = new RecordSet(id);
		message.addEntry(new TypedValue((short) 1, text1));
		if (text2 != null) {
			message.addEntry(new TypedValue((short) 2, text2));
		}
		enqueue(message);
	}
	/**
	 * The id parameter travels as entry 1 of a record with fixed id 504; the 504 reply starts a
	 * session with the returned string entry 1, or with ChatCanvas.scrapbookUrl when none comes
	 * back.
	 */
	public void sendPhoto(short id, byte[] bytes, short photoType) {
		RecordSet message;
		message = new RecordSet((short) 504);
		message.addEntry(new TypedValue((short) 1, id));
		message.addEntry(new TypedValue((short) 2, bytes));
		message.addEntry(new TypedValue((short) 4, photoType));
		enqueue(message);
	}
	/**
	 * The byte in entry 1 later selects which static URL dispatch stores from the 910 reply, e.g.
	 * type 3 sets ChatCanvas.profileUrl; type 2 stores nothing and starts the session with mode 44
	 * instead of 48.
	 */
	public void sendByteText(byte type, String text) {
		RecordSet message;
		message = new RecordSet((short) 910);
		message.addEntry(new TypedValue((short) 1, type));
		if (text != null) {
			message.addEntry(new TypedValue((short) 2, text));
		}
		enqueue(message);
	} 

	/**
	 * Record 999 goes out through fetchImage instead of sendPacket and does not restart the poll
	 * timer; dispatch reads its entry 2 back as an int when feeding session data to the canvas.
	 */
	public void sendNumber(String key, int value) {
		RecordSet message;
		message = new RecordSet((short) 999);
		message.addEntry(new TypedValue((short) 1, key));
		message.addEntry(new TypedValue((short) 2, value));
		enqueue(message);
	}
	/**
	 * The text goes in entry 2 and entry 1 is left empty; a success reply moves the canvas to
	 * screen 15.
	 */
	public void sendText(String text) {
		RecordSet message;
		message = new RecordSet((short) 904);
		message.addEntry(new TypedValue((short) 2, text));
		enqueue(message);
	}
	/**
	 * Entry 2 encodes the boolean as byte 2 for true and byte 1 for false, not as 1 and 0.
	 */
	public void sendFlag(String user, boolean state) {
		RecordSet message;
		message = new RecordSet((short) 417);
		message.addEntry(new TypedValue((short) 1, user));
		message.addEntry(new TypedValue((short) 2, state ? (byte) 2 : (byte) 1));
		enqueue(message);
	}
	/**
	 * The room goes in entry 1 and the user in entry 2, the reverse of the parameter order.
	 */
	public void sendKick(String user, String room) {
		RecordSet message;
		message = new RecordSet((short) 706);
		message.addEntry(new TypedValue((short) 1, room));
		message.addEntry(new TypedValue((short) 2, user));
		enqueue(message);
	}
	/**
	 * A non-null groupChatId sends record 752 keyed by that id; otherwise record 751 keyed by the
	 * partner, and dispatch treats the 750 reply to a 751 as the group chat opened by this
	 * request.
	 */
	public void sendInvite(String chatPartner, String user, String groupChatId) {
		RecordSet message = null;
		
		if (groupChatId != null) {
			message = new RecordSet((short) 752);
			message.addEntry(new TypedValue((short) 1, groupChatId));
		} else {
			message = new RecordSet((short) 751);
			message.addEntry(new TypedValue((short) 1, chatPartner));
		} 
		message.addEntry(new TypedValue((short) 2, user));
		enqueue(message);
	}
	/**
	 * Credentials are saved and read back before building record 200 so that credentials[1] holds
	 * the password when the 201 challenge reply arrives and sendHashedRequest needs it.
	 */
	public void sendLogin(String username, String password) {
		RecordSet message;
		saveCredentials(username, password);
		loadCredentials();
		message = new RecordSet((short) 200);
		message.addEntry(new TypedValue((short) 1, (short) 1));
		message.addEntry(new TypedValue((short) 2, (byte) 2));
		// Packs Main.VERSION as major*100+minor, e.g. "3.12" gives 3*100+12 = 312, narrowed to
		// short in entry 3. The string must contain a dot with integers on both sides, or parsing
		// throws here before anything is queued.
		int version = Integer.parseInt(Main.VERSION.substring(0, Main.VERSION.indexOf("."))) * 100 + Integer.parseInt(Main.VERSION.substring(Main.VERSION.indexOf(".") + 1, Main.VERSION.length()));
		message.addEntry(new TypedValue((short) 3, (short) version));
		message.addEntry(new TypedValue((short) 5, username));
		message.addEntry(new TypedValue((short) 7, new StringBuffer()
		.append("J2MEv")
		.append(Main.VERSION)
		.toString()));
		// The platform property is read once and cached in ChatCanvas.deviceModel; any exception
		// while reading it is swallowed, and entry 8 then falls back to "Unknown".
		if (ChatCanvas.deviceModel == null) {
			try {
				ChatCanvas.deviceModel = System.getProperty("microedition.platform");
			} catch (Exception e) { }
			// Platform strings containing the substring checked here set smallCameraDisplay to 1
			// as a side effect of logging in.
			if (ChatCanvas.deviceModel != null && ChatCanvas.deviceModel.indexOf("Sony") != -1) {
				ChatCanvas.smallCameraDisplay = 1;
			}
		}
		message.addEntry(new TypedValue((short) 8, ChatCanvas.deviceModel != null ? ChatCanvas.deviceModel : "Unknown"));
		message.addEntry(new TypedValue((short) 9, 1));
		enqueue(message);
	}
	/**
	 * Step is narrowed to a byte in entry 4; on the 800 reply dispatch checks for step 1 to store
	 * both numbers and show a confirmation menu.
	 */
	public void sendCallRequest(String originNumber, String destinationNumber, int step) {
		RecordSet message;
		message = new RecordSet((short) 800);
		message.addEntry(new TypedValue((short) 1, originNumber));
		message.addEntry(new TypedValue((short) 2, destinationNumber));
		message.addEntry(new TypedValue((short) 4, (byte) step));
		enqueue(message);
	}
	/**
	 * Re-sends the settings record that dispatch stored from the 906 reply, after switching its id
	 * to 907. The same object is changed, so display.imSettings itself now carries id 907;
	 * dispatch reads entries 15, 18 and 21 of it when the 907 reply arrives.
	 */
	public void resendProfile() {
		RecordSet message;
		message = display.imSettings;
		message.id = 907;
		enqueue(message);
	}
	/**
	 * Only record type 206 carries entries 2 and 3; any other type sends just the setting byte in
	 * entry 1. Setting and argument are narrowed to bytes, so values above 127 wrap to negative.
	 */
	public void sendSetting(short type, int setting, int argument, boolean on) {
		RecordSet message;
		message = new RecordSet(type);
		message.addEntry(new TypedValue((short) 1, (byte) setting));
		if (type == (short) 206) {
			message.addEntry(new TypedValue((short) 2, (byte) argument));
			message.addEntry(new TypedValue((short) 3, on ? (byte) 1 : (byte) 0));
		}
		enqueue(message);
	}
	/**
	 * Clears the current menu so the next 701 replies start a fresh room list. A null search or
	 * recentRooms and page -1 omit entries 1, 3 and 2. A non-null recentRooms makes dispatch
	 * collect 701 replies in display.chatRooms and build the whole menu on 702.
	 */
	public void sendRoomListRequest(String search, int page, String recentRooms) {
		display.currentMenu = null;
		RecordSet message;
		message = new RecordSet((short) 700);
		if (search != null) {
			message.addEntry(new TypedValue((short) 1, search));
		}
		if (page != -1) {
			message.addEntry(new TypedValue((short) 2, (byte) page));
		}
		if (recentRooms != null) {
			message.addEntry(new TypedValue((short) 3, recentRooms));
		}
		enqueue(message);
	}
	/**
	 * Booleans go out as bytes 1 or 0 and groupId as an int. A success reply removes index 0 of
	 * display.pendingRequests, so the request answered must be the oldest one queued there.
	 */
	public void sendAllowRequest(String requester, boolean addContact, boolean shareMobile, int groupId) {
		RecordSet message;
		message = new RecordSet((short) 413);
		message.addEntry(new TypedValue((short) 1, requester));
		message.addEntry(new TypedValue((short) 2, addContact ? (byte) 1 : (byte) 0));
		message.addEntry(new TypedValue((short) 3, groupId));
		message.addEntry(new TypedValue((short) 4, shareMobile ? (byte) 1 : (byte) 0));
		enqueue(message);
	}
	/**
	 * Entry 1 is a fixed byte 1; on success dispatch saves entries 2 and 3 as the stored username
	 * and password.
	 */
	public void sendRegistration(String username, String password, String mobileNumber) {
		RecordSet message;
		message = new RecordSet((short) 100);
		message.addEntry(new TypedValue((short) 1, (byte) 1));
		message.addEntry(new TypedValue((short) 2, username));
		message.addEntry(new TypedValue((short) 3, password));
		message.addEntry(new TypedValue((short) 4, mobileNumber));
		enqueue(message);
	}
	public void sendCode(int code) {
		RecordSet message;
		message = new RecordSet((short) 7);
		message.addEntry(new TypedValue((short) 1, code));
		enqueue(message);
	}
	/**
	 * A record with no entries; after login dispatch uses it with id 400 to request the contact
	 * list, which run allows 90 seconds instead of 60.
	 */
	public void sendEmpty(short command) {
		RecordSet message;
		message = new RecordSet(command);
		enqueue(message);
	}
	/**
	 * Answers a 201 challenge: entry 1 is the String.hashCode of the challenge followed by the
	 * lower-cased password, e.g. challenge "abc" and password "Pw" hash the string "abcpw". A null
	 * password throws here.
	 */
	public void sendHashedRequest(String password, String challenge) {
		RecordSet message;
		message = new RecordSet((short) 202);
		message.addEntry(new TypedValue((short) 1, new StringBuffer().append(challenge).append(password.toLowerCase()).toString().hashCode()));
		enqueue(message);
	}
	public void sendInviteFriend(String mobileNumber, String name) {
		RecordSet message;
		message = new RecordSet((short) 900);
		message.addEntry(new TypedValue((short) 1, mobileNumber));
		message.addEntry(new TypedValue((short) 2, name));
		enqueue(message);
	}
	/**
	 * Type 2 sends ChatCanvas.callerNumber as the sender instead of the stored username. Entry 3
	 * is fixed at 1 and entry 5 is left out when contactId is -1. Entry 8 holds the bytes when
	 * data is given, otherwise the text; dispatch reads these same request entries when the 500
	 * success or error comes back.
	 */
	public void sendMessageEnvelope(short type, String recipient, int contactId, String text, byte[] data, short contentType) {
		RecordSet message;
		message = new RecordSet((short) 500);
		message.addEntry(new TypedValue((short) 1, (byte) type));
		message.addEntry(new TypedValue((short) 2, type == 2 ? ChatCanvas.callerNumber : this.credentials[0]));
		message.addEntry(new TypedValue((short) 3, (byte) 1));
		message.addEntry(new TypedValue((short) 4, recipient));
		if (contactId != -1) {
			message.addEntry(new TypedValue((short) 5, contactId));
		}
		message.addEntry(new TypedValue((short) 6, contentType));
		if (data == null) {
			message.addEntry(new TypedValue((short) 8, text));
		} else {
			message.addEntry(new TypedValue((short) 8, data));
		}
		enqueue(message);
	}
	/**
	 * Same record 500 layout as sendMessageEnvelope but with a caller-chosen destination type in
	 * entry 3 and no contact id, so an error reply is routed by destination type or recipient name
	 * rather than by contact.
	 */
	public void sendMessageEnvelopeAlt(short network, String recipient, String text, int destinationType, byte[] data, short contentType) {
		RecordSet message;

		message = new RecordSet((short) 500);
		message.addEntry(new TypedValue((short) 1, (byte) network));
		message.addEntry(new TypedValue((short) 2, this.credentials[0]));
		message.addEntry(new TypedValue((short) 3, (byte) destinationType));
		message.addEntry(new TypedValue((short) 4, recipient));
		message.addEntry(new TypedValue((short) 6, contentType));
		if (data == null) {
			message.addEntry(new TypedValue((short) 8, text));
		} else {
			message.addEntry(new TypedValue((short) 8, data));
		}
		enqueue(message);
	}
	public void sendShortInt(short command, int argument) {
		RecordSet message = new RecordSet(command);
		message.addEntry(new TypedValue((short) 1, argument));
		enqueue(message);
	}
	/**
	 * Entry 1 stays empty; the new group's id comes back in a 401 reply, which dispatch inserts
	 * into the roster while this 408 request is in flight.
	 */
	public void sendAddGroup(String name) {
		RecordSet message;
		message = new RecordSet((short) 408);
		message.addEntry(new TypedValue((short) 2, name));
		enqueue(message);
	}
	/**
	 * Entry 2's name is reused by dispatch to rename the group in the roster once the server
	 * confirms.
	 */
	public void sendGroupRename(String name, int group) {
		RecordSet message;
		message = new RecordSet((short) 410);
		message.addEntry(new TypedValue((short) 1, group));
		message.addEntry(new TypedValue((short) 2, name));
		enqueue(message);
	}
	public void sendByteCode(int code) {
		RecordSet message;
		message = new RecordSet((short) 600);
		message.addEntry(new TypedValue((short) 1, (byte) code));
		enqueue(message);
	}
	/**
	 * Record 411 moves a contact: key is the contact id and value the target group id, which
	 * dispatch writes into property 54 of the selected contact on success.
	 */
	public void sendIntPair(int key, int value) {
		RecordSet message;
		message = new RecordSet((short) 411);
		message.addEntry(new TypedValue((short) 1, key));
		message.addEntry(new TypedValue((short) 2, value));
		enqueue(message);
	}
	/**
	 * Entry 1 is always byte 2; the blocked list arrives as a 416 record.
	 */
	public void sendBlockedUsersRequest() {
		RecordSet message;
		message = new RecordSet((short) 415);
		message.addEntry(new TypedValue((short) 1, (byte) 2));
		enqueue(message);
	}

	/**
	 * Only non-null fields are sent, and entry 24 only together with a username; groupId -1 omits
	 * entry 2. The server answers with a 402 contact record that dispatch inserts into the roster.
	 */
	public void sendAddContact(String displayName, String mobileNumber, String username, String aimUsername, String msnUsername, String yahooId, int groupId, boolean shareMobile) {
		RecordSet message;
		message = new RecordSet((short) 405);
		if (groupId != -1) {
			message.addEntry(new TypedValue((short) 2, groupId));
		}
		if (displayName != null) {
			message.addEntry(new TypedValue((short) 3, displayName));
		}
		if (username != null) {
			message.addEntry(new TypedValue((short) 12, username));
			message.addEntry(new TypedValue((short) 24, shareMobile ? (byte) 1 : (byte) 0));
		}
		if (msnUsername != null) {
			message.addEntry(new TypedValue((short) 14, msnUsername));
		}
		if (aimUsername != null) {
			message.addEntry(new TypedValue((short) 16, aimUsername));
		}
		if (yahooId != null) {
			message.addEntry(new TypedValue((short) 18, yahooId));
		}
		if (mobileNumber != null) {
			message.addEntry(new TypedValue((short) 8, mobileNumber));
		}
		enqueue(message);
	}

	/**
	 * Unlike sendAddContact, contactId and groupId are always sent; the network names keep the
	 * same entry numbers even though the parameter order differs. On success the 402 reply
	 * replaces display.selectedContact in the roster, so that must be the contact being edited.
	 */
	public void sendUpdateContact(String displayName, String mobileNumber, String username, String msnUsername, String yahooId, String aimUsername, int contactId, int groupId) {
		RecordSet message;
		message = new RecordSet((short) 407);
		message.addEntry(new TypedValue((short) 1, contactId));
		if (displayName != null) {
			message.addEntry(new TypedValue((short) 3, displayName));
		}
		if (mobileNumber != null) {
			message.addEntry(new TypedValue((short) 8, mobileNumber));
		}
		if (username != null) {
			message.addEntry(new TypedValue((short) 12, username));
		}
		if (msnUsername != null) {
			message.addEntry(new TypedValue((short) 14, msnUsername));
		}
		if (aimUsername != null) {
			message.addEntry(new TypedValue((short) 16, aimUsername));
		}
		if (yahooId != null) {
			message.addEntry(new TypedValue((short) 18, yahooId));
		}
		message.addEntry(new TypedValue((short) 2, groupId));
		enqueue(message);
	}

	/**
	 * Lets another thread mark the in-flight request as answered and wake run from its timed wait
	 * without passing any reply records.
	 */
	public synchronized void signal() {
		this.responded = true;
		this.notify(); 
	}

	/**
	 * Handles a batch of reply records under this object's lock. A record counts as answering the
	 * in-flight request when its flags equal the request's or are zero or below; such cases stop
	 * the progress dialog, act on the request id, then set responded and notify to release run.
	 * Records with other flags are treated as unsolicited. A request with id 300 makes the app
	 * exit before any record is examined.
	 */
	public synchronized void dispatch(RecordSet[] responses) throws Exception {
		int i;
		RecordSet response;
		// Read once into a local so the whole batch is judged against the same request.
		RecordSet request = this.request;
		
		if (request != null && request.getId() == 300) {
			this.app.exitApp();
			return;
		}

		// A null batch with a request in flight is reported as a connection error; with a null
		// request, as for an HTTP poll, nothing is shown.
		if (responses == null) {
			if (request != null) {
				display.progressDialog.stop();
				display.showInfoDialog("Connection Error. Please go to HELP on http://portal.example for info on how to setup your mobile phone. Unexpected response.", ChatCanvas.pendingAction, "Error", display.progressDialog.getCommandState(), ChatCanvas.currentScreen, 21);
			}
		} else {
			for (i = 0; i < responses.length; i++) {
				response = responses[i];
				switch (response.getId()) {
				// Record 0 is an error reply, also built by run from any exception while sending;
				// its text in entry 2 is shown according to what the in-flight request was.
				case 0:
					if (request != null) {
						display.progressDialog.stop();
						switch (request.getId()) {
						case 200:
							// A rejected login closes the connection and restores the connection
							// mode saved as setting 10, so the next attempt starts from scratch.
							connected = false;
							if (connection != null) {
								connection.disconnect();
								connection = null;
								Main.connectionMode = ChatCanvas.loadSetting(10);
							}
							display.showInfoDialog(response.getStringEntry((short) 2), ChatCanvas.pendingAction, "Error", display.progressDialog.getCommandState(), ChatCanvas.currentScreen, 21);
							loggedIn = false;
							break;
						case 300:
							this.app.exitApp();
							break;
						case 500:
							// Entry 1 of the failed message record is its type. Types 1, 4, 5 and
							// 6 put the error into the chat: by contact id when entry 5 exists, as
							// a group message when the destination byte exceeds 1, otherwise
							// against the recipient name. Types 2 and 9 show a dialog; other types
							// add nothing.
							switch ((short) request.getByteEntry((short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
								if (request.getIntEntry(
										(short) 5) != null) {
									this.chatManager.addMessage(2, 
											request.getIntEntry(
											(short) 5).intValue(), response.getStringEntry((short) 2), 
										request.getByteEntry((short) 1).byteValue(),
										request.getStringEntry((short) 4).toString(), 
										"Error", 1, null);
									break;
								} else if (request.getByteEntry((short) 3) != null && request.getByteEntry(
										(short) 3).byteValue() > (byte) 1) {
									this.chatManager.addMessage(2, -1, response.getStringEntry((short) 2), 
										request.getByteEntry((short) 1).byteValue(),
										null, 
										"Error", request.getByteEntry((short) 3).byteValue(),
										request.getStringEntry((short) 4)
										);
									break;
								}
								this.chatManager.addMessage(2, -1, response.getStringEntry((short) 2), 
										request.getByteEntry((short) 1).byteValue(),
										request.getStringEntry((short) 4).toString(), 
										"Error", 1, null);
								break;

							case 2:
							case 9:
								display.showInfoDialog(response.getStringEntry((short) 2), ChatCanvas.pendingAction, "Error", display.progressDialog.getCommandState(), ChatCanvas.currentScreen, 21);
								break;
							default:
								break;
							}
							break;
						default:
							display.showInfoDialog(response.getStringEntry((short) 2), ChatCanvas.pendingAction, "Error", display.progressDialog.getCommandState(), ChatCanvas.currentScreen, 21);
							break;
						}
						// Releases run for every request id, including ones without a specific
						// error handling case.
						this.responded = true;
						this.notify();
					}
					break;
				// Record 1 is a success reply. Requests 998 and 999 are matched by id alone,
				// before the flag check the other requests get; 998 just sets loadPhase to 1.
				case 1:
					if (request != null && request.getId() == 998) {
						ChatCanvas.loadPhase = 1;
						this.responded = true;
						this.notify();
						continue;
					} else if (request != null && request.getId() == 999) {
						// Missing image bytes are passed on as null data with -1 in place of the
						// reply's entry 1 int.
						if (responses[i].getBytesEntry((short) 2) != null) {
							display.feedSessionData(responses[i].getBytesEntry(
									(short) 2), request.getIntEntry(
									(short) 2).intValue(),
									responses[i].getIntEntry(
									(short) 1).intValue());
						} else {
							display.feedSessionData((byte[]) null, 
									request.getIntEntry((short) 2).intValue(),
									-1);
						}
						this.responded = true;
						this.notify();
						continue;
					} else if (request == null || 
							(!(responses[i].getFlags() == request.getFlags()) && responses[i].getFlags() > 0)) {
						// A success with foreign flags belongs to another request and is skipped
						// without stopping the progress dialog or releasing run.
						continue;
					} else {
						display.progressDialog.stop();
						switch (request.getId()) {
						case 100:
							// After registration the username and password from the request become
							// the stored credentials.
							saveCredentials(request.getStringEntry((short) 2), request.getStringEntry((short) 3));
							loadCredentials();
							display.showInfoDialog(responses[i].getStringEntry(
									(short) 1), 12, "Success", 0, 15, 20);
							break;
						case 204:
							ChatCanvas.accountActivated = true;
							display.showInfoDialog(responses[i].getStringEntry(
									(short) 1), 18, "Success", 0, 10, 20);
							break;
						// Entry 1 of the request becomes the caller number, which
						// sendMessageEnvelope uses as the sender for type 2.
						case 205:
							display.setCommandState(0);
							ChatCanvas.currentScreen = 41;
							ChatCanvas.callerNumber = request.getStringEntry((short) 1);
							break;
						case 206:
							// During login stage 1 each confirmed network moves imNetwork on to
							// the next of 85, 86, 87, 88 and calls connectToIm again; outside
							// stage 1 only the current network's flag is set and the screen
							// returns to 10.
							if (display.loginStage == 1) {
								if (display.imNetwork == 85) {
									ChatCanvas.msnChatEnabled = true;
									display.imNetwork = 86;
									display.connectToIm();
								} else if (display.imNetwork == 86) {
									ChatCanvas.yahooChatEnabled = true;
									display.imNetwork = 87;
									display.connectToIm();
								} else if (display.imNetwork == 87) {
									ChatCanvas.aimChatEnabled = true;
									display.imNetwork = 88;
									display.connectToIm();
								}
								break;
							}
							ChatCanvas.currentScreen = 10;
							display.setCommandState(0);
							if (display.imNetwork == 85) {
								ChatCanvas.msnChatEnabled = true;
							} else if (display.imNetwork == 86) {
								ChatCanvas.yahooChatEnabled = true;
							} else if (display.imNetwork == 87) {
								ChatCanvas.aimChatEnabled = true;
							}
							break;
						case 302:
							ChatCanvas.currentScreen = 10;
							display.setCommandState(24);
							display.showImAccountMenu();
							break;
						case 405:
							display.setCommandState(0);
							ChatCanvas.currentScreen = 10;
							break;
						// These requests share the closing steps; the id is checked again to
						// choose the roster change, and 413 and 414 remove the oldest pending
						// contact request.
						case 406:
						case 409:
						case 410:
						case 413:
						case 414:
							if (request.getId() == 406) {
								view.removeItem(
										display.selectedContact);
							} else if (request.getId() == 409) {
								view.removeItem(
										display.selectedGroup);
							} else if (request.getId() == 410) {
								view.renameGroup(request.getStringEntry((short) 2));
							} else if (request.getId() == 413 || request.getId() == 414) {
								synchronized (display.pendingRequests) {
									display.pendingRequests.removeElementAt(0);
								}
							}
							ChatCanvas.currentScreen = 10;
							display.setCommandState(0);
							break;
						case 411:
							{
								// Moves the selected contact into the group from entry 2 of the
								// request by removing it and re-inserting it with property 54 set;
								// if removal fails the roster only reselects the contact by its
								// id.
								int groupId = request.getIntEntry((short) 2).intValue();
								int contactId = request.getIntEntry((short) 1).intValue();
								Message contact = display.selectedContact;
								if (view.removeItem(display.selectedContact)) {
									contact.setProperty(54, new StringBuffer().append(groupId).toString());
									view.insertItem(contact, true, false);
								} else {
									view.setSelected(view.indexOfContact(contactId));
								}
								display.setCommandState(0);
								break;
							}
						case 417:
						case 703:
						case 705:
						case 706:
						case 752:
							display.setCommandState(0);
							// Requests 703 and 705 also record entry 1 of the request as a recent
							// item and go to screen 10 unless already on 10 or 6.
							if ((request.getId() == 703 ||
									request.getId() == 705)) {
								if (ChatCanvas.currentScreen != 10 && ChatCanvas.currentScreen != 6) {
									ChatCanvas.currentScreen = 10;
								}
								display.addRecentItem(
										request.getStringEntry((short) 1));
							}
							break;
						case 500:
							// Message types 2 and 9 get their own dialogs; for other types a note
							// is added to the chat only when content type entry 6 is 2 or 5.
							if ((short) request.getByteEntry((short) 1).byteValue() == 2) {
								display.showInfoDialog("Your SMS has been sent.", 44, "Sending SMS...", 0, ChatCanvas.currentScreen, 20);
								break;
							}
							if ((short) request.getByteEntry((short) 1).byteValue() == 9) {
								display.showInfoDialog(responses[i].getStringEntry((short) 1), 44, "Send Mail", 0, ChatCanvas.currentScreen, 20);
								break;
							}
							if (request.getShortEntry((short) 6) != null
									&& (request.getShortEntry((short) 6).shortValue() == 2 || request.getShortEntry((short) 6).shortValue() == 5)) {
								this.chatManager.addMessage(2,
										request.getIntEntry((short) 5) != null ? request.getIntEntry((short) 5).intValue() : -1,
										"Photo Sent!",
										request.getByteEntry((short) 1).byteValue(),
										request.getStringEntry((short) 4) != null ? request.getStringEntry((short) 4).toString() : null,
										"Info",
										request.getByteEntry((short) 3).byteValue(),
										request.getStringEntry((short) 4));
							}
							break;
						case 504:
							// The reply's URL wins; without one the scrapbook URL stored by an
							// earlier 910 reply is used.
							if (responses[i].getStringEntry((short) 1) != null) {
								display.startSession(responses[i].getStringEntry((short) 1), null, 48);
								break;
							}
							display.startSession(ChatCanvas.scrapbookUrl, null, 48);
							break;
						case 600:
							ChatCanvas.currentScreen = 10;
							display.setCommandState(display.progressDialog.getCommandState());
							break;
						case 704:
						case 753:
							display.setCommandState(0);
							chatManager.removeSelected();
							break;
						case 800: 
							// Step 1 of a call stores both numbers and opens a confirmation menu
							// with pending action 29; any later step just reports success.
							if (request.getByteEntry((short) 4).byteValue() == 1) {
								ChatCanvas.callBackNumber = request.getStringEntry(
										(short) 1);
								ChatCanvas.pendingText = request.getStringEntry(
										(short) 2);
								ChatCanvas.pendingAction = 29;
								display.confirmDialog = new ListMenu(display, 22, "Confirm", 0);
								display.confirmDialog.wrapText(
										responses[i].getStringEntry(
										(short) 1));
								display.setCommandState(22);
								break;
							}
							display.showInfoDialog(response.getStringEntry(
									(short) 1), 16, "Success", 0, 10, 20);
							break;
						case 900:
							display.showInfoDialog(responses[i].getStringEntry(
									(short) 1), 16, "Success", 0, 10, 20);
							break;
						case 903:
							display.showInfoDialog(responses[i].getStringEntry(
									(short) 1), 44, "Success", 0, 10, 20);
							break;
						case 904:
							display.setCommandState(0);
							ChatCanvas.currentScreen = 15;
							break;
						case 907:
							// In login stage 3 the active flag of the current imNetwork is
							// cleared; otherwise a network counts as active when the settings sent
							// carried its entry 15, 18 or 21.
							if (display.loginStage == 3) {
								if (display.imNetwork == 85) {
									ChatCanvas.msnActive = false;
								}
								if (display.imNetwork == 86) {
									ChatCanvas.yahooActive = false;
								}
								if (display.imNetwork == 87) {
									ChatCanvas.aimActive = false;
								}
								display.loginStage = 4;
								display.showImAccountMenu();
								break;
							}
							if (request.getStringEntry((short) 15) != null) {
								ChatCanvas.msnActive = true;
							}
							if (request.getStringEntry((short) 18) != null) {
								ChatCanvas.yahooActive = true;
							}
							if (request.getStringEntry((short) 21) != null) {
								ChatCanvas.aimActive = true;
							}
							// Stage 0 continues the login flow with advanceLogin(3); any other
							// stage jumps to stage 4 and the account menu.
							if (display.loginStage == 0) {
								display.advanceLogin(3);
							} else {
								display.loginStage = 4;
								ChatCanvas.currentScreen = 10;
								display.showImAccountMenu();
							}
							break;
						case 908:
							display.showInfoDialog(
									"Your password has been changed.",
									34, "Success", 26,
									10, 20);
							// The new password from entry 2 is stored with the current username,
							// so the next 201 challenge is answered with it.
							saveCredentials(credentials[0], request.getStringEntry((short) 2));
							loadCredentials();
							break;
						case 910:
							// The type byte from sendByteText picks the static URL to remember: 1
							// scrapbook, 3 profile, 4 account, 5 community, 6 photo; other values
							// store nothing.
							switch (this.request.getEntry(
									(short) 1).getByte().byteValue()) {
							case 1:
								ChatCanvas.scrapbookUrl = responses[i].getStringEntry(
										(short) 1);
								break;
							case 3:
								ChatCanvas.profileUrl = responses[i].getStringEntry(
										(short) 1);
								break;
							case 4:
								ChatCanvas.accountUrl = responses[i].getStringEntry(
										(short) 1);
								break;
							case 5:
								ChatCanvas.communityUrl = responses[i].getStringEntry(
										(short) 1);
								break;
							case 6:
								ChatCanvas.photoUrl = responses[i].getStringEntry(
										(short) 1);
								break;
							default:
								break;
							}

							display.startSession(responses[i].getStringEntry(
									(short) 1), null,
									this.request.getEntry(
									(short) 1).getByte().byteValue() == 2 ? 
											44 : 48);
							break;
						default:
							break;
						} // switch

						// Reached for every success that passed the flag check, handled or not, so
						// run is released instead of waiting out its timeout.
						this.responded = true;
						this.notify();
					}
					continue;
				// On screen 42 or 13 the mode, host and port that worked are saved as setting 10
				// and connection strings 1 and 2, which ensureConnected reads next time, and this
				// connection is closed so a new one is built later.
				case 3:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						if (ChatCanvas.currentScreen == 42 ||
								ChatCanvas.currentScreen == 13) {
							display.progressDialog.stop();
							display.setCommandState(0);

							// remember the working connection settings
							ChatCanvas.saveSetting(10, Main.connectionMode);
							ChatCanvas.saveConnectionString(
									1, GatewayConnection.gatewayHost);
							ChatCanvas.saveConnectionString(
									2, GatewayConnection.gatewayPort);
							if (ChatCanvas.connectionTypeChosen) {
								ChatCanvas.currentScreen = 15;
							} else {
								ChatCanvas.currentScreen = 43;
							}

							connection.disconnect();
							this.connection = null;
						}
						this.responded = true;
						this.notify();
					}
					continue;
				// Only stores a message and its type for the canvas; it does not release run.
				case 5:
					ChatCanvas.pendingMessage = responses[i].getStringEntry(
							(short) 2);
					ChatCanvas.pendingMessageType = responses[i].getByteEntry(
							(short) 3);
					continue;
				// Entry 1 of the request picks the form shown with the reply's text: 1 search
				// room, 2 create room, 4 make call, 5 registration help, each with its matching
				// screen.
				case 6:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						display.progressDialog.stop();

						if (request.getIntEntry((short) 1).intValue() == 1) {
							display.popupForm = new FormPage("Search Room", 35, response.getStringEntry((short) 1));
							ChatCanvas.currentScreen = 35;
						} else if (request.getIntEntry((short) 1).intValue() == 2) {
							display.popupForm = new FormPage("Create Room", 12, response.getStringEntry((short) 1));
							ChatCanvas.currentScreen = 12;
						} else if (request.getIntEntry((short) 1).intValue() == 4) {
							display.popupForm = new FormPage("Make Call", 18, response.getStringEntry((short) 1));
							ChatCanvas.currentScreen = 18;
						} else if (request.getIntEntry((short) 1).intValue() == 5) {
							display.popupForm = new FormPage("Registration Help?", 36, response.getStringEntry((short) 1));
							ChatCanvas.currentScreen = 36;
						}
						display.setCommandState(0);
						this.responded = true;
						this.notify();
					}
					continue;

				// The session id is kept for the connection and the challenge in entry 1 is
				// answered through sendHashedRequest, which is queued now and sent once this batch
				// is done.
				case 201:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						GatewayConnection.sessionId = responses[i].getStringEntry(
								(short) 2);
						display.progressDialog.setText("Logging in...");
						sendHashedRequest(this.credentials[1], responses[i].getStringEntry(
								(short) 1));
						this.responded = true;
						this.notify();
					}
					continue;
				// Each network byte gives two flags: non-zero means active and 2 means chat
				// enabled, e.g. 1 sets active only while 2 sets both. Entries 2, 6, 7 and 8 must
				// be present or this throws. The step ends by requesting the contact list with
				// record 400.
				case 203:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						this.loggedIn = true;
						ChatCanvas.callerNumber = responses[i].getStringEntry(
								(short) 1);

						ChatCanvas.accountActivated = (responses[i].getByteEntry(
								(short) 2).byteValue() != 0);
						ChatCanvas.msnActive = 
								(responses[i].getByteEntry(
										(short) 6).byteValue() != 0);
						ChatCanvas.msnChatEnabled =
								(responses[i].getByteEntry(
										(short) 6).byteValue() == 2);
						ChatCanvas.yahooActive = 
								(responses[i].getByteEntry(
										(short) 8).byteValue() != 0);
						ChatCanvas.yahooChatEnabled =
								(responses[i].getByteEntry(
										(short) 8).byteValue() == 2);
						ChatCanvas.aimActive = 
								(responses[i].getByteEntry(
										(short) 7).byteValue() != 0);
						ChatCanvas.aimChatEnabled =
							(responses[i].getByteEntry(
									(short) 7).byteValue() == 2);
						ChatCanvas.currency = responses[i].getStringEntry(
								(short) 11);
						ChatCanvas.pendingTitle = responses[i].getStringEntry(
								(short) 12);
						ChatCanvas.mailUrl = responses[i].getStringEntry(
								(short) 13);
						// The unread count is only read when a mail URL came with the reply;
						// otherwise the old count stays.
						if (ChatCanvas.mailUrl != null) {
							ChatCanvas.unreadMailCount = responses[i].getIntEntry(
									(short) 14);
						}
						display.contactList.reset();

						ChatCanvas.amountLabel = new StringBuffer().append(
								"Amount (").append(
								ChatCanvas.currency).append(")").toString();
						// An announcement in entry 3 is stored as text when entry 4 is 1 and as a
						// URL otherwise.
						if (responses[i].getStringEntry((short) 3) != null) {
							ChatCanvas.announcementType = responses[i].getByteEntry((short) 4);
							if (ChatCanvas.announcementType == 1) {
								ChatCanvas.announcementText = responses[i].getStringEntry((short) 3);
							} else {
								ChatCanvas.announcementUrl = responses[i].getStringEntry((short) 3);
							}
						}
						display.progressDialog.setText("Downloading contact list...");
						sendEmpty((short) 400);
						this.responded = true;
						this.notify();
					}
					continue;
				// Status 1 in entry 2 enables chat for network code 2, 4 or 3 from entry 1. Any
				// other status disables a network that is currently enabled, rebuilds its roster
				// group 1, 2 or 3 and shows entry 3 in an error menu; a network already off is
				// skipped.
				case 207:
					if (responses[i].getByteEntry((short) 2).byteValue() == 1) {
						if (responses[i].getByteEntry((short) 1).byteValue() == 2) {
							ChatCanvas.msnChatEnabled = true;
						} else if (responses[i].getByteEntry((short) 1).byteValue() == 4) {
							ChatCanvas.yahooChatEnabled = true;
						} else if (responses[i].getByteEntry((short) 1).byteValue() == 3) {
							ChatCanvas.aimChatEnabled = true;
						}
						continue;
					} else if (ChatCanvas.msnChatEnabled && responses[i].getByteEntry((short) 1).byteValue() == 2) {
						display.errorDialog = new ListMenu(display,
								21, "MSN", 0);
						view.rebuildGroup(1, false);
						ChatCanvas.msnChatEnabled = false;
					} else if (ChatCanvas.yahooChatEnabled && responses[i].getByteEntry((short) 1).byteValue() == 4) {
						display.errorDialog = new ListMenu(display,
								21, "Yahoo!", 0);
						view.rebuildGroup(2, false);
						ChatCanvas.yahooChatEnabled = false;
					} else if (ChatCanvas.aimChatEnabled && responses[i].getByteEntry((short) 1).byteValue() == 3) {
						display.errorDialog = new ListMenu(display,
								21, "AIM", 0);
						view.rebuildGroup(3, false);
						ChatCanvas.aimChatEnabled = false;
					} else {
						continue;
					}
					display.errorDialog.setText(responses[i].getStringEntry((short) 3));
					display.setCommandState(21);
					break;
				// Ends the session whether the server sent it or run built it after a timeout: the
				// connection is dropped, the saved mode restored, the reason shown and run
				// released regardless of flags.
				case 301:
					connected = false;
					display.progressDialog.stop();
					if (connection != null) {
						connection.disconnect();
						connection = null;
						Main.connectionMode = ChatCanvas.loadSetting(10);
					}
					loggedIn = false;
					display.showInfoDialog(response.getStringEntry((short) 1), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.currentScreen, 21);
					display.display.setCurrent(display);
					this.responded = true;
					this.notify();
					continue;
				// Resets selections, advances the login flow and saves the current connection mode
				// as setting 10 only if none is stored yet; connected now enables idle polling.
				case 403:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						display.progressDialog.stop();
						display.setCommandState(0);
						view.setSelected(0);
						chatManager.setSelected(-1);
						display.advanceLogin(0);
						if (ChatCanvas.loadSetting(10) == -1) {
							ChatCanvas.saveSetting(10, Main.connectionMode);
						}
						this.connected = true;
						this.responded = true;
						this.notify();
					}
					continue;
				// A record with foreign flags is added to the roster at once; the reply to an
				// add-group request 408 adds it and returns to screen 10; any other matching reply
				// adds it only when that group id is not in the roster yet.
				case 401:
					{
						if (request == null || 
								(!(responses[i].getFlags() == request.getFlags()) && responses[i].getFlags() > 0)) {
							Message group = new Message(
									 responses[i].getStringEntry(
									(short) 2),
									 responses[i].getIntEntry(
											(short) 1).intValue(),
											 false, 0);
							view.insertItem(group, true, false);
							continue;
						} else if (request != null && request.getId() == 408) {
							ChatCanvas.currentScreen = 10;
							display.setCommandState(0);
							display.progressDialog.stop();
							Message group = new Message(
									response.getStringEntry((short) 2),
									response.getIntEntry(
											(short) 1).intValue(),
											false, 0);
							view.insertItem(group, true, false);
							this.responded = true;
							this.notify();
						} else {
							Message group = new Message(
									response.getStringEntry((short) 2),
									response.getIntEntry(
											(short) 1).intValue(),
											false, 0);
							if (view.indexOfGroup(group.getNumber()) == -1) {
								view.insertItem(group, false, false);
							}
						}
						continue;
					}
				// Copies a contact into property slots of a new Message: entry 1 id to 53, entry 2
				// group to 54, entry 3 name to 4, entry 8 number to 1, and a name and presence
				// pair per network. A missing network presence byte becomes 99. Property 69 takes
				// the presence of the first network found, checked in entry order 12, 14, 18, 16.
				case 402:
					int index = -1;
					boolean added = false;
					Message message = new Message(null, 99, -1, 0);
					message.setProperty(53, new StringBuffer().append(responses[i].getIntEntry((short) 1)).toString());
					if (responses[i].getIntEntry(
							(short) 2) != null) {
						message.setProperty(54, new StringBuffer().append(responses[i].getIntEntry(
								(short) 2)).toString());
					}
					if (responses[i].getStringEntry(
							(short) 3) != null) {
						message.setProperty(4, responses[i].getStringEntry(
								(short) 3));
					}
					if (responses[i].getStringEntry(
							(short) 8) != null) {
						message.setProperty(1, responses[i].getStringEntry(
								(short) 8));
					}
					if (responses[i].getStringEntry(
							(short) 12) != null) {
						message.setProperty(57,
								responses[i].getStringEntry((short) 12));
						// Entry 13 is read without a null check, so it must accompany entry 12.
						message.setProperty(58, 
								new StringBuffer().append(
								responses[i].getByteEntry((short) 13).byteValue()).toString());
						if (!added) {
							message.setProperty(69, 
									new StringBuffer().append(message.getPresence()).toString());
							added = true;
						}
					}
					if (responses[i].getStringEntry(
							(short) 14) != null) {
						message.setProperty(59, 
								responses[i].getStringEntry((short) 14));
						message.setProperty(60, 
								new StringBuffer().append(responses[i].getByteEntry(
										(short) 15) != null ? (int) responses[i].getByteEntry(
										(short) 15).byteValue() : 99).toString());
						if (!added) {
							message.setProperty(69, new StringBuffer().append(message.getMsnPresence()).toString());
							added = true;
						}
					}
					if (responses[i].getStringEntry(
							(short) 18) != null) {
						message.setProperty(75, 
								responses[i].getStringEntry((short) 18));
						message.setProperty(76, 
								new StringBuffer().append(responses[i].getByteEntry(
										(short) 19) != null ? (int) responses[i].getByteEntry(
										(short) 19).byteValue() : 99).toString());
						if (!added) {
							message.setProperty(69, new StringBuffer().append(message.getYahooPresence()).toString());
							added = true;
						}
					}
					if (responses[i].getStringEntry(
							(short) 16) != null) {
						message.setProperty(77, 
							responses[i].getStringEntry((short) 16));
						message.setProperty(78, 
								new StringBuffer().append(responses[i].getByteEntry(
										(short) 17) != null ? (int) responses[i].getByteEntry(
										(short) 17).byteValue() : 99).toString());
						if (!added) {
							message.setProperty(69, new StringBuffer().append(message.getAimPresence()).toString());
							boolean added2 = true;
						}
					}
					
					// A matching reply to add 405, update 407 or allow 413 completes that request:
					// for 407 the selected contact is removed before the new record is inserted,
					// and for 413 the oldest pending request is dropped.
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0) &&
								  (request.getId() == 405 ||
									request.getId() == 407 ||
									request.getId() == 413)) {
						if (request.getId() == 407) {
							view.removeItem(
								display.selectedContact);
						}
						if (request.getId() == 413) {
							synchronized (display.pendingRequests) {
								display.pendingRequests.removeElementAt(0);
							}
						}
						view.insertItem(message, true, false);
						ChatCanvas.currentScreen = 10;
						display.progressDialog.stop();
						display.setCommandState(0);
						request = null;
						this.responded = true;
						this.notify();
					} else {
						// Otherwise this is a roster update: a contact with the same id is removed
						// first so it is not listed twice.
						if ((index = view.indexOfContact(responses[i].getIntEntry(
								(short) 1).intValue())) != -1) {
							view.removeItem(
								view.getItem(index));
						}
						view.insertItem(message, false, false);
					}
					continue; 
				// Each absent status byte is passed as -1; note entry 5 is passed before entry 4.
				case 404:
					view.updateStatus(responses[i].getIntEntry((short) 1).intValue(), 
							responses[i].getByteEntry((short) 2) != null ? responses[i].getByteEntry((short) 2).byteValue() : -1,
							responses[i].getByteEntry((short) 3) != null ? responses[i].getByteEntry((short) 3).byteValue() : -1,
							responses[i].getByteEntry((short) 5) != null ? responses[i].getByteEntry((short) 5).byteValue() : -1,
							responses[i].getByteEntry((short) 4) != null ? responses[i].getByteEntry((short) 4).byteValue() : -1);
					continue;
				// Stores a contact request as a two-string pair; allow and reject replies remove
				// index 0, so requests are answered in arrival order.
				case 412:
					synchronized (display.pendingRequests) {
						String[] pair = { responses[i].getStringEntry((short) 1), responses[i].getStringEntry((short) 2) };
						display.pendingRequests.addElement(pair);
					}
					continue;
				// Entry 2 lists names each followed by ';', e.g. "ann;bob;" gives start 0 and end
				// 3 for ann, then start 4 and end 7 for bob, then stops at length 8. A missing or
				// empty list shows an info dialog instead of the menu.
				case 416:
					{
						display.progressDialog.stop();
						display.currentMenu = new ListMenu(display, 34, "Blocked Users", 29);
						int end;
						// the blocked users arrive as one ';'-terminated list
						for (int start = 0; responses[i].getStringEntry((short) 2) != null
								&& start < responses[i].getStringEntry((short) 2).length(); start = end + 1) {
							end = responses[i].getStringEntry((short) 2).indexOf(";", start);
							display.currentMenu.addItem(-1, responses[i].getStringEntry((short) 2).substring(start, end), (byte) 1, null, -1);
						}
						if (display.currentMenu.size() == 0) {
							display.showInfoDialog("Your block list is empty.", ChatCanvas.pendingAction, "Error", 3, ChatCanvas.currentScreen, 21);
						} else {
							display.setCommandState(34);
						}
						this.responded = true;
						this.notify();
						continue;
					}
				// Destination bytes other than 2 and 3 make a private message keyed by contact id;
				// 2 and 3 make a message of kind 4 when entry 9 is present, else kind 1, with
				// entry 4 as the last argument.
				case 500:
					if (responses[i].getByteEntry((short) 3).byteValue() != 3 &&
							responses[i].getByteEntry((short) 3).byteValue() != 2) {
						this.chatManager.addMessage(1, 
						responses[i].getIntEntry(
								(short) 5) != null ? responses[i].getIntEntry(
								(short) 5).intValue() : -1, 
						responses[i].getStringEntry(
							(short) 8),
						 responses[i].getByteEntry(
								(short) 1).byteValue(),
						responses[i].getStringEntry(
								(short) 2),
						responses[i].getStringEntry(
								(short) 2),
							responses[i].getByteEntry(
										(short) 3).byteValue(), 
						null);
					} else {
						this.chatManager.addMessage(responses[i].getByteEntry((short) 9) != null ? 
								4 : 1, 
								-1, 
							responses[i].getStringEntry(
								(short) 8),
							 responses[i].getByteEntry(
								(short) 1).byteValue(),
							null,
							responses[i].getStringEntry(
								(short) 2),
							responses[i].getByteEntry(
									(short) 3).byteValue(), 
							responses[i].getStringEntry(
										(short) 4));
					}
					continue;
				// Received files are handed to the canvas while holding the chat manager's lock.
				case 502:
					synchronized (display.chatManager) {
						display.pushReceivedFile(responses[i]);
					}
					continue;
				case 503:
					ChatCanvas.unreadMailCount = responses[i].getIntEntry((short) 1);
					continue;
				// For a recent-rooms request each room is collected in display.chatRooms until
				// 702; otherwise it is added to the room menu, created when the current menu is
				// not mode 7, with entries 4 and 3 as the hint, e.g. "(12/40)".
				case 701:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
								responses[i].getFlags() <= 0)) {
						// a search result: collect until the list end arrives
						if (request.getId() == 700 &&
								request.getStringEntry(
								(short) 3) != null) {
							display.chatRooms.addElement(response);
							continue;
						}
						if (display.currentMenu == null ||
								display.currentMenu.mode != 7) {
							display.currentMenu = new ListMenu(
									display, 7, "Chat Rooms", 0);
						}
						display.currentMenu.addItem(0, response.getStringEntry(
								(short) 1), (byte) 1,
								new StringBuffer().append("(").append(
								response.getIntEntry((short) 4)).append("/").append(
								response.getIntEntry((short) 3)).append(")")
								.toString(), -1);
					}
					continue;
				// Entry 1 is the page count and entry 2 an optional notice shown after the list.
				case 702:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						display.progressDialog.stop();

						if (request.getId() == 700 &&
								request.getStringEntry(
								(short) 3) != null) {
							// Recent rooms become the menu, followed by a separator and items with
							// ids 1, 2 and 3 for more rooms, search and create.
							display.currentMenu = new ListMenu(
									display, 7, "Chat Rooms", 10);
							for (int z = 0; z < display.chatRooms.size(); z++) {
								RecordSet memo = (RecordSet) display.chatRooms.elementAt(z);
								display.currentMenu.addItem(0, memo.getStringEntry(
										(short) 1), (byte) 1,
										new StringBuffer().append("(").append(
										memo.getIntEntry((short) 4)).append("/").append(
										memo.getIntEntry((short) 3)).append(")")
										.toString(), -1);
							}
							display.currentMenu.addItem(-1, null, (byte) 1, null,
									-1);
							display.currentMenu.addItem(-1, "More Rooms", (byte) 1, null,
									1);
							display.currentMenu.addItem(-1, "Search", (byte) 1, null,
									2);
							display.currentMenu.addItem(-1, "Create Room", (byte) 1, null,
											3);
						} else {
							// With no rooms the dialog is shown and dispatch returns at once,
							// skipping any later records in this batch.
							if (display.currentMenu == null || display.currentMenu.size() == 0) {
								display.showInfoDialog(
										"No chat rooms found.", ChatCanvas.pendingAction,
										"Error", 7,
										ChatCanvas.currentScreen, 21);
								this.display.repaint();
								this.responded = true;
								this.notify();
								return;
							}
							display.currentMenu.title = new StringBuffer().append("Chat Rooms (").append(ChatCanvas.chatRoomPage).append("/").append(response.getByteEntry((short) 1).byteValue()).append(")").toString();
							
							// On page 2 of 3 the title reads "Chat Rooms (2/3)" and a separator,
							// Next and Previous follow; on page 1 of 1 none are added.
							if (ChatCanvas.chatRoomPage < response.getByteEntry(
									(short) 1).byteValue() ||
									ChatCanvas.chatRoomPage > 1) {
								display.currentMenu.addItem(
									-1, null, 
									(byte) 1, null, -1);
							}

							if (ChatCanvas.chatRoomPage < response.getByteEntry(
									(short) 1).byteValue()) {
								display.currentMenu.addItem(
										-1, "Next", (byte) 1, null,
										4);
							}
							if (ChatCanvas.chatRoomPage > 1) {
								display.currentMenu.addItem(
									-1, "Previous", 
									ChatCanvas.chatRoomPage == 1 ? (byte) 2 : (byte) 1, null, 
										5);
							}
						}

						ChatCanvas.currentScreen = 10;
						display.setCommandState(7);
						if (response.getStringEntry(
								(short) 2) != null) {
							display.showInfoDialog(
									response.getStringEntry(
									(short) 2), 43,
									"Info", display.getCommandState(),
									ChatCanvas.currentScreen, 20);
						}
						this.responded = true;
						this.notify();
					}
					continue;

				// Entry 2 lists room members and entry 3 admins, each name followed by ';'.
				// ChatCanvas.pendingAction 39 to 42 chooses the menu and command state, and
				// members found in the admin list get an "(Admin)" hint.
				case 708:
				case 755:
					{
						display.progressDialog.stop();
						int adminStart = 0, userStart = 0, end = 0;
						if (ChatCanvas.pendingAction == 39) {
							display.currentMenu = new ListMenu(display, 30, "Kick User", 0);
							display.setCommandState(30);
						} else if (ChatCanvas.pendingAction == 40) {
							display.currentMenu = new ListMenu(display, 33, "View User's Profile", 0);
							display.setCommandState(33);
						} else if (ChatCanvas.pendingAction == 41) {
							display.currentMenu = new ListMenu(display, 31, "Private Chat", 0);
							display.setCommandState(31);
						} else if (ChatCanvas.pendingAction == 42) {
							display.currentMenu = new ListMenu(display, 35, "Add to Contact List", 0);
							display.setCommandState(35);
						}
						Vector adminList = new Vector();
						while (response.getStringEntry(
								(short) 3) != null && adminStart < response.getStringEntry(
								(short) 3).length()) {
							end = response.getStringEntry(
									(short) 3).indexOf(";", adminStart);
							adminList.addElement(response.getStringEntry(
									(short) 3).substring(adminStart, end));
							adminStart = end + 1;
						}
						while (response.getStringEntry(
								(short) 2) != null && userStart < response.getStringEntry(
								(short) 2).length()) {
							end = response.getStringEntry(
									(short) 2).indexOf(";", userStart);
							String nick = response.getStringEntry(
									(short) 2).substring(userStart, end);
							// The user's own name is left out only in state 35, adding to the
							// contact list.
							if (nick.equals(this.credentials[0])) {
								if (display.getCommandState() != 35) {
									display.currentMenu.addItem(-1,
										nick, (byte) 1, null, -1);
								}
							} else {
								display.currentMenu.addItem(-1, nick,
									(byte) 1, null, -1);
							}
							for (int y = 0; y < adminList.size(); y++) {
								if (nick.equals(adminList.elementAt(y).toString())) {
									display.currentMenu.setHint(display.currentMenu.size() - 1, "(Admin)");
									break;
								}
							}
							userStart = end + 1;
						}
						
						// State 31 gets a free-entry item and a separator inserted at the top of
						// the member list.
						if (display.getCommandState() == 35 && display.currentMenu.size() <= 1) {
							display.showInfoDialog(
									"The chat room is empty.", ChatCanvas.pendingAction, 
									"Error", 0, ChatCanvas.currentScreen,
									21);
						} else if (display.getCommandState() == 31) {
							display.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1);
							display.currentMenu.insertItem(-1, 1, null, (byte) 1);
						}
						this.responded = true;
						this.notify();
						continue;
					}
				// A matching reply to this client's own 751 invite opens the group chat without a
				// second value; any other 750 passes entry 2 along as well.
				case 750:
					if (request != null && request.getId() == 751 && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						display.progressDialog.stop();
						chatManager.makeGroupChat(response.getStringEntry((short) 1), null);
						this.responded = true;
						this.notify();
					} else {
						chatManager.makeGroupChat(response.getStringEntry((short) 1), response.getStringEntry((short) 2));
					}
					display.setCommandState(0);
					continue;
				// The settings record is kept in display.imSettings for resendProfile; the setup
				// form is prefilled only when both stored fields of the current imNetwork, 15 and
				// 16, 18 and 19, or 21 and 22, are present.
				case 906:
					if (request != null && (responses[i].getFlags() == request.getFlags() ||
							responses[i].getFlags() <= 0)) {
						display.imSettings = responses[i];
						if (display.imNetwork == 85) {
							if (response.getStringEntry((short) 15) != null && response.getStringEntry((short) 16) != null) {
								display.currentForm = new FormPage("MSN Setup", 22, "MSN");
								display.currentForm.setCredentials(response.getStringEntry((short) 15), response.getStringEntry((short) 16));
							}
						} else if (display.imNetwork == 86) {
							if (response.getStringEntry((short) 18) != null && response.getStringEntry((short) 19) != null) {
								display.currentForm = new FormPage("Yahoo! Setup", 22, "Yahoo!");
								display.currentForm.setCredentials(response.getStringEntry((short) 18), response.getStringEntry((short) 19));
							}
						} else if (display.imNetwork == 87 && response.getStringEntry((short) 21) != null && response.getStringEntry((short) 22) != null) {
							display.currentForm = new FormPage("AIM Setup", 22, "AIM");
							display.currentForm.setCredentials(response.getStringEntry((short) 21), response.getStringEntry((short) 22));
						}
						ChatCanvas.currentScreen = 22;
						display.setCommandState(0);
						this.responded = true;
						this.notify();
					}
					continue;
				default:
					break;
				} //switch
			} //loop
		} // else 
		// Repaints once per batch, after all records, except when the empty room list branch
		// returned early.
		this.display.repaint();
	} //dispatch
	/**
	 * The reason is appended directly to the fixed sentence with no separator. The connection is
	 * dropped and the saved mode restored only when a login had succeeded; before that the
	 * connection object is kept.
	 */
	public void reportDisconnect(String message) {
		display.showInfoDialog(
				new StringBuffer()
				.append("Unexpected disconnection. Please reconnect.")
				.append(message)
				.toString(), ChatCanvas.pendingAction,
				"Error", -1, ChatCanvas.currentScreen,
				21);
		if (loggedIn) {
			if (connection != null) {
				connection.disconnect();
				connection = null;
				Main.connectionMode = ChatCanvas.loadSetting(10);
			}
			loggedIn = false;
		}
		this.display.repaint();
	}


	/**
	 * Loops forever: take the next queued record or, when idle and connected, a poll; send it;
	 * then dispatch the replies. Every pass ends by advancing the sequence used for request flags.
	 */
	public void run() {
		short sequence = 0;
		long lastRequest = 0L;
		RecordSet response;
		RecordSet[] responses;
		
		while (true) {
			synchronized(this.pending) {
				// An empty queue either triggers a poll once 5 seconds in HTTP mode or 60 seconds
				// in socket mode have passed since the last request, or waits up to one second for
				// enqueue and checks again.
				if (this.pending.isEmpty()) {
					// when idle after login, poll the server once the interval has passed
					if (this.connected &&
							System.currentTimeMillis() - lastRequest > (Main.connectionMode == Main.HTTP_MODE ? 5000 : 60000)) {
						if (Main.connectionMode == Main.HTTP_MODE) {
							// HTTP polls send a null request, so replies that need a matching
							// request are ignored and others are handled as unsolicited.
							this.request = null;
						} else if (Main.connectionMode == Main.SOCKET_MODE) {
							// Socket polls send an empty record 2 carrying a fresh flag.
							this.request = new RecordSet((short) 2);
							this.request.setFlags((short) ((sequence % 32767) + 1));
						}
					} else {
						try {
							this.pending.wait(1000);
						} catch (Exception e) {}
						continue;
					}
				} else {
					// process next pending item
					this.request = (RecordSet) this.pending.firstElement();
					// Flags run from 1 to 32767, e.g. sequence 5 gives flag 6, so replies can be
					// matched to this request.
					this.request.setFlags((short) ((sequence % 32767) + 1));
					this.pending.removeElementAt(0);
				}
			}

			// Cleared before sending so a responded set during an earlier exchange cannot count
			// for this one.
			this.responded  = false;
			try {
				// A failed connection becomes an exception and then error record 0 below.
				if (!ensureConnected()) {
					throw new Exception("Connection Error. Please go to HELP on http://portal.example for info on how to setup your mobile phone.");
				}
				synchronized (this) {
					responses = null;
					// Record 999 is fetched through fetchImage; everything else goes through
					// sendPacket.
					if (this.request != null && this.request.getId() == 999) {
						responses = this.connection.fetchImage(this.request);
					} else {
						responses = this.connection.sendPacket(this.request);
					}

					// Polls and ordinary requests restart the poll timer; 998 and 999 do not.
					if (this.request == null ||
							(this.request.getId() != 999 &&
							this.request.getId() != 998)) {
						lastRequest = System.currentTimeMillis();
					}
					
					// In socket mode a null result means the thread waits on this object until
					// dispatch or signal, called from elsewhere, sets responded and notifies;
					// waiting releases the lock so they can run. Request 400 gets 90 seconds,
					// others 60.
					if (Main.connectionMode == Main.SOCKET_MODE &&
							responses == null) {
						// the answer arrives asynchronously; wait for it
						try {
							this.wait(
								this.request.getId() == 400 ? 90000 : 60000);
						} catch (Exception e) { }
						// With no answer in time a 301 record is built, ending the session as if
						// the server had closed it; the request id is appended to its message.
						if (!this.responded) {
							response = new RecordSet((short) 301);
							response.addEntry(new TypedValue((short) 1, "Connection to server is lost. Please reconnect."
									+ this.request.getId()
									));
							try {
								dispatch(new RecordSet[] {response});
							} catch (Exception e1) {
								reportDisconnect(e1.getMessage());
							}
						}
					} else {
						try {
							dispatch(responses);
						} catch (Exception ex) {
							reportDisconnect(ex.getMessage());
						}
					}
				} // synchronized
			} catch (Exception e) {
				// Any exception from connecting or sending becomes error record 0 carrying its
				// message, shown according to the failed request; if that dispatch throws too,
				// reportDisconnect shows the original message.
				response = new RecordSet((short) 0);
				response.addEntry(new TypedValue(
					(short) 2, e.getMessage()));
				try {
					dispatch(new RecordSet[] {response});
				} catch (Exception ex) {
					reportDisconnect(e.getMessage());
				}
			}
			// Advanced after every pass, including failed ones, so each request gets a new flag.
			sequence++;
		} // while
	} // run
} // class
