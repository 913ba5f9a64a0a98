/*
 * Stand-in chat server (gateway): the other IM networks, MSN, Yahoo! and AIM, which cannot be
 * had. It stands in for them plainly: it keeps each user's id and password on each network, signs a network in
 * when both are set (and refuses when they are not), and then lists the user's contacts on that network. A
 * network drops when the console (or a test) says so: "imdrop USER NETWORK" sends 207; a contact's presence on a
 * network changes when it says "impresence NETWORK ID PRESENCE". Requests as
 * unnamed.MessageDispatcher sends them, replies as its dispatch reads them:
 *
 *   905 the user's IM details                  -> 906: 15/16 MSN id/password, 18/19 Yahoo!, 21/22 AIM (set ones only)
 *   907 save them (the 906 entries, edited; a blank id removes that account and its contacts) -> 1 (and 207
 *       when the removed one was signed in)
 *   206 sign in (sendSetting): 1 network 2 MSN, 4 Yahoo!, 3 AIM -> 1, then 402 per contact on that network;
 *       0 when the id or the password is not set
 *   206 entry 3 0 (the user's "Show offline contacts" is off): the contacts offline on that network are left out
 *   302 sign out: 1 network                    -> 1, then 207
 *   207 (pushed) 1 network, 2 0 = signed out, 3 the text: the network dropped the user
 *   500 a message to a contact on a network: 1 type 4 MSN, 6 Yahoo!, 5 AIM, 4 the contact's id there, 8 the
 *       text -> 1, handed to the network (its console: "MSN to ID: TEXT"); 0 when not signed in to it.
 *       An IM contact writes back when the console says "im USER NETWORK FROM TEXT": that network's 500.
 * At login 203 entries 6 (MSN), 8 (Yahoo!), 7 (AIM) say 1 where the account is set up (an id is kept).
 */
package chatserver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import chatserver.State.Contact;
import chatserver.State.Session;
import chatserver.State.User;

public final class ImHandler {
	static final String[] NETWORKS = {"msn", "yahoo", "aim"}, NAMES = {"MSN", "Yahoo!", "AIM"};
	/** Per network: its code in 206, 207 and 302; its id entry in 906 / 907 (the password follows); in 203; in 405. */
	private static final int[] CODES = {2, 4, 3}, DETAILS = {15, 18, 21}, LOGIN = {6, 8, 7}, CONTACT = {14, 18, 16};
	/** Per network: its message type (500 entry 1). */
	private static final int[] TYPES = {4, 6, 5};

	private ImHandler() {
	}

	/** Answers 905, 907, 206, 302 and text messages to a network (false for any other request). */
	static boolean handle(Handler handler, State state, Packet req, Handler.Origin from, List<Packet> out) {
		int type = req.id == 500 ? indexOf(TYPES, req.number(1)) : -1;
		if (req.id != 905 && req.id != 907 && req.id != 206 && req.id != 302
				&& !(type != -1 && (!req.has(6) || req.number(6) == 1)))
			return false;
		Session s = from.session;
		if (s == null || s.user == null) {
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
			return true;
		}
		if (req.id == 905) {
			Packet r = Packet.reply(req, 906);
			for (int n = 0; n < 3; n++)
				if (account(state, s.user, n) != null)
					r.putString(DETAILS[n], account(state, s.user, n)[0]).putString(DETAILS[n] + 1, account(state, s.user, n)[1]);
			out.add(r);
		} else if (req.id == 907)
			save(state, req, s, out);
		else if (req.id == 500) {
			if (!signedIn(state, s).contains(NETWORKS[type]))
				out.add(Handler.error(req, "You are not signed in to " + NAMES[type] + "."));
			else {
				State.log(NAMES[type] + " to " + text(req, 4) + ": " + req.string(8));
				out.add(Packet.reply(req, 1));
			}
		} else {
			int n = indexOf(CODES, req.number(1));
			if (n == -1)
				out.add(Handler.error(req, "There is no such IM network."));
			else if (req.id == 302 && !signedIn(state, s).remove(NETWORKS[n]))
				out.add(Handler.error(req, "You are not signed in to " + NAMES[n] + "."));
			else if (req.id == 302) { // the client takes the network's contacts off its list on the 207
				out.add(Handler.success(req, "You have signed out of " + NAMES[n] + "."));
				out.add(Packet.reply(req, 207).putByte(1, CODES[n]).putByte(2, 0).putString(3, "You have signed out of " + NAMES[n] + "."));
			} else if (account(state, s.user, n) == null || account(state, s.user, n)[1].length() == 0)
				out.add(Handler.error(req, "Your " + NAMES[n] + (account(state, s.user, n) == null ? " account is not set up" : " password is not set")
						+ ": Other IM, " + NAMES[n] + ", Add/Edit IM."));
			else {
				signedIn(state, s).add(NETWORKS[n]);
				State.log(s.user.name + " signed in to " + NAMES[n] + " as " + account(state, s.user, n)[0]);
				out.add(Handler.success(req, "You have signed in to " + NAMES[n] + "."));
				for (Contact c : s.user.contacts)
					if (id(c, n) != null && (!Integer.valueOf(0).equals(req.number(3)) // 0: offline ones left out
							|| state.imPresence(NETWORKS[n], id(c, n)) != State.OFFLINE))
						out.add(handler.contactPacket(Packet.reply(req, 402), c));
			}
		}
		return true;
	}

