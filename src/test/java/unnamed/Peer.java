package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/** A second user: signs in to the chat server stand-in over TCP with the client's own packets. */
public class Peer extends Thread {
	private final Socket socket;
	private final Vector received = new Vector();
	private short flags = 0;

	public Peer(String username, String password) throws Exception {
		// 9119 is the TCP port Phone.startServer opens.
		socket = new Socket("127.0.0.1", 9119);
		setDaemon(true);
		// The reader thread starts before the login is sent, so the 201 reply cannot arrive
		// unread.
		start();
		RecordSet login = new RecordSet((short) 200);
		login.addEntry(new TypedValue((short) 5, username));
		String challenge = await(send(login), 201).getStringEntry((short) 1);
		RecordSet hash = new RecordSet((short) 202);
		// Same hash as the client's: the hashCode of the challenge plus the lower-cased password.
		hash.addEntry(new TypedValue((short) 1, (challenge + password.toLowerCase()).hashCode()));
		await(send(hash), 203);
	}

	/** Sends a request and answers the flags it carries. */
	public synchronized short send(RecordSet request) throws IOException {
		// Flags count up from 1, so a reply can be matched to its request. 0 is what await takes
		// as "any", and the short reaches 0 again only after 65536 requests.
		request.setFlags(++flags);
		request.writeTo(socket.getOutputStream());
		return flags;
	}

	/** Waits for a packet with this id (and these flags, unless 0) and takes it off the received ones. */
	public RecordSet await(short flags, int id) throws InterruptedException {
		long end = System.currentTimeMillis() + Phone.TIMEOUT;
		synchronized (received) {
			while (true) {
				for (int i = 0; i < received.size(); i++) {
					RecordSet packet = (RecordSet) received.elementAt(i);
					if (packet.getId() == id && (flags == 0 || packet.getFlags() == flags)) {
						received.removeElementAt(i);
						return packet;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("packet " + id + " did not arrive");
				// The wait is woken by run's notifyAll. The whole list is searched again, as the
				// new packet may not match.
				received.wait(left);
			}
		}
	}

	public RecordSet await(int id) throws InterruptedException {
		return await((short) 0, id);
	}

	/**
	 * Reads until the socket closes; the IOException then ends the thread quietly.
	 */
	public void run() {
		try {
			while (true) {
				RecordSet packet = new RecordSet();
				packet.readFrom(socket.getInputStream());
				synchronized (received) {
					received.addElement(packet);
					received.notifyAll();
				}
			}
		} catch (IOException e) {
		}
	}

	/** Sends a message (500) as MessageDispatcher.sendMessageEnvelope does: type 1 mig33 chat, 9 mail. */
	public short message(int type, String from, String to, String text) throws IOException {
		// Entries as MessageDispatcher.sendMessageEnvelope sets them; entries 3 and 6 always carry
		// 1.
		RecordSet m = new RecordSet((short) 500);
		m.addEntry(new TypedValue((short) 1, (byte) type));
		m.addEntry(new TypedValue((short) 2, from));
		m.addEntry(new TypedValue((short) 3, (byte) 1));
		m.addEntry(new TypedValue((short) 4, to));
		m.addEntry(new TypedValue((short) 6, (short) 1));
		m.addEntry(new TypedValue((short) 8, text));
		return send(m);
	}
}
