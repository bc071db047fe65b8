/*
 * Tests the contacts tab's friend features against the shared test server: strict and random user
 * search, friend requests sent and received, a friend's remark, deletion, and the 1:1 chat
 * settings. Each test registers fresh users through ServerPeer and logs the app in as one of them.
 * Other users stay logged in as peers to send and await raw messages. The helpers build on each
 * other: contacts waits for the list, findForm opens the find screen from it, search runs a strict
 * search there, and friendProfile opens the only friend's profile.
 */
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.logic.search.SearchMsgsDetailActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.PreferencesToolkits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Finding users, friend requests both ways, a friend's remark, deletion and 1:1 chat settings, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest
{
	/**
	 * The password of every account made in this class.
	 */
	private static final String PSW = "secret1";
	private static final Gson GSON = new Gson();

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/**
	 * The app's IM client manager, whose providers hold rosters, messages and alarms.
	 */
	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The contacts tab once it holds `rows` rows (3 headers, friends, footer). */
	private static RecyclerView contacts(Activity main, int rows)
	{
		// Clicks the tab first so the list is shown. The wait needs both the adapter count and a
		// bound holder at rows - 2, the row just above the footer, because callers click by
		// position.
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		AppDriver.waitFor(rows + " contact rows", 15000, () -> list.getAdapter().getItemCount() == rows
				&& list.findViewHolderForAdapterPosition(rows - 2) != null);
		return list;
	}

	/** The contacts tab's "add friend" row opens the find form. */
	private static Activity findForm(Activity main)
	{
		// With no friends the list has four rows, and position 1 is the add-friend row.
		contacts(main, 4).findViewHolderForAdapterPosition(1).itemView.performClick();
		return AppDriver.followNext(main, 3000);
	}

	/** Strict search for the text on the find form. */
	private static void search(Activity form, String uidOrMail)
	{
		// Strict mode is clicked on every call, so a form left in random mode is switched back
		// before the text is used.
		form.findViewById(R.id.sns_add_friend_form_strict_search_radio).performClick();
		((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText(uidOrMail);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
	}

	/** Tom's profile photos and voice intro, uploaded as the app does (the server only keeps the bytes). */
	private static void upload(String path, String uid, String fileName) throws Exception
	{
		// The HTTP port comes from the system property chat.server.http.port. The uid and file
		// name travel as request headers, and the body is a single byte.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("chat.server.http.port") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("user_uid", uid);
		c.setRequestProperty("file_name", fileName);
		c.getOutputStream().write(1);
		assertEquals(200, c.getResponseCode());
	}

	/** Strict find: bad input and unknown id refused, own id opens my profile, an id the user's profile
	 *  (photo previews, counts), an unknown mail the mail invitation. */
	@Test
	public void findByIdOrMail() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), tom = ServerPeer.registerNew("Tom", PSW);
		// Two photos and one voice intro give the counts 2 and 1 asserted on Tom's profile.
		upload("/PhotoUploader", tom, "p1.jpg");
		upload("/PhotoUploader", tom, "p2.jpg");
		upload("/PVoiceUploader", tom, "3000_v1.amr");
		Activity form = findForm(AppDriver.loginThroughApp(me, PSW));
		// "abc" is neither an id nor a mail, so the field gets the mail-format error.
		search(form, "abc");
		EditText uid = form.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		assertEquals(form.getString(R.string.sns_find_firend_form_check_mail_format), uid.getError().toString());
		// "999999" has the shape of an id but names no account, so the not-exist dialog is
		// expected.
		search(form, "999999");
		AppDriver.waitFor("not found", 5000, () -> form.getString(R.string.sns_find_firend_form_uid_not_exist_tip).equals(Ui.dialogMessage()));
		// Searching one's own id opens UserActivity rather than the friend info screen.
		search(form, me);
		assertTrue(AppDriver.followNext(form, 3000) instanceof UserActivity);

		search(form, tom);
		Activity info = AppDriver.followNext(form, 5000);
		assertEquals("Tom", text(info, R.id.sns_friend_info_form_nickNameView));
		// Counts and previews load after the screen opens, hence the wait; preview2 being visible
		// means the second photo was listed.
		AppDriver.waitFor("counts and previews", 5000, () -> "2".equals(text(info, R.id.sns_friend_list_form_item_photos_count))
				&& info.findViewById(R.id.sns_friend_list_form_item_photos_preview2View).getVisibility() == View.VISIBLE);
		assertEquals("1", text(info, R.id.sns_friend_list_form_item_pvoices_count));

		// A mail with no account leads, through the dialog's positive button, to the invite screen
		// with the mail filled in.
		search(form, "nobody@nowhere.test");
		AppDriver.waitFor("not registered", 5000, () -> form.getString(R.string.sns_find_firend_form_mail_not_exist_tip).equals(Ui.dialogMessage()));
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		Activity invite = AppDriver.followNext(form, 3000);
		assertEquals("nobody@nowhere.test", text(invite, R.id.sns_invite_friend_mailEdit));
		invite.findViewById(R.id.sns_invite_friend_submitBtn).performClick();
		AppDriver.waitFor("invite sent", 5000, invite::isFinishing);
		assertEquals(invite.getString(R.string.sns_invite_friend_sent), ShadowToast.getTextOfLatestToast());
		// The server log records the invitation with the sender's nickname and uid.
		assertTrue(Ui.serverLog(Ui.serverDir()).contains("invitation to nobody@nowhere.test from Me (" + me + ")"));
	}

	/** Random find for offline women lists only Fiona (not the online Olga nor the man Mark); her row opens her profile. */
	@Test
	public void randomFindWithFilters() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		ServerPeer.registerNew("Mark", PSW);
		String fiona = null, olga = null;
		// Fiona and Olga are registered with user_sex 0. fiona is set only while null, so it keeps
		// the first new_uid, and olga ends with the last.
		for (String name : new String[]{"Fiona", "Olga"})
		{
			String r = ServerPeer.rest(1008, 1, 7, Map.of("user_mail", name + "@test.local", "user_psw", PSW, "nickname", name, "user_sex", "0", "neadPhone", false));
			olga = JsonParser.parseString(r).getAsJsonObject().get("new_uid").getAsString();
			fiona = fiona == null ? olga : fiona;
		}
		// Olga stays logged in during the search, so the offline filter must leave her out.
		try (ServerPeer online = ServerPeer.login(olga, PSW))
		{
			Activity form = findForm(AppDriver.loginThroughApp(me, PSW));
			form.findViewById(R.id.sns_add_friend_form_random_search_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_random_search_offline_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_random_search_female_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
			Activity result = AppDriver.followNext(form, 3000);
			RecyclerView list = result.findViewById(R.id.sns_friend_list_form_listView);
			// Exactly one row must come back, and its holder must be bound before it is clicked.
			AppDriver.waitFor("one result row", 5000, () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			assertEquals(fiona, text(AppDriver.followNext(result, 3000), R.id.sns_friend_info_form_uidView));
		}
	}

	/** The app asks Paul (a peer) from his profile with a note; Paul agrees; both rosters hold the other. */
	@Test
	public void sentRequestAcceptedByPeer() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), paul = ServerPeer.registerNew("Paul", PSW);
		// Paul stays logged in as a peer so the request reaches him as a message.
		try (ServerPeer p = ServerPeer.login(paul, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			Activity form = findForm(main);
			search(form, paul);
			AppDriver.followNext(form, 5000).findViewById(R.id.sns_friend_info_form_addFriendBtn).performClick();
			((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sns_friend_request_send_form_editSaySomthing)).setText("hello Paul");
			Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
			AppDriver.idle(300);

			// Paul's next type-7 message carries JSON in dataContent, where user_uid is the sender
			// and ex1 the note.
			JsonObject req = GSON.fromJson(p.await(7, 5000).get("dataContent").getAsString(), JsonObject.class);
			assertEquals(me, req.get("user_uid").getAsString());
			assertEquals("hello Paul", req.get("ex1").getAsString());
			// Paul answers with a type-8 message naming both uids, then awaits a type-10 message
			// before the app's roster is checked.
			p.send("0", 8, GSON.toJson(Map.of("localUserUid", paul, "srcUserUid", me, "localUserNickName", "Paul")));
			p.await(10, 5000);
			// Five contact rows now: three headers, Paul and the footer.
			contacts(main, 5);
			assertTrue(imc().getFriendsListProvider().isUserInRoster2(paul));
			assertTrue(ServerPeer.rest(1008, 2, 7, paul).contains("\"user_uid\":\"" + me + "\""));
		}
	}

	/** Rita and Sam (peers) ask the app's user: badge 2, both listed; Rita is accepted, Sam rejected. */
	@Test
	public void receivedRequestsAcceptedAndRejected() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), rita = ServerPeer.registerNew("Rita", PSW), sam = ServerPeer.registerNew("Sam", PSW);
		try (ServerPeer r = ServerPeer.login(rita, PSW); ServerPeer s = ServerPeer.login(sam, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			RecyclerView contacts = contacts(main, 4);
			// Rita asks first; Sam asks 100 ms later with an empty note.
			r.send("0", 5, GSON.toJson(Map.of("localUserUid", rita, "friendUserUid", me, "desc", "it's Rita")));
			Thread.sleep(100);
			s.send("0", 5, GSON.toJson(Map.of("localUserUid", sam, "friendUserUid", me, "desc", "")));
			AppDriver.waitFor("2 unread", 5000, () -> "2".equals(text(main, R.id.contact_item_header_friendreq_unreadView)));

			// Position 0 is the friend-request header row.
			contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
			Activity reqs = AppDriver.followNext(main, 3000);
			RecyclerView list = reqs.findViewById(R.id.sns_friend_req_list_listView);
			AppDriver.waitFor("2 requests", 5000, () -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
			// Position 1 holds Rita's note although she asked first, so the newer request is
			// listed above.
			TextView note = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sns_friend_req_list_item_noteView);
			assertEquals("it's Rita", note.getText().toString());
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			Activity process = AppDriver.followNext(reqs, 3000);
			process.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
			// Agreeing finishes the process screen, and Rita's peer then receives a type-10
			// message.
			AppDriver.waitFor("accepted", 5000, process::isFinishing);
			r.await(10, 5000);
			// Returning the process screen's result makes the request list drop Rita's row.
			Ui.returnResult(process, reqs, process.getIntent());
			AppDriver.waitFor("Rita in my roster, her row gone", 5000, () -> imc().getFriendsListProvider().isUserInRoster2(rita)
					&& list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			Activity process2 = AppDriver.followNext(reqs, 3000);
			process2.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
			AppDriver.waitFor("rejected", 5000, process2::isFinishing);
			// Rejecting sends Sam a type-12 message whose dataContent names me as user_uid.
			assertEquals(me, GSON.fromJson(s.await(12, 5000).get("dataContent").getAsString(), JsonObject.class).get("user_uid").getAsString());
			Ui.returnResult(process2, reqs, process2.getIntent());
			// After the second return the list is empty, Sam never enters the roster, and the
			// server query returns an empty array.
			assertEquals(0, list.getAdapter().getItemCount());
			assertFalse(imc().getFriendsListProvider().isUserInRoster2(sam));
			assertEquals("[]", ServerPeer.rest(1008, 4, 7, me));
		}
	}

	/** Logs in as me and opens my only friend's profile from the contacts tab. */
	private static Activity friendProfile(String me)
	{
		Activity main = AppDriver.loginThroughApp(me, PSW);
		// With a single friend the list has five rows, and position 3 is that friend, just after
		// the three headers.
		contacts(main, 5).findViewHolderForAdapterPosition(3).itemView.performClick();
		return AppDriver.followNext(main, 5000);
	}

	/** Remark, mobile and note saved on the server and shown; then the friend is deleted on both sides. */
	@Test
	public void editRemarkThenDeleteFriend() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), zoe = ServerPeer.registerNew("Zoe", PSW);
		// The friendship is made on the server before the app logs in, so the roster arrives with
		// the login.
		ServerPeer.befriend(me, PSW, zoe, PSW);
		Activity info = friendProfile(me);
		info.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
		Activity edit = AppDriver.followNext(info, 3000);
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Zed");
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView)).setText("13800000000");
		((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_moreDescView)).setText("met at work");
		// The title bar's right button saves, and the edit screen finishes once saving is done.
		edit.findViewById(R.id.widget_title_right_generalBtn).performClick();
		AppDriver.waitFor("saved", 5000, edit::isFinishing);
		// The edited values reach the profile only once the result is returned, and the remark
		// then replaces the shown nickname.
		Ui.returnResult(edit, info, edit.getIntent());
		assertEquals("Zed", text(info, R.id.sns_friend_info_form_nickNameView));
		assertEquals("13800000000", text(info, R.id.sns_friend_list_form_item_mobileNum_text));
		String roster = ServerPeer.rest(1008, 2, 7, me);
		assertTrue(roster, roster.contains("Zed") && roster.contains("13800000000") && roster.contains("met at work"));

		// The title bar's right button opens a popup menu whose delete entry asks for
		// confirmation.
		info.findViewById(R.id.widget_title_right_generalBtn).performClick();
		Ui.popup(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		// Deletion counts as done once Zoe leaves the local roster; her roster on the server must
		// be empty too.
		AppDriver.waitFor("deleted", 5000, () -> !imc().getFriendsListProvider().isUserInRoster2(zoe));
		// back to the main screen through the implicit "<app id>.main" action
		assertEquals(MainActivity.class.getName(), AppDriver.app().getPackageManager()
				.resolveActivity(shadowOf(info).getNextStartedActivity(), 0).activityInfo.name);
		assertEquals("[]", ServerPeer.rest(1008, 2, 7, zoe));
	}

	/** Chat info of a friend: mute, pin, search and clear history, create a group with that friend. */
	@Test
	public void chatInfoSettings() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), kim = ServerPeer.registerNew("Kim", PSW);
		ServerPeer.befriend(me, PSW, kim, PSW);
		Activity info = friendProfile(me);
		// Kim logs in only to send one message, so that clearing the history has something to
		// remove.
		try (ServerPeer k = ServerPeer.login(kim, PSW))
		{
			k.send(me, 3, GSON.toJson(Map.of("f", kim, "t", me, "m", "hello there", "ty", 0)));
			AppDriver.waitFor("Kim's message", 5000, () -> imc().getMessagesProvider().getMessages(AppDriver.app(), kim).getDataList().size() == 1);
		}
		// The temporary-chat button on the friend profile opens the 1:1 chat.
		info.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn).performClick();
		Activity chat = AppDriver.followNext(info, 3000);
		chat.findViewById(R.id.chatting_list_view_seeMoreBtn).performClick();
		Activity chatInfo = AppDriver.followNext(chat, 3000);

		// Muting must both tick the switch and turn off the message tone preference for Kim.
		chatInfo.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
		assertTrue(((CheckBox) chatInfo.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch)).isChecked());
		assertFalse(PreferencesToolkits.isChatMsgToneOpen(chatInfo, kim));
		// Pinning is written through the alarms provider; the idle lets that finish before the
		// check.
		chatInfo.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
		AppDriver.idle(200);
		assertTrue(imc().getAlarmsProvider().isAlwaysTop4Single(kim));

		chatInfo.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn).performClick();
		assertTrue(AppDriver.followNext(chatInfo, 3000) instanceof SearchMsgsDetailActivity);
		// Clearing asks for confirmation, after which the messages provider holds nothing for Kim.
		chatInfo.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		AppDriver.waitFor("history cleared", 5000, () -> imc().getMessagesProvider().getMessages(AppDriver.app(), kim).getDataList().isEmpty());

		// Create-group opens member selection, and the title button there creates the group and
		// finishes the screen.
		chatInfo.findViewById(R.id.sns_chat_info_activity_createGroupImageView).performClick();
		Activity members = AppDriver.followNext(chatInfo, 3000);
		assertTrue(members instanceof GroupMemberActivity);
		members.findViewById(R.id.widget_title_right_generalBtn).performClick();
		AppDriver.waitFor("group created", 5000, members::isFinishing);
		Ui.returnResult(members, chatInfo, members.getIntent());
		// After the members result is returned, the chat info screen sets result code 2002, and
		// the server's group query for Kim includes my uid.
		assertEquals(2002, shadowOf(chatInfo).getResultCode());
		assertTrue(ServerPeer.rest(1016, 25, 7, kim).contains(me));
	}
}
