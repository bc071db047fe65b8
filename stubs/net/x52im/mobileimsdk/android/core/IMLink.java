/*
 * Stand-in for the IM SDK client library (no registry here serves it): the IM link itself.
 * One TCP socket at a time to ConfigEntity.serverIP:serverPort, one JSON packet per line (the
 * shapes are in PROTOCOL.md, "IM socket protocol"). A reader thread per socket handles what the
 * server sends; one timer thread sends keep-alives, drops a silent link, logs in again after a lost
 * link (once a login had succeeded) and resends QoS packets until their receipt comes or reports
 * them lost. Listener callbacks are posted to the main thread. Used by ClientCoreSDK and
 * LocalDataSender only.
 */
package net.x52im.mobileimsdk.android.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * Only one Connection counts at a time: whenever the reader or packet handler sees an event from a
 * socket that is no longer conn, it ignores it. login clears keepOnline, and a login response with
 * code 0 sets loggedIn and keepOnline. The 500 ms tick reconnects only when conn is null and
 * keepOnline is set, at most every 3000 ms counted from when the link ended. The tick also closes
 * a link that has been silent longer than networkTimeoutMs and sends keep-alives while logged in.
 * A QoS packet is resent 3 s after each send, up to two times; a packet sent at 0 is resent near 3
 * s and 6 s and is reported lost near 9 s, or up to one tick later. An incoming QoS packet is
 * acknowledged each time it arrives, but delivered only once per sender|fp among the last 2000
 * entries. No code path holds this and pending at the same time.
 */
public final class IMLink {
	private static final String TAG = "IMLink";

	/** Result codes of login/send (0 = done). */
	public static final int ERR_NOT_INITIALED = 100;
	public static final int ERR_NOT_LOGGED_IN = 201;
	public static final int ERR_CONNECT_FAILED = 203;
	public static final int ERR_SEND_FAILED = 204;
	/** Code given to onLinkClose when a logged-in link breaks. */
	private static final int LINK_LOST = -1;

	// packet types on the wire
	private static final int TYPE_LOGIN = 0;
	private static final int TYPE_KEEP_ALIVE = 1;
	private static final int TYPE_DATA = 2;
	private static final int TYPE_RECEIVED = 3;
	private static final int TYPE_LOGOUT = 4;
	private static final int TYPE_LOGIN_RESPONSE = 50;
	private static final int TYPE_KEEP_ALIVE_RESPONSE = 51;
	private static final int TYPE_ERROR = 52;
	private static final int TYPE_KICKOUT = 53;

	private static final long QOS_RESEND_AFTER_MS = 3000;
	private static final int QOS_MAX_RESENDS = 2;
	private static final long RELOGIN_EVERY_MS = 3000;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final long TICK_MS = 500;
	private static final int RECENT_RECEIVED_MAX = 2000;

	private static final IMLink instance = new IMLink();

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	// guarded by this
	private Connection conn;
	private PLoginInfo loginInfo;
	private boolean keepOnline;
	private long lastReloginTry;
	private ScheduledExecutorService timer;
	private volatile boolean loggedIn;

