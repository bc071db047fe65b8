/*
 * Groups from the app's start: the group list (groups tab, GroupsActivity) with the avatars the
 * server draws, creating a group from friends, joining one from a group card, the join screen's
 * checks. Also the helpers the other group tests share.
 */
package com.selsatec.chat.logic.sns_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
	/**
	 * Shared through static imports by the other group tests, so every test user has this
	 * password.
	 */
	public static final String PSW = "pw123";
	/**
	 * One Gson instance serves all the JSON building and parsing below.
	 */
	static final Gson GSON = new Gson();

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** A group made on the server by owner with the members (REST 1016-24-7); returns its gid. */
	public static String gid(String owner, String... members)
	{
		// Members are sent as a JSON string of {"user_uid": uid} objects; gid("o", "m1") sends
		// [{"user_uid":"m1"}] with an empty owner nickname.
		List<Map<String, String>> rows = new ArrayList<>();
		for (String uid : members)
			rows.add(Map.of("user_uid", uid));
		String ge = ServerPeer.rest(1016, 24, 7, Map.of("owner_uid", owner, "owner_nickname", "", "members", GSON.toJson(rows)));
		// The server answers with the new group as JSON, and only its g_id is returned.
		return GSON.fromJson(ge, JsonObject.class).get("g_id").getAsString();
	}

	/** What a member's client sends to the group (typeu 44 to the server). */
	public static void say(ServerPeer from, String gid, String nick, String text, String... at)
	{
		// The fixed fields are copied into a HashMap because Map.of is immutable and "at" is added
		// only when some uids are given.
		Map<String, Object> m = new HashMap<>(Map.of("f", from.uid, "t", gid, "m", text, "ty", 0, "cy", 2, "nickName", nick));
		if (at.length > 0)
			m.put("at", at);
		// The packet goes to "0" and not to the group's members; the group is named by t inside
		// the body.
		from.send("0", 44, GSON.toJson(m));
	}

	public static IMClientManager imc()
	{
		// The app's own IM client manager, which holds the caches the tests inspect.
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** Opens the group's chat with the intent the app builds. */
	public static Activity chat(Activity from, String gid)
	{
		// Opening the chat directly with the app's own intent skips the group list.
		return AppDriver.start(IntentFactory.createGroupChatIntent(from, gid, "g"));
	}

	/** The message body (dataContent) of an IM packet. */
	public static JsonObject body(JsonObject packet)
	{
		// dataContent is itself a JSON string, so it is parsed a second time.
		return GSON.fromJson(packet.get("dataContent").getAsString(), JsonObject.class);
	}

	/** The view of row i of a RecyclerView once it is laid out. */
	public static View rvRow(RecyclerView rv, int i)
	{
		// findViewHolderForAdapterPosition returns null until the row is laid out, so the wait
		// polls for it before the view is taken.
		AppDriver.waitFor("row " + i, 5000, () -> rv.findViewHolderForAdapterPosition(i) != null);
		return rv.findViewHolderForAdapterPosition(i).itemView;
	}

	public static String text(View v, int id)
	{
		// The view found must be a TextView, or the cast throws.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id)
	{
		// Searches the activity's whole window.
		return text(a.getWindow().getDecorView(), id);
	}

	/** The message of the alert dialog showing now ("" when there is none). */
	static String dialogText()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// t stays null when there is no dialog, when the latest one is no longer showing, or when
		// it has no message view; each of these yields "".
		TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.widget_alert_dialog_message);
		return t == null ? "" : t.getText().toString();
	}

	@Test
	public void groupsTabAndGroupsActivityListMyGroupsWithAvatars()
	{
		String me = ServerPeer.registerNew("Lister", PSW), owner = ServerPeer.registerNew("Owner", PSW);
		String gid = gid(owner, me);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_groups).performClick();
		RecyclerView rv = main.findViewById(R.id.groupchat_groups_list_listView);
		AppDriver.waitFor("group row", 8000, () -> rv.getAdapter().getItemCount() == 1);
		// The group has no name of its own, so the row shows the owner's and member's nicknames
		// joined: "Owner, Lister".
		assertEquals("Owner, Lister", text(rvRow(rv, 0), R.id.groupchat_groups_list_item_nameView));
		ImageView icon = rvRow(rv, 0).findViewById(R.id.groupchat_groups_list_item_imageView);
		// the avatar the server draws (gavartar_d) fades in over the default icon
		AppDriver.waitFor("group avatar", 8000, () -> icon.getDrawable() instanceof TransitionDrawable
				&& ((TransitionDrawable) icon.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
		// a group made while the tab shows comes in (typeu 46) and joins the list
		gid(owner, me);
		AppDriver.waitFor("second group", 5000, () -> rv.getAdapter().getItemCount() == 2);

		// GroupsActivity is started separately and must list the same two groups.
		Activity groups = AppDriver.start(IntentFactory.createGroupsIntent(main, false));
		RecyclerView rv2 = groups.findViewById(R.id.groupchat_groups_list_listView);
		AppDriver.waitFor("group rows in GroupsActivity", 5000, () -> rv2.getAdapter().getItemCount() == 2);
		// The first group is expected at row 1: its chat opens with that gid, and the second,
		// newer group takes row 0.
		rvRow(rv2, 1).performClick();
		Activity chat = AppDriver.followNext(groups, 3000);
		assertEquals("Owner, Lister", text(chat, R.id.multi_chatting_list_view_titileView));
		assertEquals(gid, IntentFactory.parseBBSChatIntent(chat.getIntent()).get(0));
	}

	@Test
	public void createGroupFromFriendsOpensItsChat() throws Exception
	{
		String me = ServerPeer.registerNew("Maker", PSW), a = ServerPeer.registerNew("Ann", PSW), b = ServerPeer.registerNew("Ben", PSW);
		ServerPeer.befriend(me, PSW, a, PSW);
		ServerPeer.befriend(me, PSW, b, PSW);
		try (ServerPeer ann = ServerPeer.login(a, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			// The create screen lists friends, so the test waits until both are in the app's
			// roster; idle(300) then lets the groups tab settle before its add row is clicked.
			AppDriver.waitFor("roster", 8000, () -> imc().getFriendsListProvider().getFriendsData().getDataList().size() == 2);
			main.findViewById(R.id.main_activity_tab_groups).performClick();
			AppDriver.idle(300);
			main.findViewById(R.id.groupchat_groups_list_view_addGroupLL).performClick();
			Activity pick = AppDriver.followNext(main, 3000);
			ListView list = pick.findViewById(R.id.groupchat_groupmember_list_listView);
			// Both friends are listed and both are ticked before the title button confirms.
			assertEquals(2, list.getAdapter().getCount());
			for (int i = 0; i < 2; i++)
				list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
			((CustomeTitleBar) pick.findViewById(R.id.groupchat_groupmember_list_view_titleBar)).getRightGeneralButton().performClick();
			Activity chat = AppDriver.followNext(pick, 8000);
			assertTrue(chat instanceof GroupChattingActivity);
			// Ann is invited with typeu 46, whose g_id must match the chat the app opened.
			// initveBeNickName names the creator, Maker.
			JsonObject invited = body(ann.await(46, 5000));
			assertEquals(IntentFactory.parseBBSChatIntent(chat.getIntent()).get(0), invited.get("g_id").getAsString());
			assertEquals("Maker", invited.get("initveBeNickName").getAsString());
		}
	}

	@Test
	public void joinGroupFromAGroupCardMessage() throws Exception
	{
		String me = ServerPeer.registerNew("Joiner", PSW), a = ServerPeer.registerNew("Sharer", PSW), b = ServerPeer.registerNew("Bea", PSW);
		ServerPeer.befriend(me, PSW, a, PSW);
		String gid = gid(a, b);
		try (ServerPeer sharer = ServerPeer.login(a, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			// The card is a JSON string inside the message: type 1 with the gid under uid and the
			// group's name to display.
			String card = GSON.toJson(Map.of("type", 1, "uid", gid, "nickName", "Sharer, Bea", "desc", ""));
			// It travels as an ordinary friend message (typeu 3) with ty 7.
			sharer.send(me, 3, GSON.toJson(Map.of("f", a, "t", me, "m", card, "ty", 7, "cy", 0)));
			Activity chat = AppDriver.start(IntentFactory.createChatIntent(main, a));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			AppDriver.waitFor("card row", 5000, () -> list.getAdapter().getCount() == 1);
			list.getAdapter().getView(0, null, list).findViewById(R.id.mv_chatcontent_main_layout).performClick();
			Activity join = AppDriver.followNext(chat, 3000);
			// The join screen loads the group asynchronously, so the test waits for its name
			// before pressing OK.
			AppDriver.waitFor("group info", 5000, () -> text(join, R.id.groupchat_join_group_nameView).equals("Sharer, Bea"));
			join.findViewById(R.id.groupchat_join_group_okBtn).performClick();
			Activity groupChat = AppDriver.followNext(join, 5000);
			assertEquals(gid, IntentFactory.parseBBSChatIntent(groupChat.getIntent()).get(0));
			// Joining tells the group: the sharer gets a typeu 50 message about the card, and the
			// first row of the group chat mentions Sharer.
			assertTrue(body(sharer.await(50, 5000)).get("m").getAsString().contains("joined the group by the group card shared by"));
			ListView rows = groupChat.findViewById(R.id.multi_chatting_list_view_listView);
			assertTrue(text(rows.getAdapter().getView(0, null, rows), R.id.mv_chatcontent).contains("Sharer"));
			// a group put again (e.g. typeu 46 for a cached one) replaces its entry
			GroupsProvider groups = imc().getGroupsProvider();
			groups.putGroup(groups.getGroupInfoByGid(gid));
			// Only this one group is in the cache, so the size of 1 shows the second put replaced
			// the entry and did not add one.
			assertEquals(1, groups.size());
		}
	}

	@Test
	public void joinScreenRefusesBadCodesAndKnowsMembers()
	{
		String me = ServerPeer.registerNew("Jo", PSW), a = ServerPeer.registerNew("Al", PSW);
		String gid = gid(a, me);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		// A code without the "_" separator is refused by a dialog, and confirming it finishes the
		// screen.
		Activity bad = AppDriver.start(IntentFactory.createJoinGroupIntent(main, "no-separator", 0));
		AppDriver.waitFor("invalid code", 5000, () -> dialogText().equals(bad.getString(R.string.join_group_activity_invalid_qrcode)));
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		assertTrue(bad.isFinishing());
		// The code's format is valid, but no group 999999 exists, so the screen shows the
		// not-exists dialog.
		Activity gone = AppDriver.start(IntentFactory.createJoinGroupIntent(main, "999999_" + a, 0));
		AppDriver.waitFor("not found", 5000, () -> dialogText().equals(gone.getString(R.string.join_group_activity_group_not_exists)));

		Activity member = AppDriver.start(IntentFactory.createJoinGroupIntent(main, gid + "_" + a, 0));
		assertEquals(member.getString(R.string.join_group_activity_btn_text1), text(member, R.id.groupchat_join_group_okBtn));
		member.findViewById(R.id.groupchat_join_group_okBtn).performClick();
		assertTrue(AppDriver.followNext(member, 3000) instanceof GroupChattingActivity);
	}
}
