/*
 * Robolectric tests that drive the real app screens against a test server, with a ServerPeer
 * acting as the friend on the other end. Each test registers fresh users and logs the app in
 * through its login screen. It then acts on the chat through the shared ChatScreens steps and
 * checks both what the peer receives and what the screen shows. The cases are a message and a
 * revoke that go unacknowledged followed by a resend, the unread balloon when a chat opens on an
 * older highlighted message, and sending and opening a contact card from the more panel.
 */
package com.selsatec.chat.logic.chat_root;

import static com.selsatec.chat.logic.chat_root.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatFeaturesTest
{
	@BeforeClass
	public static void server()
	{
		// Started once for the class, because the app and ServerPeer both talk to this server.
		TestServer.ensureStarted();
	}

	private static int status(ListView list, int i)
	{
		// Reads the send status of the Message behind row i of the chat adapter; the waits below
		// poll it until a receipt or a failure mark lands.
		return ((Message) list.getAdapter().getItem(i)).getSendStatus();
	}

	@Test
	public void lostMessageAndLostRevokeThenResend() throws Exception
	{
		String me = ServerPeer.registerNew("Kim", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Lou"))
		{
			Activity chat = openChat(AppDriver.loginThroughApp(me, "pw1"), bob.uid);
			ListView list = list(chat);
			say(chat, "hi");
			// The first message must reach beReceived while the peer still acknowledges, so any
			// later failure comes from turning acks off.
			AppDriver.waitFor("receipt", 5000, () -> list.getAdapter().getCount() == 1 && status(list, 0) == Message.SendStatus.beReceived);

			// Lou stops acknowledging: the next message and a revoke command both go unanswered
			bob.acks = false;
			say(chat, "anyone?");
			waitRows(list, 2);
			// Fingerprint of the unanswered message, kept so that retries of the original can be
			// told apart from the new message a manual resend creates.
			String fp = ((Message) list.getAdapter().getItem(1)).getFingerPrintOfProtocal();
			// Revokes the acknowledged first message; with acks off its command gets no receipt
			// either, so row 0 keeps its text below.
			assertTrue(menu(list, 0, "Revoke"));
			// Waits up to 15 s for the unacknowledged message to be marked failed, which also
			// shows its failure icon.
			AppDriver.waitFor("lost mark", 15000, () -> status(list, 1) == Message.SendStatus.sendFaild);
			assertEquals(View.VISIBLE, rowView(list, 1).findViewById(R.id.mv_chat_send_faild).getVisibility());
			AppDriver.idle(10000); // the revoke's progress dialog gives up after 10 s (of the main looper's clock)
			assertTrue(dialogText().contains("撤回失败"));
			assertEquals("hi", row(list, 0));

			bob.acks = true;
			rowView(list, 1).findViewById(R.id.mv_chat_send_faild).performClick();
			confirm();
			JsonObject again;
			// Skips packets until one carries the text under a new fingerprint: the manual resend
			// goes out as a fresh message, and leftover retries of the original with fp are
			// ignored.
			do again = bob.await(3, 5000); while (!again.get("dataContent").getAsString().contains("anyone?") || fp.equals(again.get("fp").getAsString()));
			// The failed row stays in the list, so the resent message becomes a third row, and
			// that row must get the receipt.
			waitRows(list, 3);
			AppDriver.waitFor("receipt of the resent message", 5000, () -> status(list, 2) == Message.SendStatus.beReceived);
		}
	}

	@Test
	public void unreadBalloonAndHighlightedMessage() throws Exception
	{
		String me = ServerPeer.registerNew("Max", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Ned"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			String fp3 = null;
			for (int i = 0; i < 25; i++)
			{
				// Sends m0 to m24 and keeps the fingerprint of m3, the message the chat will open
				// on.
				String fp = bob.send(me, 3, body(bob.uid, me, 0, "m" + i));
				if (i == 3)
					fp3 = fp;
			}
			RecyclerView recent = main.findViewById(R.id.main_alarms_listView);
			// The recent-chats row must count all 25 as unread before the chat is opened.
			AppDriver.waitFor("25 unread", 10000, () -> "25".equals(text(item(recent, 0), R.id.main_alarms_list_item_unreadView)));
			// as the search screens do: open the chat on one message, highlighted once
			AlarmsFragment.gotoSingleChattingActivity(main, bob.uid, null, fp3);
			Activity chat = AppDriver.followNext(main, 3000);
			ListView list = list(chat);
			AppDriver.idle(500);
			// Row 3 must be in view, and the list must not have jumped to the end: the last row,
			// index 24, stays out of sight.
			assertTrue(list.getFirstVisiblePosition() <= 3 && list.getLastVisiblePosition() >= 3);
			assertTrue(list.getLastVisiblePosition() < 24);

			// A 26th message arrives while the view sits above the end, so it is counted on the
			// balloon instead of being scrolled to.
			bob.send(me, 3, body(bob.uid, me, 0, "newest"));
			waitRows(list, 26);
			TextView ballon = ballon(chat);
			AppDriver.waitFor("balloon", 3000, () -> ballon.getVisibility() == View.VISIBLE);
			assertTrue(ballon.getText().toString().contains("1"));
			ballon.performClick();
			AppDriver.idle(500);
			// Tapping the balloon scrolls to the newest row, index 25 of 26, and hides the
			// balloon.
			assertEquals(25, list.getLastVisiblePosition());
			assertEquals(View.GONE, ballon.getVisibility());
		}
	}

	/** The unread balloon the chat screen lays over its content. */
	private static TextView ballon(Activity chat)
	{
		// Searches only the direct children of the content frame and returns the first TextView
		// found, so the balloon has to be laid over the content there.
		ViewGroup content = chat.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof TextView)
				return (TextView) content.getChildAt(i);
		throw new AssertionError("no balloon");
	}

	@Test
	public void morePanelSendsContactCard() throws Exception
	{
		String me = ServerPeer.registerNew("Ola", "pw1");
		// Two friends: Pat is the one chatted with, and Quin is the one whose card is sent.
		try (ServerPeer bob = onlineFriend(me, "Pat"); ServerPeer ivy = onlineFriend(me, "Quin"))
		{
			Activity chat = openChat(AppDriver.loginThroughApp(me, "pw1"), bob.uid);
			ListView list = list(chat);
			chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
			AppDriver.idle(300);
			assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_list_view_bottomContentFL).getVisibility());
			assertTrue("the conversation stays in sight above the panel", list.getHeight() > 0);
			GridView grid = chat.findViewById(R.id.chatting_plus_functions_gridview_id);
			int card = -1;
			// Finds the grid entry by its label; card stays -1 if no entry has that label.
			for (int i = 0; i < grid.getAdapter().getCount(); i++)
				if ("个人名片".equals(text(grid.getAdapter().getView(i, null, grid), R.id.chatting_plus_functions_gridview_item_nameView)))
					card = i;
			grid.performItemClick(null, card, card);

			ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
			Activity chooser = chooser(chat, req);
			RecyclerView rv = chooser.findViewById(R.id.target_choose_list_listView);
			// Pat, the chat's own peer, is left out of the chooser, so exactly one friend, Quin,
			// is offered.
			AppDriver.waitFor("friends but the one chatted with", 5000, () -> rv.getAdapter().getItemCount() == 1);
			choose(chat, req[0], chooser, 0);
			confirm();

			// The packet wraps the message body as a JSON string, and the card is JSON again
			// inside its m field, hence the two parses; the body must be type 7 and the card must
			// carry Quin's uid.
			JsonObject sent = GSON.fromJson(bob.await(3, 5000).get("dataContent").getAsString(), JsonObject.class);
			assertEquals(7, sent.get("ty").getAsInt());
			assertEquals(ivy.uid, GSON.fromJson(sent.get("m").getAsString(), JsonObject.class).get("uid").getAsString());
			waitRows(list, 1);
			// The sent card's row shows the nickname the card carries.
			assertEquals("Quin", row(list, 0));

			// The peer sends back a card of the same shape; tapping its row must open the friend's
			// info screen.
			bob.send(me, 3, body(bob.uid, me, 7, GSON.toJson(Map.of("type", 0, "uid", ivy.uid, "nickName", "Quin", "desc", "a friend"))));
			waitRows(list, 2);
			assertEquals("Quin", row(list, 1));
			rowView(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick();
			assertTrue(AppDriver.followNext(chat, 5000) instanceof FriendInfoActivity);
		}
	}
}
