/*
 * Robolectric tests of big-file messages against the test server, using ChatFixture for the two
 * users and the opened chat. The first test sends a file whose upload was cut short earlier and
 * checks that the app completes it chunk by chunk. It then receives a file, pauses and resumes its
 * download over a partial copy, and opens the result. The second test checks that a file missing
 * on the server stops the download with a hint and leaves no file behind.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatFixture;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SendFileTest
{
	/**
	 * Used to size the test file and the faked chunk: 2 * CHUNK + 1000 bytes splits into chunks of
	 * 524288, 524288 and 1000 bytes.
	 */
	private static final int CHUNK = 512 * 1024;

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		// A seeded Random gives the same bytes on every run, so the MD5 stays the same.
		new Random(seed).nextBytes(b);
		return b;
	}

	@Test
	public void sendResumedAndSkippedThenReceivePauseResumeOpen() throws Exception
	{
		ChatFixture f = ChatFixture.openFriendChat();
		File dir = new File(ReceivedFileHelper.getReceivedFileSavedDir());
		dir.mkdirs();
		// a file without an extension, three chunks long, in the folder the picker opens in
		byte[] data = bytes(2 * CHUNK + 1000, 7);
		String md5 = ChatFixture.md5(data);
		// Written into the received-files folder, where the picker starts, so the file can be
		// chosen there by name.
		Files.write(new File(dir, "notes").toPath(), data);
		// an earlier upload stopped after chunk 1; stored as zeros, so the server's file shows which chunks the app sent
		f.peerChunk(Config.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT, md5, "notes", 1, 3, new byte[CHUNK]);
		for (int round = 0; round < 2; round++)	// the second time the file is already on the server
		{
			f.more("大文件");
			Intent pick = f.nextForResult().intent;
			Activity picker = AppDriver.start(pick);
			// The picker's file list is the first ListView under its window, and the row named
			// notes is the one clicked.
			ListView files = (ListView) Ui.find(picker.getWindow().getDecorView(), v -> v instanceof ListView);
			for (int i = 0; i < files.getCount(); i++)
				if ("notes".equals(((File) files.getItemAtPosition(i)).getName()))
					files.performItemClick(null, i, i);
			// Hands the picker's result back to the chat, which starts sending; the peer then
			// receives a file message whose m is the file's metadata as JSON.
			Ui.returnResult(picker, f.chat, pick);
			JsonObject meta = new Gson().fromJson(f.peerReceives(15000).get("m").getAsString(), JsonObject.class);
			assertEquals("notes", meta.get("fileName").getAsString());
			assertEquals(md5, meta.get("fileMd5").getAsString());
			assertEquals(data.length, meta.get("fileLength").getAsLong());
		}
		byte[] stored = ChatFixture.download(Config.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT + "?user_uid=" + f.peerUid + "&file_md5=" + md5 + "&skip_length=0");
		// Chunk 1 is still zeros, so neither round sent it again; the bytes after it match the
		// file, so chunks 2 and 3 came from the app.
		assertArrayEquals(new byte[CHUNK], Arrays.copyOf(stored, CHUNK));
		assertArrayEquals(Arrays.copyOfRange(data, CHUNK, data.length), Arrays.copyOfRange(stored, CHUNK, stored.length));

		byte[] doc = bytes(300_000, 3);
		String docMd5 = ChatFixture.md5(doc);
		// readme is uploaded whole as chunk 1 of 1, then announced to the app as a type-5 message
		// carrying its name, MD5 and length.
		f.peerChunk(Config.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT, docMd5, "readme", 1, 1, doc);
		f.peerSends(5, new Gson().toJson(Map.of("fileName", "readme", "fileMd5", docMd5, "fileLength", doc.length)));
		// an earlier download got the first 100000 bytes
		File got = new File(dir, "readme");
		Files.write(got.toPath(), Arrays.copyOf(doc, 100_000));
		f.row(5, false).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		Activity viewer = AppDriver.followNext(f.chat, 5000);
		Button opr = viewer.findViewById(R.id.big_file_viewer_activity_oprBtn);
		// The first tap starts the download and the second pauses it, which turns the button label
		// into the resume prompt checked next.
		opr.performClick();
		opr.performClick();
		assertEquals("点击继续下载", opr.getText().toString());
		// The third tap resumes the download; once the label changes, the file on disk must equal
		// doc byte for byte, including the 100000 bytes written beforehand.
		opr.performClick();
		AppDriver.waitFor("the file downloaded", 10000, () -> "打开文件".contentEquals(opr.getText()));
		assertArrayEquals(doc, Files.readAllBytes(got.toPath()));
		// Tapping open starts an ACTION_VIEW intent whose data is a content URI.
		opr.performClick();
		Intent open = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content", open.getData().getScheme());
	}

	@Test
	public void fileMissingOnServerStopsTheDownload() throws Exception
	{
		ChatFixture f = ChatFixture.openFriendChat();
		// This MD5 names no file stored on the server.
		f.peerSends(5, new Gson().toJson(Map.of("fileName", "gone.txt", "fileMd5", "0123456789abcdef0123456789abcdef", "fileLength", 1234)));
		f.row(5, false).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		Activity viewer = AppDriver.followNext(f.chat, 5000);
		Button opr = viewer.findViewById(R.id.big_file_viewer_activity_oprBtn);
		opr.performClick();
		TextView hint = viewer.findViewById(R.id.big_file_viewer_activity_hintView);
		// Waits up to 10 s for the failure hint; after it appears, the button must be back to its
		// start label and no file may have been created.
		AppDriver.waitFor("the download failing", 10000, () -> hint.getVisibility() == View.VISIBLE);
		assertEquals("文件下载无法继续，请检查您的网络.", hint.getText().toString());
		assertEquals("下载文件", opr.getText().toString());
		assertFalse(new File(ReceivedFileHelper.getReceivedFileSavedDir(), "gone.txt").exists());
	}
}
