/*
 * Stand-in chat server (gateway): everything it knows, in memory. Users (registered with 100), their
 * groups and contacts, sessions (TCP or HTTP), presence, and the SMS network (written to the console).
 * All access is under the State's own lock (Handler, TcpLink and the HTTP handler synchronize on it).
 * It also holds blocked users, rooms, group chats and IM accounts.
 */
package chatserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class State {
	/** Presence values as the client shows them (ChatCanvas presence menu, ChatManager "is away" texts). */
	public static final int ONLINE = 1, BUSY = 3, AWAY = 4, OFFLINE = 99;

	public static final class User {
		public final String name;
		public String password, mobile;
		public boolean activated;
		public String activationCode;
		public String currency = "AUD";
		public final List<Group> groups = new ArrayList<Group>();
		public final List<Contact> contacts = new ArrayList<Contact>();

		User(String name, String password, String mobile) {
			this.name = name;
			this.password = password;
			this.mobile = mobile;
		}

		public Group group(String groupName) {
			for (Group g : groups)
				if (g.name.equalsIgnoreCase(groupName))
					return g;
			return null;
		}
	}

	public static final class Group {
		public final int id;
		public String name;

		Group(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** One row of a user's contact list: a mig33 user (username), or only a mobile number, or IM names. */
	public static final class Contact {
		public final int id;
		public int groupId;
		public String displayName, username, mobile, msn, yahoo, aim;

		Contact(int id, int groupId) {
			this.id = id;
			this.groupId = groupId;
		}
	}

	/** A login: pending (challenge sent, loginName set) until 202 succeeds, then user is set. */
	public static final class Session {
		public final String id;
		final String challenge;
		final String loginName;
		public User user;
		public int presence = ONLINE;
		/** The TCP connection it lives on; null for an HTTP session, whose pushes wait in queue for a poll. */
		final TcpLink link;
		final Deque<Packet> queue = new ArrayDeque<Packet>();
		long lastSeen = System.currentTimeMillis();
		short lastFlags;

		Session(String id, String challenge, String loginName, TcpLink link) {
			this.id = id;
			this.challenge = challenge;
			this.loginName = loginName;
			this.link = link;
		}

		/**
		 * Sends a packet the client did not ask for (a contact's presence, a message ...). Its flags must not be
		 * those of the request the client is waiting on, or the client takes it for the answer
		 * (MessageDispatcher.dispatch, cases 401/402): the client numbers requests 1, 2, 3 ..., so the one
		 * before the last seen is safe.
		 */
		public void push(Packet p) {
			p.flags = (short) (lastFlags > 1 ? lastFlags - 1 : 32767);
			if (link != null)
				link.send(p);
			else
				queue.add(p);
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>(); // by lower-case name
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Open TCP connections (guarded by the set itself, not by the State: see TcpLink.close). */
	final Set<TcpLink> links = new LinkedHashSet<TcpLink>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1;
	/** Every SMS sent, "mobile: text", for tests in the same JVM; also printed to the console. */
	public final List<String> smsLog = new ArrayList<String>();
	/** Shown at login (203 entries 3/4): type 1 = text, anything else = the URL of a page. */
	public String announcement;
	public int announcementType = 1;

	// ---- users

	public synchronized User user(String name) {
		return name == null ? null : users.get(name.toLowerCase());
	}

	public synchronized List<User> usersWithMobile(String mobile) {
		List<User> found = new ArrayList<User>();
		for (User u : users.values())
			if (u.mobile.equals(mobile))
				found.add(u);
		return found;
	}

	/** A new, not yet activated account with one group (the client needs at least one to add contacts to). */
	public synchronized User register(String name, String password, String mobile) {
		User u = new User(name, password, mobile);
		users.put(name.toLowerCase(), u);
		addGroup(u, "Friends");
		return u;
	}

	public synchronized void newActivationCode(User u) {
		u.activationCode = String.valueOf(100000 + random.nextInt(900000));
		sms(u.mobile, "Your mig33 activation code for " + u.name + " is " + u.activationCode);
	}

	public synchronized Group addGroup(User u, String name) {
		Group g = new Group(nextId++, name);
		u.groups.add(g);
		return g;
	}

	public synchronized Contact addContact(User owner, Group group) {
		Contact c = new Contact(nextId++, group.id);
		owner.contacts.add(c);
		return c;
	}

	// ---- presence

	/** What others see of a user: OFFLINE unless logged in (and not appearing offline). */
	public synchronized int presenceOf(User u) {
		Session s = sessionOf(u);
		return s == null ? OFFLINE : s.presence;
	}

	// ---- contacts: presence of others, contact requests, blocking (requests in ContactsHandler)

	/** Contact requests not yet answered (413 / 414): the user added -> who added them, and if they shared their mobile. */
	final Map<User, Map<User, Boolean>> requests = new HashMap<User, Map<User, Boolean>>();
	/** Who each user has blocked (417). */
	final Map<User, Set<User>> blocked = new HashMap<User, Set<User>>();
	/** Presence on the other IM networks, "msn:NAME", "yahoo:NAME", "aim:NAME", told by their stand-in (setImPresence). */
	private final Map<String, Integer> imPresence = new HashMap<String, Integer>();

	public synchronized boolean isBlocked(User by, User u) {
		return blocked.containsKey(by) && blocked.get(by).contains(u);
	}

	/** 404 to every signed-in user who has u as a contact: 1 the contact id, 2 u's presence. */
	public synchronized void pushPresence(User u) {
		for (Session s : sessions.values())
			if (s.user != null)
				for (Contact c : s.user.contacts)
					if (u.name.equals(c.username))
						s.push(new Packet(404).putInt(1, c.id).putByte(2, presenceOf(u)));
	}

	public synchronized int imPresence(String network, String name) {
		Integer p = imPresence.get(network + ":" + name.toLowerCase());
		return p == null ? OFFLINE : p;
	}

	/** The IM network stand-in: NAME on msn / yahoo / aim is now at presence; 404 (entry 3 MSN, 4 AIM, 5 Yahoo!). */
	public synchronized void setImPresence(String network, String name, int presence) {
		imPresence.put(network + ":" + name.toLowerCase(), presence);
		log(network + " network: " + name + " now at presence " + presence);
		int entry = network.equals("msn") ? 3 : network.equals("aim") ? 4 : 5;
		for (Session s : sessions.values())
			if (s.user != null)
				for (Contact c : s.user.contacts)
					if (name.equalsIgnoreCase(network.equals("msn") ? c.msn : network.equals("aim") ? c.aim : c.yahoo))
						s.push(new Packet(404).putInt(1, c.id).putByte(entry, presence));
	}

	/** 412 to the user added (now, or at their next login): 1 who added them, 2 the page of their profile. */
	public synchronized void request(User from, User to, boolean shareMobile) {
		if (!requests.containsKey(to))
			requests.put(to, new LinkedHashMap<User, Boolean>());
		requests.get(to).put(from, shareMobile);
		if (sessionOf(to) != null)
			sessionOf(to).push(requestPacket(from));
	}

	/** (The profile page: the address of the pages stand-in.) */
	static Packet requestPacket(User from) {
		return new Packet(412).putString(1, from.name).putString(2, "http://gateway.chatservice.example/pages/profile?user=" + from.name);
	}

	/** A login: its watchers see it online, and the user gets the contact requests that wait for an answer. */
	public synchronized void signedIn(Session s) {
		pushPresence(s.user);
		if (requests.containsKey(s.user))
			for (User from : requests.get(s.user).keySet())
				s.push(requestPacket(from));
	}

	// ---- sessions

	public synchronized Session newSession(String loginName, TcpLink link) {
		String id;
		do
			id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		while (sessions.containsKey(id));
		Session s = new Session(id, randomText(12), loginName, link);
		sessions.put(id, s);
		return s;
	}

	public synchronized Session session(String id) {
		Session s = id == null ? null : sessions.get(id);
		if (s != null)
			s.lastSeen = System.currentTimeMillis();
		return s;
	}

	public synchronized Session sessionOf(User u) {
		for (Session s : sessions.values())
			if (s.user == u)
				return s;
		return null;
	}

	/** Ends a session: logout, lost connection, expiry or a newer login of the same user. */
	public synchronized void endSession(Session s, String why) {
		if (sessions.remove(s.id) == null)
			return;
		log("session " + s.id + " of " + (s.user != null ? s.user.name : s.loginName) + " ended: " + why);
		if (s.user != null)
			pushPresence(s.user); // its watchers see it offline
	}

	/** HTTP sessions end when nobody has polled them for idleMillis (the client polls every 5 s). */
	public synchronized void expireHttpSessions(long idleMillis) {
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = new ArrayList<Session>(sessions.values()).iterator(); it.hasNext();) {
			Session s = it.next();
			if (s.link == null && now - s.lastSeen > idleMillis)
				endSession(s, "idle");
		}
	}

	/** Console "drop": the server loses every connection and session at once (for a run by hand). */
	public synchronized void dropAll() {
		for (Session s : new ArrayList<Session>(sessions.values()))
			endSession(s, "dropped");
		List<TcpLink> all;
		synchronized (links) {
			all = new ArrayList<TcpLink>(links);
		}
		for (TcpLink l : all)
			l.close();
	}

	// ---- chat rooms and group chats (RoomsHandler)

	/** A chat room. Its members are sessions: one that logs out or is dropped is no longer in the room. */
	public static final class Room {
		public final String name;
		public int capacity;
		public final Set<String> admins = new LinkedHashSet<String>(); // user names
		public final List<Session> members = new ArrayList<Session>();

		Room(String name, int capacity) {
			this.name = name;
			this.capacity = capacity;
		}
	}

	/** A group chat, started from a private chat by inviting a third user (751). */
	public static final class GroupChat {
		public final String id;
		public final List<Session> members = new ArrayList<Session>();

		GroupChat(String id) {
			this.id = id;
		}
	}

	/** By lower-case name, so in the order the room list pages through them. */
	public final Map<String, Room> rooms = new TreeMap<String, Room>();
	public final Map<String, GroupChat> groupChats = new HashMap<String, GroupChat>();

	public synchronized Room room(String name) {
		return name == null ? null : rooms.get(name.trim().toLowerCase());
	}

	public synchronized Room addRoom(String name, int capacity, User owner) {
		Room r = new Room(name, capacity);
		if (owner != null)
			r.admins.add(owner.name);
		rooms.put(name.toLowerCase(), r);
		return r;
	}

	public synchronized GroupChat newGroupChat() {
		GroupChat g = new GroupChat("groupchat" + nextId++);
		groupChats.put(g.id, g);
		return g;
	}

	/** The members whose session still stands; the others are taken out of the list. */
	public synchronized List<Session> present(List<Session> members) {
		members.removeIf(s -> sessions.get(s.id) != s);
		return members;
	}

	// ---- the SMS network

	public synchronized void sms(String mobile, String text) {
		smsLog.add(mobile + ": " + text);
		System.out.println("SMS to " + mobile + ": " + text);
		System.out.flush();
	}

	public synchronized String randomText(int n) {
		String abc = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(abc.charAt(random.nextInt(abc.length())));
		return sb.toString();
	}

	static void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	// ---- private chat and messages

	/** One mail (500 type 9), kept for the recipient's mail page until the server stops. */
	public static final class Mail {
		public final String from, text;
		public final long time = System.currentTimeMillis();
		boolean read;

		Mail(String from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	/** Mail for everyone (203 entries 13/14 at login, the Mail row): the seed line "mail|on". */
	public boolean mailEnabled;
	private final Map<String, List<Mail>> mailboxes = new HashMap<String, List<Mail>>(); // by lower-case name
	/** Server notices and announcements shown as pages: the page /pages/notice?n=INDEX. */
	public final List<String> notices = new ArrayList<String>();

	public synchronized List<Mail> mailOf(User u) {
		List<Mail> box = mailboxes.get(u.name.toLowerCase());
		if (box == null)
			mailboxes.put(u.name.toLowerCase(), box = new ArrayList<Mail>());
		return box;
	}

	public synchronized int unreadMail(User u) {
		int n = 0;
		for (Mail m : mailOf(u))
			n += m.read ? 0 : 1;
		return n;
	}

	public synchronized Mail addMail(User to, String from, String text) {
		Mail m = new Mail(from, text);
		mailOf(to).add(m);
		return m;
	}

	public synchronized int addNotice(String text) {
		notices.add(text);
		return notices.size() - 1;
	}

	/** The sessions of the users signed in now. */
	public synchronized List<Session> signedIn() {
		List<Session> list = new ArrayList<Session>();
		for (Session s : sessions.values())
			if (s.user != null)
				list.add(s);
		return list;
	}

	// ---- seed file

	/**
	 * Lines, fields separated by '|', '#' starts a comment:
	 *   user|NAME|PASSWORD|MOBILE|activated (or: not)
	 *   group|OWNER|GROUP NAME
	 *   contact|OWNER|GROUP NAME|DISPLAY NAME|MIG33 USERNAME (may be empty)|MOBILE (may be empty)
	 *   announcement|TYPE (1 text, 2 page URL)|TEXT OR URL
	 *   mail|on
	 *   room|NAME|CAPACITY|OWNER (an admin; may be empty)
	 */
	public synchronized void loadSeed(String path) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
		try {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++)
					f[i] = f[i].trim();
				String where = path + ":" + n + ": ";
				if (f[0].equals("user") && f.length >= 5) {
					User u = register(f[1], f[2], f[3]);
					u.activated = f[4].equals("activated");
					if (!u.activated)
						newActivationCode(u);
				} else if (f[0].equals("group") && f.length >= 3) {
					User u = need(user(f[1]), where + "no user " + f[1]);
					if (u.group(f[2]) == null)
						addGroup(u, f[2]);
				} else if (f[0].equals("contact") && f.length >= 6) {
					User u = need(user(f[1]), where + "no user " + f[1]);
					Group g = u.group(f[2]) != null ? u.group(f[2]) : addGroup(u, f[2]);
					Contact c = addContact(u, g);
					c.displayName = f[3];
					c.username = f[4].length() > 0 ? need(user(f[4]), where + "no user " + f[4]).name : null;
					c.mobile = f[5].length() > 0 ? f[5] : null;
				} else if (f[0].equals("mail") && f.length >= 2) {
					mailEnabled = f[1].equals("on");
				} else if (f[0].equals("announcement") && f.length >= 3) {
					announcementType = Integer.parseInt(f[1]);
					announcement = f[2];
				} else if (f[0].equals("room") && f.length >= 4) {
					addRoom(f[1], Integer.parseInt(f[2]), f[3].length() > 0 ? need(user(f[3]), where + "no user " + f[3]) : null);
				} else {
					throw new IOException(where + "cannot read: " + line);
				}
			}
		} finally {
			in.close();
		}
	}

	private static <T> T need(T value, String error) throws IOException {
		if (value == null)
			throw new IOException(error);
		return value;
	}

	// ---- photos

	/** A photo in its owner's scrapbook (uploaded with 504), served at /pages/photo/ID.jpg (lower case: fetchImage). */
	public static final class Photo {
		public final int id;
		public final String owner;
		public final byte[] jpeg;

		Photo(int id, String owner, byte[] jpeg) {
			this.id = id;
			this.owner = owner;
			this.jpeg = jpeg;
		}
	}

	public final List<Photo> photos = new ArrayList<Photo>();

	public synchronized Photo addPhoto(User owner, byte[] jpeg) {
		Photo p = new Photo(photos.size() + 1, owner.name, jpeg);
		photos.add(p);
		return p;
	}

	public synchronized List<Photo> photosOf(User u) {
		List<Photo> mine = new ArrayList<Photo>();
		for (Photo p : photos)
			if (p.owner.equalsIgnoreCase(u.name))
				mine.add(p);
		return mine;
	}

	// ---- other IM networks (ImHandler)

	/** Each user's IM accounts, "user:network" (lower case; msn, yahoo or aim) -> {id, password}. */
	public final Map<String, String[]> imAccounts = new HashMap<String, String[]>();
	/** The IM networks each session is signed in to. */
	public final Map<Session, Set<String>> imSignedIn = new HashMap<Session, Set<String>>();

	public synchronized void setImAccount(User u, String network, String id, String password) {
		imAccounts.put(u.name.toLowerCase() + ":" + network, new String[] {id, password});
	}

	// ---- web pages (PagesHandler)

	/** What a user tells about themselves on My Profile (its form changes it), and the key to their own pages. */
	public static final class Profile {
		public String realName = "", gender = "", about = "", key;
		public boolean showMobile;
	}

	private final Map<String, Profile> profiles = new HashMap<String, Profile>(); // by lower-case name

	public synchronized Profile profileOf(User u) {
		Profile p = profiles.get(u.name.toLowerCase());
		if (p == null)
			profiles.put(u.name.toLowerCase(), p = new Profile());
		if (p.key == null)
			p.key = randomText(12);
		return p;
	}

	/** Every registered user, in the order they registered. */
	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}
}
