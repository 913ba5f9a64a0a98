/*
 * Stand-in chat server (gateway): the web pages, at http://gateway.chatservice.example/pages/ (the HTTP
 * listener), and the page requests 910 (types 1-5) that give their addresses. The client fetches a page itself
 * (GatewayConnection.fetchPage, for the page request 998) and lays it out with HtmlPage, so pages are small
 * HTML as HtmlPage.layout reads it: title, p, br, b, a href, img (width and height given), form, input text /
 * password / hidden / checkbox / submit, select / option, textarea, tag type; every attribute in double quotes.
 * A user's own pages carry the user's key in their address (the client keeps the addresses 910 gave for the
 * run of the MIDlet, so a key stands for every login; the session's id reaches only the gateway's host).
 *
 *   mail?sid=SESSION     the mail of the user signed in with that session (203 entry 13; Open Mail)
 *   profile?user=NAME    a user's profile (View Profile 910/2, Contact Request: View User, a room's View User's
 *                        Profile); with &key=KEY (My Profile 910/3) a form that changes it (POST)
 *   scrapbook?user=NAME  the user's photos (My Scrapbook 910/1); with &key=KEY an upload tag (an answer to
 *                        the upload 504 can point to ownUrl(state, user, "scrapbook"))
 *   account?user=NAME&key=KEY  the user's account (My Account 910/4), a form that changes the password (POST)
 *   community?q=TEXT     users and chat rooms, a search form (GET) (mig33 Community 910/5)
 *   notice?n=INDEX       a server notice or announcement shown as a page (packet 5, 203 entries 3/4)
 *   photo/ID.jpg         a photo of State.photos; avatar/NAME.png a picture made for the user (javax.imageio)
 *
 * A received file (502) comes from the console: "file USER URL TEXT" offers USER the page at URL.
 */
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import chatserver.State.Mail;
import chatserver.State.Photo;
import chatserver.State.Profile;
import chatserver.State.Room;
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
		return url("profile?user=" + encode(username));
	}

	public static String scrapbookUrl(String username) {
		return url("scrapbook?user=" + encode(username));
	}

	/** The address of one of the user's own pages, "profile", "scrapbook" or "account": with the user's key. */
	public static String ownUrl(State state, User u, String page) {
		return url(page + "?user=" + encode(u.name) + "&key=" + state.profileOf(u).key);
	}

	/** 910 (sendByteText) types 1-5: 1 the page's type, 2 the user (type 2) -> 1 with 1 the page's address. */
	static boolean handle(State state, Packet req, Handler.Origin from, List<Packet> out) {
		Integer type = req.number(1);
		if (req.id != 910 || type == null || type < 1 || type > 5)
			return false;
		User u = from.session != null ? from.session.user : null, other = state.user(trim(req.string(2)));
		if (u == null)
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
		else if (type == 2 && other == null)
			out.add(Handler.error(req, "There is no mig33 user called " + trim(req.string(2)) + "."));
		else
			out.add(Handler.success(req, type == 2 ? profileUrl(other.name) : type == 5 ? url("community")
					: ownUrl(state, u, type == 1 ? "scrapbook" : type == 3 ? "profile" : "account")));
		return true;
	}

	/** A received file (502): 4 the text of the "File Received" dialog, 5 the page it opens. False if not signed in. */
	public static boolean sendFile(State state, String username, String pageUrl, String text) {
		synchronized (state) {
			User u = state.user(username);
			Session s = u == null ? null : state.sessionOf(u);
			if (s != null)
				s.push(new Packet(502).putString(4, text).putString(5, pageUrl));
			return s != null;
		}
	}

	/** Console lines of this area ("file USER URL TEXT"); false for any other line. */
	static boolean console(State state, String line) {
		String[] w = line.split(" +", 4);
		if (w.length < 4 || !w[0].equals("file"))
			return false;
		if (!sendFile(state, w[1], w[2], w[3]))
			State.log("file: " + w[1] + " is not signed in");
		return true;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), html = null, type = "text/html; charset=utf-8";
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		// a form posted (the client's GET has an empty body, and MicroEmulator sends it as a POST)
		String form = new String(GatewayServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		boolean post = form.length() > 0;
		q.putAll(query(form));
		byte[] body = null;
		synchronized (state) {
			State.log("http <- page " + exchange.getRequestURI() + (post ? " " + q : ""));
			User u = state.user(q.get("user"));
			boolean own = u != null && state.profileOf(u).key.equals(q.get("key"));
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.matches(".*/photo/\\d{1,9}\\.jpg")) {
				int id = Integer.parseInt(name.substring(0, name.length() - 4));
				for (Photo p : state.photos)
					body = p.id == id ? p.jpeg : body;
				type = "image/jpeg";
			} else if (path.matches(".*/avatar/[^/]+\\.png")) { // an image or nothing (404): the client takes it for one
				User a = state.user(name.substring(0, name.length() - 4));
				body = a != null ? avatar(a.name) : null;
				type = "image/png";
			} else if (path.endsWith("/mail"))
				html = mail(state.session(q.get("sid")));
			else if (path.endsWith("/profile"))
				html = profile(u, own, post ? q : null);
			else if (path.endsWith("/scrapbook"))
				html = scrapbook(u, own);
			else if (path.endsWith("/account"))
				html = account(own ? u : null, post ? q : null);
			else if (path.endsWith("/community"))
				html = community(trim(q.get("q")));
			else if (path.endsWith("/notice") && q.containsKey("n") && q.get("n").matches("\\d{1,9}")
					&& Integer.parseInt(q.get("n")) < state.notices.size())
				html = page("mig33", "<p>" + escape(state.notices.get(Integer.parseInt(q.get("n")))) + "</p>");
			else
				html = page("Not found", "<p>There is no such page.</p>");
		}
		if (html != null)
			body = html.getBytes(StandardCharsets.UTF_8);
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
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

	/** A user's profile; the user's own has the form that changes it (posted: its fields). */
	private String profile(User u, boolean own, Map<String, String> form) {
		if (u == null)
			return page("Profile", "<p>There is no such user.</p>");
		Profile p = state.profileOf(u);
		String saved = "";
		if (form != null && !own)
			saved = "<p><b>You can only change your own profile.</b></p>\n";
		else if (form != null) {
			p.realName = trim(form.get("realname"));
			p.gender = trim(form.get("gender"));
			p.about = trim(form.get("about"));
			p.showMobile = form.containsKey("showmobile");
			saved = "<p><b>Your profile has been saved.</b></p>\n";
		}
		int presence = state.presenceOf(u);
		StringBuilder sb = new StringBuilder(saved).append("<p><img src=\"").append(url("avatar/" + u.name.toLowerCase()))
				.append(".png\" width=\"32\" height=\"32\"></p>\n<p><b>").append(escape(u.name)).append("</b> ")
				.append(presence == State.ONLINE ? "Online" : presence == State.AWAY ? "Away"
						: presence == State.BUSY ? "Busy" : "Offline")
				.append("</p>\n<p>").append(u.contacts.size()).append(" contacts, ").append(state.photosOf(u).size())
				.append(state.photosOf(u).size() == 1 ? " photo, " : " photos, ").append(u.activated ? "activated" : "not activated").append("</p>\n");
		if (!own && ((p.realName + p.gender + p.about).length() > 0 || p.showMobile)) {
			sb.append("<p>");
			if (p.realName.length() > 0)
				sb.append("Name: ").append(escape(p.realName)).append("<br>\n");
			if (p.gender.length() > 0)
				sb.append("Gender: ").append(p.gender.equals("F") ? "Female" : "Male").append("<br>\n");
			if (p.showMobile)
				sb.append("Mobile: ").append(escape(u.mobile)).append("<br>\n");
			if (p.about.length() > 0)
				sb.append("About: ").append(escape(p.about)).append("<br>\n");
			sb.append("</p>\n");
		} else if (own) {
			sb.append("<form method=\"post\" action=\"").append(url("profile?key=" + p.key)).append("\">\n")
					.append("<input type=\"hidden\" name=\"user\" value=\"").append(field(u.name)).append("\">\n")
					.append("<p>Name:<br>\n<input type=\"text\" name=\"realname\" value=\"").append(field(p.realName))
					.append("\" alt=\"Name\" size=\"10\"></p>\n<p>Gender:<br>\n<select name=\"gender\">\n");
			String[][] genders = {{"", "Not telling"}, {"F", "Female"}, {"M", "Male"}};
			for (String[] g : genders)
				sb.append("<option value=\"").append(g[0]).append(p.gender.equals(g[0]) ? "\" selected>" : "\">")
						.append(g[1]).append("</option>\n");
			sb.append("</select></p>\n<p>About me:</p>\n<textarea name=\"about\" rows=\"3\" cols=\"10\" alt=\"About me\">")
					.append(field(p.about)).append("</textarea>\n<p><input type=\"checkbox\" name=\"showmobile\"")
					.append(p.showMobile ? " checked" : "").append("> Show my mobile number</p>\n")
					.append("<p><input type=\"submit\" value=\"Save\"></p>\n</form>\n");
		}
		sb.append("<p><a href=\"").append(own ? ownUrl(state, u, "scrapbook") : scrapbookUrl(u.name))
				.append("\">Scrapbook</a></p>");
		return page(own ? "My Profile" : u.name, sb.toString());
	}

	/** The user's photos (those a picture can be read from, with their size); for the owner an upload tag. */
	private String scrapbook(User u, boolean own) {
		if (u == null)
			return page("Scrapbook", "<p>There is no such user.</p>");
		StringBuilder sb = new StringBuilder();
		List<Photo> photos = state.photosOf(u);
		for (Photo p : photos)
			if (image(p) != null)
				sb.append("<p>").append(image(p)).append("</p>\n");
		if (photos.isEmpty())
			sb.append("<p>").append(own ? "You have" : escape(u.name) + " has").append(" no photos yet.</p>\n");
		if (own)
			sb.append("<p><tag type=\"3\">Upload Photos</tag></p>\n");
		sb.append("<p><a href=\"").append(own ? ownUrl(state, u, "profile") : profileUrl(u.name)).append("\">")
				.append(own ? "My Profile" : "Profile").append("</a></p>");
		return page(own ? "My Scrapbook" : u.name + "'s Scrapbook", sb.toString());
	}

	/** The user's account (null: not the user's own key); posted: the password change (old, new). */
	private String account(User me, Map<String, String> form) {
		if (me == null)
			return page("My Account", "<p>Please open My Account from the menu.</p>");
		String done = "";
		if (form != null) {
			String old = form.get("old"), now = trim(form.get("new"));
			done = !me.password.equals(old) ? "The current password is not correct."
					: now.length() < 3 ? "The new password must have at least 3 characters." : "Your password has been changed.";
			if (done.startsWith("Your"))
				me.password = now;
			done = "<p><b>" + done + "</b></p>\n";
		}
		return page("My Account", done + "<p>Username: " + escape(me.name) + "<br>\nMobile: " + escape(me.mobile)
				+ "<br>\nAccount: " + (me.activated ? "activated" : "not activated") + "<br>\nCurrency: "
				+ escape(me.currency) + "</p>\n<p><b>Change password</b></p>\n<form method=\"post\" action=\""
				+ ownUrl(state, me, "account") + "\">\n<p>Current password:"
				+ "<br>\n<input type=\"password\" name=\"old\" alt=\"Current password\" size=\"7\"></p>\n<p>New password:"
				+ "<br>\n<input type=\"password\" name=\"new\" "
				+ "alt=\"New password\" size=\"7\"></p>\n<p><input type=\"submit\" value=\"Change\"></p>\n</form>");
	}

	/** Users and chat rooms whose names have the text searched for (all when none). */
	private String community(String find) {
		StringBuilder users = new StringBuilder(), rooms = new StringBuilder();
		int n = 0, m = 0;
		for (User u : state.users())
			if (u.name.toLowerCase().contains(find.toLowerCase()) && n++ < 20)
				users.append("<a href=\"").append(profileUrl(u.name)).append("\">").append(escape(u.name))
						.append("</a> ").append(state.presenceOf(u) == State.OFFLINE ? "" : "(online)").append("<br>\n");
		for (Room r : state.rooms.values())
			if (r.name.toLowerCase().contains(find.toLowerCase()) && m++ < 20)
				rooms.append(escape(r.name)).append(" (").append(state.present(r.members).size()).append('/')
						.append(r.capacity).append(")<br>\n");
		return page("mig33 Community", "<form method=\"get\" action=\"" + url("community") + "\">\n<p>Find people "
				+ "and rooms:<br>\n<input type=\"text\" name=\"q\" value=\"" + field(find) + "\" alt=\"Find\" size=\"7\">"
				+ "</p>\n<p><input type=\"submit\" value=\"Find\"></p>\n</form>\n<p><b>People (" + n + ")</b><br>\n" + users
				+ "</p>\n<p><b>Chat rooms (" + m + ")</b><br>\n" + rooms + "</p>");
	}

	/** A 32x32 picture of a person on a colour of the user's own. */
	static byte[] avatar(String name) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.toLowerCase().hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.WHITE);
		g.fillOval(10, 4, 12, 12);
		g.fillOval(4, 18, 24, 24);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A photo as an img with its size (the client lays a page out before its images come); null if it is no picture. */
	static String image(Photo p) {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new ByteArrayInputStream(p.jpeg));
		} catch (IOException e) {
		}
		return img == null ? null : "<img src=\"" + url("photo/" + p.id + ".jpg") + "\" width=\"" + img.getWidth()
				+ "\" height=\"" + img.getHeight() + "\">";
	}

	static String page(String title, String body) {
		return "<html>\n<head>\n<title>" + escape(title) + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A form field's value as HtmlPage takes it: as written, without the characters that end a tag or attribute. */
	private static String field(String s) {
		return s.replaceAll("[<>\"\r\n]", " ");
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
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
