/*
 * A second user for tests, outside the app: registers and logs in over the server's REST envelope
 * with plain HTTP, then holds its own IM link over a plain loopback socket in the server's line
 * protocol (one JSON object per line), acknowledging every QoS packet it gets.
 */
package com.selsatec.chat.testing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ServerPeer implements AutoCloseable
{
	private static final Gson GSON = new Gson();

	public final String uid;
	public final String token;
	private Socket socket;
	private PrintWriter out;
	private Thread reader;
	private final LinkedBlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
	/** false = this peer acknowledges nothing (its senders' QoS then reports their packets lost). */
	public volatile boolean acks = true;

	private ServerPeer(String uid, String token)
	{
		this.uid = uid;
		this.token = token;
	}

	/** One REST call; returns the reply's returnValue (a JSON string or null). */
	public static String rest(int processorId, int jobDispatchId, int actionId, Object newData)
	{
		try
		{
			JsonObject req = new JsonObject();
			req.addProperty("processorId", processorId);
			req.addProperty("jobDispatchId", jobDispatchId);
			req.addProperty("actionId", actionId);
			req.addProperty("doInput", true);
			if (newData != null)
				req.addProperty("newData", newData instanceof String ? (String) newData : GSON.toJson(newData));
			URL url = new URL("http://127.0.0.1:" + System.getProperty("chat.server.http.port") + "/rest_post");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream o = c.getOutputStream())
			{
				o.write(GSON.toJson(req).getBytes(StandardCharsets.UTF_8));
			}
			String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject reply = GSON.fromJson(body, JsonObject.class);
			if (!reply.get("success").getAsBoolean())
				throw new IllegalStateException("REST " + processorId + "-" + jobDispatchId + "-" + actionId + " failed: " + body);
			return reply.get("returnValue").isJsonNull() ? null : reply.get("returnValue").getAsString();
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Registers a user by mail on the server and returns its uid. */
	public static String register(String mail, String psw, String nickname)
	{
		String r = rest(1008, 1, 7, Map.of("user_mail", mail, "user_psw", psw, "nickname", nickname, "user_sex", "1", "neadPhone", false));
		return GSON.fromJson(r, JsonObject.class).get("new_uid").getAsString();
	}

	/** Registers a fresh user (unique mail) and returns its uid. */
	public static String registerNew(String nickname, String psw)
	{
		return register(nickname.toLowerCase().replace(' ', '_') + "_" + UUID.randomUUID().toString().substring(0, 8) + "@test.local", psw, nickname);
	}

	/** Logs in over REST (login 1009) and then on the IM server with the token it got. */
	public static ServerPeer login(String uid, String psw) throws Exception
	{
		Map<String, String> info = Map.of("loginType", "0", "loginName", uid, "loginPsw", psw, "clientVersion", "1",
				"deviceInfo", "test peer", "appKey", "selsatec-chat-android");
		JsonObject r = GSON.fromJson(rest(1009, 0, 0, info), JsonObject.class);
		JsonObject user = r.getAsJsonObject("authed_info");
		ServerPeer p = new ServerPeer(uid, user.get("token").getAsString());
		p.connect();
		return p;
	}

	private void connect() throws Exception
	{
		socket = new Socket("127.0.0.1", Integer.getInteger("chat.server.im.port"));
		out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		JsonObject login = new JsonObject();
		login.addProperty("type", 0);
		login.addProperty("from", uid);
		login.addProperty("dataContent", token);
		out.println(GSON.toJson(login));
		JsonObject answer = GSON.fromJson(in.readLine(), JsonObject.class);
		if (answer.get("type").getAsInt() != 50 || answer.get("code").getAsInt() != 0)
			throw new IllegalStateException("IM login refused: " + answer);
		reader = new Thread(() -> {
			try
			{
				for (String line; (line = in.readLine()) != null; )
				{
					JsonObject p = GSON.fromJson(line, JsonObject.class);
					if (p.get("type").getAsInt() == 2)
					{
						if (acks && p.has("qos") && p.get("qos").getAsBoolean())
							sendRaw(3, p.get("from").getAsString(), p.get("fp").getAsString(), 0, null, false);
						received.add(p);
					}
				}
			}
			catch (Exception ignored) {}
		}, "peer-" + uid);
		reader.setDaemon(true);
		reader.start();
		Thread keepAlive = new Thread(() -> {
			while (!socket.isClosed())
			{
				out.println("{\"type\":1}");
				try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
			}
		}, "peer-keepalive-" + uid);
		keepAlive.setDaemon(true);
		keepAlive.start();
	}

	private synchronized void sendRaw(int type, String to, String fp, int typeu, String content, boolean qos)
	{
		JsonObject p = new JsonObject();
		p.addProperty("type", type);
		p.addProperty("from", uid);
		p.addProperty("to", to);
		p.addProperty("fp", fp);
		p.addProperty("typeu", typeu);
		p.addProperty("qos", qos);
		if (content != null)
			p.addProperty("dataContent", content);
		out.println(GSON.toJson(p));
	}

	/** Sends one IM data packet (QoS on) and returns its fingerprint. */
	public String send(String to, int typeu, String content)
	{
		String fp = UUID.randomUUID().toString();
		sendRaw(2, to, fp, typeu, content, true);
		return fp;
	}

	/** The next data packet of that typeu (others are skipped), or an AssertionError after timeoutMs. */
	public JsonObject await(int typeu, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		for (long left; (left = end - System.currentTimeMillis()) > 0; )
		{
			JsonObject p = received.poll(left, TimeUnit.MILLISECONDS);
			if (p != null && p.get("typeu").getAsInt() == typeu)
				return p;
		}
		throw new AssertionError("user " + uid + " got no typeu " + typeu + " within " + timeoutMs + " ms");
	}

	/** Makes two registered users friends over the server's own protocol: a asks (typeu 5), b agrees (typeu 8). */
	public static void befriend(String uidA, String pswA, String uidB, String pswB) throws Exception
	{
		try (ServerPeer a = login(uidA, pswA); ServerPeer b = login(uidB, pswB))
		{
			a.send("0", 5, GSON.toJson(Map.of("localUserUid", uidA, "friendUserUid", uidB, "desc", "hello")));
			b.await(7, 5000);
			b.send("0", 8, GSON.toJson(Map.of("localUserUid", uidB, "srcUserUid", uidA, "localUserNickName", "peer " + uidB)));
			a.await(10, 5000);
		}
	}

	@Override
	public void close() throws Exception
	{
		if (socket != null && !socket.isClosed())
		{
			out.println("{\"type\":4}");
			// the server closes after a logout: reading to its end first keeps the close from being a
			// reset, which could drop packets just sent that the server had not read yet
			socket.shutdownOutput();
			reader.join(3000);
			socket.close();
		}
	}
}
