/*
 * Group info and administration from the app's start: the group chat's title opens GroupInfoActivity
 * (QueryGroupInfo), whose rows, dialogs and member screens change the group on the server; the
 * other members are ServerPeers and get the server's notices.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupsTest.PSW;
import static com.selsatec.chat.logic.sns_group.GroupsTest.body;
import static com.selsatec.chat.logic.sns_group.GroupsTest.gid;
import static com.selsatec.chat.logic.sns_group.GroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.PreferencesToolkits;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every test registers new users, so no test shares server accounts with another. The fields carry
 * those users and the open screens between the helpers and the test body.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest
{
	/**
	 * me is the app's user and a is Ann's uid. group() sets both, so it must run before
	 * openInfo(), which logs in as me.
	 */
	private String me, a;
	/**
	 * Tests that need Ann or Bob online open these peers and leave them open. closePeers() closes
	 * them after the test; bob stays null in most tests.
	 */
	private ServerPeer ann, bob;
	/**
	 * chat is kept so reopenInfo() can click its title again and tests can hand it the info
	 * screen's result. main gives access to the alarm list on the main screen.
	 */
	private Activity main, chat;

	@BeforeClass
	public static void server()
	{
		// Runs before any test of the class, so every test talks to the same server.
		TestServer.ensureStarted();
	}

	@After
	public void closePeers() throws Exception
	{
		// The null check covers peers that a test never logged in. ownerInvitesAFriend reassigns
		// ann after closing her first peer, so only the last one is closed here.
		for (ServerPeer p : new ServerPeer[]{ann, bob})
			if (p != null)
				p.close();
	}

	/** Me and Ann (on line) in a new group that I own or she owns, with more members; returns its gid. */
	private String group(boolean mine, String... more) throws Exception
	{
		me = ServerPeer.registerNew("Me", PSW);
		a = ServerPeer.registerNew("Ann", PSW);
		// The first member is whoever is not the owner: group(true) makes me the owner with Ann as
		// member, and group(false, bob) makes Ann the owner with members [me, bob].
		List<String> members = new ArrayList<>(List.of(mine ? a : me));
		members.addAll(List.of(more));
		String gid = gid(mine ? me : a, members.toArray(new String[0]));
		// Ann logs in only after the group exists, so her peer is online for the notices the tests
		// await.
		ann = ServerPeer.login(a, PSW);
		return gid;
	}

	/** Logs in, opens the group's chat and from its title the group info screen. */
	private Activity openInfo(String gid)
	{
		main = AppDriver.loginThroughApp(me, PSW);
		chat = GroupsTest.chat(main, gid);
		// Reopening is split out because the info screen reads the group when it opens; a test
		// that changes the group on the server calls reopenInfo() again.
		return reopenInfo();
	}

	private Activity reopenInfo()
	{
		chat.findViewById(R.id.multi_chatting_list_view_titileView).performClick();
		// followNext waits up to 5000 ms for the activity that chat started.
		return AppDriver.followNext(chat, 5000);
	}

	/** Clicks the row, types into the dialog's field (if any) and presses its positive button. */
	private static void edit(Activity info, int row, int editId, String text)
	{
		info.findViewById(row).performClick();
		// The latest dialog is the one the row click opened. An editId of 0 means the dialog has
		// no field, as in the exit and dismiss confirmations, where text is ignored.
		Dialog d = ShadowDialog.getLatestDialog();
		if (editId != 0)
			((EditText) d.findViewById(editId)).setText(text);
		d.findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
	}

	/** Opens a member screen from the info screen, ticks the rows and presses OK; returns that screen. */
	private static Activity pickMembers(Activity info, int button, int... rows)
	{
		info.findViewById(button).performClick();
		Activity pick = AppDriver.followNext(info, 3000);
		ListView list = pick.findViewById(R.id.groupchat_groupmember_list_listView);
		// The member list loads asynchronously, so rows are ticked only once the adapter has at
		// least one entry.
		AppDriver.waitFor("members", 5000, () -> list.getAdapter().getCount() > 0);
		// Each index is an adapter position; getView(r, null, list) builds a fresh row view, and
		// clicking its content layout ticks that member.
		for (int r : rows)
			list.getAdapter().getView(r, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
		((CustomeTitleBar) pick.findViewById(R.id.groupchat_groupmember_list_view_titleBar)).getRightGeneralButton().performClick();
		return pick;
	}

	/** Waits until the member screen closes and hands its result to the info screen. */
	private static Activity done(Activity info, Activity pick)
	{
		// Robolectric does not deliver activity results by itself, so once the member screen is
		// finishing, receiveResult passes its result code and intent to the info screen's result
		// handling.
		AppDriver.waitFor("member screen done", 5000, pick::isFinishing);
		shadowOf(info).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		return pick;
	}

	private static GroupsProvider groups()
	{
		return GroupsTest.imc().getGroupsProvider();
	}

	@Test
	public void ownerRenamesTheGroup() throws Exception
	{
		String gid = group(true);
		Activity info = openInfo(gid);
		// A name of only spaces is refused with a toast before anything is sent; the second edit
		// then sends the real name.
		edit(info, R.id.groupchat_groupinfo_groupNameBtn, R.id.groupchat_groupinfo_edit_gnameView, "   ");
		assertEquals("群名称不能为空!", ShadowToast.getTextOfLatestToast());
		edit(info, R.id.groupchat_groupinfo_groupNameBtn, R.id.groupchat_groupinfo_edit_gnameView, "Book club");
		AppDriver.waitFor("new name", 5000, () -> text(info, R.id.groupchat_groupinfo_groupName_text).equals("Book club"));
		// Ann's peer waits for the typeu 51 packet, whose body carries the new name under
		// nnewGroupName; the app's group cache must hold it too.
		assertEquals("Book club", body(ann.await(51, 5000)).get("nnewGroupName").getAsString());
		assertEquals("Book club", groups().getGroupInfoByGid(gid).getG_name());
	}

	@Test
	public void setsMyNicknameInTheGroup() throws Exception
	{
		// Ann owns the group here, so the nickname is set by a plain member.
		String gid = group(false);
		Activity info = openInfo(gid);
		edit(info, R.id.groupchat_groupinfo_nickNameInGroupBtn, R.id.groupchat_groupinfo_edit_nickname_in_groupView, "Nicky");
		AppDriver.waitFor("nickname", 5000, () -> text(info, R.id.groupchat_groupinfo_nickNameInGroup_text).equals("Nicky"));
		// The member list comes from the server's REST call, so the check proves the nickname
		// reached the server and not only the label.
		String members = ServerPeer.rest(1016, 25, 9, gid);
		assertTrue(members, members.contains("\"nickname_ingroup\":\"Nicky\""));
	}

	@Test
	public void ownerSetsNoticeAndTellsEverybody() throws Exception
	{
		Activity info = openInfo(group(true));
		edit(info, R.id.groupchat_groupinfo_notice_LL, R.id.groupchat_groupinfo_edit_noticeView, "Party at eight");
		// Saving the notice first reaches Ann as typeu 47, whose m ends with the notice text.
		// After that the app asks whether to notify every member.
		assertTrue(body(ann.await(47, 5000)).get("m").getAsString().endsWith("Party at eight"));
		AppDriver.waitFor("notify dialog", 5000, () -> "该公告已修改成功，是否通知全部群成员？".equals(GroupsTest.dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		// Confirming sends a group message (typeu 45) that carries the notice with the prefix
		// checked below, and an at list whose first entry is "0".
		JsonObject all = body(ann.await(45, 5000));
		assertEquals("@所有人\n【群公告】Party at eight", all.get("m").getAsString());
		assertEquals("0", all.getAsJsonArray("at").get(0).getAsString());
	}

	@Test
	public void memberViewsTheMembers() throws Exception
	{
		// Ann owns the group and Bob is a third member, so the list must show three rows. The
		// members button has the non-owner label.
		Activity info = openInfo(group(false, ServerPeer.registerNew("Bob", PSW)));
		assertEquals("查看群员", text(info, R.id.groupchat_groupinfo_membersBtn));
		info.findViewById(R.id.groupchat_groupinfo_membersBtn).performClick();
		ListView list = AppDriver.followNext(info, 3000).findViewById(R.id.groupchat_groupmember_list_listView);
		AppDriver.waitFor("members", 5000, () -> list.getAdapter().getCount() == 3);
		// Row 0 is the owner: her owner flag is visible, and her row has no tick box.
		View owner = list.getAdapter().getView(0, null, list);
		assertEquals("Ann", text(owner, R.id.groupchat_groupmember_list_item_nameView));
		assertEquals(View.VISIBLE, owner.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView).getVisibility());
		assertEquals(View.GONE, owner.findViewById(R.id.groupchat_groupmember_list_item_selectCb).getVisibility());
	}

	@Test
	public void ownerInvitesAFriend() throws Exception
	{
		String gid = group(true), b = ServerPeer.registerNew("Bob", PSW);
		ServerPeer.befriend(me, PSW, a, PSW);
		ServerPeer.befriend(me, PSW, b, PSW);
		// Ann's peer is closed and logged in again after the befriending, before the app opens the
		// group.
		ann.close();
		ann = ServerPeer.login(a, PSW);
		bob = ServerPeer.login(b, PSW);
		Activity info = openInfo(gid);
		// The invite screen lists friends, so the test waits until the app's roster holds both Ann
		// and Bob.
		AppDriver.waitFor("roster", 8000, () -> GroupsTest.imc().getFriendsListProvider().getFriendsData().getDataList().size() == 2);
		Activity pick = done(info, pickMembers(info, R.id.groupchat_groupinfo_inviteBtn, 0));
		// Ann is already in the group, so the invite list holds one row, and row 0, the one
		// ticked, is Bob.
		assertEquals(1, ((ListView) pick.findViewById(R.id.groupchat_groupmember_list_listView)).getAdapter().getCount());
		// Bob gets the typeu 46 packet with the group's g_id, and Ann gets a typeu 50 message
		// naming him; the count label becomes 3.
		assertEquals(gid, body(bob.await(46, 5000)).get("g_id").getAsString());
		assertTrue(body(ann.await(50, 5000)).get("m").getAsString().contains("invited \"Bob\""));
		assertEquals("3人", text(info, R.id.groupchat_groupinfo_members_count));
	}

	@Test
	public void ownerRemovesAMember() throws Exception
	{
		// Bob is registered first so that group(true, b) can add him as a third member.
		String b = ServerPeer.registerNew("Bob", PSW), gid = group(true, b);
		bob = ServerPeer.login(b, PSW);
		Activity info = openInfo(gid);
		// The owner sees the members button with the managing label, which leads to the removal
		// screen.
		assertEquals("管理群员", text(info, R.id.groupchat_groupinfo_membersBtn));
		// Row 2 of the three members is ticked, and the assertions below expect it to be Bob.
		done(info, pickMembers(info, R.id.groupchat_groupinfo_membersBtn, 2));
		// Bob receives typeu 49 with t set to the gid, Ann a typeu 50 message naming him, and the
		// count drops to 2.
		assertEquals(gid, body(bob.await(49, 5000)).get("t").getAsString());
		assertTrue(body(ann.await(50, 5000)).get("m").getAsString().contains("removed \"Bob\""));
		assertEquals("2人", text(info, R.id.groupchat_groupinfo_members_count));
	}

	@Test
	public void ownerTransfersOwnership() throws Exception
	{
		Activity info = openInfo(group(true));
		// Ann is the only other member, so row 0 is the new owner.
		done(info, pickMembers(info, R.id.groupchat_groupinfo_invite_transferBtn, 0));
		assertTrue(body(ann.await(47, 5000)).get("m").getAsString().endsWith("\"Ann\" the group owner"));
		// After the transfer the owner label shows Ann, and the member buttons block stays visible
		// for me as a plain member.
		assertEquals("Ann", text(info, R.id.groupchat_groupinfo_ownerName_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.groupchat_groupinfo_memberBtns_ll).getVisibility());
	}

	@Test
	public void memberQuitsAndTheChatCloses() throws Exception
	{
		String gid = group(false);
		Activity info = openInfo(gid);
		// The exit row opens a confirmation without a field, hence the 0 and null.
		edit(info, R.id.groupchat_groupinfo_invite_exitGroupBtn, 0, null);
		assertEquals("\"Me\" left the group", body(ann.await(50, 5000)).get("m").getAsString());
		AppDriver.waitFor("info closed", 5000, info::isFinishing);
		// The info screen's result is handed to the chat by hand with no data intent; that result
		// alone must make the chat finish.
		shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
		assertTrue(chat.isFinishing());
		// Leaving also drops the group from the app's cache.
		assertFalse(groups().isInGroupList(gid));
	}

	@Test
	public void ownerDismissesTheGroup() throws Exception
	{
		String gid = group(true);
		Activity info = openInfo(gid);
		// Dismissing needs only the confirmation. Ann's peer gets typeu 48 with t set to the gid.
		edit(info, R.id.groupchat_groupinfo_invite_dismissBtn, 0, null);
		assertEquals(gid, body(ann.await(48, 5000)).get("t").getAsString());
		AppDriver.waitFor("info closed", 5000, info::isFinishing);
		// The info screen finishes with result code 2001, and the group is gone from the cache.
		assertEquals(2001, shadowOf(info).getResultCode());
		assertFalse(groups().isInGroupList(gid));
		// Asking the server about the group for Ann now answers null, so the group no longer
		// exists there.
		assertEquals(null, ServerPeer.rest(1016, 25, 8, Map.of("gid", gid, "my_user_id", a)));
	}

	@Test
	public void muteAndPinTheGroup() throws Exception
	{
		// gid2 is a second group with the same two users, so the main screen gets two alarm rows.
		String gid = group(false), gid2 = gid(a, me);
		// Renaming gid on the server to "Pinned" makes its alarm row easy to tell apart.
		ServerPeer.rest(1016, 24, 8, Map.of("group_name", "Pinned", "gid", gid, "modify_by_uid", a, "modify_by_nickname", "Ann"));
		Activity info = openInfo(gid);
		// The mute click turns off the message tone for gid, and the pin click keeps it first.
		info.findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn).performClick();
		info.findViewById(R.id.groupchat_groupinfo_topBtn).performClick();
		assertFalse(PreferencesToolkits.isChatMsgToneOpen(info, gid));
		// A message in gid2 after pinning makes gid2 the more recent chat. gid's row must still be
		// at position 0, showing the silent mark.
		GroupsTest.say(ann, gid2, "Ann", "newer");
		RecyclerView alarms = main.findViewById(R.id.main_alarms_listView);
		AppDriver.waitFor("two alarms", 5000, () -> alarms.getAdapter().getItemCount() == 2);
		View top = GroupsTest.rvRow(alarms, 0);
		assertEquals("Pinned", text(top, R.id.main_alarms_list_item_titleView));
		assertEquals(View.VISIBLE, top.findViewById(R.id.main_alarms_list_item_silentView).getVisibility());
	}

	@Test
	public void membersMayNotRenameAndOnlyReadTheNotice() throws Exception
	{
		String gid = group(false);
		Activity info = openInfo(gid);
		// Ann owns the group, so both rows answer with a toast instead of opening an editor.
		info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
		assertEquals("只有群主可以修改群名称!", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
		assertEquals("只有群主可以编辑群公告!", ShadowToast.getTextOfLatestToast());

		// The notice is set on the server, so the info screen is reopened to read it.
		ServerPeer.rest(1016, 24, 22, Map.of("g_notice", "Be nice", "g_notice_updateuid", a, "g_id", gid));
		reopenInfo().findViewById(R.id.groupchat_groupinfo_notice_LL).performClick();
		// For a member the notice dialog is read-only: the field shows the text but is disabled,
		// and there is no positive button.
		View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Be nice", text(d, R.id.groupchat_groupinfo_edit_noticeView));
		assertFalse(d.findViewById(R.id.groupchat_groupinfo_edit_noticeView).isEnabled());
		assertEquals(View.GONE, d.findViewById(R.id.widget_alert_dialog_positiveBtn).getVisibility());
	}

	@Test
	public void aFormerOwnerIsToldWhyTheServerRefuses() throws Exception
	{
		String gid = group(true);
		Activity info = openInfo(gid);
		// meanwhile the server made Ann the owner (another device of mine)
		ServerPeer.rest(1016, 24, 25, Map.of("old_owner_uid", me, "new_owner_uid", a, "new_owner_nickname", "Ann", "g_id", gid));
		edit(info, R.id.groupchat_groupinfo_notice_LL, R.id.groupchat_groupinfo_edit_noticeView, "Mine");
		AppDriver.waitFor("notice refused", 5000, () -> "您已不是群主，本次修改失败！".equals(ShadowToast.getTextOfLatestToast()));
		// done() is not called because the transfer is refused and the member screen's result is
		// never needed; the test only waits for the refusal toast.
		pickMembers(info, R.id.groupchat_groupinfo_invite_transferBtn, 0);
		AppDriver.waitFor("transfer refused", 5000, () -> "您已不是群主，本次转让失败！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