	/**
	 * 907: per network whose id entry is there, an id saves the account with its password, a blank id removes it
	 * with its contacts (and signs it out: 207).
	 */
	private static void save(State state, Packet req, Session s, List<Packet> out) {
		out.add(Handler.success(req, "Your IM details have been saved."));
		for (int n = 0; n < 3; n++) {
			if (!req.has(DETAILS[n]))
				continue;
			if (text(req, DETAILS[n]).length() > 0)
				state.setImAccount(s.user, NETWORKS[n], text(req, DETAILS[n]), text(req, DETAILS[n] + 1));
			else if (state.imAccounts.remove(s.user.name.toLowerCase() + ":" + NETWORKS[n]) != null) { // its contacts go with it
				if (signedIn(state, s).remove(NETWORKS[n])) // the client takes them off its list
					out.add(Packet.reply(req, 207).putByte(1, CODES[n]).putByte(2, 0)
							.putString(3, "You have been signed out of " + NAMES[n] + ": your account was removed."));
				for (Iterator<Contact> it = s.user.contacts.iterator(); it.hasNext();) {
					Contact c = it.next();
					if (n == 0)
						c.msn = null;
					else if (n == 1)
						c.yahoo = null;
					else
						c.aim = null;
					if (c.username == null && c.mobile == null && c.msn == null && c.yahoo == null && c.aim == null)
						it.remove();
				}
			}
		}
	}

	/** 203 entry and value for each network: 1 where the user's account is set up (has an id), else 0. */
	static Packet loginEntries(State state, User u, Packet p) {
		for (int n = 0; n < 3; n++)
			p.putByte(LOGIN[n], account(state, u, n) != null ? 1 : 0);
		return p;
	}

	/** 405: an id on a network needs the user's account there. Null, or the refusal. */
	static String refuseContact(State state, User u, Packet req) {
		for (int n = 0; n < 3; n++)
			if (text(req, CONTACT[n]).length() > 0 && account(state, u, n) == null)
				return "Add your " + NAMES[n] + " account first: Other IM, " + NAMES[n] + ", Add/Edit IM.";
		return null;
	}

	/** The network drops a signed-in user (console "imdrop USER NETWORK"): 207. False when not signed in there. */
	public static boolean drop(State state, String user, String network) {
		synchronized (state) {
			int n = java.util.Arrays.asList(NETWORKS).indexOf(network.toLowerCase());
			Session s = state.sessionOf(state.user(user));
			if (n == -1 || s == null || !signedIn(state, s).remove(NETWORKS[n]))
				return false;
			State.log(NAMES[n] + " network dropped " + s.user.name);
			s.push(new Packet(207).putByte(1, CODES[n]).putByte(2, 0)
					.putString(3, "You have been signed out of " + NAMES[n] + ": the network closed the connection."));
			return true;
		}
	}

	/**
	 * A contact on a network (from, its id there) writes to a user signed in to it (console "im USER NETWORK FROM
	 * TEXT"): 500 of that network, 5 the user's contact id of from where it is a contact. False when not signed in.
	 */
	public static boolean receive(State state, String user, String network, String from, String text) {
		synchronized (state) {
			int n = java.util.Arrays.asList(NETWORKS).indexOf(network.toLowerCase());
			Session s = state.sessionOf(state.user(user));
			if (n == -1 || s == null || !signedIn(state, s).contains(NETWORKS[n]))
				return false;
			Packet p = new Packet(500).putByte(1, TYPES[n]).putString(2, from).putByte(3, 1).putString(4, s.user.name);
			for (Contact c : s.user.contacts)
				if (from.equalsIgnoreCase(id(c, n))) {
					p.putInt(5, c.id);
					break;
				}
			s.push(p.putShort(6, 1).putString(8, text));
			return true;
		}
	}

	/**
	 * Console lines of this area (NETWORK msn, yahoo or aim): "imdrop USER NETWORK", "im USER NETWORK FROM TEXT",
	 * "impresence NETWORK ID PRESENCE" (1 online, 3 busy, 4 away, 99 offline); false for any other line.
	 */
	static boolean console(State state, String line) {
		String[] w = line.split(" +", 5);
		if (w.length == 4 && w[0].equals("impresence") && w[3].matches("1|3|4|99")
				&& java.util.Arrays.asList(NETWORKS).contains(w[1].toLowerCase()))
			state.setImPresence(w[1].toLowerCase(), w[2], Integer.parseInt(w[3]));
		else if (w.length == 3 && w[0].equals("imdrop")) {
			if (!drop(state, w[1], w[2]))
				State.log(w[1] + " is not signed in to " + w[2] + " (msn, yahoo or aim)");
		} else if (w.length == 5 && w[0].equals("im")) {
			if (!receive(state, w[1], w[2], w[3], w[4]))
				State.log(w[1] + " is not signed in to " + w[2] + " (msn, yahoo or aim)");
		} else
			return false;
		return true;
	}

	/** {id, password} of the user's account on network n, or null. */
	private static String[] account(State state, User u, int n) {
		return state.imAccounts.get(u.name.toLowerCase() + ":" + NETWORKS[n]);
	}

	private static Set<String> signedIn(State state, Session s) {
		if (!state.imSignedIn.containsKey(s))
			state.imSignedIn.put(s, new HashSet<String>());
		return state.imSignedIn.get(s);
	}

	/** The network whose code (206, 302) or message type (500) is this, or -1. */
	private static int indexOf(int[] codes, Integer code) {
		for (int n = 0; n < 3; n++)
			if (code != null && code == codes[n])
				return n;
		return -1;
	}

	private static String id(Contact c, int n) {
		return n == 0 ? c.msn : n == 1 ? c.yahoo : c.aim;
	}

	private static String text(Packet req, int entry) {
		return req.string(entry) == null ? "" : req.string(entry).trim();
	}
}
