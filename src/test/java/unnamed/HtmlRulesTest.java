/*
 * Checks the page engine without a server: the tokenizer, the layout of one page holding every
 * element kind, the requests its form builds, and the Utils url, colour and field helpers.
 * layout() sets HtmlPage's static lines and baseUrl and lays the page out on an off-screen image.
 * Results are therefore read from HtmlPage's static fields, and each layout call replaces the one
 * before. The client is started first so that a ChatCanvas exists for HtmlPage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules web pages rest on: the page tokenizer, HtmlPage.layout of every element, the form's GET / POST, Utils' url rules. */
public class HtmlRulesTest {
	/**
	 * One element kind per line, with a relative link, an overlong word, a sized image, a POST
	 * form whose action climbs out of the base directory, and a tag element. An input tag split
	 * across lines tests the tokenizer's joining.
	 */
	static final String PAGE = "<html>\n<head><title>All</title></head>\n<body>\n"
			+ "<p>Plain <b>bold</b>\ntext <a href=\"next?x=1\">a link</a></p>\n"
			+ "<p>a longer paragraph that has to be wrapped over lines, with Averyveryveryverylongwordthatcannotfitonaline</p>\n"
			+ "<p><img src=\"http://h/pic.png\" width=\"20\" height=\"10\"></p>\n"
			+ "<form method=\"post\" action=\"../save\">\n<input type=\"hidden\" name=\"h\" value=\"v 1\">\n"
			+ "<input type=\"text\" name=\"t\" value=\"T\" alt=\"Text\">\n<input type=\"password\"\nname=\"pw\" value=\"p&q\">\n"
			+ "<input type=\"checkbox\" name=\"c\" checked> tick<br>\n"
			+ "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\" selected>Two</option></select>\n"
			+ "<textarea name=\"ta\" rows=\"2\" cols=\"10\">hello there</textarea>\n<input type=\"submit\" value=\"Go\">\n</form>\n"
			+ "<tag type=\"3\">Upload</tag>\n</body>\n</html>\n";

	@Test
	public void tokensLayoutAndFormRequests() throws Exception {
		Phone.start();
		Phone.waitScreen(49); // the canvas is built: fonts and sizes are known
		// A newline between words becomes a space ("text more "), and so does one inside a tag
		// ("<a href"). A newline right after a tag is dropped, so the tokens are "text more " and
		// "a", not ones starting with a space.
		Vector tokens = tokenize("<p>Plain <b>bold</b>\ntext\nmore <a\nhref=\"x\">\na</a></p>");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < tokens.size(); i++)
			joined.append(tokens.elementAt(i)).append('|');
		assertEquals("tags apart from text, lines joined", "<p>|Plain |<b>|bold|</b>|text more |<a href=\"x\">|a|</a>|</p>|",
				joined.toString());

		// The pending Vector of this dispatcher, built with null arguments, is where the image
		// request is read back below.
		MessageDispatcher loader = new MessageDispatcher(null, null, null, null);
		layout(PAGE, loader);
		assertEquals("All", HtmlPage.title);
		StringBuffer rows = new StringBuffer(), text = new StringBuffer();
		Field label = LinkLabel.class.getDeclaredField("text");
		label.setAccessible(true);
		RenderItem last = null;
		for (int i = 0; i < HtmlPage.items.size(); i++) {
			RenderItem item = (RenderItem) HtmlPage.items.elementAt(i);
			// Each item may reach 2 pixels past contentWidth.
			assertTrue("item " + i + " within the page's width", item.right <= HtmlPage.contentWidth + 2);
			// Items with the same top form one line, and none may start left of the previous
			// item's right edge; an item on a new line must sit lower.
			if (last != null && item.top == last.top)
				assertTrue("item " + i + " right of the one before", item.left >= last.right);
			else if (last != null)
				assertTrue("item " + i + " below the line before", item.top > last.top);
			// A "|" opens each new line, followed by the kinds of that line's items, so "|1117" is
			// the first line holding four items.
			rows.append(last != null && item.top == last.top ? "" : "|").append(item.kind);
			// The label's text is private; the joined text is compared with spaces removed, so
			// where lines wrap doesn't matter.
			text.append(item.linkLabel != null ? label.get(item.linkLabel) : "");
			last = item;
		}
		// text and link on a line; wrapped text; the image; text, password; checkbox and its text; list; text area; submit; tag
		assertEquals("|1117|1|1|1|1|5|4|4|31|6|8|2|7", rows.toString());
		assertEquals("no text lost", "Plainboldtextalinkalongerparagraphthathastobewrappedoverlines,with"
				+ "AveryveryveryverylongwordthatcannotfitonalinetickUpload", text.toString().replace(" ", ""));
		assertEquals("http://h/pages/next?x=1", ((PageLink) HtmlPage.links.elementAt(0)).url);
		// The tag element's link keeps its type attribute, 3.
		assertEquals(3, ((PageLink) HtmlPage.links.elementAt(7)).type);
		Field pending = MessageDispatcher.class.getDeclaredField("pending");
		pending.setAccessible(true);
		RecordSet image = (RecordSet) ((Vector) pending.get(loader)).firstElement();
		// The image is queued, not loaded, as a 999 record carrying its src.
		assertEquals("999 http://h/pic.png 8", image.getId() + " " + image.getStringEntry((short) 1) + " " + image.getIntEntry((short) 2));

