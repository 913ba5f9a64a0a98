/*
 * Stand-in chat server (gateway): one client's TCP connection (socket://server.example:9119). Reads packets,
 * writes the Handler's replies back, and carries the pushes of the session logged in on it. When the
 * connection goes, so does that session.
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public final class TcpLink implements Runnable {
	private static final AtomicInteger count = new AtomicInteger();

	private final Socket socket;
	private final State state;
	private final Handler handler;
	private final OutputStream out;
	final String name;

	TcpLink(Socket socket, State state, Handler handler) throws IOException {
		this.socket = socket;
		this.state = state;
		this.handler = handler;
		this.out = socket.getOutputStream();
		synchronized (state.links) {
			name = "tcp#" + count.incrementAndGet();
			state.links.add(this);
		}
	}

	public void run() {
		Handler.Origin from = new Handler.Origin(null, this);
		String why = "connection closed";
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			Packet req;
			while ((req = Packet.read(in)) != null) {
				State.log(name + " <- " + req);
				for (Packet reply : handler.handle(req, from))
					send(reply);
			}
		} catch (IOException e) {
			why = "connection lost: " + e.getMessage();
		} finally {
			synchronized (state) {
				if (from.session != null)
					state.endSession(from.session, why);
			}
			close();
		}
	}

	/** Writes one packet; a failed write closes the link (its reader then ends the session). */
	public void send(Packet p) {
		State.log(name + " -> " + p);
		try {
			synchronized (out) {
				out.write(p.toBytes());
				out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	public void close() {
		synchronized (state.links) {
			if (!state.links.remove(this))
				return;
		}
		State.log(name + " closed");
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
