package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

//Form of an HtmlPage: its fields are items of HtmlPage.items
public class HttpRequest {
	/**"get" or "post"*/
	private String method;
	/**Resolved action url*/
	private String action;
	/**Indices of the form's items in HtmlPage.items*/
	private Vector fieldIndices = new Vector();
	/**Hidden fields (KeyValue)*/
	private Vector params = new Vector();

	/**
	 * New form
	 * @param method
	 * @param action
	 */
	public HttpRequest(String method, String action) {
		this.method = method;
		this.action = action;
	}

	/**
	 * Records the item index of a field
	 * @param index
	 */
	public void addFieldIndex(int index) {
		fieldIndices.addElement(new Integer(index));
	}

	/**
	 * Adds a hidden field
	 * @param param
	 */
	public void addParam(KeyValue param) {
		params.addElement(param);
	}

	/**
	 * Builds the request to send
	 * @return {"0", url with the query, null} for GET, {"1", action, urlencoded body} for POST
	 */
	public String[] buildRequest() {
		StringBuffer query = new StringBuffer();
		for (int i = 0; i < fieldIndices.size(); i++) {
			int index = ((Integer) fieldIndices.elementAt(i)).intValue();
			// Indices beyond the current page's items are skipped.
			if (index >= HtmlPage.items.size())
				continue;
			RenderItem item = (RenderItem) HtmlPage.items.elementAt(index);
			// Kinds 4, 8 and 6 send their value; a checkbox sends "on" only when checked. Other
			// kinds send nothing.
			if (item.kind == 4) {
				append(query, item.inputField.name, item.inputField.value);
			} else if (item.kind == 8) {
				append(query, item.wrapLabel.name, item.wrapLabel.text);
			} else if (item.kind == 6) {
				ScrollList list = item.scrollList;
				// A list with no items or an out-of-range selection is left out.
				if (list.items != null && list.selected < list.items.size())
					append(query, list.name, ((KeyValue) list.items.elementAt(list.selected)).value);
			} else if (item.kind == 3) {
				if (item.checkBox.checked)
					append(query, item.checkBox.name, "on");	// the page's value is not kept
			}
		}
		// Hidden fields follow the visible ones.
		for (int i = 0; i < params.size(); i++) {
			KeyValue param = (KeyValue) params.elementAt(i);
			append(query, param.key, param.value);
		}

		String[] request = new String[3];
		// Any method other than exactly "post" is sent as GET.
		if ("post".equals(method)) {
			request[0] = "1";
			request[1] = action;
			request[2] = query.toString();
		} else {
			request[0] = "0";
			// Joins with "&" when the action already has a query. Example: "a?x=1" plus "y=2"
			// gives "a?x=1&y=2".
			if (query.length() == 0)
				request[1] = action;
			else
				request[1] = action + (action.indexOf('?') == -1 ? "?" : "&") + query.toString();
			request[2] = null;
		}
		return request;
	}

	// Appends name=value, skipping fields without a name
	private static void append(StringBuffer query, String name, String value) {
		// Unnamed fields are dropped; a null value is sent as empty.
		if (name == null || name.length() == 0)
			return;
		if (query.length() > 0)
			query.append('&');
		query.append(encode(name)).append('=').append(encode(value == null ? "" : value));
	}

	// application/x-www-form-urlencoded, UTF-8
	private static String encode(String s) {
		byte[] data;
		try {
			data = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset.
			data = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			// Letters, digits and "-_.*" pass; space becomes "+"; every other byte becomes %XX.
			// Example: "a b&c" gives "a+b%26c".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '*') {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(c >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 0xf));
			}
		}
		return sb.toString();
	}
}