		String[] post = HtmlPage.form.buildRequest();
		// post[0] is 1 for this POST form, and "../save" from /pages/ gives /save. Values are
		// url-encoded, with "+" for a space and %26 for "&", and the hidden field comes after the
		// visible controls.
		assertEquals("1 http://h/save t=T&pw=p%26q&c=on&s=2&ta=hello+there&h=v+1", post[0] + " " + post[1] + " " + post[2]);
		layout("<form action=\"find?x=1\">\n<input name=\"q\" value=\"a b\">\n<input type=\"submit\" value=\"Find\">\n</form>\n", loader);
		String[] get = HtmlPage.form.buildRequest();
		// A form with no method gives 0, and its fields are added to the action's existing query
		// with "&". Nothing goes in the body, so get[2] is null.
		assertEquals("0 http://h/pages/find?x=1&q=a+b", get[0] + " " + get[1]);
		assertNull(get[2]);
		layout("<form action=\"find\">\n<input name=\"q\" value=\"a\">\n<input type=\"reset\" value=\"Clear\">\n</form>\n", loader);
		assertEquals("a reset button is drawn, but Continue can't reach it to submit", 2, HtmlPage.items.size());
		assertEquals(1, HtmlPage.links.size());
	}

	@Test
	public void urlsColoursAndFields() {
		// baseUrl cuts at the last "/" before the query, so the "/" inside "?x=/y" is ignored. A
		// bare host gains a trailing "/", and null gives null.
		String base = Utils.baseUrl("http://h/a/b/page?x=/y#z");
		assertEquals("http://h/a/b/", base);
		assertEquals("http://h/", Utils.baseUrl("http://h"));
		assertNull(Utils.baseUrl(null));
		// Relative paths are appended to the base and "./" and "../" are folded; "/" goes to the
		// host root, "//" replaces the host, and a url with its own scheme is kept. With a null
		// base the input comes back unchanged.
		assertEquals("http://h/a/b/c?d=1", Utils.resolveUrl("c?d=1", base));
		assertEquals("http://h/a/c", Utils.resolveUrl("./../c", base));
		assertEquals("http://h/c", Utils.resolveUrl("/c", base));
		assertEquals("http://g/c", Utils.resolveUrl("//g/c", base));
		assertEquals("wtai://wp/mc;123", Utils.resolveUrl("wtai://wp/mc;123", base));
		assertEquals("c", Utils.resolveUrl("c", null));
		// "#RRGGBB" is read as hex, and a colour name gives 0.
		assertEquals(0xff8800, Utils.parseColor("#FF8800"));
		assertEquals(0, Utils.parseColor("red"));
		// Fields are counted from 1. With true, runs of the separator count as one and leading
		// separators are skipped, so field 2 of " a  b" is "b" and "a  b" has no field 3. With
		// false each separator counts, so "a,,b" has an empty field 2.
		assertEquals("b", Utils.splitField(" a  b", 2, ' ', true));
		assertNull(Utils.splitField("a  b", 3, ' ', true));
		assertEquals("", Utils.splitField("a,,b", 2, ',', false));
		assertEquals("b", Utils.splitField("a,,b", 3, ',', false));
	}

	static Vector tokenize(String html) {
		// The connection is built with null only to use its tokenizer; getBytes() encodes the html
		// in the platform's default charset.
		return new GatewayConnection(null).tokenize(new InputStreamReader(new ByteArrayInputStream(html.getBytes())));
	}

	/** Lays the page out as ChatCanvas.paint does in loadPhase 1, for a page at http://h/pages/. */
	static void layout(String html, MessageDispatcher loader) throws Exception {
		HtmlPage page = new HtmlPage((ChatCanvas) Phone.current(), loader);
		// lines and baseUrl are static, so they are set on the class after construction and remain
		// for the next layout call.
		HtmlPage.lines = tokenize(html);
		HtmlPage.baseUrl = "http://h/pages/";
		page.layout(Image.createImage(176, 208).getGraphics());
	}
}
