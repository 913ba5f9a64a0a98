/*
 * Checks the packet codec without the emulator. Two packets written back to back are split again
 * by parseAll, with ids, flags and entries kept. Malformed bytes make readFrom throw IOException.
 * Numbers are encoded big-endian and strings as UTF-8. The hash packet 202 carries the hashCode of
 * the challenge followed by the lower-cased password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The rules the connection rests on: packet framing, entry encodings, the login hash. */
public class PacketRulesTest {
	@Test
	public void packetsRoundTripThroughTheirFraming() throws IOException {
		RecordSet login = new RecordSet((short) 200);
		login.setFlags((short) 7);
		login.addEntry(new TypedValue((short) 5, "amy"));
		login.addEntry(new TypedValue((short) 9, 1));
		RecordSet ping = new RecordSet((short) 2);
		// Joining the two encodings checks that parseAll finds where the first packet ends from
		// its own framing.
		byte[] first = login.toBytes(), second = ping.toBytes();
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		RecordSet[] read = RecordSet.parseAll(both);
		assertEquals(2, read.length);
		assertEquals(200, read[0].getId());
		assertEquals(7, read[0].getFlags());
		assertEquals("amy", read[0].getStringEntry((short) 5));
		assertEquals(1, read[0].getIntEntry((short) 9).intValue());
		assertEquals(2, read[1].getId());
		// The size the packet reports matches the number of bytes toBytes produced.
		assertEquals(first.length, login.getPacketSize());
	}

	@Test
	public void badFramingIsRefused() {
		// Each array must make readFrom throw IOException. A read that returns normally fails the
		// test, naming that array's index.
		byte[][] bad = {
			{1, 0, 2, 0, 0, 0, 0, 0, 0}, // not a packet (first byte 2)
			{2, 0, 2, 0, 0, 0, 0, 0, 8, 0, 1, 0, 0, 0, 9, 0, 0}, // entry longer than the packet
		};
		for (int i = 0; i < bad.length; i++) {
			try {
				new RecordSet().readFrom(new ByteArrayInputStream(bad[i]));
				fail("packet " + i + " was read");
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void entriesAreBigEndianAndUtf8() {
		assertEquals(-2, new TypedValue((short) 1, (short) -2).getShort().shortValue());
		// The bytes {1, 2, 3, 4} read as 0x01020304, so the most significant byte comes first.
		assertEquals(0x01020304, new TypedValue((short) 1, new byte[] {1, 2, 3, 4}).getInt().intValue());
		assertEquals(-70000, new TypedValue((short) 1, -70000).getInt().intValue());
		// Each é is two UTF-8 bytes, so two of them give size 4, while a null string gives size 0.
		assertEquals(4, new TypedValue((short) 1, "\u00e9\u00e9").getSize());
		assertEquals("\u00e9\u00e9", new TypedValue((short) 1, new byte[] {(byte) 0xc3, (byte) 0xa9, (byte) 0xc3, (byte) 0xa9}).getString());
		assertEquals(0, new TypedValue((short) 1, (String) null).getSize());
	}

	@Test
	public void loginHashIsOfChallengeAndLowerCasePassword() throws Exception {
		// All four constructor arguments are null. The test reads the queued packet from the
		// private pending Vector by reflection instead of from a connection.
		MessageDispatcher dispatcher = new MessageDispatcher(null, null, null, null);
		dispatcher.sendHashedRequest("PassWord", "c4a11e");
		Field pending = MessageDispatcher.class.getDeclaredField("pending");
		pending.setAccessible(true);
		RecordSet hash = (RecordSet) ((Vector) pending.get(dispatcher)).firstElement();
		assertEquals(202, hash.getId());
		// "PassWord" is lower-cased before the two are joined, so the expected entry is the String
		// hashCode of "c4a11epassword".
		assertEquals("c4a11epassword".hashCode(), hash.getIntEntry((short) 1).intValue());
	}
}
