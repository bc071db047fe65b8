package chatserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Rules of the server's IM side that the app relies on, checked over its own socket protocol. */
public class ImServerRulesTest
{
	private static final Gson GSON = new Gson();
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Sends one IM login with this token on a fresh socket; returns the answer and whether the server closed after it. */
	private static String[] imLogin(String uid, String token) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", Integer.getInteger("chat.server.im.port")))
		{
			new PrintWriter(s.getOutputStream(), true).println("{\"type\":0,\"from\":\"" + uid + "\",\"dataContent\":\"" + token + "\"}");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			return new String[] { in.readLine(), String.valueOf(in.readLine() == null) };
		}
	}

	@Test
	public void imLoginNeedsTheLatestRestTokenWhichLogoutClears() throws Exception
	{
		String uid = ServerPeer.registerNew("Jo", PSW);
		ServerPeer first = ServerPeer.login(uid, PSW);
		first.close();
		String[] wrong = imLogin(uid, "not-the-token");
		assertEquals(ImServer.LOGIN_BAD_TOKEN, GSON.fromJson(wrong[0], JsonObject.class).get("code").getAsInt());
		assertEquals("true", wrong[1]);

		ServerPeer second = ServerPeer.login(uid, PSW);   // a new REST login: the first token is no longer valid
		second.close();
		assertEquals(ImServer.LOGIN_BAD_TOKEN, GSON.fromJson(imLogin(uid, first.token)[0], JsonObject.class).get("code").getAsInt());
		ServerPeer.rest(-2, 0, 0, Map.of("uid", uid));
		assertEquals(ImServer.LOGIN_BAD_TOKEN, GSON.fromJson(imLogin(uid, second.token)[0], JsonObject.class).get("code").getAsInt());
	}

	@Test
	public void guestMessageIsRetypedAs43OrKeptAsGuestOfflineMessage() throws Exception
	{
		String a = ServerPeer.registerNew("Kai", PSW), b = ServerPeer.registerNew("Lea", PSW);
		try (ServerPeer pa = ServerPeer.login(a, PSW))
		{
			// b has never logged in: kept as a guest (chat_type "1") offline message
			String body = GSON.toJson(Map.of("f", a, "t", b, "m", "hello stranger", "ty", 0, "nickName", "Kai"));
			String fp = pa.send("0", 42, body);
			String stored = null;
			for (long end = System.currentTimeMillis() + 5000; stored == null || stored.equals("[]"); Thread.sleep(100))
			{
				stored = ServerPeer.rest(1008, 4, 8, Map.of("user_uid", b));
				if (System.currentTimeMillis() > end)
					throw new AssertionError("no offline guest message");
			}
			JsonObject m = GSON.fromJson(stored, JsonArray.class).get(0).getAsJsonObject();
			assertEquals("1", m.get("chat_type").getAsString());
			assertEquals(fp, m.get("msg_content2").getAsString());
			assertEquals("Kai", m.get("nickName").getAsString());

			// b online: re-typed as 43 with the sender's uid and fp
			try (ServerPeer pb = ServerPeer.login(b, PSW))
			{
				fp = pa.send("0", 42, body);
				JsonObject got = pb.await(43, 5000);
				assertEquals(a, got.get("from").getAsString());
				assertEquals(fp, got.get("fp").getAsString());
				assertEquals(body, got.get("dataContent").getAsString());
			}
		}
	}
}