	/** QoS packets waiting for their receipt, by fingerprint (guarded by itself). */
	private final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
	/** sender|fp of recently delivered packets, so a resent packet is not delivered twice (guarded by itself). */
	private final LinkedHashMap<String, Boolean> recentReceived = new LinkedHashMap<String, Boolean>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			return size() > RECENT_RECEIVED_MAX;
		}
	};

	public static IMLink getInstance() {
		return instance;
	}

	/** Opens a new link (closing any old one) and sends the login. 0 = the login packet was sent. */
	public synchronized int login(PLoginInfo info) {
		closeConnection();
		loginInfo = info;
		keepOnline = false;
		startTimer();
		return connect();
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public synchronized PLoginInfo getLoginInfo() {
		return loginInfo;
	}

	/** Sends a data packet on the logged-in link; a QoS packet is kept for resending. 0 = sent. */
	public int send(Protocal p) {
		Connection c;
		synchronized (this) {
			c = loggedIn ? conn : null;
		}
		if (c == null)
			return ERR_NOT_LOGGED_IN;
		boolean qos = p.isQoS() && p.getFp() != null;
		if (qos) {
			synchronized (pending) {
				pending.put(p.getFp(), new Pending(p, System.currentTimeMillis()));
			}
		}
		if (!c.write(gson.toJsonTree(p))) {
			if (qos) {
				synchronized (pending) {
					pending.remove(p.getFp());
				}
			}
			return ERR_SEND_FAILED;
		}
		return 0;
	}

	/** Sends the logout packet and ends the link (no re-login). 0 = sent. */
	public int logout() {
		Connection c;
		synchronized (this) {
			keepOnline = false;
			c = loggedIn ? conn : null;
			if (c == null)
				return ERR_NOT_LOGGED_IN;
			loggedIn = false;
			conn = null;
		}
		synchronized (pending) {
			pending.clear();
		}
		JsonObject o = new JsonObject();
		o.addProperty("type", TYPE_LOGOUT);
		boolean sent = c.write(o);
		// half-close: the server reads the logout, then closes its side, which ends the reader
		c.finish();
		return sent ? 0 : ERR_SEND_FAILED;
	}

	/** Drops the link, the login info, pending packets and the timer without telling anyone. */
	public void shutdown() {
		synchronized (this) {
			keepOnline = false;
			closeConnection();
			loginInfo = null;
			if (timer != null)
				timer.shutdownNow();
			timer = null;
		}
		synchronized (pending) {
			pending.clear();
		}
		synchronized (recentReceived) {
			recentReceived.clear();
		}
	}

	// ---- inside --------------------------------------------------------------------------------

	/** Caller holds this. */
	private int connect() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), CONNECT_TIMEOUT_MS);
			s.setTcpNoDelay(true);
			Connection c = new Connection(s);
			conn = c;
			c.start();
			JsonObject o = new JsonObject();
			o.addProperty("type", TYPE_LOGIN);
			o.addProperty("from", loginInfo.getLoginUserId());
			o.addProperty("dataContent", loginInfo.getLoginToken());
			if (!c.write(o)) {
				closeConnection();
				return ERR_CONNECT_FAILED;
			}
			return 0;
		} catch (IOException e) {
			debug("connect to " + ConfigEntity.serverIP + ":" + ConfigEntity.serverPort + " failed: " + e);
			try {
				s.close();
			} catch (IOException ignored) {
			}
			return ERR_CONNECT_FAILED;
		}
	}

	/** Caller holds this. */
	private void closeConnection() {
		loggedIn = false;
		if (conn != null)
			conn.close();
		conn = null;
	}

	private synchronized void startTimer() {
		if (timer != null)
			return;
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "IMLink-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(() -> {
			try {
				tick();
			} catch (RuntimeException e) {
				Log.w(TAG, e);
			}
		}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	private void tick() {
		long now = System.currentTimeMillis();
		Connection c;
		synchronized (this) {
			if (conn == null && keepOnline && loginInfo != null && now - lastReloginTry >= RELOGIN_EVERY_MS) {
				lastReloginTry = now;
				debug("logging in again");
				connect();
			}
			c = conn;
		}
		if (c != null) {
			ConfigEntity.SenseMode mode = ConfigEntity.getSenseMode();
			if (now - c.lastReceived > mode.networkTimeoutMs) {
				debug("no packet from the server for " + (now - c.lastReceived) + " ms, closing the link");
				c.close();
			} else if (loggedIn && now - c.lastKeepAlive >= mode.keepAliveIntervalMs) {
				c.lastKeepAlive = now;
				JsonObject o = new JsonObject();
				o.addProperty("type", TYPE_KEEP_ALIVE);
				c.write(o);
			}
		}
		checkQoS(now);
	}

	private void checkQoS(long now) {
		ArrayList<Protocal> lost = new ArrayList<>();
		ArrayList<Protocal> resend = new ArrayList<>();
		synchronized (pending) {
			for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
				Pending p = it.next();
				if (now - p.lastSent < QOS_RESEND_AFTER_MS)
					continue;
				if (p.resends >= QOS_MAX_RESENDS) {
					it.remove();
					lost.add(p.packet);
				} else {
					p.resends++;
					p.lastSent = now;
					resend.add(p.packet);
				}
			}
		}
		Connection c;
		synchronized (this) {
			c = loggedIn ? conn : null;
		}
		if (c != null) {
			for (Protocal p : resend)
				c.write(gson.toJsonTree(p));
		}
		if (!lost.isEmpty())
			fireQoS(e -> e.messagesLost(lost));
	}

	private void onPacket(Connection c, JsonObject o) {
		int type = intOf(o, "type");
		switch (type) {
			case TYPE_LOGIN_RESPONSE: {
				int code = intOf(o, "code");
				synchronized (this) {
					if (c != conn)
						return;
					if (code == 0) {
						loggedIn = true;
						keepOnline = true;
					} else {
						keepOnline = false;
						closeConnection();
					}
				}
				fireBase(e -> e.onLoginResponse(code));
				break;
			}
			case TYPE_DATA: {
				Protocal p = gson.fromJson(o, Protocal.class);
				if (p.isQoS() && p.getFp() != null) {
					JsonObject ack = new JsonObject();
					ack.addProperty("type", TYPE_RECEIVED);
					ack.addProperty("from", loginInfo == null ? null : loginInfo.getLoginUserId());
					ack.addProperty("to", p.getFrom());
					ack.addProperty("fp", p.getFp());
					c.write(ack);
				}
				if (p.getFp() != null) {
					synchronized (recentReceived) {
						if (recentReceived.put(p.getFrom() + "|" + p.getFp(), Boolean.TRUE) != null) {
							debug("duplicate packet " + p.getFp() + " ignored");
							return;
						}
					}
				}
				fireMessage(e -> e.onRecieveMessage(p.getFp(), p.getFrom(), p.getDataContent(), p.getTypeu()));
				break;
			}
			case TYPE_RECEIVED: {
				String fp = strOf(o, "fp");
				boolean wasPending;
				synchronized (pending) {
					wasPending = fp != null && pending.remove(fp) != null;
				}
				if (wasPending)
					fireQoS(e -> e.messagesBeReceived(fp));
				break;
			}
			case TYPE_ERROR: {
				int code = intOf(o, "code");
				String reason = strOf(o, "reason");
				fireMessage(e -> e.onErrorResponse(code, reason));
				break;
			}
			case TYPE_KICKOUT: {
				int code = intOf(o, "code");
				String reason = strOf(o, "reason");
				synchronized (this) {
					if (c != conn)
						return;
					keepOnline = false;
					closeConnection();
				}
				fireBase(e -> e.onKickout(new PKickoutInfo(code, reason)));
				break;
			}
			case TYPE_KEEP_ALIVE_RESPONSE:
			default:
				break;
		}
	}

	private void onConnectionEnded(Connection c) {
		boolean wasLoggedIn;
		synchronized (this) {
			if (c != conn)
				return;
			conn = null;
			wasLoggedIn = loggedIn;
			loggedIn = false;
			lastReloginTry = System.currentTimeMillis();
		}
		if (wasLoggedIn)
			fireBase(e -> e.onLinkClose(LINK_LOST));
	}

	private static int intOf(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	private static String strOf(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void fireBase(Consumer<ChatBaseEvent> call) {
		MBThreadPoolExecutor.runOnMainThread(() -> {
			ChatBaseEvent e = ClientCoreSDK.getInstance().getChatBaseEvent();
			if (e != null)
				call.accept(e);
		});
	}

	private static void fireMessage(Consumer<ChatMessageEvent> call) {
		MBThreadPoolExecutor.runOnMainThread(() -> {
			ChatMessageEvent e = ClientCoreSDK.getInstance().getChatMessageEvent();
			if (e != null)
				call.accept(e);
		});
	}

	private static void fireQoS(Consumer<MessageQoSEvent> call) {
		MBThreadPoolExecutor.runOnMainThread(() -> {
			MessageQoSEvent e = ClientCoreSDK.getInstance().getMessageQoSEvent();
			if (e != null)
				call.accept(e);
		});
	}

	private static void debug(String s) {
		if (ClientCoreSDK.DEBUG)
			Log.d(TAG, s);
	}

	/** A QoS packet and its resend state. */
	private static final class Pending {
		final Protocal packet;
		long lastSent;
		int resends;

		Pending(Protocal packet, long lastSent) {
			this.packet = packet;
			this.lastSent = lastSent;
		}
	}

	/** One socket: its writer and its reader thread. */
	private final class Connection {
		final Socket socket;
		final Writer out;
		volatile long lastReceived = System.currentTimeMillis();
		volatile long lastKeepAlive = System.currentTimeMillis();

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}

		synchronized boolean write(JsonElement packet) {
			try {
				String line = gson.toJson(packet);
				debug("-> " + line);
				out.write(line);
				out.write('\n');
				out.flush();
				return true;
			} catch (IOException e) {
				debug("write failed: " + e);
				close();
				return false;
			}
		}

		void start() {
			Thread t = new Thread(this::readLoop, "IMLink-reader");
			t.setDaemon(true);
			t.start();
		}

		/** Stops sending; the reader ends when the server closes (or stays silent too long). */
		void finish() {
			try {
				socket.setSoTimeout(ConfigEntity.getSenseMode().networkTimeoutMs);
				socket.shutdownOutput();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		private void readLoop() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					lastReceived = System.currentTimeMillis();
					if (line.isBlank())
						continue;
					debug("<- " + line);
					try {
						onPacket(this, JsonParser.parseString(line).getAsJsonObject());
					} catch (RuntimeException e) {
						Log.w(TAG, "bad packet from the server: " + line, e);
					}
				}
			} catch (IOException e) {
				debug("link read ended: " + e);
			}
			close();
			onConnectionEnded(this);
		}
	}
}
