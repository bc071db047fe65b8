package com.selsatec.chat.logic.sns_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FindFriendTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** A profile photo / voice intro of uid stored on the server the way the app uploads it. */
	private static void upload(String path, String uid, String fileName) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("chat.server.http.port") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("user_uid", uid);
		c.setRequestProperty("file_name", fileName);
		try (OutputStream o = c.getOutputStream())
		{
			o.write(new byte[]{1, 2, 3});
		}
		assertEquals(200, c.getResponseCode());
	}

	/** Logs in and opens the find-friend form from the contacts tab's "add friend" row. */
	private static Activity openFindForm(String me)
	{
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		AppDriver.waitFor("header rows", 5000, () -> list.findViewHolderForAdapterPosition(1) != null);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		return AppDriver.followNext(main, 3000);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Strict find: by id → profile with photo previews and counts; unknown mail → invite by mail; bad input refused. */
	@Test
	public void findByIdShowsProfileAndUnknownMailOffersInvite() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), tom = ServerPeer.registerNew("Tom", PSW);
		upload("/PhotoUploader", tom, "p1.jpg");
		upload("/PhotoUploader", tom, "p2.jpg");
		upload("/PVoiceUploader", tom, "3000_v1.amr");
		Activity form = openFindForm(me);
		form.findViewById(R.id.sns_add_friend_form_strict_search_radio).performClick();
		EditText uid = form.findViewById(R.id.sns_add_friend_form_strict_uidEdit);
		uid.setText("abc");
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		assertEquals(form.getString(R.string.sns_find_firend_form_check_mail_format), uid.getError().toString());

		uid.setText(tom);
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		Activity info = AppDriver.followNext(form, 5000);
		assertTrue(info instanceof FriendInfoActivity);
		assertEquals("Tom", text(info, R.id.sns_friend_info_form_nickNameView));
		AppDriver.waitFor("counts and previews", 5000, () -> "2".equals(text(info, R.id.sns_friend_list_form_item_photos_count))
				&& info.findViewById(R.id.sns_friend_list_form_item_photos_preview2View).getVisibility() == View.VISIBLE);
		assertEquals("1", text(info, R.id.sns_friend_list_form_item_pvoices_count));
		assertEquals(View.GONE, info.findViewById(R.id.sns_friend_list_form_item_photos_preview3View).getVisibility());

		uid.setText("nobody@nowhere.test");
		form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
		AppDriver.waitFor("the not-found dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof com.selsatec.android.widget.alert.AlertDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		Activity invite = AppDriver.followNext(form, 3000);
		assertEquals("nobody@nowhere.test", text(invite, R.id.sns_invite_friend_mailEdit));
		invite.findViewById(R.id.sns_invite_friend_submitBtn).performClick();
		AppDriver.waitFor("invite sent", 5000, invite::isFinishing);
		assertEquals(invite.getString(R.string.sns_invite_friend_sent), ShadowToast.getTextOfLatestToast());
	}

	/** Random find with filters: female + offline lists only such users; a row opens the profile. */
	@Test
	public void randomFindFiltersBySexAndOnlineState() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		String fiona = com.google.gson.JsonParser.parseString(ServerPeer.rest(1008, 1, 7, Map.of("user_mail", "fiona@test.local",
				"user_psw", PSW, "nickname", "Fiona", "user_sex", "0", "neadPhone", false))).getAsJsonObject().get("new_uid").getAsString();
		ServerPeer.registerNew("Mark", PSW);
		try (ServerPeer onlineWoman = ServerPeer.login(ServerPeer.rest(1008, 1, 7, Map.of("user_mail", "olga@test.local",
				"user_psw", PSW, "nickname", "Olga", "user_sex", "0", "neadPhone", false)).replaceAll("\\D", ""), PSW))
		{
			Activity form = openFindForm(me);
			form.findViewById(R.id.sns_add_friend_form_random_search_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_random_search_offline_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_random_search_female_radio).performClick();
			form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
			Activity result = AppDriver.followNext(form, 3000);
			RecyclerView list = result.findViewById(R.id.sns_friend_list_form_listView);
			AppDriver.waitFor("the result rows", 5000, () -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
			assertEquals(1, list.getAdapter().getItemCount());
			TextView nick = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
			assertEquals("Fiona", nick.getText().toString());
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			Activity info = AppDriver.followNext(result, 3000);
			assertEquals(fiona, text(info, R.id.sns_friend_info_form_uidView));
		}
	}
}
