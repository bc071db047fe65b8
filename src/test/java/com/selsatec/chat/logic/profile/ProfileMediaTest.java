/*
 * Tests of the photo album and voice intro screens opened from the user's own profile. Each test
 * logs a new user in through the app and opens a list screen with open(). It uploads items,
 * waiting with row() until the RecyclerView reaches a given count, and deletes one item through a
 * confirmation dialog. back() then finishes the screen and returns its intent as the result to the
 * profile, which shows the count or hides it when none is left. Photos come from generated PNGs
 * returned as gallery results. Recordings are simulated by writing bytes to the recorder's output
 * path, which is read by reflection.
 */
package com.selsatec.chat.logic.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivityTest;
import com.selsatec.chat.logic.profile.voice.PVoiceViewActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Opens my photos or voice intros (button) from my profile. */
	private static Activity open(Activity user, int button)
	{
		// followNext waits up to 3 s for the screen the button starts.
		user.findViewById(button).performClick();
		return AppDriver.followNext(user, 3000);
	}

	/** Leaves the screen and hands its result (the current count) back to my profile. */
	private static String back(Activity user, Activity screen, int countId)
	{
		// The screen is finished first and its own intent is handed back as the result; the
		// profile then updates the count view, and "hidden" is returned when that view is not
		// visible.
		screen.finish();
		Ui.returnResult(screen, user, screen.getIntent());
		TextView count = user.findViewById(countId);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "hidden";
	}

	private static RecyclerView.ViewHolder row(RecyclerView list, int count, int position)
	{
		// Waits up to 5 s until the adapter holds exactly count items and, when count is above
		// zero, the holder at position is laid out. For example, row(grid, 0, 0) waits for an
		// empty list and returns null.
		AppDriver.waitFor(count + " rows", 5000, () -> list.getAdapter().getItemCount() == count
				&& (count == 0 || list.findViewHolderForAdapterPosition(position) != null));
		return count == 0 ? null : list.findViewHolderForAdapterPosition(position);
	}

	/** "Upload": the test's picture comes back from the gallery, is previewed and uploaded. */
	private static void uploadPhoto(Activity photos, int side) throws Exception
	{
		// The side length is part of the file name, so two uploads of different sizes get separate
		// files.
		File picture = new File(photos.getCacheDir(), "pick" + side + ".png");
		ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", picture);
		photos.findViewById(R.id.widget_title_right_generalBtn).performClick();
		// The title button starts the gallery pick, and its intent is answered at once with the
		// picture's file Uri.
		shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Activity preview = AppDriver.followNext(photos, 3000);
		AppDriver.waitFor("the preview", 5000, () -> preview.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		// The preview's first function button uploads the picture; the preview finishes once the
		// upload is done.
		preview.findViewById(R.id.common_image_view_ac_functionBtn1).performClick();
		AppDriver.waitFor("uploaded", 5000, preview::isFinishing);
		// Hands the preview's intent back to the album as its result, after which the grid
		// reloads.
		Ui.returnResult(preview, photos, preview.getIntent());
	}

	/** Photos: two uploaded, one viewed and deleted; the album hands the count back to my profile. */
	@Test
	public void uploadViewAndDeletePhotos() throws Exception
	{
		String me = ServerPeer.registerNew("Me", UserActivityTest.PSW);
		Activity user = UserActivityTest.openMyProfile(AppDriver.loginThroughApp(me, UserActivityTest.PSW));
		Activity photos = open(user, R.id.user_info_photosBtn);
		RecyclerView grid = photos.findViewById(R.id.profile_photos_view_listView);
		row(grid, 0, 0);
		uploadPhoto(photos, 300);
		uploadPhoto(photos, 200);
		// With two photos in the grid, the item at position 1 is opened in the viewer.
		row(grid, 2, 1).itemView.performClick();
		Activity view = AppDriver.followNext(photos, 3000);
		AppDriver.waitFor("the photo", 5000, () -> view.findViewById(R.id.common_image_view_ac_imageView).getVisibility() == View.VISIBLE);
		// In the viewer, the same function button asks for confirmation and deletes the photo.
		view.findViewById(R.id.common_image_view_ac_functionBtn1).performClick();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		AppDriver.waitFor("deleted", 5000, view::isFinishing);
		Ui.returnResult(view, photos, view.getIntent());
		row(grid, 1, 0);
		// The server's answer to this REST query after one of the two photos was deleted.
		assertEquals("[\"1\",\"0\"]", ServerPeer.rest(1008, 10, 8, Map.of("user_uid", me)));
		// The profile receives the album's result and shows a count of 1.
		assertEquals("1", back(user, photos, R.id.user_info_photos_count));
	}

	/** Records with the record button; the test plays the microphone (writes what it "heard") for ms. */
	private static void record(Activity voices, long ms) throws Exception
	{
		voices.findViewById(R.id.profile_pvoices_view_recordBtn).performClick();
		// The first click starts recording. The private recorder field is read by reflection so
		// that fake content can be written where the shadow recorder records its output path.
		Field f = PVoiceViewActivity.class.getDeclaredField("recorder");
		f.setAccessible(true);
		Files.write(new File(shadowOf((MediaRecorder) f.get(voices)).getOutputPath()).toPath(), "#!AMR\n0123456789".getBytes());
		// The sleep sets how long the recording lasts; the second click stops it.
		Thread.sleep(ms);
		voices.findViewById(R.id.profile_pvoices_view_recordBtn).performClick();
	}

	/** Voice intros: one under a second refused, one of 2 s uploaded and counted on my profile, then deleted. */
	@Test
	public void recordUploadAndDeleteVoiceIntro() throws Exception
	{
		String me = ServerPeer.registerNew("Me", UserActivityTest.PSW);
		Activity user = UserActivityTest.openMyProfile(AppDriver.loginThroughApp(me, UserActivityTest.PSW));
		// The record-audio permission is granted before the voice screen opens.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Activity voices = open(user, R.id.user_info_profilevoicesBtn);
		RecyclerView list = voices.findViewById(R.id.profile_pvoices_view_listView);
		row(list, 0, 0);
		// A 100 ms recording is refused with the too-short toast and adds no row.
		record(voices, 100);
		assertEquals(voices.getString(R.string.chat_sendvoice_voice_is_small), ShadowToast.getTextOfLatestToast());
		// A 2100 ms recording is kept and listed with a duration of 0:02.
		record(voices, 2100);
		TextView duration = row(list, 1, 0).itemView.findViewById(R.id.profile_pvoices_view_item_durationView);
		assertEquals("0:02", duration.getText().toString());
		assertEquals("1", back(user, voices, R.id.user_info_voices_count));

		Activity voices2 = open(user, R.id.user_info_profilevoicesBtn);
		RecyclerView list2 = voices2.findViewById(R.id.profile_pvoices_view_listView);
		// A long click on the only row and a confirmation delete it, leaving the list empty.
		row(list2, 1, 0).itemView.performLongClick();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		row(list2, 0, 0);
		// With no voice intros left, the count view on the profile is hidden.
		assertEquals("hidden", back(user, voices2, R.id.user_info_voices_count));
	}
}
