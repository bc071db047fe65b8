/*
 * Tests of QR codes: showing the user's card and a group's card, saving the card to the gallery,
 * and scanning pictures picked from the album. Graphics run in native mode so that bitmaps hold
 * real pixels, which CodeUtils can encode into and decode from. The AlbumImages shadow makes
 * MediaStore.Images.Media.getBitmap read the picked Uri through the content resolver. This lets
 * scan() register a generated QR PNG as an input stream, hand it to the scanner as the gallery
 * result, and pass the scanner's answer back to the main screen. group() builds groups directly on
 * the server so that the app shows them after login.
 */
package com.selsatec.chat.logic.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.more.UserActivityTest;
import com.selsatec.chat.logic.qrcode.utils.QRCodeScheme;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QRCodeTest.AlbumImages.class)
public class QRCodeTest
{
	/** MediaStore.Images.Media.getBitmap as the platform does it (Robolectric's own answers a blank picture for any Uri). */
	@Implements(MediaStore.Images.Media.class)
	public static class AlbumImages
	{
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException
		{
			// Reads whatever the resolver serves for the Uri, including streams registered on the
			// shadow resolver; try-with-resources closes the stream after decoding.
			try (InputStream in = cr.openInputStream(url))
			{
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	private static final String PSW = UserActivityTest.PSW;

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** A group made by owner on the server with one member; returns its gid. */
	private static String group(String owner, String member)
	{
		// Creates the group through a server REST call with an empty owner nickname and a single
		// member entry that carries the member uid in its middle slot.
		String ge = ServerPeer.rest(1016, 24, 7, Map.of("owner_uid", owner, "owner_nickname", "", "members", new Gson().toJson(List.of(List.of("", member, "")))));
		return JsonParser.parseString(ge).getAsJsonObject().get("g_id").getAsString();
	}

	/** The text of the QR code a card screen shows. */
	private static String shownCode(Activity card)
	{
		// Decodes the bitmap in the card's QR image view back to its text.
		return CodeUtils.parseQRCode(((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable()).getBitmap());
	}

	/** My card (from my profile) shows my add-user code and is saved to the gallery; a group's card (from its info screen) its join code. */
	@Test
	public void myCardAndGroupCard() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW);
		String gid = group(ServerPeer.registerNew("Owner", PSW), me);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		Activity user = UserActivityTest.openMyProfile(main);
		user.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
		Activity myCard = AppDriver.followNext(user, 3000);
		assertEquals(QRCodeScheme.constructAddUserCodeStr(me), shownCode(myCard));
		assertEquals("Me", ((TextView) myCard.findViewById(R.id.qrcode_generate_activity_nickNameView)).getText().toString());
		// the gallery keeps what the app writes into the picture it adds
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The gallery insert gets a known id so that the output stream registered for its Uri
		// receives what the app writes.
		shadowOf(myCard.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(myCard.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
		myCard.findViewById(R.id.qrcode_generate_activity_btnsaveimg).performClick();
		assertEquals(myCard.getString(R.string.qrcode_generate_activity_qr_save_sucess), ShadowToast.getTextOfLatestToast());
		// Combines byte 1 as the high byte and byte 0 as the low byte, so 0xd8ff means the saved
		// data begins with 0xff and then 0xd8.
		assertEquals(0xd8ff, (saved.toByteArray()[1] & 0xff) << 8 | saved.toByteArray()[0] & 0xff);

		main.findViewById(R.id.main_activity_tab_groups).performClick();
		RecyclerView groups = main.findViewById(R.id.groupchat_groups_list_listView);
		// The group made on the server appears as a row only once the group list has loaded.
		AppDriver.waitFor("the group row", 5000, () -> groups.findViewHolderForAdapterPosition(0) != null);
		groups.findViewHolderForAdapterPosition(0).itemView.performClick();
		Activity chat = AppDriver.followNext(main, 3000);
		// Clicking the title of the group chat opens the group info screen.
		chat.findViewById(R.id.multi_chatting_list_view_titileView).performClick();
		Activity info = AppDriver.followNext(chat, 5000);
		info.findViewById(R.id.groupchat_groupinfo_qrcodeBtn).performClick();
		// The join code is built from the group id and my uid, since the card was opened from my
		// account.
		assertEquals(QRCodeScheme.constructJoinGroupCodeStr(gid, me), shownCode(AppDriver.followNext(info, 3000)));
	}

	/** Opens the scanner from the Discover tab and picks a PNG of the code from the album: the scanner decodes
	 *  it and its answer goes back to the main screen. */
	private static void scan(Activity main, String code)
	{
		main.findViewById(R.id.main_discover_scanBtn).performClick();
		Activity scanner = AppDriver.followNext(main, 3000);
		// The right title button opens the scanner's menu, whose choice picks a photo instead of
		// using the camera.
		scanner.findViewById(R.id.ivRight).performClick();
		Ui.popup(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto).performClick();
		Intent pick = shadowOf(scanner).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes the text into a 300-pixel QR bitmap and compresses it to PNG bytes.
		CodeUtils.createQRCode(code, 300, null).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The Uri is arbitrary; the stream registered under it is what the AlbumImages shadow
		// reads when the scanner loads the picture.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(scanner.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The scanner finishes after decoding, and its intent is handed to the main screen as the
		// result that the main screen acts on.
		AppDriver.waitFor("the scanner's answer", 5000, scanner::isFinishing);
		Ui.returnResult(scanner, main, scanner.getIntent());
	}

	/** Scanned codes: a user's card opens the profile, a group's the join screen (and the app joins), others are refused. */
	@Test
	public void scannedCodesOpenProfileOrJoinGroup() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), tom = ServerPeer.registerNew("Tom", PSW), ann = ServerPeer.registerNew("Ann", PSW);
		String gid = group(ann, tom);
		// The camera permission is granted before the scanner is opened.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_discover).performClick();
		// Plain text is refused as an invalid code, and a web address as content that is not
		// supported.
		scan(main, "hello");
		assertEquals(main.getString(R.string.qrcode_scan_activity_not_invalid_qrcode), ShadowToast.getTextOfLatestToast());
		scan(main, "https://example.com/page");
		assertEquals(main.getString(R.string.qrcode_scan_activity_not_surpport_qrcontent), ShadowToast.getTextOfLatestToast());

		// An add-user code opens the friend info screen showing that user's uid.
		scan(main, QRCodeScheme.constructAddUserCodeStr(tom));
		Activity profile = AppDriver.followNext(main, 5000);
		assertTrue(profile instanceof FriendInfoActivity);
		assertEquals(tom, ((TextView) profile.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString());

		scan(main, QRCodeScheme.constructJoinGroupCodeStr(gid, ann));
		Activity join = AppDriver.followNext(main, 5000);
		assertTrue(join instanceof JoinGroupActivity);
		// The group name loads asynchronously, so the test waits until it starts with the owner's
		// nickname.
		AppDriver.waitFor("the group's name", 5000, () -> ((TextView) join.findViewById(R.id.groupchat_join_group_nameView)).getText().toString().startsWith("Ann"));
		join.findViewById(R.id.groupchat_join_group_okBtn).performClick();
		assertTrue(AppDriver.followNext(join, 5000) instanceof GroupChattingActivity);
		// The server lists the group for me after the join, so the join really happened.
		assertTrue(ServerPeer.rest(1016, 25, 7, me).contains(gid));
	}
}
