/*
 * Drives the app through a chat with an account that is not yet a friend: a stranger's packets,
 * the guest chat opened from its notification, a reply, a friend request sent from the chat, and
 * the move to the friend chat once the request is accepted. Hugo's side is a ServerPeer, and the
 * ChatScreens helpers build bodies, read rows and confirm dialogs.
 */
package com.selsatec.chat.logic.chat_guest;

import static com.selsatec.chat.logic.chat_root.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GuestChatTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void chatWithStrangerThenAddAsFriend() throws Exception
	{
		// Fresh accounts; try-with-resources closes Hugo's connection even when an assertion
		// fails.
		String me = ServerPeer.registerNew("Gina", "pw1"), him = ServerPeer.registerNew("Hugo", "pw2");
		try (ServerPeer hugo = ServerPeer.login(him, "pw2"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			// a stranger's friend-chat packet (typeu 3) is dropped; his guest message (42 → 43) is notified
			hugo.send(me, 3, body(him, me, 0, "sneaky"));
			// The guest message goes to the server ("0") as typeu 42 with sender, target, text and
			// nickname, and the app is expected to notify it.
			hugo.send("0", 42, GSON.toJson(Map.of("f", him, "t", me, "m", "who are you?", "ty", 0, "cy", 1, "nickName", "Hugo")));
			NotificationManager nm = AppDriver.app().getSystemService(NotificationManager.class);
			AppDriver.waitFor("notification", 5000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			// The notification's saved intent is started directly to open the chat it points at.
			Activity chat = AppDriver.start(shadowOf(n.contentIntent).getSavedIntent());
			assertTrue(chat instanceof TempChattingActivity);
			ListView list = chat.findViewById(R.id.temp_chatting_list_view_listView);
			// Only one row: the typeu 3 packet sent just before left no trace.
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("who are you?", row(list, 0));
			// the friend chat refuses a stranger
			Activity refused = openChat(main, him);
			assertTrue(dialogText().contains(him));
			confirm();
			assertTrue(refused.isFinishing());

			((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("hello stranger");
			chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
			// The reply reaches Hugo as typeu 43 with the text and the sender's uid.
			JsonObject got = GSON.fromJson(hugo.await(43, 5000).get("dataContent").getAsString(), JsonObject.class);
			assertEquals("hello stranger", got.get("m").getAsString());
			assertEquals(me, got.get("f").getAsString());
			waitRows(list, 2);

			// add him from the chat's hint bar: the request form, then Hugo gets the request
			chat.findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("it's Gina");
			confirm();
			// Confirming the request form sends typeu 7 to Hugo, carrying the app user's uid.
			assertEquals(me, GSON.fromJson(hugo.await(7, 5000).get("dataContent").getAsString(), JsonObject.class).get("user_uid").getAsString());

			// once he agrees, sending from the guest chat leads to the friend chat instead
			hugo.send("0", 8, GSON.toJson(Map.of("localUserUid", him, "srcUserUid", me, "localUserNickName", "Hugo")));
			AppDriver.waitFor("friendship", 5000, () -> list.getAdapter().getCount() == 3);
			// Sending now asks first; confirming opens the friend chat and finishes the guest
			// chat.
			chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
			confirm();
			assertTrue(AppDriver.followNext(chat, 3000) instanceof FriendChattingActivity);
			assertTrue(chat.isFinishing());
		}
	}
}
