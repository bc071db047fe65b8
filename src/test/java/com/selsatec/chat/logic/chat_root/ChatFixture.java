/*
 * Shared start of the media-message tests: the app's user and a ServerPeer friend (made friends over
 * the server's protocol before the app logs in), the app logged in through its login screen and the
 * friend chat opened with the intent the app builds; helpers to press the chat's "more" panel, find
 * message rows, upload as the peer and write tiny test media.
 */
package com.selsatec.chat.logic.chat_root;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.IntentFactory;

import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ChatFixture
{
	public static final String PSW = "secret12";
	public final String me, peerUid;
	public final ServerPeer peer;
	/** A second friend of the app's user (null unless asked for), e.g. a forward target. */
	public final ServerPeer other;
	public final Activity chat;

	private ChatFixture(boolean withOtherFriend) throws Exception
	{
		me = ServerPeer.registerNew("Alice", PSW);
		peerUid = ServerPeer.registerNew("Bob", PSW);
		ServerPeer.befriend(me, PSW, peerUid, PSW);
		String otherUid = withOtherFriend ? ServerPeer.registerNew("Carol", PSW) : null;
		if (otherUid != null)
			ServerPeer.befriend(me, PSW, otherUid, PSW);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		peer = ServerPeer.login(peerUid, PSW);
		other = otherUid == null ? null : ServerPeer.login(otherUid, PSW);
		chat = AppDriver.start(IntentFactory.createChatIntent(main, peerUid));
		AppDriver.idle(300);
	}

	public static ChatFixture openFriendChat() throws Exception
	{
		return new ChatFixture(false);
	}

	/** As openFriendChat, with a second friend (other) made before the app logs in. */
	public static ChatFixture openFriendChatWithOtherFriend() throws Exception
	{
		return new ChatFixture(true);
	}

	/** Opens the chat's "more" panel and presses the entry with that label. */
	public void more(String label)
	{
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		AppDriver.idle(100);
		View item = Ui.withText(chat.getWindow().getDecorView(), label);
		while (!(item.getParent() instanceof GridView))
			item = (View) item.getParent();
		GridView grid = (GridView) item.getParent();
		int i = grid.getPositionForView(item);
		grid.performItemClick(item, i, i);
		AppDriver.idle(100);
	}

	/** The request the chat screen started for a result (taken off both of Robolectric's lists). */
	public ShadowActivity.IntentForResult nextForResult()
	{
		ShadowActivity.IntentForResult r = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).getNextStartedActivity();
		return r;
	}

	/** The shown row of the latest message of that type and direction, waiting for it to appear. */
	public View row(int msgType, boolean outgoing)
	{
		ListView lv = chat.findViewById(R.id.chatting_list_view_listView);
		View[] found = new View[1];
		AppDriver.waitFor("a row of message type " + msgType, 10000, () -> {
			lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			lv.layout(0, 0, 480, 4000);
			for (int i = lv.getChildCount() - 1; i >= 0; i--)
			{
				Message m = (Message) lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
				if (m != null && m.getMsgType() == msgType && m.isOutgoing() == outgoing)
					return (found[0] = lv.getChildAt(i)) != null;
			}
			return false;
		});
		return found[0];
	}

	/** The body (MsgBody JSON) of the next friend-chat message (typeu 3) the peer gets, letting the app run meanwhile. */
	public JsonObject peerReceives(long ms)
	{
		return receives(peer, ms);
	}

	public static JsonObject receives(ServerPeer p, long ms)
	{
		JsonObject[] got = new JsonObject[1];
		AppDriver.waitFor("a chat message at user " + p.uid, ms, () -> {
			try { got[0] = p.await(3, 20); } catch (AssertionError | InterruptedException e) { return false; }
			return true;
		});
		return new Gson().fromJson(got[0].get("dataContent").getAsString(), JsonObject.class);
	}

	/** The peer sends a friend-chat message of that type (IM typeu 3, body as the app sends it). */
	public void peerSends(int msgType, String content)
	{
		peer.send(me, 3, new Gson().toJson(Map.of("f", peerUid, "t", me, "m", content, "ty", msgType)));
	}

	/** The peer uploads bytes to one of the server's small-upload controllers. */
	public void peerUploads(String url, String fileName, byte[] data) throws Exception
	{
		post(url, data, "user_uid", peerUid, "file_name", fileName);
	}

	/** The peer POSTs one chunk of a chunked upload (big file or short video). */
	public void peerChunk(String url, String md5, String fileName, int chunk, int chunks, byte[] data) throws Exception
	{
		post(url, data, "user_uid", peerUid, "file_md5", md5, "file_name", fileName, "chunk", "" + chunk, "chunks", "" + chunks);
	}

	private static void post(String url, byte[] data, String... headers) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		try (OutputStream o = c.getOutputStream())
		{
			o.write(data);
		}
		if (c.getResponseCode() != 200)
			throw new AssertionError("upload to " + url + " refused");
	}

	/** GETs a download URL of the server; null when it answers 404. */
	public static byte[] download(String url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
	}

	/** A small real picture in that format ("png" or "jpg"). */
	public static byte[] picture(String format, int w, int h) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x40);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	public static String md5(byte[] data) throws Exception
	{
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
	}

	public static String downloadUrl(String action, String uid, String fileName)
	{
		return Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=" + action + "&user_uid=" + uid + "&file_name=" + fileName;
	}
}
