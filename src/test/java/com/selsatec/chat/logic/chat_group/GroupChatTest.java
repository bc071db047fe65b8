/*
 * Group chat from the app's start: messages among members through the server (typeu 44 → 45), the
 * server's group notices (46–51) as the app shows them, @-mentions and the anti-flood mute.
 */
package com.selsatec.chat.logic.chat_group;

import static com.selsatec.chat.logic.sns_group.GroupsTest.PSW;
import static com.selsatec.chat.logic.sns_group.GroupsTest.body;
import static com.selsatec.chat.logic.sns_group.GroupsTest.chat;
import static com.selsatec.chat.logic.sns_group.GroupsTest.gid;
import static com.selsatec.chat.logic.sns_group.GroupsTest.imc;
import static com.selsatec.chat.logic.sns_group.GroupsTest.rvRow;
import static com.selsatec.chat.logic.sns_group.GroupsTest.say;
import static com.selsatec.chat.logic.sns_group.GroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Every test registers fresh accounts and a new group through the GroupsTest helpers, logs Ann in
 * as a ServerPeer where she must be on line, and drives the app's group chat, checking what
 * reaches Ann (typeu 45) and what the chat list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest
{
	/**
	 * Uids of the app user and of Ann and the id of the group under test, set by logIn or by the
	 * test itself.
	 */
	private String me, a, gid;
	/**
	 * Ann's connection, present only when she is on line; it is closed after each test.
	 */
	private ServerPeer peer;
	private Activity main;

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@After
	public void closePeer() throws Exception
	{
		if (peer != null)
			peer.close();
	}

	/**
	 * Builds row i afresh through the adapter (no recycled view) and reads the text of the view
	 * with that id, so rows off screen can be read too.
	 */
	static String row(ListView list, int i, int id)
	{
		return text(list.getAdapter().getView(i, null, list), id);
	}

	static String lastRow(ListView list)
	{
		// The content text of the last row; the list must not be empty.
		return row(list, list.getAdapter().getCount() - 1, R.id.mv_chatcontent);
	}

	/** Me and Ann (on line if told) in a new group that one of us owns; opens its chat. */
	private Activity openChat(boolean mine, boolean annOnline) throws Exception
	{
		logIn(mine, annOnline);
		return chat(main, gid);
	}

	private void logIn(boolean mine, boolean annOnline) throws Exception
	{
		me = ServerPeer.registerNew("Me", PSW);
		a = ServerPeer.registerNew("Ann", PSW);
		// mine decides which of the two comes first in gid's arguments.
		gid = mine ? gid(me, a) : gid(a, me);
		// Ann logs in before the app does, so she is on line when the app's user arrives.
		if (annOnline)
			peer = ServerPeer.login(a, PSW);
		main = AppDriver.loginThroughApp(me, PSW);
	}

	static void send(Activity chat, String text)
	{
		((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText(text);
		// Sets the text and clicks send at once; callers wait for the result themselves.
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
	}

	static boolean delivered(ListView list, int i)
	{
		// A row counts as delivered when its failed-send mark is GONE.
		return list.getAdapter().getView(i, null, list).findViewById(R.id.mv_chat_send_faild).getVisibility() == View.GONE;
	}

	@Test
	public void membersSendAndReceiveWithInGroupNicknames() throws Exception
	{
		me = ServerPeer.registerNew("Mia", PSW);
		a = ServerPeer.registerNew("Ann", PSW);
		gid = gid(a, me);
		// The in-group nickname is set on the server before login, and the test expects it, Mimi,
		// in the nickName field of what the app sends.
		ServerPeer.rest(1016, 24, 9, Map.of("nickname_ingroup", "Mimi", "gid", gid, "user_uid", me));
		peer = ServerPeer.login(a, PSW);
		Activity chat = chat(AppDriver.loginThroughApp(me, PSW), gid);
		send(chat, "hello group");
		JsonObject got = body(peer.await(45, 5000));
		assertEquals("hello group", got.get("m").getAsString());
		assertEquals(me, got.get("f").getAsString());
		assertEquals("Mimi", got.get("nickName").getAsString());
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// Polls until the one sent row exists and shows no failed mark.
		AppDriver.waitFor("delivered mark", 3000, () -> list.getAdapter().getCount() == 1 && delivered(list, 0));

		// Ann's message carries a different nickname, Captain, which the second row shows as its
		// sender's name.
		say(peer, gid, "Captain", "welcome");
		AppDriver.waitFor("reply row", 5000, () -> list.getAdapter().getCount() == 2);
		assertEquals("welcome", lastRow(list));
		assertEquals("Captain", row(list, 1, R.id.mv_username));
	}

	@Test
	public void whatCameWhileOfflineShowsAfterLogin() throws Exception
	{
		me = ServerPeer.registerNew("Oli", PSW);
		a = ServerPeer.registerNew("Ann", PSW);
		gid = gid(a, me);
		peer = ServerPeer.login(a, PSW);
		// Ann's message and a group notice both arrive while the app is logged out.
		say(peer, gid, "Ann", "while you slept");
		AppDriver.idle(300);
		ServerPeer.rest(1016, 24, 22, Map.of("g_notice", "Rules apply", "g_notice_updateuid", a, "g_id", gid));
		main = AppDriver.loginThroughApp(me, PSW);
		RecyclerView alarms = main.findViewById(R.id.main_alarms_listView);
		// After login the main screen lists one alarm for the group, and the chat holds the
		// message first and the notice row last.
		AppDriver.waitFor("group alarm", 8000, () -> alarms.getAdapter().getItemCount() == 1);
		ListView list = chat(main, gid).findViewById(R.id.multi_chatting_list_view_listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("while you slept", row(list, 0, R.id.mv_chatcontent));
		assertTrue(lastRow(list).endsWith("Rules apply"));
	}

	@Test
	public void serverGroupNoticesReachTheApp() throws Exception
	{
		String c = ServerPeer.registerNew("Cid", PSW);
		// Cid is registered but in no group until the invite notice names him; each server notice
		// adds one row, so the counts 1 to 4 track them in order.
		Activity chat = openChat(false, false);
		GroupsProvider groups = imc().getGroupsProvider();
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		ServerPeer.rest(1016, 24, 22, Map.of("g_notice", "Meet at five", "g_notice_updateuid", a, "g_id", gid));
		AppDriver.waitFor("notice 47", 5000, () -> list.getAdapter().getCount() == 1);
		assertTrue(lastRow(list).endsWith("Meet at five"));
		ServerPeer.rest(1016, 24, 8, Map.of("group_name", "Club", "gid", gid, "modify_by_uid", a, "modify_by_nickname", "Ann"));
		AppDriver.waitFor("rename 51", 5000, () -> list.getAdapter().getCount() == 2);
		// The rename also changes the chat's title.
		assertEquals("Club", text(chat, R.id.multi_chatting_list_view_titileView));
		ServerPeer.rest(1016, 24, 24, Map.of("src_from", "0", "invite_uid", a, "invite_nickname", "Ann", "invite_to_gid", gid, "members", rows(c)));
		AppDriver.waitFor("join 50", 5000, () -> list.getAdapter().getCount() == 3);
		assertEquals("\"Ann\" invited \"Cid\" to join the group", lastRow(list));
		ServerPeer.rest(1016, 24, 23, Map.of("del_opr_uid", a, "del_opr_nickname", "Ann", "gid", gid, "members", rows(me)));
		AppDriver.waitFor("removed 49", 5000, () -> list.getAdapter().getCount() == 4);
		// Removing the app's user takes the group out of the GroupsProvider, while the chat still
		// adds the removal row.
		assertFalse(groups.isInGroupList(gid));

		// A second group with the app's user as a member becomes known to the app, and its
		// dismissal removes it again.
		String gid2 = gid(a, me);
		AppDriver.waitFor("invited 46", 5000, () -> groups.isInGroupList(gid2));
		ServerPeer.rest(1016, 24, 26, Map.of("owner_uid", a, "owner_nickname", "Ann", "g_id", gid2));
		AppDriver.waitFor("dismissed 48", 5000, () -> !groups.isInGroupList(gid2));
		// The dismissed group's messages stay in the store after it has left the group list.
		assertEquals(2, imc().getGroupsMessagesProvider().getMessages(main, gid2).getDataList().size());
	}

	/** The members JSON of REST 1016-24-23/24: rows [gid, uid, nickname]. */
	private String rows(String uid)
	{
		// For example, with uid 5 in group g the result is [["g","5","x"]].
		return new Gson().toJson(List.of(List.of(gid, uid, "x")));
	}

	@Test
	public void atMentionsPickMembersAndMarkMe() throws Exception
	{
		logIn(true, true);
		// Ann's message names the app's user in its at-list, which shows the at-me mark on the
		// group's alarm row.
		say(peer, gid, "Ann", "look here", me);
		RecyclerView alarms = main.findViewById(R.id.main_alarms_listView);
		AppDriver.waitFor("alarm with @me", 5000, () -> alarms.getAdapter().getItemCount() == 1
				&& rvRow(alarms, 0).findViewById(R.id.main_alarms_list_item_atMeView).getVisibility() == View.VISIBLE);

		Activity chat = chat(main, gid);
		EditText edit = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
		edit.setText("Hi ");
		// Appending @ after other text opens the member chooser as the next activity.
		edit.getText().append("@");
		Activity chooser = AppDriver.followNext(chat, 3000);
		RecyclerView rv = chooser.findViewById(R.id.target_choose_list_listView);
		// Two rows: the at-all entry first and Ann second; the app's own user is not offered.
		AppDriver.waitFor("members", 5000, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
		assertEquals(chooser.getString(R.string.target_choose_activity_at_all), text(rvRow(rv, 0), R.id.target_choose_list_item_nameView));
		rvRow(rv, 1).findViewById(R.id.target_choose_list_item_contentLL).performClick();
		((CustomeTitleBar) chooser.findViewById(R.id.target_choose_list_view_titleBar)).getRightGeneralButton().performClick();
		// The chooser's result is handed to the chat through its shadow, since Robolectric does
		// not deliver it by itself.
		shadowOf(chat).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The choice turns the typed @ into @Ann followed by a space.
		assertEquals("Hi @Ann ", edit.getText().toString());
		edit.getText().append("see you");
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
		JsonObject got = body(peer.await(45, 5000));
		assertEquals("Hi @Ann see you", got.get("m").getAsString());
		// Ann's uid goes in the message's at array, her name only in its text.
		assertEquals(a, got.getAsJsonArray("at").get(0).getAsString());
	}

	@Test
	public void thirdQuickSendMutesTheSender() throws Exception
	{
		Activity chat = openChat(false, true);
		// Three sends 100 ms apart, each reaching Ann, before the mute is checked.
		for (int i = 1; i <= 3; i++)
		{
			send(chat, "m" + i);
			assertEquals("m" + i, body(peer.await(45, 5000)).get("m").getAsString());
			AppDriver.idle(100);
		}
		assertEquals(View.VISIBLE, chat.findViewById(R.id.multi_chatting_list_view_prohibitText).getVisibility());
		// each of the three got the server's receipt, however fast it came
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		AppDriver.waitFor("receipts", 3000, () -> list.getAdapter().getCount() == 3 && delivered(list, 0) && delivered(list, 1) && delivered(list, 2));
		// The fourth send is refused with a toast and its text stays in the field; after 32 s of
		// looper time the hint is gone and a bare click on send delivers that same m4.
		send(chat, "m4");
		assertEquals(chat.getString(R.string.bbs_send_message_prohibit_hint), ShadowToast.getTextOfLatestToast());
		// the mute counts down (about 30 s of the looper's clock), then sending works again
		AppDriver.idle(32000);
		assertEquals(View.GONE, chat.findViewById(R.id.multi_chatting_list_view_prohibitText).getVisibility());
		chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
		assertEquals("m4", body(peer.await(45, 5000)).get("m").getAsString());
	}

	@Test
	public void aRemovedMemberCanNoLongerSendOrReceive() throws Exception
	{
		Activity chat = openChat(false, true);
		ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
		// Removing the app's user adds one notice row; after it, sending is refused with exactly
		// this toast text and Ann's next message adds no row.
		ServerPeer.rest(1016, 24, 23, Map.of("del_opr_uid", a, "del_opr_nickname", "Ann", "gid", gid, "members", rows(me)));
		AppDriver.waitFor("removed 49", 5000, () -> list.getAdapter().getCount() == 1);
		send(chat, "still here?");
		assertEquals("您已不在该群组中，无法发送消息哦！", ShadowToast.getTextOfLatestToast());
		say(peer, gid, "Ann", "bye");
		AppDriver.idle(1000);
		assertEquals(1, list.getAdapter().getCount());
	}
}
