/*
 * Robolectric test of short-video messages in both directions. The recorder screen is answered
 * with a seeded random clip, and shadowed media metadata and player info act as the camera and
 * player. The test checks the metadata sent to the peer, the bytes and thumbnail on the server,
 * and playback. A peer clip is then uploaded in chunks, announced, forwarded to another friend and
 * played. A second test checks that a clip under one second, or one the user declines, leaves the
 * chat list empty.
 */
package com.selsatec.chat.logic.chat_root.sendshortvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatFixture;
import com.selsatec.chat.logic.chat_root.ChatScreens;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageHelper;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SendShortVideoTest
{
	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	/** What the camera and the player would know of a video file: its first frame and its length. */
	private static void videoDevice(File video)
	{
		// Metadata is keyed by path, so this must be the exact path the app later opens.
		DataSource ds = DataSource.toDataSource(video.getAbsolutePath());
		// Frame 0 is what a thumbnail extraction gets; a blank 64×48 bitmap is enough for it.
		ShadowMediaMetadataRetriever.addFrame(ds, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// The player reports a 3000 ms duration for this path, which is the progress maximum that
		// the play helper waits for.
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/**
	 * Opens the type-6 row, outgoing or incoming, and returns the player once its progress bar has
	 * taken the 3000 ms length from the shadowed player. The wait fails after ten seconds if the
	 * path was never registered through videoDevice.
	 */
	private static Activity play(ChatFixture f, boolean outgoing)
	{
		f.row(6, outgoing).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		Activity player = AppDriver.followNext(f.chat, 5000);
		ProgressBar progress = player.findViewById(R.id.common_short_video_player_ac_progressView);
		AppDriver.waitFor("the video playing", 10000, () -> progress.getMax() == 3000);
		return player;
	}

	@Test
	public void recordSendPlayThenReceiveForwardPlay() throws Exception
	{
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ChatFixture f = ChatFixture.openFriendChatWithOtherFriend();
		byte[] clip = new byte[40_000];
		// A fixed seed makes the 40 000 clip bytes, and therefore their md5, the same on every
		// run.
		new Random(5).nextBytes(clip);
		String md5 = ChatFixture.md5(clip);

		f.more("短视频");
		Intent record = f.nextForResult().intent;
		// the camera is a device: the test answers the recorder's result contract with a clip in its save folder
		File recorded = new File(record.getStringExtra("__saveDir__"), "rec.mp4");
		recorded.getParentFile().mkdirs();
		Files.write(recorded.toPath(), clip);
		// The asserts below expect the sent clip to be named duration_md5.mp4 in the same folder.
		// For this clip that is "3000_" plus the md5, so the shadow media data is registered under
		// that name before the result arrives.
		File sent = new File(recorded.getParentFile(), "3000_" + md5 + ".mp4");
		videoDevice(sent);
		shadowOf(f.chat).receiveResult(record, Activity.RESULT_OK, new Intent()
				.putExtra("path", recorded.getPath()).putExtra("duration", 3000L).putExtra("reachedMaxRecordTime", false));
		// Confirms the send in the alert dialog that follows the recorder result.
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		JsonObject meta = new Gson().fromJson(f.peerReceives(15000).get("m").getAsString(), JsonObject.class);
		assertEquals(sent.getName(), meta.get("fileName").getAsString());
		assertEquals(clip.length, meta.get("fileLength").getAsLong());
		// The server download is keyed by the receiver's uid, the file name and the md5, and must
		// return the clip byte for byte.
		assertArrayEquals(clip, ChatFixture.download(Config.SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" + f.peerUid + "&file_name=" + sent.getName() + "&file_md5=" + md5));
		// The thumbnail is stored under the video's base name with .jpg and is looked up by the
		// video's md5.
		String thumbUrl = Config.SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" + f.peerUid + "&thumb_image_file_name=3000_" + md5 + ".jpg&video_file_md5=" + md5;
		AppDriver.waitFor("the thumbnail uploaded", 5000, () -> { try { return ChatFixture.download(thumbUrl) != null; } catch (Exception e) { return false; } });
		play(f, true).finish();

		// the peer's clip: uploaded in chunks with its thumbnail, then announced
		byte[] theirs = new byte[30_000];
		new Random(6).nextBytes(theirs);
		String theirMd5 = ChatFixture.md5(theirs), theirName = "2000_" + theirMd5 + ".mp4";
		// One chunk of one carries the whole 30 000-byte clip to the uploader.
		f.peerChunk(Config.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT, theirMd5, theirName, 1, 1, theirs);
		f.peerUploads(Config.SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT, theirMd5 + ".jpg", ChatFixture.picture("jpg", 64, 48));
		// Registers the path where the app saves received clips, so the later incoming playback
		// also reports 3000 ms.
		videoDevice(new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + theirName));
		f.peerSends(6, new Gson().toJson(Map.of("fileName", theirName, "fileMd5", theirMd5, "fileLength", theirs.length)));
		// The incoming thumbnail is expected in the send-picture folder under a duration_md5.jpg
		// name, although it was uploaded as md5.jpg.
		File thumb = new File(SendImageHelper.getSendPicSavedDirHasSlash() + "2000_" + theirMd5 + ".jpg");
		f.row(6, false);
		AppDriver.waitFor("the peer's thumbnail shown", 10000, thumb::isFile);

		// forwarded before it was ever downloaded: the length comes from the message
		ListView list = f.chat.findViewById(R.id.chatting_list_view_listView);
		// The peer's clip is the last row, so its context menu is opened at count − 1.
		assertTrue(ChatScreens.menu(list, list.getCount() - 1, "Forward"));
		// A one-element array lets the chooser helper pass back the request intent it captured.
		ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
		Activity chooser = ChatScreens.chooser(f.chat, req);
		chooser.findViewById(R.id.target_choose_list_view_friendsRb).performClick();
		ChatScreens.choose(f.chat, req[0], chooser, 0);
		ChatScreens.confirm();
		// The forwarded message reaches the second friend, whose payload keeps the original file
		// name and length.
		JsonObject forwarded = new Gson().fromJson(ChatFixture.receives(f.other, 15000).get("m").getAsString(), JsonObject.class);
		assertEquals(theirName, forwarded.get("fileName").getAsString());
		assertEquals(theirs.length, forwarded.get("fileLength").getAsLong());
		play(f, false);
	}

	@Test
	public void tooShortOrDeclinedClipIsNotSent() throws Exception
	{
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ChatFixture f = ChatFixture.openFriendChat();
		// 500 ms falls below the one-second cutoff and takes the too-short branch; 3000 ms takes
		// the decline branch.
		for (long duration : new long[] {500, 3000})
		{
			f.more("短视频");
			Intent record = f.nextForResult().intent;
			File clip = new File(record.getStringExtra("__saveDir__"), "rec" + duration + ".mp4");
			clip.getParentFile().mkdirs();
			Files.write(clip.toPath(), new byte[1000]);
			// No reachedMaxRecordTime extra is sent here, unlike the first test.
			shadowOf(f.chat).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("path", clip.getPath()).putExtra("duration", duration));
			if (duration < 1000)
			{
				// For the short clip, confirming still ends in the too-short toast instead of a
				// message.
				Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
				assertEquals("视频时间太短，发送已被取消！", ShadowToast.getTextOfLatestToast());
			}
			else
			{
				// The neutral button declines the clip, and the recorded file is then expected to
				// be deleted.
				Ui.clickDialog(R.id.widget_alert_dialog_neutralBtn);
				assertFalse(clip.exists());
			}
		}
		// Neither pass may add a row to the chat list.
		assertEquals(0, ((ListView) f.chat.findViewById(R.id.chatting_list_view_listView)).getCount());
	}
}
