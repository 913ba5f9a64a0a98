/*
 * Stand-in chat server (gateway): one packet of the client's wire format, as unnamed.RecordSet and
 * unnamed.TypedValue read and write it. Kept here so the server does not follow renames in src/.
 *
 *   packet = byte 2, short id, short flags, int dataSize, then entries
 *   entry  = short entryId, int size, size bytes        (all numbers big-endian)
 *   values: byte = 1 byte, short = 2, int = 4, string = UTF-8 bytes
 */
package chatserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Packet {
	public final short id;
	public short flags;
	private final Map<Short, byte[]> entries = new LinkedHashMap<Short, byte[]>();

	public Packet(int id) {
		this.id = (short) id;
	}

	/** A reply: carries the flags of the request it answers. */
	public static Packet reply(Packet request, int id) {
		Packet p = new Packet(id);
		p.flags = request.flags;
		return p;
	}

	public Packet put(int entry, byte[] value) {
		entries.put((short) entry, value);
		return this;
	}

	public Packet putString(int entry, String value) {
		return put(entry, value.getBytes(StandardCharsets.UTF_8));
	}

	public Packet putByte(int entry, int value) {
		return put(entry, new byte[] {(byte) value});
	}

	public Packet putShort(int entry, int value) {
		return put(entry, new byte[] {(byte) (value >> 8), (byte) value});
	}

	public Packet putInt(int entry, int value) {
		return put(entry, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
	}

	public boolean has(int entry) {
		return entries.containsKey((short) entry);
	}

	public byte[] bytes(int entry) {
		return entries.get((short) entry);
	}

	public String string(int entry) {
		byte[] b = bytes(entry);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	/** A byte, short or int entry (by its size), signed as the client's TypedValue reads it; null if absent. */
	public Integer number(int entry) {
		byte[] b = bytes(entry);
		if (b == null || b.length == 0 || b.length > 4)
			return null;
		int v = b[0]; // sign from the first byte
		for (int i = 1; i < b.length; i++)
			v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			int size = 0;
			for (byte[] b : entries.values())
				size += 6 + b.length;
			dos.writeByte(2);
			dos.writeShort(id);
			dos.writeShort(flags);
			dos.writeInt(size);
			for (Map.Entry<Short, byte[]> e : entries.entrySet()) {
				dos.writeShort(e.getKey());
				dos.writeInt(e.getValue().length);
				dos.write(e.getValue());
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads one packet; null at a clean end of stream between packets. */
	public static Packet read(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		int marker = dis.read();
		if (marker == -1)
			return null;
		if (marker != 2)
			throw new IOException("bad packet marker " + marker);
		Packet p = new Packet(dis.readShort());
		p.flags = dis.readShort();
		int left = dis.readInt();
		while (left > 0) {
			short entry = dis.readShort();
			int size = dis.readInt();
			if (size < 0 || size > left - 6)
				throw new IOException("bad entry size " + size);
			byte[] b = new byte[size];
			dis.readFully(b);
			p.entries.put(entry, b);
			left -= 6 + size;
		}
		return p;
	}

	public static List<Packet> parseAll(byte[] body) throws IOException {
		List<Packet> list = new ArrayList<Packet>();
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		Packet p;
		while ((p = read(in)) != null)
			list.add(p);
		return list;
	}

	/** For the console log: strings quoted, 1/2/4-byte values as numbers. */
	public String toString() {
		StringBuilder sb = new StringBuilder().append(id).append(" flags=").append(flags).append(" {");
		boolean first = true;
		for (Map.Entry<Short, byte[]> e : entries.entrySet()) {
			sb.append(first ? "" : ", ").append(e.getKey()).append('=');
			first = false;
			byte[] b = e.getValue();
			int n = b.length;
			boolean ascii = n > 0, text = n > 0; // printable ASCII; or UTF-8 text
			for (byte x : b) {
				ascii &= x >= 0x20 && x < 0x7f;
				text &= x >= 0x20 || x < 0;
			}
			if ((n == 1 || n == 2 || n == 4) && !ascii)
				sb.append(number(e.getKey()));
			else if (text)
				sb.append('"').append(new String(b, StandardCharsets.UTF_8)).append('"');
			else
				sb.append('<').append(n).append(" bytes>");
		}
		return sb.append('}').toString();
	}
}
