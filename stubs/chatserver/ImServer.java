/*
 * The chat server's IM side: a TCP listener speaking the line protocol of the app's IM SDK
 * stand-in (one JSON packet per line; PROTOCOL.md "IM socket protocol"). It checks logins against
 * the REST login token, kicks the older session of a user who logs in again, tells online friends
 * when a user comes (typeu 1) and goes (typeu 2), relays one-to-one data with the receiver's
 * receipt back to the sender, stores chat for users who are offline (fetched by REST 1008-4-8),
 * and handles what is sent to the server itself ("0"): friend requests 5/8/9 (→ 7/10/12, errors
 * as 6), guest messages 42 (→ 43) and group messages 44 (→ 45 to every other member). The REST
 * side uses notify/groupNotice for its group notices 46–51.
 */
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a loopback TCP server where each connection gets a Session with two threads. A reader
 * parses one JSON object per line into onPacket, and a writer drains a queue, so send does not
 * block its caller. A good login maps the uid to its session in online and closes any older
 * session with a kickout packet. A session leaves online only when that same session closes. Data
 * to an online user is relayed, and its fp is remembered so the receiver's receipt goes back to
 * the sender. Data to an offline user is stored only when typeu is 3. Data to "0" runs toServer
 * once per sender and fp, and a resend only gets its receipt.
 */
final class ImServer {
	// packet types (see PROTOCOL.md)
	private static final int TYPE_LOGIN = 0;
	private static final int TYPE_KEEP_ALIVE = 1;
	private static final int TYPE_DATA = 2;
	private static final int TYPE_RECEIVED = 3;
	private static final int TYPE_LOGOUT = 4;
	private static final int TYPE_LOGIN_RESPONSE = 50;
	private static final int TYPE_KEEP_ALIVE_RESPONSE = 51;
	private static final int TYPE_ERROR = 52;
	private static final int TYPE_KICKOUT = 53;

	static final int LOGIN_OK = 0;
	static final int LOGIN_BAD_TOKEN = 1025;
	static final int ERR_NOT_LOGGED_IN = 301;
	static final int ERR_NOT_ALLOWED = 403;
	static final int ERR_NO_SUCH_USER = 404;

	private static final int IDLE_TIMEOUT_MS = 15000;
	private static final int REMEMBERED_FPS = 20000;

	private final Store store;
	private final ServerLog log;
	private ServerSocket serverSocket;
	private volatile boolean stopped;

	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	/** logged-in session of each online user */
	private final ConcurrentHashMap<String, Session> online = new ConcurrentHashMap<>();
	/** fp of a relayed QoS packet -> sender uid, until the receiver's receipt comes */
	private final Map<String, String> awaitingReceipt = Collections.synchronizedMap(lru());
	/** "sender|fp" of packets to "0" already handled -> whether they were accepted (a resend is only acked) */
	private final Map<String, Boolean> handled = Collections.synchronizedMap(lru());

	ImServer(Store store, ServerLog log) {
		this.store = store;
		this.log = log;
	}

