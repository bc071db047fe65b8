package com.selsatec.chat.logic.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.photo.ViewPhotoActivity;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static Activity openMyProfile(String me)
	{
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_my).performClick();
		main.findViewById(R.id.main_more_settings_currentUserBtn).performClick();
		return AppDriver.followNext(main, 3000);
	}

	private static void returnResult(Activity caller, Activity callee)
	{
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	private static RecyclerView.ViewHolder row(RecyclerView list, int count, int position)
	{
		AppDriver.waitFor(count + " rows", 5000, () -> list.getAdapter().getItemCount() == count
				&& (count == 0 || list.findViewHolderForAdapterPosition(position) != null));
		return count == 0 ? null : list.findViewHolderForAdapterPosition(position);
	}

	/** "Upload": the test's picture comes back from the gallery, is previewed and uploaded. */
	private static void uploadPhoto(Activity photos, int side) throws Exception
	{
		File picture = new File(photos.getCacheDir(), "pick" + side + ".png");
		ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", picture);
		photos.findViewById(R.id.widget_title_right_generalBtn).performClick();
		shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Activity preview = AppDriver.followNext(photos, 3000);
		AppDriver.waitFor("the preview", 5000, () -> preview.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		preview.findViewById(R.id.common_image_view_ac_functionBtn1).performClick();
		AppDriver.waitFor("uploaded", 5000, preview::isFinishing);
		returnResult(photos, preview);
	}

	/** Photos: two uploaded, one viewed and deleted; the album hands the count back to my profile. */
	@Test
	public void uploadViewAndDeletePhotos() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(me);
		user.findViewById(R.id.user_info_photosBtn).performClick();
		Activity photos = AppDriver.followNext(user, 3000);
		RecyclerView grid = photos.findViewById(R.id.profile_photos_view_listView);
		row(grid, 0, 0);
		uploadPhoto(photos, 300);
		uploadPhoto(photos, 200);
		row(grid, 2, 1).itemView.performClick();
		Activity view = AppDriver.followNext(photos, 3000);
		assertEquals(ViewPhotoActivity.class, view.getClass());
		AppDriver.waitFor("the photo", 5000, () -> view.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		view.findViewById(R.id.common_image_view_ac_functionBtn1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.waitFor("deleted", 5000, view::isFinishing);
		returnResult(photos, view);
		row(grid, 1, 0);
		assertEquals("[\"1\",\"0\"]", ServerPeer.rest(1008, 10, 8, java.util.Map.of("user_uid", me)));

		photos.finish();
		returnResult(user, photos);
		assertEquals("1", ((TextView) user.findViewById(R.id.user_info_photos_count)).getText().toString());
	}

	/** Voice intros: one recorded (the test plays the microphone) and uploaded, counted on my profile, then deleted. */
	@Test
	public void recordUploadAndDeleteVoiceIntro() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		Activity user = openMyProfile(me);
		user.findViewById(R.id.user_info_profilevoicesBtn).performClick();
		Activity voices = AppDriver.followNext(user, 3000);
		RecyclerView list = voices.findViewById(R.id.profile_pvoices_view_listView);
		row(list, 0, 0);
		shadowOf(AppDriver.app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		voices.findViewById(R.id.profile_pvoices_view_recordBtn).performClick();
		Field f = PVoiceViewActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		String out = shadowOf((MediaRecorder) f.get(voices)).getOutputPath();
		Files.write(new File(out).toPath(), "#!AMR\n0123456789".getBytes());
		Thread.sleep(2100);
		voices.findViewById(R.id.profile_pvoices_view_recordBtn).performClick();
		TextView duration = row(list, 1, 0).itemView.findViewById(R.id.profile_pvoices_view_item_durationView);
		assertEquals("0:02", duration.getText().toString());
		voices.finish();
		returnResult(user, voices);
		assertEquals("1", ((TextView) user.findViewById(R.id.user_info_voices_count)).getText().toString());

		user.findViewById(R.id.user_info_profilevoicesBtn).performClick();
		Activity voices2 = AppDriver.followNext(user, 3000);
		RecyclerView list2 = voices2.findViewById(R.id.profile_pvoices_view_listView);
		row(list2, 1, 0).itemView.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		row(list2, 0, 0);
		voices2.finish();
		returnResult(user, voices2);
		assertEquals(View.GONE, user.findViewById(R.id.user_info_voices_count).getVisibility());
	}
}
