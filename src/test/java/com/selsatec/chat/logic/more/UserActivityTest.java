/*
 * Tests of the user's own profile screen. Each test registers a new user with PSW, logs in through
 * the app and reaches the profile through openMyProfile; other test classes reuse that method and
 * PSW. Edits go through the app's dialogs via edit(). Results are checked on screen, with waitText
 * polling because saving takes a server round trip, and also on the server through ServerPeer. The
 * password test reads the app's custom-layout toasts through toast(). The avatar test hands a
 * generated picture back as a gallery result and fetches the stored avatar over HTTP.
 */
package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertEquals;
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
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest
{
	/**
	 * Shared password; ProfileMediaTest and QRCodeTest register their users with it as well.
	 */
	public static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Opens my profile from the main screen's "Me" tab header. */
	public static Activity openMyProfile(Activity main)
	{
		// The profile is opened from the header button of the Me tab; followNext waits up to 3 s
		// for it.
		main.findViewById(R.id.main_activity_tab_my).performClick();
		main.findViewById(R.id.main_more_settings_currentUserBtn).performClick();
		return AppDriver.followNext(main, 3000);
	}

	/** Opens an edit dialog with the button, types into its fields (id, text pairs) and saves. */
	private static void edit(Activity a, int buttonId, Object... fields)
	{
		a.findViewById(buttonId).performClick();
		// The latest dialog is the one the button just opened. fields must alternate Integer view
		// ids and String texts, so an odd-length array fails on fields[i + 1]. For example,
		// edit(a, btn, id, "x") fills one field.
		Dialog d = ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i += 2)
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		// The positive button of the app's own alert layout saves the dialog.
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
	}

	private static void waitText(Activity a, int id, String text)
	{
		// Polls for up to 5 s, because the view changes only after the server answers.
		AppDriver.waitFor(text, 5000, () -> text.equals(((TextView) a.findViewById(id)).getText().toString()));
	}

	/** The text of the app's latest own-layout toast. */
	private static String toast()
	{
		// Toasts built with a custom view hold their text in that view, so it is read from
		// common_toast_text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_text)).getText().toString();
	}

	/** Nickname (empty refused), sex, what's-up and caption saved on the server and shown. */
	@Test
	public void editNicknameSexWhatsUpAndCaption() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(AppDriver.loginThroughApp(me, PSW));
		// An empty nickname is refused with a validation toast before anything is saved.
		edit(user, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "");
		assertEquals(user.getString(R.string.user_info_update_nick_name_validate), ShadowToast.getTextOfLatestToast());
		edit(user, R.id.user_info_nick_nameBtn, R.id.user_info_update_user_nicknameView, "New Name");
		waitText(user, R.id.user_info_name_text, "New Name");
		user.findViewById(R.id.user_info_sexBtn).performClick();
		// Female is chosen here; the server later reports user_sex 0 for this user.
		ShadowDialog.getLatestDialog().findViewById(R.id.user_info_update_gender_female).performClick();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		waitText(user, R.id.user_info_sex_text, user.getString(R.string.user_info_sex_female));
		edit(user, R.id.user_info_what_s_up_btn, R.id.user_info_update_whatsupView, "feeling fine");
		waitText(user, R.id.user_info_update_whatsup_text, "feeling fine");
		edit(user, R.id.user_info_other_captionBtn, R.id.user_info_update_othercaptionView, "likes tea");
		waitText(user, R.id.user_info_update_othercaption_text, "likes tea");

		// Reads the profile back through a server REST call, with my uid as both friend_uid and
		// my_uid.
		JsonObject u = JsonParser.parseString(ServerPeer.rest(1008, 3, 8, Map.of("use_mail", "0", "friend_uid", me, "my_uid", me))).getAsJsonObject();
		// Joins the four fields with "|" so that one assertion covers nickname, the 0 stored for
		// the female choice, what's-up and caption.
		assertEquals("New Name|0|feeling fine|likes tea", u.get("nickname").getAsString() + "|" + u.get("user_sex").getAsString()
				+ "|" + u.get("whatsUp").getAsString() + "|" + u.get("userDesc").getAsString());
	}

	/** Password: a mismatched repeat refused on the form, a wrong old password refused by the server, then changed. */
	@Test
	public void changePassword() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(AppDriver.loginThroughApp(me, PSW));
		int btn = R.id.user_info_update_psw_btn, old = R.id.user_info_update_user_psw_old_psw,
				psw = R.id.user_info_update_user_psw_new_psw, again = R.id.user_info_update_user_psw_repeat_new_psw;
		// A mismatched repeat puts an error on the new-password field; the dialog stays open, so
		// getLatestDialog still finds it.
		edit(user, btn, old, PSW, psw, "newpass1", again, "newpass2");
		assertEquals(user.getString(R.string.user_info_update_user_psw_new_psw_not_equal),
				((EditText) ShadowDialog.getLatestDialog().findViewById(psw)).getError().toString());
		// A wrong old password passes the form check and is refused by the server. The test waits
		// for any toast first and then compares its text.
		edit(user, btn, old, "wrong12", psw, "newpass1", again, "newpass1");
		AppDriver.waitFor("refused", 5000, () -> ShadowToast.getLatestToast() != null);
		assertEquals(user.getString(R.string.user_info_update_user_psw_old_psw_false), toast());
		edit(user, btn, old, PSW, psw, "newpass1", again, "newpass1");
		AppDriver.waitFor("saved", 5000, () -> user.getString(R.string.user_info_update_success).equals(toast()));
		// Logging in to the server with the new password proves the change; close releases that
		// login.
		ServerPeer.login(me, "newpass1").close();
	}

	/** Avatar from the gallery: the test's 400x300 picture is cut square, uploaded, shown downloaded in the avatar viewer. */
	@Test
	public void changeAvatarFromGallery() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(AppDriver.loginThroughApp(me, PSW));
		// The picture is written to the app's cache directory and handed over as a file Uri.
		File picture = new File(user.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
		user.findViewById(R.id.user_info_avatarChangeBtn).performClick();
		Ui.popup(R.id.user_info_avatar_change_popmenu_dialog_btn_choosePhoto).performClick();
		Intent pick = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Feeds the 400x300 picture back as the result of the gallery pick intent.
		shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The upload counts as done once the local user info holds an avatar file name.
		AppDriver.waitFor("uploaded", 5000, () -> MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUserAvatarFileName() != null);

		user.findViewById(R.id.main_more_settings_avatarView).performClick();
		Activity viewer = AppDriver.followNext(user, 3000);
		AppDriver.waitFor("avatar shown", 5000, () -> viewer.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		// The server port comes from the chat.server.http.port system property, and file_name is
		// left empty.
		byte[] served = new URL("http://127.0.0.1:" + System.getProperty("chat.server.http.port")
				+ "/BinaryDownloadController?action=uavatar_d&user_uid=" + me + "&avatar_uid=" + me + "&file_name=").openStream().readAllBytes();
		// A width of 300 shows that the 400x300 picture was cut square to its shorter side.
		assertEquals(300, ImageIO.read(new ByteArrayInputStream(served)).getWidth());
	}
}
