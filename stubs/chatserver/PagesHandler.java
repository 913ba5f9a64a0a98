/*
 * Stand-in chat server (gateway): the web pages of the messages area, at http://gateway.chatservice.example/pages/
 * (the HTTP listener). The client fetches a page itself (GatewayConnection.fetchPage, for the page request 998)
 * and lays it out with HtmlPage, so pages are small plain HTML: title, paragraphs, bold.
 *
 *   mail?sid=SESSION   the mail of the user signed in with that session (203 entry 13; Open Mail, J26)
 *   profile?user=NAME  a user's profile (Contact Request: View User; a room's View User's Profile)
 *   notice?n=INDEX     a server notice or announcement shown as a page (packet 5, 203 entries 3/4; J29)
 */
package chatserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import chatserver.State.Mail;
import chatserver.State.Session;
import chatserver.State.User;

public final class PagesHandler implements HttpHandler {
	private final State state;

	public PagesHandler(State state) {
		this.state = state;
	}

	/** The address of a page, e.g. url("mail?sid=...") (port 80, as the client's own gateway URL). */
	public static String url(String page) {
		return "http://gateway.chatservice.example/pages/" + page;
	}

	public static String profileUrl(String username) {
		try {
			return url("profile?user=" + URLEncoder.encode(username, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), html;
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		synchronized (state) {
			State.log("http <- page " + exchange.getRequestURI());
			if (path.endsWith("/mail"))
				html = mail(state.session(q.get("sid")));
			else if (path.endsWith("/profile"))
				html = profile(state.user(q.get("user")));
			else if (path.endsWith("/notice") && q.containsKey("n") && q.get("n").matches("\\d{1,9}")
					&& Integer.parseInt(q.get("n")) < state.notices.size())
				html = page("mig33", "<p>" + escape(state.notices.get(Integer.parseInt(q.get("n")))) + "</p>");
			else
				html = page("Not found", "<p>There is no such page.</p>");
		}
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The user's mail, newest first; seen, it is read (503: the Mail row's count goes to 0). */
	private String mail(Session s) {
		if (s == null || s.user == null)
			return page("Mail", "<p>Your session has expired. Please log in again.</p>");
		List<Mail> box = state.mailOf(s.user);
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat when = new SimpleDateFormat("d MMM HH:mm");
		for (int i = box.size() - 1; i >= 0; i--) {
			Mail m = box.get(i);
			sb.append("<p><b>From ").append(escape(m.from)).append("</b> ").append(when.format(new Date(m.time)))
					.append("<br>").append(escape(m.text)).append("</p>\n");
			m.read = true;
		}
		s.push(new Packet(503).putInt(1, 0));
		return page("Mail (" + box.size() + ")", box.isEmpty() ? "<p>You have no mail.</p>" : sb.toString());
	}

	private String profile(User u) {
		if (u == null)
			return page("Profile", "<p>There is no such user.</p>");
		int presence = state.presenceOf(u);
		return page(u.name, "<p><b>" + escape(u.name) + "</b></p>\n<p>"
				+ (presence == State.ONLINE ? "Online" : presence == State.AWAY ? "Away"
						: presence == State.BUSY ? "Busy" : "Offline")
				+ "</p>\n<p>" + u.contacts.size() + " contacts, " + (u.activated ? "activated" : "not activated")
				+ "</p>");
	}

	private static String page(String title, String body) {
		return "<html>\n<head>\n<title>" + escape(title) + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}
}
