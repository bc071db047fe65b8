/*
 * Drives one-to-one messaging end to end: each test registers new users on the shared TestServer,
 * befriends them, and logs the app in through its screens. The friend side is a ServerPeer, or in
 * one test a raw socket. Messages from the friend arrive as typeu 3 and are checked in the app's
 * messages and alarm caches. Messages from the app go through MessageHelper and are checked on the
 * peer and by the stored message's send status.
 */
package com.selsatec.chat.network.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.Map;

/** One-to-one messages between the app (logged in through its login screen) and a friend's ServerPeer. */
@RunWith(RobolectricTestRunner.class)
public class ImMessagingTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** The IM link is a JVM-wide singleton: the next test's app starts without it. */
	@After
	public void dropLink()
	{
		ClientCoreSDK.getInstance().release();
	}

	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static String body(String from, String to, String text)
	{
		// The body the app itself builds for a friend chat text, with 0 as its last argument.
		return new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(from, to, text, 0));
	}

	private static Message lastMessage(Activity a, String friend)
	{
		var l = imc().getMessagesProvider().getMessages(a, friend);
		// Returns the newest stored message with the friend, or null while there is none.
		return l.getDataList().isEmpty() ? null : l.getDataList().get(l.getDataList().size() - 1);
	}

	@Test
	public void friendMessageArrivesOnlineAndAppMessageIsAcked() throws Exception
	{
		String me = ServerPeer.registerNew("Anna", PSW), friend = ServerPeer.registerNew("Bert", PSW);
		ServerPeer.befriend(me, PSW, friend, PSW);
		try (ServerPeer peer = ServerPeer.login(friend, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			// Sending to the friend needs the friend in the app's list, so each test waits for it
			// first.
			AppDriver.waitFor("the friend list", 10000, () -> imc().getFriendsListProvider().getFriendInfoByUid2(friend) != null);

			// friend → app: typeu 3 lands in the chat messages and the recent-chats alarm (type 4)
			peer.send(me, 3, body(friend, me, "hello Anna"));
			AppDriver.waitFor("the incoming message", 10000, () -> lastMessage(main, friend) != null);
			assertEquals("hello Anna", lastMessage(main, friend).getText());
			assertEquals("hello Anna", imc().getAlarmsProvider().getAlarmDto(4, friend).getAlarmContent());

			// app → friend through the app's own sender; the friend's receipt marks it delivered
			MessageHelper.sendPlainTextMessageAsync(main, 0, friend, "Bert", "hi Bert", null, null, null);
			JsonObject got = peer.await(3, 10000);
			assertEquals(me, got.get("from").getAsString());
			assertEquals("hi Bert", new Gson().fromJson(got.get("dataContent").getAsString(), JsonObject.class).get("m").getAsString());
			// The status changes only after the friend's receipt arrives, so the wait checks both
			// the text and beReceived on the last message.
			AppDriver.waitFor("the QoS receipt", 10000, () -> "hi Bert".equals(lastMessage(main, friend).getText()) && lastMessage(main, friend).getSendStatus() == Message.SendStatus.beReceived);
		}
		// the friend's IM logout reaches the app as typeu 2
		AppDriver.waitFor("the friend offline", 10000, () -> imc().getFriendsListProvider().getFriendInfoByUid2(friend).getLiveStatus() == UserEntity.LIVE_STATUS_OFFLINE);
	}

	@Test
	public void offlineMessageAndFriendRequestReachTheAppAtNextLogin() throws Exception
	{
		String me = ServerPeer.registerNew("Cleo", PSW), friend = ServerPeer.registerNew("Dan", PSW), stranger = ServerPeer.registerNew("Ola", PSW);
		ServerPeer.befriend(me, PSW, friend, PSW);
		try (ServerPeer peer = ServerPeer.login(friend, PSW); ServerPeer asker = ServerPeer.login(stranger, PSW))
		{
			// Both packets are sent while the app is not logged in; idle(500) gives the server
			// time to store them before the peers close.
			peer.send(me, 3, body(friend, me, "while you were away"));
			asker.send("0", 5, new Gson().toJson(Map.of("localUserUid", stranger, "friendUserUid", me, "desc", "hi Cleo")));
			AppDriver.idle(500);
		}
		Activity main = AppDriver.loginThroughApp(me, PSW);
		AppDriver.waitFor("the offline message", 10000, () -> lastMessage(main, friend) != null);
		assertEquals("while you were away", lastMessage(main, friend).getText());
		assertNotNull(imc().getAlarmsProvider().getAlarmDto(4, friend));
		// After the app's login, this REST query for my uid must answer an empty JSON array.
		assertEquals("[]", ServerPeer.rest(1008, 4, 8, Map.of("user_uid", me)));
		// the request made while offline: the merged "new friends" alarm with one unread
		AppDriver.waitFor("the offline friend request", 10000, () -> imc().getFriendsReqProvider().getUnreadCount() == 1);
		assertEquals("1", imc().getAlarmsProvider().getAlarmDto(AlarmsProvider.ALARM_TYPE_FRIEND_REQ_MERGE, "0").getFlagNum());
	}

	@Test
	public void messageToAFriendWhoNeverAcksIsMarkedFailed() throws Exception
	{
		String me = ServerPeer.registerNew("Emil", PSW), friend = ServerPeer.registerNew("Fay", PSW);
		ServerPeer.befriend(me, PSW, friend, PSW);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		AppDriver.waitFor("the friend list", 10000, () -> imc().getFriendsListProvider().getFriendInfoByUid2(friend) != null);
		// the friend is online on a plain socket that reads nothing and sends no receipt
		String token = new Gson().fromJson(ServerPeer.rest(1009, 0, 0, Map.of("loginType", "0", "loginName", friend, "loginPsw", PSW,
				"appKey", "selsatec-chat-android")), JsonObject.class).getAsJsonObject("authed_info").get("token").getAsString();
		try (Socket silent = new Socket("127.0.0.1", Integer.getInteger("chat.server.im.port")))
		{
			// The hand-written login packet is one JSON line of type 0 carrying the token as
			// dataContent; the newline ends it.
			silent.getOutputStream().write(("{\"type\":0,\"from\":\"" + friend + "\",\"dataContent\":\"" + token + "\"}\n").getBytes());
			// A short idle lets the server register the friend as online before the app sends.
			AppDriver.idle(300);
			MessageHelper.sendPlainTextMessageAsync(main, 0, friend, "Fay", "are you there?", null, null, null);
			// resent twice (3 s apart), then reported lost: the row shows the failed state
			AppDriver.waitFor("the lost report", 15000, () -> lastMessage(main, friend) != null && lastMessage(main, friend).getSendStatus() == Message.SendStatus.sendFaild);
		}
	}
}
