/*
 * Stand-in chat server (gateway): private chat and messages. A message (500) to a mig33 user
 * is handed to that user's session as a 500, unless that user has blocked the sender (417); mail (500 type 9)
 * waits in the recipient's mailbox for the mail page (PagesHandler). The telephone network is the console:
 * SMS (500 type 2) and invitations (900) are written as "SMS to ...", calls (800) as "CALL ...". Server
 * notices (5) and login announcements come from the console (GatewayServer: "notice TEXT", "notice-page TEXT",
 * "announce TEXT", "announce-page TEXT").
 * A 500 to a chat room or group chat (entry 3 above 1), to an IM network (entry 1 4/5/6) or carrying a photo
 * (entry 6 not 1) is left to the handlers of those areas.
 */
package chatserver;

import java.util.List;

import chatserver.State.Contact;
import chatserver.State.Session;
import chatserver.State.User;

public final class ChatHandler {
	private ChatHandler() {
	}

	/** Handles the requests of this area: true when it did (the replies are in out). */
	static boolean handle(State state, Packet req, Handler.Origin from, List<Packet> out) {
		boolean mine = req.id == 800 || req.id == 900
				|| req.id == 7 && Integer.valueOf(4).equals(req.number(1)) // Make Call's Help?
				|| req.id == 500 && String.valueOf(req.number(1)).matches("1|2|9") // mig33, SMS, mail
						&& (!req.has(3) || req.number(3) <= 1) && (!req.has(6) || req.number(6) == 1);
		if (!mine)
			return false;
		User u = from.session != null ? from.session.user : null;
		if (u == null) {
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
			return true;
		}
		if (req.id == 500)
			message(state, req, u, out);
		else if (req.id == 800)
			call(req, u, out);
		else if (req.id == 900)
			invite(state, req, u, out);
		else
			out.add(Packet.reply(req, 6).putString(1, "Make Call: mig33 rings you on the Origin Number first, then "
					+ "connects you to the Destination Number. Numbers start with the country code (e.g. 61 for "
					+ "Australia). You pay the call rate in " + u.currency + ", shown before the call is made."));
		return true;
	}

	/**
	 * 500 (MessageDispatcher.sendMessageEnvelope): 1 type (1 mig33, 2 SMS, 9 mail),
	 * 2 sender (the mobile number for SMS), 3 destination kind (1 private), 4 recipient, 5 the sender's contact
	 * id of the recipient, 6 content (1 text), 8 the text.
	 */
	private static void message(State state, Packet req, User u, List<Packet> out) {
		int type = req.number(1);
		String to = req.string(4) == null ? "" : req.string(4).trim(), text = req.string(8);
		User user = state.user(to);
		if (type == 2) {
			if (!u.activated)
				out.add(Handler.error(req, "You need to activate your account first."));
			else if (!to.matches("\\+?[0-9]{6,15}"))
				out.add(Handler.error(req, "Please enter a valid mobile number."));
			else {
				state.sms(to, text + " (from " + u.name + " on mig33, " + u.mobile + ")");
				out.add(Handler.success(req, "Your SMS has been sent."));
			}
		} else if (user == null)
			out.add(Handler.error(req, "There is no mig33 user called " + to + "."));
		else if (state.isBlocked(user, u))
			out.add(Handler.error(req, user.name + " does not accept your messages. Your message was not delivered."));
		else if (type == 9) {
			if (!state.mailEnabled) {
				out.add(Handler.error(req, "Mail is not available."));
				return;
			}
			state.addMail(user, u.name, text);
			Session s = state.sessionOf(user);
			if (s != null && s.user != null)
				s.push(new Packet(503).putInt(1, state.unreadMail(user)));
			out.add(Handler.success(req, "Your mail to " + user.name + " has been sent."));
		} else if (state.presenceOf(user) == State.OFFLINE)
			out.add(Handler.error(req, user.name + " is offline. Your message was not delivered."));
		else {
			// the client opens the tab of its contact with this id (ChatManager.addMessage), else one by name
			Packet p = new Packet(500).putByte(1, 1).putString(2, u.name).putByte(3, 1).putString(4, user.name);
			for (Contact c : user.contacts)
				if (u.name.equalsIgnoreCase(c.username)) {
					p.putInt(5, c.id);
					break;
				}
			state.sessionOf(user).push(p.putShort(6, 1).putString(8, text));
			out.add(Packet.reply(req, 1));
		}
	}

	/**
	 * 800 (sendCallRequest), 4 the step: 1 asks the price of a call (1 origin, 2 destination); 0 makes it,
	 * the numbers the other way round, as ChatCanvas sends the confirmed call (1 destination, 2 origin).
	 */
	private static void call(Packet req, User u, List<Packet> out) {
		boolean ask = Integer.valueOf(1).equals(req.number(4));
		String origin = req.string(ask ? 1 : 2), destination = req.string(ask ? 2 : 1);
		if (!u.activated)
			out.add(Handler.error(req, "You need to activate your account first."));
		else if (destination == null || !destination.matches("\\+?[0-9]{6,15}"))
			out.add(Handler.error(req, "Please enter a valid Destination Number."));
		else if (origin == null || !origin.matches("\\+?[0-9]{6,15}"))
			out.add(Handler.error(req, "Please enter a valid Origin Number."));
		else if (ask)
			out.add(Handler.success(req, "Call " + destination + " from " + origin + " for " + u.currency
					+ " 0.10 a minute? mig33 will ring " + origin + " first."));
		else {
			State.log("CALL for " + u.name + ": ringing " + origin + ", then connecting to " + destination);
			out.add(Handler.success(req, "mig33 is ringing you on " + origin + ". Answer to be connected to "
					+ destination + "."));
		}
	}

	/** 900 (Invite Friend, sendInviteFriend): 1 the friend's mobile number, 2 the name the invitation is from. */
	private static void invite(State state, Packet req, User u, List<Packet> out) {
		String mobile = req.string(1) == null ? "" : req.string(1).trim();
		String name = req.string(2) == null || req.string(2).trim().length() == 0 ? u.name : req.string(2).trim();
		if (!mobile.matches("\\+?[0-9]{6,15}"))
			out.add(Handler.error(req, "Please enter a valid mobile number."));
		else {
			state.sms(mobile, name + " invites you to join mig33, chat from your mobile phone: http://portal.example");
			out.add(Handler.success(req, "Your invitation has been sent to " + mobile + "."));
		}
	}

	/** Packet 5 to everyone signed in: 2 the text (type 1, an Info dialog) or the URL of its page (type 2). */
	public static void notice(State state, String text, boolean page) {
		synchronized (state) {
			String shown = page ? PagesHandler.url("notice?n=" + state.addNotice(text)) : text;
			for (Session s : state.signedIn())
				s.push(new Packet(5).putString(2, shown).putByte(3, page ? 2 : 1));
		}
	}

	/** The announcement of the next logins (203 entries 3/4): a dialog, or a page. */
	public static void announce(State state, String text, boolean page) {
		synchronized (state) {
			state.announcement = page ? PagesHandler.url("notice?n=" + state.addNotice(text)) : text;
			state.announcementType = page ? 2 : 1;
		}
	}

	/** Console lines of this area; false for any other line. */
	static boolean console(State state, String line) {
		String[] w = line.split(" ", 2);
		if (w.length < 2 || !w[0].matches("notice|notice-page|announce|announce-page"))
			return false;
		if (w[0].startsWith("notice"))
			notice(state, w[1], w[0].endsWith("-page"));
		else
			announce(state, w[1], w[0].endsWith("-page"));
		return true;
	}
}
