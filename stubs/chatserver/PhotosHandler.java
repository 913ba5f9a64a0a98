/*
 * Stand-in chat server (gateway): photos. 910 type 6 answers the address of the user's photo
 * picker page (From Scrapbook); 504 keeps an uploaded photo in the user's scrapbook (State.addPhoto) and answers
 * the scrapbook page (PagesHandler). A photo sent in a private chat, 500 with 6 = 2 (8 the picture, kept in the
 * sender's scrapbook) or 6 = 5 (8 the id of one of the sender's photos), reaches the recipient as a received
 * file: 502 with 4 the text of the "File Received" dialog and 5 the page of the photo, unless the recipient has
 * blocked the sender (417). So does one sent in a chat room or group chat, to each other member (RoomsHandler).
 *
 *   photos?user=NAME  the user's photos, each in a photo tag (type 2, its id) that the client sends into the chat
 *   photos?id=ID      one photo: the page a received photo opens
 */
package chatserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import chatserver.State.Photo;
import chatserver.State.User;

public final class PhotosHandler implements HttpHandler {
	private final State state;

	public PhotosHandler(State state) {
		this.state = state;
	}

	/** Handles the requests of this area: true when it did (the replies are in out). */
	static boolean handle(State state, Packet req, Handler.Origin from, List<Packet> out) {
		boolean mine = req.id == 504 || req.id == 910 && Integer.valueOf(6).equals(req.number(1))
				|| req.id == 500 && Integer.valueOf(1).equals(req.number(1)) && (!req.has(3) || req.number(3) <= 1)
						&& req.has(6) && (req.number(6) == 2 || req.number(6) == 5);
		if (!mine)
			return false;
		User u = from.session != null ? from.session.user : null;
		if (u == null)
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
		else if (req.id == 910)
			out.add(Packet.reply(req, 1).putString(1, PagesHandler.url("photos?user=" + PagesHandler.encode(u.name))));
		else if (req.id == 504 && (req.bytes(2) == null || req.bytes(2).length == 0))
			out.add(Handler.error(req, "There is no photo to upload."));
		else if (req.id == 504) {
			state.addPhoto(u, req.bytes(2));
			out.add(Packet.reply(req, 1).putString(1, PagesHandler.ownUrl(state, u, "scrapbook")));
		} else
			send(state, req, u, out);
		return true;
	}

	/** The photo of a 500 from u: 6 = 2 a picture in 8 (kept in u's scrapbook), 6 = 5 the id of one of u's photos in 8; or null. */
	static Photo photo(State state, Packet req, User u) {
		Photo photo = null;
		if (req.number(6) == 2 && req.bytes(8) != null && req.bytes(8).length > 0)
			photo = state.addPhoto(u, req.bytes(8));
		else if (req.number(6) == 5)
			for (Photo p : state.photosOf(u))
				if (String.valueOf(p.id).equals(req.string(8)))
					photo = p;
		return photo;
	}

	/** The photo reaches the user named to as a received file (502) with its page. */
	static void offer(State state, Photo photo, User from, String to) {
		PagesHandler.sendFile(state, to, PagesHandler.url("photos?id=" + photo.id), from.name + " has sent you a photo. View it now?");
	}

	/** 500 (sendMessageEnvelope): 4 the recipient, 6 = 2 a picture in 8, 6 = 5 a photo id in 8. */
	private static void send(State state, Packet req, User u, List<Packet> out) {
		User to = state.user(req.string(4) == null ? "" : req.string(4).trim());
		Photo photo = photo(state, req, u);
		if (photo == null)
			out.add(Handler.error(req, "There is no such photo."));
		else if (to == null)
			out.add(Handler.error(req, "There is no mig33 user called " + req.string(4) + "."));
		else if (state.isBlocked(to, u))
			out.add(Handler.error(req, to.name + " does not accept your messages. Your message was not delivered."));
		else if (state.presenceOf(to) == State.OFFLINE)
			out.add(Handler.error(req, to.name + " is offline. Your photo was not delivered."));
		else {
			offer(state, photo, u, to.name);
			out.add(Packet.reply(req, 1));
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery(), html;
		String user = query != null && query.startsWith("user=") ? URLDecoder.decode(query.substring(5), "UTF-8") : null;
		synchronized (state) {
			State.log("http <- page " + exchange.getRequestURI());
			User u = user == null ? null : state.user(user);
			StringBuilder body = new StringBuilder();
			if (u != null) {
				for (Photo p : state.photosOf(u))
					if (PagesHandler.image(p) != null)
						body.append("<p><tag id=\"").append(p.id).append("\" type=\"2\">").append(PagesHandler.image(p)).append("</tag></p>\n");
				html = PagesHandler.page("My Photos", body.length() == 0 ? "<p>There are no photos in your scrapbook.</p>"
						: "<p>Select a photo to send:</p>\n" + body);
			} else {
				Photo photo = null;
				for (Photo p : state.photos)
					if (query != null && query.equals("id=" + p.id))
						photo = p;
				html = photo == null || PagesHandler.image(photo) == null ? PagesHandler.page("Photo", "<p>There is no such photo.</p>")
						: PagesHandler.page("Photo from " + photo.owner, "<p>" + PagesHandler.image(photo) + "</p>");
			}
		}
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
