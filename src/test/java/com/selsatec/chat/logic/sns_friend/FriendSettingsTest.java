package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.PreferencesToolkits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendSettingsTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static void returnResult(Activity caller, Activity callee)
	{
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Logs in as me and opens my only friend's profile from the contacts tab. */
	private static Activity openFriendProfile(String me)
	{
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		AppDriver.waitFor("the friend row", 15000, () -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(3) != null);
		list.findViewHolderForAdapterPosition(3).itemView.performClick();
		return AppDriver.followNext(main, 5000);
	}

	/** Remark, mobile and note saved on the server and shown on the profile; then the friend is deleted on both sides. */
	@Test
	public void editRemarkThenDeleteFriend() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), zoe = ServerPeer.registerNew("Zoe", PSW);
		ServerPeer.befriend(me, PSW, zoe, PSW);
		Activity info = openFriendProfile(me);
		info.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
		Activity edit = AppDriver.followNext(info, 3000);
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Zed");
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView)).setText("13800000000");
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_moreDescView)).setText("met at work");
		edit.findViewById(R.id.widget_title_right_generalBtn).performClick();
		AppDriver.waitFor("saved", 5000, edit::isFinishing);
		returnResult(info, edit);
		assertEquals("Zed", ((TextView) info.findViewById(R.id.sns_friend_info_form_nickNameView)).getText().toString());
		assertEquals("13800000000", ((TextView) info.findViewById(R.id.sns_friend_list_form_item_mobileNum_text)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.sns_friend_list_form_item_moreDescLayout).getVisibility());
		String roster = ServerPeer.rest(1008, 2, 7, me);
		assertTrue(roster, roster.contains("Zed") && roster.contains("13800000000") && roster.contains("met at work"));

		info.findViewById(R.id.widget_title_right_generalBtn).performClick();
		shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.waitFor("deleted", 5000, () -> !imc().getFriendsListProvider().isUserInRoster2(zoe));
		// the app goes back to its main screen through the implicit "<app id>.main" action
		assertEquals(com.selsatec.chat.logic.main.MainActivity.class.getName(), AppDriver.app().getPackageManager()
				.resolveActivity(shadowOf(info).getNextStartedActivity(), 0).activityInfo.name);
		assertFalse(imc().getFriendsListProvider().isUserInRoster2(zoe));
		assertEquals("[]", ServerPeer.rest(1008, 2, 7, zoe));
	}

	/** Chat info of a friend: mute, pin, search and clear history, create a group with that friend. */
	@Test
	public void chatInfoMutePinSearchClearAndCreateGroup() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), kim = ServerPeer.registerNew("Kim", PSW);
		ServerPeer.befriend(me, PSW, kim, PSW);
		Activity info = openFriendProfile(me);
		try (ServerPeer k = ServerPeer.login(kim, PSW))
		{
			k.send(me, 3, new Gson().toJson(Map.of("f", kim, "t", me, "m", "hello there", "ty", 0)));
			AppDriver.waitFor("Kim's message", 5000, () -> imc().getMessagesProvider().getMessages(AppDriver.app(), kim).getDataList().size() == 1);
		}
		info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
		Activity chat = AppDriver.followNext(info, 3000);
		chat.findViewById(R.id.chatting_list_view_seeMoreBtn).performClick();
		Activity chatInfo = AppDriver.followNext(chat, 3000);
		assertEquals("Kim", ((TextView) chatInfo.findViewById(R.id.sns_chat_info_activity_nickNameView)).getText().toString());

		chatInfo.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
		assertTrue(((CheckBox) chatInfo.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch)).isChecked());
		assertFalse(PreferencesToolkits.isChatMsgToneOpen(chatInfo, kim));
		chatInfo.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
		AppDriver.idle(200);
		assertTrue(imc().getAlarmsProvider().isAlwaysTop4Single(kim));

		chatInfo.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn).performClick();
		assertTrue(AppDriver.followNext(chatInfo, 3000) instanceof com.selsatec.chat.logic.search.SearchMsgsDetailActivity);

		chatInfo.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.waitFor("history cleared", 5000, () -> imc().getMessagesProvider().getMessages(AppDriver.app(), kim).getDataList().isEmpty());

		chatInfo.findViewById(R.id.sns_chat_info_activity_createGroupImageView).performClick();
		Activity members = AppDriver.followNext(chatInfo, 3000);
		assertTrue(members instanceof GroupMemberActivity);
		members.findViewById(R.id.widget_title_right_generalBtn).performClick();
		AppDriver.waitFor("group created", 5000, members::isFinishing);
		returnResult(chatInfo, members);
		assertEquals(2002, shadowOf(chatInfo).getResultCode());
		assertTrue(ServerPeer.rest(1016, 25, 7, kim).contains(me));
	}
}
