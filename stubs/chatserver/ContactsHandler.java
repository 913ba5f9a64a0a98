/*
 * Stand-in chat server (gateway): a user's contacts and groups, presence, contact requests and blocking.
 * Requests as unnamed.MessageDispatcher sends them, replies as its dispatch reads them:
 *
 *   405 add contact (sendAddContact): 2 group, 3 display name, 8 mobile, 12 mig33 username, 24 share my mobile,
 *       14 MSN, 16 AIM, 18 Yahoo!                          -> 402 the contact; 412 to the mig33 user added
 *   406 delete contact: 1 contact id                       -> 1
 *   407 update details (sendUpdateContact): 1 contact id, 2 group, then as 405 -> 402 the contact
 *   408 add group (sendAddGroup): 2 name                 -> 401 (1 id, 2 name)
 *   409 delete group: 1 group id                           -> 1 (not when it has contacts, nor the last one)
 *   410 rename group (sendGroupRename): 1 group id, 2 name -> 1
 *   411 move to group (sendIntPair): 1 contact id, 2 group id -> 1
 *   413 allow a request (sendAllowRequest): 1 who asked, 2 add them (1/0), 3 group, 4 share my mobile
 *                                                          -> 402 the new contact, or 1
 *   414 reject a request: 1 who asked                      -> 1
 *   415 blocked users (sendBlockedUsersRequest)                          -> 416, 2 "name;name;"
 *   417 block / unblock (sendFlag): 1 username, 2 block 2, unblock 1 -> 1
 *   600 set presence (sendByteCode): 1 presence 1 online, 3 busy, 4 away, 99 appear offline
 *                                                          -> 1; 404 to the users who have this one as contact
 */
package chatserver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import chatserver.State.Contact;
import chatserver.State.Group;
import chatserver.State.User;

final class ContactsHandler {
	private final Handler handler;
	private final State state;
	private final Packet req;
	private final State.Session session;
	private final User user;

	private ContactsHandler(Handler handler, State state, Packet req, State.Session session) {
		this.handler = handler;
		this.state = state;
		this.req = req;
		this.session = session;
		this.user = session.user;
	}

	/** Answers the requests above (false for any other); each gets one reply. */
	static boolean handle(Handler handler, State state, Packet req, Handler.Origin from, List<Packet> out) {
		if ((req.id < 405 || req.id > 417 || req.id == 412 || req.id == 416) && req.id != 600)
			return false;
		if (from.session == null || from.session.user == null)
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
		else
			out.add(new ContactsHandler(handler, state, req, from.session).reply());
		return true;
	}

	private Packet reply() {
		switch (req.id) {
		case 405:
		case 407:
			return saveContact();
		case 406:
			return deleteContact();
		case 408:
		case 410:
			return saveGroup();
		case 409:
			return deleteGroup();
		case 411:
			return moveContact();
		case 413:
		case 414:
			return answerRequest();
		case 415:
			StringBuilder names = new StringBuilder();
			if (state.blocked.containsKey(user))
				for (User u : state.blocked.get(user))
					names.append(u.name).append(';');
			return Packet.reply(req, 416).putString(2, names.toString());
		case 417:
			return block();
		case 600:
			return setPresence();
		default:
			return Handler.error(req, "This server does not handle request " + req.id + " yet.");
		}
	}

	/** 405 adds a contact, 407 replaces one's details (both: the fields of a contact as 402 carries them). */
	private Packet saveContact() {
		Contact c = req.id == 407 ? contact(req.number(1)) : null;
		Group g = req.number(2) == null || req.number(2) == -1 ? user.groups.get(0) : group(req.number(2));
		String name = text(12), mobile = text(8);
		User other = state.user(name);
		if (req.id == 407 && c == null)
			return Handler.error(req, "This contact is not on your contact list.");
		if (g == null)
			return Handler.error(req, "This group is not on your contact list.");
		if (name != null && other == null)
			return Handler.error(req, "There is no mig33 user called " + name + ".");
		if (other == user)
			return Handler.error(req, "You cannot add yourself to your contact list.");
		if (other != null && contactOf(user, other) != null && contactOf(user, other) != c)
			return Handler.error(req, other.name + " is already on your contact list.");
		if (mobile != null && !mobile.matches("\\+?[0-9]{6,15}"))
			return Handler.error(req, "Please enter a valid mobile number.");
		if (req.id == 405 && ImHandler.refuseContact(state, user, req) != null)
			return Handler.error(req, ImHandler.refuseContact(state, user, req));
		if (name == null && mobile == null && text(14) == null && text(16) == null && text(18) == null)
			return Handler.error(req, "Please enter a mig33 username, a mobile number or an IM name.");
		if (c == null) {
			c = state.addContact(user, g);
			if (other != null && !state.isBlocked(other, user))
				state.request(user, other, Integer.valueOf(1).equals(req.number(24)));
		}
		c.groupId = g.id;
		c.username = other != null ? other.name : null;
		c.mobile = mobile;
		c.msn = text(14);
		c.aim = text(16);
		c.yahoo = text(18);
		c.displayName = first(text(3), c.username, mobile, c.msn, c.yahoo, c.aim);
		return handler.contactPacket(Packet.reply(req, 402), c);
	}

