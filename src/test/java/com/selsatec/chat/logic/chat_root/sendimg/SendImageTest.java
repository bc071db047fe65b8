/*
 * Robolectric test of picture messages. The app picks a PNG, previews and sends it, and the peer's
 * copy shows that the server holds a thumbnail for it. Then the peer uploads and sends a JPG,
 * which the app opens in its viewer and saves. ChatFixture supplies the users, the opened chat and
 * the server uploads.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatFixture;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendImageTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void pickSendReceiveOpenAndSave() throws Exception
	{
		ChatFixture f = ChatFixture.openFriendChat();
		File picked = new File(AppDriver.app().getCacheDir(), "gallery.png");
		// The picked file is a 400 x 300 PNG written to the app's cache.
		Files.write(picked.toPath(), ChatFixture.picture("png", 400, 300));

		f.more("照片");
		ShadowActivity.IntentForResult pick = f.nextForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The chat asks for content with ACTION_GET_CONTENT, and the file's URI is handed back as
		// the result.
		shadowOf(f.chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageViewActivity preview = (ImageViewActivity) AppDriver.followNext(f.chat, 5000);
		// The preview's first function button sends the picture and closes the preview.
		preview.getFunctionButton1().performClick();
		assertTrue(preview.isFinishing());

		JsonObject body = f.peerReceives(15000);
		assertEquals(1, body.get("ty").getAsInt());
		String name = body.get("m").getAsString();
		// The body's m is the stored file name; a thumbnail named th_ plus that name must be
		// downloadable with action image_d.
		assertNotNull(ChatFixture.download(ChatFixture.downloadUrl("image_d", f.peerUid, "th_" + name)));

		f.peerUploads(Config.IMAGE_UPLOADER_CONTROLLER_URL_ROOT, "incoming.jpg", ChatFixture.picture("jpg", 300, 200));
		// The peer announces the uploaded picture by its file name as a type-1 message.
		f.peerSends(1, "incoming.jpg");
		f.row(1, false).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		ImageViewActivity viewer = (ImageViewActivity) AppDriver.followNext(f.chat, 5000);
		View image = viewer.findViewById(R.id.common_image_view_ac_imageView);
		// Waits up to 10 s for the viewer to show the picture before saving it.
		AppDriver.waitFor("the picture shown", 10000, () -> image.getVisibility() == View.VISIBLE);
		viewer.findViewById(R.id.common_image_view_ac_saveBtn).performClick();
		assertEquals("The picture was saved to the gallery.", ShadowToast.getTextOfLatestToast());
		// the original is kept in the one image folder the chat rows look in
		assertTrue(new File(SendImageHelper.getSendPicSavedDirHasSlash() + "incoming.jpg").isFile());
	}
}
