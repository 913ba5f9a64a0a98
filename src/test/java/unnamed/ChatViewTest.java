package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rule private chat rests on: ChatView wraps a message into lines that fit the chat, a smiley counting as its icon. */
public class ChatViewTest {
	@Test
	public void wrapsWordsAndSmileysWithinTheChatWidth() throws Exception {
		Phone.start();
		Phone.waitScreen(49); // the canvas is built: fonts and sizes are known
		ChatView short1 = new ChatView(null, 1, null, 1);
		// Spaces around the message are trimmed, and the sender and ": " lead the first row.
		short1.addMessage(1, "bob", " hi :) there ");
		assertEquals("bob: hi :) there", Phone.chatText(short1));

		String text = "this :) is a longer message ;-) with smileys :D in it, wrapped :p over lines :-( of the chat window";
		Vector rows = wrap("alice", text);
		assertTrue(rows.size() > 2);
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < rows.size(); i++)
			words.append(i > 0 ? " " : "").append(((ListRow) rows.elementAt(i)).text.substring(i > 0 ? 0 : 2));
		assertEquals("all words, in order", text, words.toString());

		String word = "aaaaaaaaaa:)bbbbbbbbbb:)cccccccccc:)dddddddddd:)eeeeeeeeee:)ffffffffff";
		rows = wrap("alice", "look " + word);
		StringBuffer pieces = new StringBuffer();
		int smileys = 0;
		for (int i = 0; i < rows.size(); i++) {
			String name = ((ListRow) rows.elementAt(i)).text;
			pieces.append(name.substring(i > 0 ? 0 : 2));
			// A limit of -1 keeps trailing empty pieces, so a smiley at the end of a row still
			// counts.
			smileys += name.split(":\\)", -1).length - 1;
		}
		// Spaces are removed because the pieces of a split word are joined without one.
		assertEquals("a long word is split, nothing lost", "look" + word, pieces.toString().replace(" ", ""));
		// The word holds five ":)". A smiley cut across two rows would lower this count.
		assertEquals("no smiley is cut in two", 5, smileys);
	}

	/** Adds the message to a new chat and answers its lines, each checked to fit the width ChatView.paint has. */
	private static Vector wrap(String from, String text) throws Exception {
		ChatView chat = new ChatView(null, 1, null, 1);
		chat.addMessage(0, from, text);
		Field lines = ChatView.class.getDeclaredField("lines"), codes = ChatView.class.getDeclaredField("smileyCodes");
		lines.setAccessible(true);
		codes.setAccessible(true);
		Vector rows = (Vector) lines.get(chat);
		Font font = ChatCanvas.measureGraphics.getFont();
		for (int i = 0; i < rows.size(); i++) {
			ListRow row = (ListRow) rows.elementAt(i);
			// The sender's width counts only on the row that carries the sender.
			int x = row.sender != null ? row.senderWidth : 0, last = 0; // as paint draws it: text, 12 pixels per smiley
			for (int at = 0; at < row.text.length(); at++)
				for (String code : (String[]) codes.get(null))
					if (row.text.toLowerCase().startsWith(code, at)) {
						x += font.stringWidth(row.text.substring(last, at)) + 12;
						last = at + code.length();
						// Setting the index to last - 1 lets at++ resume at the first character
						// after the code.
						at = last - 1;
						break;
					}
			x += font.stringWidth(row.text.substring(last));
			// Text may use the area's width less 13 pixels.
			assertTrue("line " + i + " \"" + row.text + "\" is " + x + " wide", x <= ChatView.areaWidth - 13);
		}
		return rows;
	}
}