	private static <V> LinkedHashMap<String, V> lru() {
		return new LinkedHashMap<String, V>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
				return size() > REMEMBERED_FPS;
			}
		};
	}

	void start(int port) throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::acceptLoop, "chatserver-im-accept");
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	void stop() {
		stopped = true;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Session s : sessions)
			s.close();
	}

	boolean isOnline(String uid) {
		return uid != null && online.containsKey(uid);
	}

	Collection<String> onlineUids() {
		return new ArrayList<>(online.keySet());
	}

	/** Sends data of this typeu to uid if online (server-made fp, no QoS); true when sent. */
	boolean notify(String toUid, String fromUid, int typeu, String content) {
		Session s = toUid == null ? null : online.get(toUid);
		if (s == null)
			return false;
		s.send(dataPacket(fromUid, toUid, newFp(), typeu, false, content));
		return true;
	}

	/**
	 * A group system notice (MsgBody4Group, ty 90, from "0") of this typeu (47–50) to each uid; users
	 * not online get it as an offline group message when keepOffline. Caller holds the store.
	 */
	void groupNotice(Store.Group g, int typeu, String text, Collection<String> toUids, boolean keepOffline) {
		String fp = newFp();
		JsonObject body = new JsonObject();
		body.addProperty("f", "0");
		body.addProperty("t", g.gid);
		body.addProperty("m", text);
		body.addProperty("ty", 90);
		body.addProperty("cy", 2);
		body.addProperty("parentFp", fp);
		String content = Json.COMPACT.toJson(body);
		for (String uid : toUids) {
			Session s = online.get(uid);
			if (s != null)
				s.send(dataPacket("0", uid, fp, typeu, false, content));
			else if (keepOffline)
				store.addOffline(uid, offlineGroupMsg(body, "0", fp, g));
		}
	}

	static String newFp() {
		return UUID.randomUUID().toString();
	}

	// ---- connections ---------------------------------------------------------------------------

	private void acceptLoop() {
		while (!stopped) {
			try {
				Socket socket = serverSocket.accept();
				Session s = new Session(socket);
				sessions.add(s);
				s.start();
			} catch (IOException e) {
				if (!stopped)
					log.warn("IM accept failed", e);
			}
		}
	}

	private void onPacket(Session ss, JsonObject p) {
		int type = Json.integer(p, "type", -1);
		switch (type) {
			case TYPE_LOGIN:
				onLogin(ss, Json.str(p, "from"), Json.str(p, "dataContent"));
				break;
			case TYPE_KEEP_ALIVE: {
				JsonObject r = new JsonObject();
				r.addProperty("type", TYPE_KEEP_ALIVE_RESPONSE);
				ss.send(r);
				break;
			}
			case TYPE_DATA:
				if (ss.uid == null)
					ss.send(error(ERR_NOT_LOGGED_IN, "log in first"));
				else
					onData(ss, p);
				break;
			case TYPE_RECEIVED: {
				String fp = Json.str(p, "fp");
				String sender = fp == null ? null : awaitingReceipt.remove(fp);
				Session s = sender == null ? null : online.get(sender);
				if (s != null) {
					JsonObject r = new JsonObject();
					r.addProperty("type", TYPE_RECEIVED);
					r.addProperty("fp", fp);
					s.send(r);
				}
				break;
			}
			case TYPE_LOGOUT:
				log.info("IM logout of " + ss.uid);
				ss.close();
				break;
			default:
				ss.send(error(400, "unknown packet type " + type));
		}
	}

	private void onLogin(Session ss, String uid, String token) {
		boolean ok;
		synchronized (store) {
			Store.User u = store.user(uid);
			ok = u != null && token != null && token.equals(u.token);
			if (ok) {
				u.latestLoginTime = System.currentTimeMillis();
				u.latestLoginIp = ss.ip;
				store.save();
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("type", TYPE_LOGIN_RESPONSE);
		if (!ok) {
			log.info("IM login of " + uid + " refused (token)");
			r.addProperty("code", LOGIN_BAD_TOKEN);
			ss.sendAndClose(r);
			return;
		}
		r.addProperty("code", LOGIN_OK);
		ss.uid = uid;
		Session old = online.put(uid, ss);
		ss.send(r);
		log.info("IM login of " + uid + (old != null && old != ss ? " (older session kicked)" : ""));
		if (old != null && old != ss) {
			JsonObject k = new JsonObject();
			k.addProperty("type", TYPE_KICKOUT);
			k.addProperty("code", 1);
			k.addProperty("reason", "logged in elsewhere");
			old.sendAndClose(k);
		} else if (old == null) {
			tellFriends(uid, 1);
		}
	}

	private void onClosed(Session ss) {
		sessions.remove(ss);
		if (ss.uid != null && online.remove(ss.uid, ss)) {
			log.info("IM session of " + ss.uid + " ended");
			tellFriends(ss.uid, 2);
		}
	}

	/** typeu 1 (online) / 2 (offline) with the uid as content, to uid's online friends. */
	private void tellFriends(String uid, int typeu) {
		List<String> friends;
		synchronized (store) {
			friends = new ArrayList<>(store.friendsOf(uid).keySet());
		}
		for (String f : friends)
			notify(f, "0", typeu, uid);
	}

	// ---- data ----------------------------------------------------------------------------------

	private void onData(Session ss, JsonObject p) {
		String from = ss.uid;
		String to = Json.str(p, "to");
		String fp = Json.str(p, "fp");
		int typeu = Json.integer(p, "typeu", 0);
		boolean qos = "true".equals(Json.str(p, "qos"));
		String content = Json.str(p, "dataContent");

		if (to == null || "0".equals(to)) {
			Boolean accepted = fp == null ? null : handled.get(from + "|" + fp);
			if (accepted == null) {
				try {
					accepted = toServer(from, fp, typeu, content);
				} catch (RuntimeException e) {
					log.warn("packet typeu " + typeu + " from " + from + " failed", e);
					ss.send(error(400, "bad packet: " + e.getMessage()));
					accepted = false;
				}
				if (fp != null)
					handled.put(from + "|" + fp, accepted);
			}
			if (accepted && qos && fp != null)
				receipt(ss, fp);
			return;
		}

		boolean exists;
		synchronized (store) {
			exists = store.user(to) != null;
		}
		if (!exists) {
			ss.send(error(ERR_NO_SUCH_USER, "no user " + to));
			return;
		}
		Session target = online.get(to);
		if (target != null) {
			if (qos && fp != null)
				awaitingReceipt.put(fp, from);
			target.send(dataPacket(from, to, fp, typeu, qos, content));
		} else if (typeu == 3) {
			JsonObject body = Json.object(content);
			synchronized (store) {
				JsonObject m = offlineMsg("0", body, from, fp);
				Store.User u = store.user(from);
				m.addProperty("nickName", u == null ? from : u.nickname);
				store.addOffline(to, m);
				store.save();
			}
			if (qos && fp != null)
				receipt(ss, fp);
		} else {
			log.info("typeu " + typeu + " from " + from + " to offline " + to + " not delivered");
		}
	}

	/** Handles data sent to the server itself; false = refused (no receipt). */
	private boolean toServer(String from, String fp, int typeu, String content) {
		JsonObject body = Json.object(content);
		switch (typeu) {
			case 5:
				friendRequest(from, Json.str(body, "friendUserUid"), Json.str(body, "desc"));
				return true;
			case 8:
				friendRequestAgreed(from, Json.str(body, "srcUserUid"));
				return true;
			case 9:
				friendRequestRejected(from, Json.str(body, "srcUserUid"));
				return true;
			case 42:
				return guestMessage(from, fp, body, content);
			case 44:
				return groupMessage(from, fp, body, content);
			default:
				notify(from, "0", 6, "Unknown request " + typeu);
				return true;
		}
	}

	private void friendRequest(String from, String target, String desc) {
		String err = null;
		JsonObject requester = null;
		synchronized (store) {
			Store.User me = store.user(from);
			Store.User t = store.user(target);
			if (t == null)
				err = "User " + target + " does not exist.";
			else if (target.equals(from))
				err = "You cannot add yourself as a friend.";
			else if (store.areFriends(from, target))
				err = t.nickname + " is already your friend.";
			else if (store.friendsOf(from).size() >= Store.MAX_FRIENDS)
				err = "Your friend list is full.";
			else if (store.friendsOf(target).size() >= Store.MAX_FRIENDS)
				err = "The friend list of " + t.nickname + " is full.";
			else {
				Store.FriendRequest r = store.putRequest(from, target, desc);
				store.save();
				requester = store.userEntity(me, target, true);
				requester.addProperty("ex1", desc);
				requester.addProperty("ex10", String.valueOf(r.time));
			}
		}
		if (err != null) {
			notify(from, "0", 6, err);
		} else {
			log.info("friend request " + from + " -> " + target);
			notify(target, "0", 7, Json.COMPACT.toJson(requester));
		}
	}

	/** from (B) agrees to the request of a (A): both become friends and get typeu 10. */
	private void friendRequestAgreed(String from, String a) {
		String err = null;
		JsonObject bForA = null;
		JsonObject aForB = null;
		synchronized (store) {
			Store.User ua = store.user(a);
			Store.User ub = store.user(from);
			if (ua == null)
				err = "User " + a + " does not exist.";
			else if (store.request(a, from) == null && !store.areFriends(a, from))
				err = "The friend request of " + ua.nickname + " no longer exists.";
			else if (!store.areFriends(a, from) && store.friendsOf(a).size() >= Store.MAX_FRIENDS)
				err = "The friend list of " + ua.nickname + " is full.";
			else {
				store.makeFriends(a, from);
				store.removeRequest(a, from);
				store.removeRequest(from, a);
				store.save();
				bForA = store.userEntity(ub, a, true);
				aForB = store.userEntity(ua, from, isOnline(a));
			}
		}
		if (err != null) {
			notify(from, "0", 6, err);
			return;
		}
		log.info("friends now: " + a + " and " + from);
		notify(a, "0", 10, Json.COMPACT.toJson(bForA));
		notify(from, "0", 10, Json.COMPACT.toJson(aForB));
	}

	/** from (B) rejects the request of a (A): A gets typeu 12. */
	private void friendRequestRejected(String from, String a) {
		JsonObject bForA = null;
		synchronized (store) {
			Store.User ub = store.user(from);
			if (store.request(a, from) != null) {
				store.removeRequest(a, from);
				store.save();
				bForA = store.userEntity(ub, a, true);
			}
		}
		if (bForA != null)
			notify(a, "0", 12, Json.COMPACT.toJson(bForA));
	}

	/** typeu 42: a message to a user who is not a friend, delivered as typeu 43. */
	private boolean guestMessage(String from, String fp, JsonObject body, String content) {
		String to = Json.str(body, "t");
		synchronized (store) {
			if (store.user(to) == null) {
				sendError(from, ERR_NO_SUCH_USER, "no user " + to);
				return false;
			}
			Session s = online.get(to);
			if (s != null) {
				s.send(dataPacket(from, to, fp, 43, false, content));
			} else {
				JsonObject m = offlineMsg("1", body, from, fp);
				String nick = Json.str(body, "nickName");
				Store.User u = store.user(from);
				m.addProperty("nickName", nick != null ? nick : (u == null ? from : u.nickname));
				store.addOffline(to, m);
				store.save();
			}
		}
		return true;
	}

	/** typeu 44: a group (or world chat "-1") message, delivered as typeu 45 to every other member. */
	private boolean groupMessage(String from, String fp, JsonObject body, String content) {
		String gid = Json.str(body, "t");
		if (Store.WORLD_CHAT_GID.equals(gid)) {
			for (Map.Entry<String, Session> e : online.entrySet())
				if (!e.getKey().equals(from))
					e.getValue().send(dataPacket(from, e.getKey(), fp, 45, false, content));
			return true;
		}
		synchronized (store) {
			Store.Group g = store.group(gid);
			if (g == null || !g.members.containsKey(from)) {
				sendError(from, ERR_NOT_ALLOWED, "not a member of group " + gid);
				return false;
			}
			boolean stored = false;
			for (String uid : g.members.keySet()) {
				if (uid.equals(from))
					continue;
				Session s = online.get(uid);
				if (s != null) {
					s.send(dataPacket(from, uid, fp, 45, false, content));
				} else {
					store.addOffline(uid, offlineGroupMsg(body, from, fp, g));
					stored = true;
				}
			}
			if (stored)
				store.save();
		}
		return true;
	}

	// ---- packets -------------------------------------------------------------------------------

	private static JsonObject dataPacket(String from, String to, String fp, int typeu, boolean qos, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("type", TYPE_DATA);
		o.addProperty("from", from);
		o.addProperty("to", to);
		o.addProperty("fp", fp);
		o.addProperty("typeu", typeu);
		o.addProperty("qos", qos);
		o.addProperty("dataContent", content);
		return o;
	}

	private static JsonObject error(int code, String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("type", TYPE_ERROR);
		o.addProperty("code", code);
		o.addProperty("reason", reason);
		return o;
	}

	private void sendError(String uid, int code, String reason) {
		Session s = online.get(uid);
		if (s != null)
			s.send(error(code, reason));
	}

	private static void receipt(Session ss, String fp) {
		JsonObject r = new JsonObject();
		r.addProperty("type", TYPE_RECEIVED);
		r.addProperty("fp", fp);
		ss.send(r);
	}

	/** OfflineMsgDTO from a MsgBody (f/t/m/ty + quote fields). */
	private static JsonObject offlineMsg(String chatType, JsonObject body, String from, String fp) {
		JsonObject m = new JsonObject();
		m.addProperty("chat_type", chatType);
		m.addProperty("msg_type", Json.integer(body, "ty", 0));
		m.addProperty("user_uid", from);
		m.addProperty("msg_content", Json.str(body, "m"));
		m.addProperty("msg_content2", fp);
		m.addProperty("history_time2", String.valueOf(System.currentTimeMillis()));
		if (body != null) {
			for (String k : new String[] { "quote_fp", "quote_sender_uid", "quote_sender_nick", "quote_type", "quote_status", "quote_content" }) {
				JsonElement e = body.get(k);
				if (e != null && !e.isJsonNull())
					m.add(k, e);
			}
		}
		return m;
	}

	private static JsonObject offlineGroupMsg(JsonObject body, String from, String fp, Store.Group g) {
		JsonObject m = offlineMsg("2", body, from, fp);
		m.addProperty("nickName", Json.str(body, "nickName"));
		m.addProperty("group_id", g.gid);
		m.addProperty("group_name", g.name);
		m.addProperty("parent_fp", Json.str(body, "parentFp"));
		JsonElement at = body == null ? null : body.get("at");
		if (at != null && at.isJsonArray())
			m.add("be_at", at.deepCopy());
		else
			m.add("be_at", new JsonArray());
		return m;
	}

	// ---- one client connection -----------------------------------------------------------------

	private final class Session {
		private final Object CLOSE = new Object();
		final Socket socket;
		final String ip;
		volatile String uid;
		private final LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();
		private volatile boolean closed;

		Session(Socket socket) {
			this.socket = socket;
			this.ip = socket.getInetAddress().getHostAddress();
		}

		void start() {
			Thread r = new Thread(this::readLoop, "chatserver-im-read");
			r.setDaemon(true);
			r.start();
			Thread w = new Thread(this::writeLoop, "chatserver-im-write");
			w.setDaemon(true);
			w.start();
		}

		void send(JsonObject packet) {
			if (!closed)
				out.add(Json.COMPACT.toJson(packet));
		}

		/** Sends this last packet, then closes. */
		void sendAndClose(JsonObject packet) {
			send(packet);
			out.add(CLOSE);
		}

		void close() {
			closed = true;
			out.add(CLOSE);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		private void readLoop() {
			try {
				socket.setSoTimeout(IDLE_TIMEOUT_MS);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while (!closed && (line = in.readLine()) != null) {
					if (line.trim().isEmpty())
						continue;
					JsonObject p = Json.object(line);
					if (p == null) {
						send(error(400, "not a JSON object"));
						continue;
					}
					onPacket(this, p);
				}
			} catch (SocketTimeoutException e) {
				log.info("IM session of " + uid + " silent for " + IDLE_TIMEOUT_MS + " ms, closing");
			} catch (IOException ignored) {
			} catch (RuntimeException e) {
				log.warn("IM session of " + uid + " failed", e);
			}
			close();
			onClosed(this);
		}

		private void writeLoop() {
			try {
				Writer w = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
				while (true) {
					Object o = out.take();
					if (o == CLOSE)
						break;
					w.write((String) o);
					w.write('\n');
					if (out.isEmpty())
						w.flush();
				}
				w.flush();
			} catch (IOException | InterruptedException ignored) {
			}
			closed = true;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
