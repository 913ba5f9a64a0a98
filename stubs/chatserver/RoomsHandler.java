/*
 * Stand-in chat server (gateway): chat rooms and group chats. The requests as MessageDispatcher
 * sends them (sendRoomListRequest 700, sendShortText 703 704 705 707 753 754, sendKick 706, sendInvite 751 752,
 * sendCode 7 with 1 or 2, sendMessageEnvelopeAlt 500 to a room or group chat) and the replies as its
 * dispatch reads them. Room and group-chat messages are 500s with 3 = 3 (room) or 2 (group chat) and
 * 4 = the room name or group chat id; a message whose sender (2) is that name too is a notice of the room.
 * A photo sent into one (6 = 2 or 5) is kept and offered to each other member as a received file (PhotosHandler).
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import chatserver.State.GroupChat;
import chatserver.State.Photo;
import chatserver.State.Room;
import chatserver.State.Session;

public final class RoomsHandler {
	/** Rooms on a page of More Rooms and Search (702 entry 1 is the number of pages). */
	static final int PAGE = 5;
	/** Members a room created with 705 takes. */
	static final int CAPACITY = 25;
	static final int GROUP_CHAT = 2, ROOM = 3;

	private final State state;
	private final Packet req;
	private final Session s;
	private final List<Packet> out;

	private RoomsHandler(State state, Packet req, Session s, List<Packet> out) {
		this.state = state;
		this.req = req;
		this.s = s;
		this.out = out;
	}

	/** Answers the request if it is one of chat rooms and group chats; false hands it on to other areas. */
	static boolean handle(State state, Packet req, Handler.Origin from, List<Packet> out) {
		Integer kind = req.number(req.id == 7 ? 1 : 3);
		if (!(req.id >= 700 && req.id <= 707 || req.id >= 751 && req.id <= 754
				|| req.id == 7 && kind != null && (kind == 1 || kind == 2)
				|| req.id == 500 && kind != null && (kind == ROOM || kind == GROUP_CHAT)))
			return false;
		if (req.id != 7 && (from.session == null || from.session.user == null))
			out.add(Handler.error(req, "You are not logged in. Please log in again."));
		else
			new RoomsHandler(state, req, from.session, out).handle();
		return true;
	}

	private void handle() {
		String name = req.has(1) ? req.string(1).trim() : "";
		Room r = state.room(name);
		GroupChat g = state.groupChats.get(name);
		switch (req.id) {
		case 7: // Help? on Search Room (1) and Create Room (2) -> 6, a popup
			out.add(Packet.reply(req, 6).putString(1, req.number(1) == 1
					? "Type a part of the room's name and select Search.\nSelect a room in the list to join it."
					: "Type a name for your new room and select Create.\nYou will be its administrator: you can kick "
							+ "users out of it."));
			break;
		case 700:
			list();
			break;
		case 703: // join
			if (r == null)
				out.add(Handler.error(req, "The chat room " + name + " does not exist."));
			else if (!state.present(r.members).contains(s) && r.members.size() >= r.capacity)
				out.add(Handler.error(req, "The chat room " + r.name + " is full."));
			else
				enter(r);
			break;
		case 704: // Leave Room: gone from it, whether or not still in it
			if (r != null && state.present(r.members).remove(s))
				tell(r.members, () -> notice(ROOM, r.name, s.user.name + " has left"));
			out.add(Handler.success(req, "You have left the chat room."));
			break;
		case 705: // Create Room
			if (!name.matches("[A-Za-z0-9][A-Za-z0-9 ._-]{2,29}"))
				out.add(Handler.error(req, "A room name must be 3 to 30 letters, digits, spaces, '.', '-' or '_'."));
			else if (r != null)
				out.add(Handler.error(req, "The chat room " + r.name + " already exists."));
			else
				enter(state.addRoom(name, CAPACITY, s.user));
			break;
		case 706: // Kick User: 1 the room, 2 the user
			kick(r, req.string(2));
			break;
		case 707: // the room's users -> 708: 2 the users, 3 the admins, each followed by ';'
			if (r == null)
				out.add(Handler.error(req, "The chat room " + name + " does not exist."));
			else
				out.add(Packet.reply(req, 708).putString(2, names(state.present(r.members)))
						.putString(3, r.admins.isEmpty() ? "" : String.join(";", r.admins) + ";"));
			break;
		case 751: // Invite User from a private chat with user 1: a group chat of the three -> 750
			invite(null, req.string(1), req.string(2));
			break;
		case 752: // Invite User from group chat 1
			invite(g, null, req.string(2));
			break;
		case 753: // Close Chat of a group chat
			if (g != null && state.present(g.members).remove(s))
				tell(g.members, () -> notice(GROUP_CHAT, g.id, s.user.name + " has left the group chat"));
			if (g != null && g.members.isEmpty())
				state.groupChats.remove(g.id);
			out.add(Handler.success(req, "You have left the group chat."));
			break;
		case 754: // the group chat's users -> 755
			if (g == null || !state.present(g.members).contains(s))
				out.add(Handler.error(req, "You are not in this group chat."));
			else
				out.add(Packet.reply(req, 755).putString(2, names(g.members)));
			break;
		case 500:
			message(req.number(3), req.string(4));
			break;
		default:
			out.add(Handler.error(req, "This server does not handle request " + req.id + " yet."));
			break;
		}
	}

	/**
	 * 700. With 3 (the recent rooms kept on the phone, ";name;name"): a 701 for each of them that exists, or
	 * when there is none, for the busiest rooms.
	 * Else a page (2, from 1) of all rooms, or of those whose name holds 1 (Search). 701: 1 name, 3 capacity,
	 * 4 members; then 702: 1 the number of pages.
	 */
	private void list() {
		List<Room> found = new ArrayList<Room>();
		int page = req.has(2) ? req.number(2) : 1, pages = 1;
		if (req.has(3)) {
			for (String name : req.string(3).split(";"))
				if (state.room(name) != null && !found.contains(state.room(name)))
					found.add(state.room(name));
			if (found.isEmpty()) { // none yet: the busiest rooms (the list must not start with its separator)
				found.addAll(state.rooms.values());
				found.sort((x, y) -> state.present(y.members).size() - state.present(x.members).size());
				found = found.subList(0, Math.min(found.size(), PAGE));
			}
		} else {
			String key = req.has(1) ? req.string(1).trim().toLowerCase() : "";
			for (Room r : state.rooms.values())
				if (r.name.toLowerCase().contains(key))
					found.add(r);
			pages = (found.size() + PAGE - 1) / PAGE;
			page = Math.max(1, Math.min(page, pages));
			found = found.subList((page - 1) * PAGE, Math.min(found.size(), page * PAGE));
		}
		for (Room r : found)
			out.add(Packet.reply(req, 701).putString(1, r.name).putInt(3, r.capacity)
					.putInt(4, state.present(r.members).size()));
		out.add(Packet.reply(req, 702).putByte(1, pages));
	}

	/** Into the room (703, 705): the others are told; the user gets the room's welcome, which opens its tab. */
	private void enter(Room r) {
		if (!r.members.contains(s)) {
			tell(r.members, () -> notice(ROOM, r.name, s.user.name + " has entered"));
			r.members.add(s);
		}
		out.add(Handler.success(req, "You are in " + r.name + "."));
		String present = names(r.members).replace(';', ' ').trim();
		for (String text : new String[] {"Welcome to " + r.name, "Currently in the room: " + present}) {
			Packet welcome = notice(ROOM, r.name, text);
			welcome.flags = req.flags;
			out.add(welcome);
		}
	}

	private void kick(Room r, String nick) {
		Session kicked = null;
		for (Session m : r == null ? new ArrayList<Session>() : state.present(r.members))
			if (m.user.name.equalsIgnoreCase(nick))
				kicked = m;
		if (r == null)
			out.add(Handler.error(req, "The chat room does not exist."));
		else if (!r.admins.contains(s.user.name))
			out.add(Handler.error(req, "Only an administrator of " + r.name + " can kick users."));
		else if (kicked == null)
			out.add(Handler.error(req, nick + " is not in " + r.name + "."));
		else {
			r.members.remove(kicked);
			kicked.push(notice(ROOM, r.name, "You have been kicked out of the room by " + s.user.name));
			String text = kicked.user.name + " has been kicked out by " + s.user.name;
			tell(r.members, () -> notice(ROOM, r.name, text));
			out.add(Handler.success(req, kicked.user.name + " has been kicked out."));
		}
	}

	/**
	 * 751: partner is the user of the private chat, 752: g the group chat. The inviter gets 750 (1 the group
	 * chat id), which turns the chat on screen into the group chat; the partner gets 750 with 2 the inviter,
	 * which turns its private chat with the inviter into it; the invited user gets the group chat's notice.
	 */
	private void invite(GroupChat g, String partner, String invited) {
		Session p = partner == null ? null : state.sessionOf(state.user(partner));
		Session i = state.sessionOf(state.user(invited));
		if (g == null && partner == null || g != null && !state.present(g.members).contains(s))
			out.add(Handler.error(req, "You are not in this group chat."));
		else if (i == null || partner != null && p == null)
			out.add(Handler.error(req, (i == null ? invited : partner) + " is not online."));
		else if (i == s || i == p || g != null && g.members.contains(i))
			out.add(Handler.error(req, invited + " is already in this chat."));
		else {
			if (g == null) {
				g = state.newGroupChat();
				g.members.add(s);
				g.members.add(p);
				out.add(Packet.reply(req, 750).putString(1, g.id));
				p.push(new Packet(750).putString(1, g.id).putString(2, s.user.name));
			} else
				out.add(Handler.success(req, invited + " has been invited."));
			g.members.add(i);
			GroupChat chat = g;
			String text = s.user.name + " has invited " + i.user.name + " to the group chat";
			tell(g.members, () -> notice(GROUP_CHAT, chat.id, text));
		}
	}

	/** 500 to a room or group chat: to every other member of it, from the user. */
	private void message(int kind, String to) {
		Room r = state.room(to);
		GroupChat g = state.groupChats.get(to);
		List<Session> members = kind == ROOM ? (r == null ? null : r.members) : (g == null ? null : g.members);
		if (members == null || !state.present(members).contains(s)) {
			out.add(Handler.error(req, kind == ROOM ? "You are not in the chat room " + to + "."
					: "You are not in this group chat."));
			return;
		}
		String dest = kind == ROOM ? r.name : g.id;
		int content = req.has(6) ? req.number(6) : 1;
		if (content == 2 || content == 5) {
			Photo photo = PhotosHandler.photo(state, req, s.user);
			if (photo == null)
				out.add(Handler.error(req, "There is no such photo."));
			else {
				for (Session m : state.present(members))
					if (m != s)
						PhotosHandler.offer(state, photo, s.user, m.user.name);
				out.add(Packet.reply(req, 1));
			}
			return;
		}
		tell(members, () -> new Packet(500).putByte(1, req.number(1)).putString(2, s.user.name).putByte(3, kind)
				.putString(4, dest).putShort(6, content).put(8, req.bytes(8)));
		out.add(Handler.success(req, "Message sent."));
	}

	/** A 500 from the room (or group chat) itself: the client shows it as the room's notice. */
	private static Packet notice(int kind, String to, String text) {
		return new Packet(500).putByte(1, 1).putString(2, to).putByte(3, kind).putString(4, to).putShort(6, 1)
				.putString(8, text);
	}

	/** To every member but the user who made the request. */
	private void tell(List<Session> members, Supplier<Packet> packet) {
		for (Session m : state.present(members))
			if (m != s)
				m.push(packet.get());
	}

	private static String names(List<Session> members) {
		StringBuilder sb = new StringBuilder();
		for (Session m : members)
			sb.append(m.user.name).append(';');
		return sb.toString();
	}
}
