/*
 * Robolectric test of voice messages. The record button opens a popup dialog whose wrapper holds a
 * MediaRecorder, reached by reflection and checked through its Robolectric shadow. The test writes
 * AMR bytes to the recorder's output path in place of the microphone, sends them, and checks the
 * type-2 message and the uploaded file. An incoming voice is then uploaded, announced, clicked to
 * download and played, which clears its unread dot. A second test checks that a too-short or
 * cancelled recording sends nothing.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatFixture;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Each test records into the voice folder of a newly opened friend chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SendVoiceTest
{
	/** A few AMR-NB frames: what the microphone would have given the recorder. */
	private static final byte[] AMR = ("#!AMR\n" + "<".repeat(32 * 50)).getBytes(StandardCharsets.ISO_8859_1);

	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	private static ShadowMediaRecorder recorder(Dialog popup) throws Exception
	{
		// Reads the private "recorder" field of the popup's wrapper; renaming that field makes
		// this throw NoSuchFieldException.
		Field field = SendVoiceWrapper.class.getDeclaredField("recorder");
		field.setAccessible(true);
		// The popup must be a SendVoiceDialog, or the cast fails.
		return shadowOf((MediaRecorder) field.get(((SendVoiceDialog) popup).sendVoiceWrapper));
	}

	@Test
	public void recordSendReceivePlay() throws Exception
	{
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ChatFixture f = ChatFixture.openFriendChat();
		f.chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
		AppDriver.idle(200);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		// the recorder records the mic as AMR into a temporary file of the voice folder; the test is the device
		ShadowMediaRecorder recorder = recorder(popup);
		// Recording has already started by the time the popup is showing.
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		File dir = new File(SendVoiceHelper.getSendVoiceSavedDir(f.chat));
		assertEquals(dir, new File(recorder.getOutputPath()).getParentFile());
		// Overwrites the recorder's output file with the fixed AMR bytes, 6 header bytes plus 50 ×
		// 32 bytes, 1606 in all through ISO-8859-1.
		Files.write(new File(recorder.getOutputPath()).toPath(), AMR);
		// Waiting over a second makes the recording long enough to send; the other test sends at
		// once and gets the too-small toast.
		Thread.sleep(1100);
		popup.findViewById(R.id.chatting_list_view_voice_recording_popup_sendBtn).performClick();
		assertFalse(popup.isShowing());

		JsonObject body = f.peerReceives(15000);
		// Type 2 marks a voice message, and its "m" field is the uploaded file's name.
		assertEquals(2, body.get("ty").getAsInt());
		assertArrayEquals(AMR, ChatFixture.download(ChatFixture.downloadUrl("voice_d", f.peerUid, body.get("m").getAsString())));

		// Incoming voice files use a duration_hash.amr name; the 2000 prefix matches the 2000 ms
		// given to the player below.
		String incoming = "2000_0123456789abcdef0123456789abcdef.amr";
		f.peerUploads(Config.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT, incoming, AMR);
		// Registers the path the downloaded voice will have, so playback gets a 2000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, incoming).getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		f.peerSends(2, incoming);
		View dot = f.row(2, false).findViewById(R.id.ev_chatcontent_voiceUnredDotView);
		// An incoming voice starts unheard, with its unread dot visible.
		assertEquals(View.VISIBLE, dot.getVisibility());
		f.row(2, false).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		// Clicking downloads the file into the voice folder before it plays.
		AppDriver.waitFor("the voice downloaded", 10000, () -> new File(dir, incoming).isFile());
		AppDriver.idle(300);
		View row = f.row(2, false);
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.ev_chatcontent_voiceUnredDotView).getVisibility());
		// While playing, the row icon is an AnimationDrawable.
		assertTrue(((ImageView) row.findViewById(R.id.mv_chatcontent_icon)).getDrawable() instanceof AnimationDrawable);
	}

	@Test
	public void tooShortOrCancelledRecordingIsNotSent() throws Exception
	{
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ChatFixture f = ChatFixture.openFriendChat();
		// The false pass sends at once, the true pass cancels.
		for (boolean cancel : new boolean[] {false, true})
		{
			f.chat.findViewById(R.id.chatting_list_view_voiceRecordBtn).performClick();
			Dialog popup = ShadowDialog.getLatestDialog();
			// The popup shown by the click owns a fresh recorder, so its output path is read per
			// pass.
			File recording = new File(recorder(popup).getOutputPath());
			Files.write(recording.toPath(), AMR);
			popup.findViewById(cancel ? R.id.chatting_list_view_voice_recording_popup_cancelBtn : R.id.chatting_list_view_voice_recording_popup_sendBtn).performClick();
			AppDriver.idle(300);
			assertFalse(popup.isShowing());
			if (cancel)
				assertFalse(recording.exists());
			else
				assertEquals(f.chat.getString(R.string.chat_sendvoice_voice_is_small), ShadowToast.getTextOfLatestToast());
		}
		// Neither pass may add a row to the chat list.
		assertEquals(0, ((ListView) f.chat.findViewById(R.id.chatting_list_view_listView)).getCount());
	}
}
