/*
 * Stand-in chat server (gateway): the protocol. One request packet in, the reply packets out, computed from
 * the request and the State. Same for TCP and HTTP; the transport only says which session the request is in.
 * Packet ids, entries and texts follow what unnamed.MessageDispatcher sends (send* methods) and reads
 * (dispatch): replies echo the request's flags, 1 = success (text in 1), 0 = error (text in 2).
 * Implemented: ping, registration, login, activation, forgot details, logout and the contact list at login.
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;

import chatserver.State.Contact;
import chatserver.State.Group;
import chatserver.State.Session;
import chatserver.State.User;

public final class Handler {
	/** Where a request came from: its session (null before 200, or an unknown HTTP session id) and TCP link. */
	public static final class Origin {
		public Session session;
		final TcpLink link; // null for HTTP

		public Origin(Session session, TcpLink link) {
			this.session = session;
			this.link = link;
		}
	}

	private final State state;

	public Handler(State state) {
		this.state = state;
	}

	public List<Packet> handle(Packet req, Origin from) {
		synchronized (state) {
			List<Packet> out = new ArrayList<Packet>();
			if (from.session != null)
				from.session.lastFlags = req.flags;
			switch (req.id) {
			case 2: // ping (the connection test; also the client's keep-alive) -> 3
				out.add(Packet.reply(req, 3));
				break;
			case 100:
				register(req, out);
				break;
			case 200:
				loginStart(req, from, out);
				break;
			case 202:
				loginHash(req, from, out);
				break;
			case 204:
				if (loggedIn(req, from, out))
					activate(req, from.session.user, out);
				break;
			case 205:
				if (loggedIn(req, from, out))
					resendCode(req, from.session.user, out);
				break;
			case 300: // logout: the client ends whatever comes back
				if (from.session != null)
					state.endSession(from.session, "logout");
				from.session = null;
				out.add(success(req, "You have been logged out."));
				break;
			case 400:
				if (loggedIn(req, from, out))
					contactList(req, from.session.user, out);
				break;
			case 904:
				forgotDetails(req, out);
				break;
			case 7: // Help? of Registration (5) -> 6, a popup; the other screens' Help? are their areas'
				if (Integer.valueOf(5).equals(req.number(1))) {
					out.add(Packet.reply(req, 6).putString(1, "Username: 3 to 20 letters, digits, '.', '-' or '_', starting "
							+ "with a letter.\nMobile Number: with the country code (e.g. 61 for Australia). Your activation "
							+ "code is sent to it by SMS.\nYou must agree to the terms and conditions."));
					break;
				}
				// fall through
			default:
				if (ContactsHandler.handle(this, state, req, from, out)) break;
				if (ChatHandler.handle(state, req, from, out)) break;
				if (ImHandler.handle(this, state, req, from, out)) break;
				if (RoomsHandler.handle(state, req, from, out))
					break;
				if (PagesHandler.handle(state, req, from, out)) break;
				if (PhotosHandler.handle(state, req, from, out)) break;
				out.add(error(req, "This server does not handle request " + req.id + " yet."));
				break;
			}
			return out;
		}
	}

	static Packet success(Packet req, String text) {
		return Packet.reply(req, 1).putString(1, text);
	}

	static Packet error(Packet req, String text) {
		return Packet.reply(req, 0).putString(2, text);
	}

	private boolean loggedIn(Packet req, Origin from, List<Packet> out) {
		if (from.session != null && from.session.user != null)
			return true;
		out.add(error(req, "You are not logged in. Please log in again."));
		return false;
	}

	/** 100 (MessageDispatcher.sendMessage, ChatCanvas registration form): 2 username, 3 password, 4 mobile. */
	private void register(Packet req, List<Packet> out) {
		String name = trim(req.string(2)), password = req.string(3), mobile = trim(req.string(4));
		if (name.length() == 0)
			out.add(error(req, "Username is required."));
		else if (!name.matches("[A-Za-z][A-Za-z0-9._-]{2,19}"))
			out.add(error(req, "Username must be 3 to 20 letters, digits, '.', '-' or '_', starting with a letter."));
		else if (password == null || password.length() == 0)
			out.add(error(req, "Password is required."));
		else if (!mobile.matches("\\+?[0-9]{6,15}"))
			out.add(error(req, "Please enter a valid mobile number."));
		else if (state.user(name) != null)
			out.add(error(req, "The username " + name + " is already taken."));
		else {
			User u = state.register(name, password, mobile);
			state.newActivationCode(u);
			out.add(success(req, "Thank you for registering, " + name + ". Your activation code has been sent by SMS to "
					+ mobile + "."));
		}
	}

	/** 200 (sendLogin): 5 username -> 201 with 1 the challenge and 2 the session id. */
	private void loginStart(Packet req, Origin from, List<Packet> out) {
		String name = trim(req.string(5));
		if (name.length() == 0) {
			out.add(error(req, "Username is required."));
			return;
		}
		if (from.session != null)
			state.endSession(from.session, "new login on the same connection");
		// unknown users get a challenge too: the answer to 202 says the login failed, as for a wrong password
		from.session = state.newSession(name, from.link);
		from.session.lastFlags = req.flags;
		out.add(Packet.reply(req, 201).putString(1, from.session.challenge).putString(2, from.session.id));
	}

	/**
	 * The hash the client sends in 202 entry 1: on 201 it calls sendHashedRequest(credentials[1] = password,
	 * challenge), which sends (challenge + password.toLowerCase()).hashCode().
	 */
	public static int loginHash(String challenge, String password) {
		return (challenge + password.toLowerCase()).hashCode();
	}

	/** 202: 1 the hash -> 203 (the fields read in MessageDispatcher.dispatch, case 203), or 0. */
	private void loginHash(Packet req, Origin from, List<Packet> out) {
		Session s = from.session;
		if (s == null || s.user != null) {
			out.add(error(req, "Please log in again."));
			return;
		}
		User u = state.user(s.loginName);
		Integer hash = req.number(1);
		if (u == null || hash == null || hash != loginHash(s.challenge, u.password)) {
			state.endSession(s, "wrong username or password");
			from.session = null;
			out.add(error(req, "Incorrect username or password."));
			return;
		}
		Session older = state.sessionOf(u);
		if (older != null) { // one login per user: the newer one wins
			state.endSession(older, "logged in again elsewhere");
			if (older.link != null && older.link != from.link)
				older.link.close();
		}
		s.user = u;
		s.presence = State.ONLINE;
		Packet r = Packet.reply(req, 203)
				.putString(1, u.mobile) // ChatCanvas.callerNumber
				.putByte(2, u.activated ? 1 : 0) // 0: the activation screen (41) follows
				.putString(11, u.currency); // "Amount (<11>)" on the call screens
		ImHandler.loginEntries(state, u, r); // 6 MSN, 7 AIM, 8 Yahoo! accounts: 0 none, 1 set up, 2 signed in
		if (state.mailEnabled) // 13/14: the mail page, the unread count
			r.putString(13, PagesHandler.url("mail?sid=" + s.id)).putInt(14, state.unreadMail(u));
		if (state.announcement != null)
			r.putString(3, state.announcement).putByte(4, state.announcementType);
		out.add(r);
		state.signedIn(s); // its watchers see it online, it gets the contact requests waiting
	}

	/** 400 -> 401 per group (1 id, 2 name), 402 per contact, 403 at the end. */
	private void contactList(Packet req, User u, List<Packet> out) {
		for (Group g : u.groups)
			out.add(Packet.reply(req, 401).putInt(1, g.id).putString(2, g.name));
		for (Contact c : u.contacts)
			if (c.username != null || c.mobile != null) // one known only on an IM network comes with its sign-in (206)
				out.add(contactPacket(Packet.reply(req, 402), c));
		out.add(Packet.reply(req, 403));
	}

	/**
	 * 402 (dispatch case 402; the same entries as the client's 407 update, sendUpdateContact): 1 contact id,
	 * 2 group id, 3 display name, 8 mobile, 12 mig33 username + 13 its presence, 14 MSN + 15, 18 Yahoo! + 19,
	 * 16 AIM + 17. A presence of 99 shows as offline.
	 */
	Packet contactPacket(Packet p, Contact c) {
		p.putInt(1, c.id).putInt(2, c.groupId);
		if (c.displayName != null)
			p.putString(3, c.displayName);
		if (c.mobile != null)
			p.putString(8, c.mobile);
		if (c.username != null)
			p.putString(12, c.username).putByte(13, state.presenceOf(state.user(c.username)));
		if (c.msn != null)
			p.putString(14, c.msn).putByte(15, state.imPresence("msn", c.msn));
		if (c.yahoo != null)
			p.putString(18, c.yahoo).putByte(19, state.imPresence("yahoo", c.yahoo));
		if (c.aim != null)
			p.putString(16, c.aim).putByte(17, state.imPresence("aim", c.aim));
		return p;
	}

	/** 204 (ChatCanvas activation screen 41): 1 the code. */
	private void activate(Packet req, User u, List<Packet> out) {
		String code = trim(req.string(1));
		if (u.activated)
			out.add(success(req, "Your account is already activated."));
		else if (!code.equals(u.activationCode))
			out.add(error(req, "The activation code is not correct."));
		else {
			u.activated = true;
			u.activationCode = null;
			out.add(success(req, "Your account has been activated."));
		}
	}

	/** 205 (Resend Code, screen 40): 1 the mobile number, which may be a corrected one; a new code by SMS. */
	private void resendCode(Packet req, User u, List<Packet> out) {
		String mobile = trim(req.string(1));
		if (u.activated)
			out.add(error(req, "Your account is already activated."));
		else if (!mobile.matches("\\+?[0-9]{6,15}"))
			out.add(error(req, "Please enter a valid mobile number."));
		else {
			u.mobile = mobile;
			state.newActivationCode(u);
			out.add(success(req, "A new activation code has been sent by SMS to " + mobile + "."));
		}
	}

	/** 904 (Forgot Details, sendText): 2 the mobile number; the login details go out by SMS. */
	private void forgotDetails(Packet req, List<Packet> out) {
		String mobile = trim(req.string(2));
		List<User> found = state.usersWithMobile(mobile);
		if (mobile.length() == 0)
			out.add(error(req, "Mobile Number is required."));
		else if (found.isEmpty())
			out.add(error(req, "No mig33 account is registered with the mobile number " + mobile + "."));
		else {
			for (User u : found)
				state.sms(mobile, "Your mig33 username is " + u.name + " and your password is " + u.password);
			out.add(success(req, "Your login details have been sent by SMS to " + mobile + "."));
		}
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
