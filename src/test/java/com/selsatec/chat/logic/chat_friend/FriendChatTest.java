/*
 * Drives the app under Robolectric against the running test server through one-to-one chats with a
 * friend. The friend is a ServerPeer session logged straight into the server, which sends and
 * awaits packets of type 3 with a JSON body. Each test registers a fresh user and logs in through
 * the app's own screens via AppDriver. It then checks the main screen's recent-chats row, the chat
 * screen's list rows and the friend's side of the exchange. Checks on the app poll with timeouts,
 * because the traffic from the server arrives asynchronously.
 */
package com.selsatec.chat.logic.chat_friend;

import static com.selsatec.chat.logic.chat_root.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendChatTest
{
	@BeforeClass
	public static void server()
	{
		// Started once per class; the tests share one server and keep apart by registering new
		// users each time.
		TestServer.ensureStarted();
	}

	/** Row 0 of the main screen's recent chats (Messages tab). */
	private static View recent(Activity main)
	{
		// Index 0 is enough, since each test's user is new and chats with a single friend.
		return item((RecyclerView) main.findViewById(R.id.main_alarms_listView), 0);
	}

	@Test
	public void chatWithOnlineFriend() throws Exception
	{
		String me = ServerPeer.registerNew("Alice", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Bob"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			// Sent after the app has logged in, so the message arrives live;
			// offlineMessagesBothWays makes the same send before login instead.
			bob.send(me, 3, body(bob.uid, me, 0, "hi [smile]"));
			AppDriver.waitFor("unread badge", 5000, () -> "1".equals(text(recent(main), R.id.main_alarms_list_item_unreadView)));
			recent(main).performClick();
			// followNext returns the activity the click started, here the friend chat.
			Activity chat = AppDriver.followNext(main, 5000);
			ListView list = list(chat);
			assertEquals("hi [smile]", row(list, 0));
			assertEquals(View.VISIBLE, rowView(list, 0).findViewById(R.id.mv_sendtime2020).getVisibility());
			// Bob is still connected, so the header shows the online label; it changes only after
			// bob.close() below.
			assertEquals(chat.getString(R.string.chat_activity_livestatus_onlie_desc), text(chat.getWindow().getDecorView(), R.id.chatting_list_view_liveStatusView));

			// typed text, then an emoji from the face board at the cursor
			EditText edit = chat.findViewById(R.id.chatting_list_view_msgEdit);
			edit.setText("hello ");
			edit.setSelection(6);
			chat.findViewById(R.id.chatting_list_view_openFaceBtn).performClick();
			((GridView) ((ViewGroup) chat.findViewById(R.id.i_faceboard)).getChildAt(0)).performItemClick(null, 1, 1);
			// Grid position 1 of the face board is "[grin]", inserted at selection 6 just after
			// "hello ", which gives the text asserted below both at Bob's end and in row 1.
			chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
			// The packet's dataContent is itself JSON text; its "m" field carries the message.
			assertEquals("hello [grin]", GSON.fromJson(bob.await(3, 5000).get("dataContent").getAsString(), Map.class).get("m"));
			waitRows(list, 2);
			assertEquals("hello [grin]", row(list, 1));
			assertEquals(View.GONE, rowView(list, 1).findViewById(R.id.mv_sendtime2020).getVisibility());
			// A successful send empties the input box.
			assertEquals("", edit.getText().toString());
			// Bob's receipt clears the row's sending mark; received messages wait for no receipt
			AppDriver.waitFor("receipt", 5000, () -> rowView(list, 1).findViewById(R.id.mv_chat_send_faild).getVisibility() == View.GONE);
			// Checked in the app's message store as well as in the UI.
			assertTrue(MyApplication.getInstance2().getIMClientManager().getMessagesProvider().getAllFriendsMessagesGhostForNoReceived().isEmpty());

			// Closing Bob's session is the change the app must notice to switch the header to the
			// offline label.
			bob.close();
			AppDriver.waitFor("offline label", 5000, () -> chat.getString(R.string.chat_activity_livestatus_offline_desc)
					.equals(text(chat.getWindow().getDecorView(), R.id.chatting_list_view_liveStatusView)));
			chat.finish();
			AppDriver.idle(300);
			// After the chat closes, the recent row shows the last message sent and has no unread
			// badge, since the chat was opened and read.
			assertEquals("hello [grin]", text(recent(main), R.id.main_alarms_list_item_contentView));
			assertEquals(View.GONE, recent(main).findViewById(R.id.main_alarms_list_item_unreadView).getVisibility());
		}
	}

	@Test
	public void offlineMessagesBothWays() throws Exception
	{
		String me = ServerPeer.registerNew("Carol", "pw1");
		String him;
		// Dan's session closes at the end of this block, before Carol's first app login, so his
		// message can only reach her as an offline message.
		try (ServerPeer dan = onlineFriend(me, "Dan"))
		{
			him = dan.uid;
			dan.send(me, 3, body(him, me, 0, "while you were away"));
		}
		Activity main = AppDriver.loginThroughApp(me, "pw1");
		// Waits 8 s here against 5 s elsewhere, since the row only appears after the app has
		// logged in and received the stored message.
		AppDriver.waitFor("offline message row", 8000, () -> "1".equals(text(recent(main), R.id.main_alarms_list_item_unreadView)));
		recent(main).performClick();
		Activity chat = AppDriver.followNext(main, 5000);
		ListView list = list(chat);
		assertEquals("while you were away", row(list, 0));
		say(chat, "got it");
		// the server keeps it for Dan and acknowledges at once
		AppDriver.waitFor("receipt", 5000, () -> list.getAdapter().getCount() == 2
				&& rowView(list, 1).findViewById(R.id.mv_chat_send_faild).getVisibility() == View.GONE);
		// Dan never logs back in, so Carol's reply must still be on the server; this REST query
		// for his uid returns it.
		String kept = ServerPeer.rest(1008, 4, 8, Map.of("user_uid", him));
		assertTrue(kept, kept.contains("got it"));
	}

	@Test
	public void kickedOutByAnotherLoginThenHistoryReloaded() throws Exception
	{
		String me = ServerPeer.registerNew("Erin", "pw1");
		try (ServerPeer finn = onlineFriend(me, "Finn"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			// Built with a controller instead of through the main screen, so the test can drive
			// the chat's lifecycle itself after the kick-out.
			ActivityController<FriendChattingActivity> open = Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(main, finn.uid)).setup();
			Activity chat = open.get();
			say(chat, "one");
			// Waiting for Finn to receive "one" puts it before "two", so the rows come back in
			// that order after the new login.
			finn.await(3, 5000);
			finn.send(me, 3, body(finn.uid, me, 0, "two"));
			waitRows(list(chat), 2);

			// A second login of the same user, outside the app, is what makes the server kick the
			// app's session out.
			try (ServerPeer elsewhere = ServerPeer.login(me, "pw1"))
			{
				AppDriver.waitFor("kick-out notice", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
				assertEquals(chat.getString(R.string.kickout_prompt_comtent_duplicate_login), dialogText());
				confirm();
				// the app closes its screens on the way to the login screen
				assertTrue(chat.isFinishing());
				// Under Robolectric finish() does not run the later lifecycle steps, so the
				// controller runs them here.
				open.pause().stop().destroy();
				// A one-element array, so the lambda can keep the intent it finds.
				Intent[] next = new Intent[1];
				// getNextStartedActivity takes the intent off Robolectric's queue, so the first
				// non-null one is stored as it is polled.
				AppDriver.waitFor("login screen", 5000, () -> (next[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null);
				Activity login = AppDriver.start(next[0]);
				assertTrue(login instanceof LoginActivity);

				// logged in again: the chat's rows come back from the local database
				ListView list = list(openChat(AppDriver.logIn(login, me, "pw1"), finn.uid));
				assertEquals(2, list.getAdapter().getCount());
				assertEquals("one", row(list, 0));
				assertEquals("two", row(list, 1));
				assertEquals(View.VISIBLE, rowView(list, 0).findViewById(R.id.mv_sendtime2020).getVisibility());
				assertEquals(View.GONE, rowView(list, 1).findViewById(R.id.mv_sendtime2020).getVisibility());
			}
		}
	}
}
