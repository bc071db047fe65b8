package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selsatec.chat.MyApplication;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Logs in and opens my profile from the "Me" tab's header. */
	private static Activity openMyProfile(String me)
	{
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_my).performClick();
		main.findViewById(R.id.main_more_settings_currentUserBtn).performClick();
		return AppDriver.followNext(main, 3000);
	}

	/** Opens an edit dialog with the button, types into its fields (id, text pairs) and saves. */
	private static void editInDialog(Activity a, int buttonId, Object... fields)
	{
		a.findViewById(buttonId).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i += 2)
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		d.findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String latestToast()
	{
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_text)).getText().toString();
	}

	/** Nickname, sex, what's-up and caption saved on the server and shown. */
	@Test
	public void editNicknameSexWhatsUpAndCaption() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(me);
		editInDialog(user, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "New Name");
		AppDriver.waitFor("nickname", 5000, () -> "New Name".equals(text(user, R.id.user_info_name_text)));
		user.findViewById(R.id.user_info_sexBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.user_info_update_gender_female).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.waitFor("sex", 5000, () -> user.getString(R.string.user_info_sex_female).equals(text(user, R.id.user_info_sex_text)));
		editInDialog(user, R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "feeling fine");
		AppDriver.waitFor("what's up", 5000, () -> "feeling fine".equals(text(user, R.id.user_info_update_whatsup_text)));
		editInDialog(user, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "likes tea");
		AppDriver.waitFor("caption", 5000, () -> "likes tea".equals(text(user, R.id.user_info_update_othercaption_text)));

		JsonObject u = JsonParser.parseString(ServerPeer.rest(1008, 3, 8, Map.of("use_mail", "0", "friend_uid", me, "my_uid", me))).getAsJsonObject();
		assertEquals("New Name", u.get("nickname").getAsString());
		assertEquals("0", u.get("user_sex").getAsString());
		assertEquals("feeling fine", u.get("whatsUp").getAsString());
		assertEquals("likes tea", u.get("userDesc").getAsString());
	}

	/** Password: mismatched repeat refused on the form, wrong old password refused by the server, then changed. */
	@Test
	public void changePasswordRefusesWrongOldPassword() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(me);
		editInDialog(user, R.id.user_info_update_psw_btn, R.id.user_info_update_user_psw_old_psw, PSW,
				R.id.user_info_update_user_psw_new_psw, "newpass1", R.id.user_info_update_user_psw_repeat_new_psw, "newpass2");
		assertEquals(user.getString(R.string.user_info_update_user_psw_new_psw_not_equal),
				((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.user_info_update_user_psw_new_psw)).getError().toString());

		editInDialog(user, R.id.user_info_update_psw_btn, R.id.user_info_update_user_psw_old_psw, "wrong12",
				R.id.user_info_update_user_psw_new_psw, "newpass1", R.id.user_info_update_user_psw_repeat_new_psw, "newpass1");
		AppDriver.waitFor("refusal", 5000, () -> ShadowToast.getLatestToast() != null);
		assertEquals(user.getString(R.string.user_info_update_user_psw_old_psw_false), latestToast());

		editInDialog(user, R.id.user_info_update_psw_btn, R.id.user_info_update_user_psw_old_psw, PSW,
				R.id.user_info_update_user_psw_new_psw, "newpass1", R.id.user_info_update_user_psw_repeat_new_psw, "newpass1");
		AppDriver.waitFor("saved", 5000, () -> user.getString(R.string.user_info_update_success).equals(latestToast()));
		ServerPeer.login(me, "newpass1").close();
	}

	/** Avatar from the gallery: a picture the test provides is cut, uploaded and then seen downloaded in the avatar viewer. */
	@Test
	public void changeAvatarFromGalleryAndViewIt() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(me);
		File picture = new File(user.getCacheDir(), "picked.png");
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(100, 50, 200, 200);
		ImageIO.write(img, "png", picture);

		user.findViewById(R.id.user_info_avatarChangeBtn).performClick();
		shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.user_info_avatar_change_popmenu_dialog_btn_choosePhoto).performClick();
		Intent pick = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppDriver.waitFor("avatar uploaded", 5000, () -> MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUserAvatarFileName() != null);
		String avatar = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUserAvatarFileName();
		assertTrue(avatar, avatar.matches("[0-9a-f]{32}\\.jpg"));

		user.findViewById(R.id.main_more_settings_avatarView).performClick();
		Activity viewer = AppDriver.followNext(user, 3000);
		AppDriver.waitFor("avatar shown", 5000, () -> viewer.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		byte[] uploaded = Files.readAllBytes(new File(new File(user.getCacheDir(), "avatar"), avatar).toPath());
		byte[] served = new URL("http://127.0.0.1:" + System.getProperty("chat.server.http.port")
				+ "/BinaryDownloadController?action=uavatar_d&user_uid=" + me + "&avatar_uid=" + me + "&file_name=").openStream().readAllBytes();
		assertArrayEquals(uploaded, served);
	}
}