	private Packet deleteContact() {
		Contact c = contact(req.number(1));
		if (c == null)
			return Handler.error(req, "This contact is not on your contact list.");
		user.contacts.remove(c);
		return Handler.success(req, c.displayName + " has been deleted from your contact list.");
	}

	private Packet moveContact() {
		Contact c = contact(req.number(1));
		Group g = group(req.number(2));
		if (c == null || g == null)
			return Handler.error(req, "This contact or group is not on your contact list.");
		c.groupId = g.id;
		return Handler.success(req, c.displayName + " has been moved to " + g.name + ".");
	}

	/** 408 adds a group, 410 renames one. */
	private Packet saveGroup() {
		Group g = req.id == 410 ? group(req.number(1)) : null;
		String name = text(2);
		if (req.id == 410 && g == null)
			return Handler.error(req, "This group is not on your contact list.");
		if (name == null)
			return Handler.error(req, "Group Name is required.");
		if (user.group(name) != null && user.group(name) != g)
			return Handler.error(req, "You already have a group called " + name + ".");
		if (g != null) {
			g.name = name;
			return Handler.success(req, "The group has been renamed " + name + ".");
		}
		g = state.addGroup(user, name);
		return Packet.reply(req, 401).putInt(1, g.id).putString(2, g.name);
	}

	private Packet deleteGroup() {
		Group g = group(req.number(1));
		if (g == null)
			return Handler.error(req, "This group is not on your contact list.");
		for (Contact c : user.contacts)
			if (c.groupId == g.id)
				return Handler.error(req, "Group must be empty and must not contain hidden contacts.");
		if (user.groups.size() == 1)
			return Handler.error(req, "You must have at least one group.");
		user.groups.remove(g);
		return Handler.success(req, "The group " + g.name + " has been deleted.");
	}

	/** 413 allows a contact request (and may add who asked, and share the mobile number with them), 414 rejects it. */
	private Packet answerRequest() {
		User from = state.user(text(1));
		Map<User, Boolean> waiting = state.requests.get(user);
		if (from == null || waiting == null || !waiting.containsKey(from))
			return Handler.error(req, "There is no contact request from " + text(1) + ".");
		boolean theyShare = waiting.remove(from);
		if (req.id == 414)
			return Handler.success(req, "You have rejected the contact request of " + from.name + ".");
		Contact theirs = contactOf(from, user);
		if (Integer.valueOf(1).equals(req.number(4)) && theirs != null && theirs.mobile == null) {
			theirs.mobile = user.mobile; // shared: their row for this user gets the number, on their client too
			if (state.sessionOf(from) != null)
				state.sessionOf(from).push(handler.contactPacket(new Packet(402), theirs));
		}
		if (!Integer.valueOf(1).equals(req.number(2)) || contactOf(user, from) != null)
			return Handler.success(req, "You have allowed " + from.name + " to add you to their contact list.");
		Group g = group(req.number(3));
		Contact c = state.addContact(user, g != null ? g : user.groups.get(0));
		c.username = from.name;
		c.displayName = from.name;
		c.mobile = theyShare ? from.mobile : null;
		return handler.contactPacket(Packet.reply(req, 402), c);
	}

	private Packet block() {
		User other = state.user(text(1));
		if (other == null)
			return Handler.error(req, "There is no mig33 user called " + text(1) + ".");
		if (!state.blocked.containsKey(user))
			state.blocked.put(user, new LinkedHashSet<User>());
		if (Integer.valueOf(2).equals(req.number(2))) {
			state.blocked.get(user).add(other);
			return Handler.success(req, other.name + " has been blocked.");
		}
		state.blocked.get(user).remove(other);
		return Handler.success(req, other.name + " has been unblocked.");
	}

	private Packet setPresence() {
		Integer p = req.number(1);
		if (p == null || (p != State.ONLINE && p != State.BUSY && p != State.AWAY && p != State.OFFLINE))
			return Handler.error(req, "Please choose Online, Away, Busy or Appear Offline.");
		session.presence = p;
		state.pushPresence(user);
		return Handler.success(req, "Your presence has been changed.");
	}

	// ---- helpers

	private Contact contact(Integer id) {
		for (Contact c : user.contacts)
			if (id != null && c.id == id)
				return c;
		return null;
	}

	private Group group(Integer id) {
		for (Group g : user.groups)
			if (id != null && g.id == id)
				return g;
		return null;
	}

	/** owner's contact row for the mig33 user u, or null. */
	private static Contact contactOf(User owner, User u) {
		for (Contact c : owner.contacts)
			if (u.name.equals(c.username))
				return c;
		return null;
	}

	/** A string entry, trimmed; null when absent or blank. */
	private String text(int entry) {
		String s = req.string(entry);
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static String first(String... values) {
		for (String v : values)
			if (v != null)
				return v;
		return null;
	}
}
