package com.selsatec.chat.logic.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.qrcode.utils.QRCodeScheme;
import com.selsatec.chat.logic.sns_friend.FriendInfoActivity;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** A group made by owner on the server with the members; returns its gid. */
	private static String group(String owner, String... members)
	{
		List<List<String>> rows = new java.util.ArrayList<>();
		for (String m : members)
			rows.add(List.of("", m, ""));
		String ge = ServerPeer.rest(1016, 24, 7, Map.of("owner_uid", owner, "owner_nickname", "", "members", new Gson().toJson(rows)));
		return JsonParser.parseString(ge).getAsJsonObject().get("g_id").getAsString();
	}

	/** The text of the QR code a card screen shows. */
	private static String shownCode(Activity card)
	{
		return CodeUtils.parseQRCode(((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable()).getBitmap());
	}

	/** My card (from my profile) and a group's card (from its info screen) show their codes; a card is saved to the gallery. */
	@Test
	public void myCardAndGroupCardShowTheirCodes() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), owner = ServerPeer.registerNew("Owner", PSW);
		String gid = group(owner, me);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_my).performClick();
		main.findViewById(R.id.main_more_settings_currentUserBtn).performClick();
		Activity user = AppDriver.followNext(main, 3000);
		user.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
		Activity myCard = AppDriver.followNext(user, 3000);
		assertEquals(QRCodeScheme.constructAddUserCodeStr(me), shownCode(myCard));
		assertEquals("Me", ((TextView) myCard.findViewById(R.id.qrcode_generate_activity_nickNameView)).getText().toString());
		// the gallery stores what the app writes to the picture it adds
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		shadowOf(myCard.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(myCard.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
		myCard.findViewById(R.id.qrcode_generate_activity_btnsaveimg).performClick();
		assertEquals(myCard.getString(R.string.qrcode_generate_activity_qr_save_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals("image/jpeg", shadowOf(myCard.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(0xff, saved.toByteArray()[0] & 0xff);

		main.findViewById(R.id.main_activity_tab_groups).performClick();
		RecyclerView groups = main.findViewById(R.id.groupchat_groups_list_listView);
		AppDriver.waitFor("the group row", 5000, () -> groups.findViewHolderForAdapterPosition(0) != null);
		groups.findViewHolderForAdapterPosition(0).itemView.performClick();
		Activity chat = AppDriver.followNext(main, 3000);
		chat.findViewById(R.id.multi_chatting_list_view_titileView).performClick();
		Activity info = AppDriver.followNext(chat, 5000);
		info.findViewById(R.id.groupchat_groupinfo_qrcodeBtn).performClick();
		Activity groupCard = AppDriver.followNext(info, 3000);
		assertEquals(QRCodeScheme.constructJoinGroupCodeStr(gid, me), shownCode(groupCard));
	}

	/** Scans a PNG the test draws from the album: via the scanner back to the main screen, which opens what the code names. */
	private static Activity scanFromAlbum(Activity main, String code) throws Exception
	{
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// the gallery hands the picked picture over as a content Uri
		Uri picked = Uri.parse("content://media/external/images/media/" + code.hashCode());
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

		main.findViewById(R.id.main_discover_scanBtn).performClick();
		Activity scan = AppDriver.followNext(main, 3000);
		scan.findViewById(R.id.ivRight).performClick();
		shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.qrcode_scan_activity_popmenu_dialog_btn_selectFromPhoto).performClick();
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		AppDriver.waitFor("decoded", 5000, scan::isFinishing);
		shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		return AppDriver.followNext(main, 5000);
	}

	/** Scan from the album: a user's card opens the profile, a group's card the join screen, from which the app joins. */
	@Test
	public void scanFromAlbumOpensProfileOrJoinGroup() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), tom = ServerPeer.registerNew("Tom", PSW), ann = ServerPeer.registerNew("Ann", PSW);
		String gid = group(ann, tom);
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_discover).performClick();

		Activity profile = scanFromAlbum(main, QRCodeScheme.constructAddUserCodeStr(tom));
		assertTrue(profile instanceof FriendInfoActivity);
		assertEquals(tom, ((TextView) profile.findViewById(R.id.sns_friend_info_form_uidView)).getText().toString());

		Activity join = scanFromAlbum(main, QRCodeScheme.constructJoinGroupCodeStr(gid, ann));
		assertTrue(join instanceof JoinGroupActivity);
		AppDriver.waitFor("the group's name", 5000, () -> ((TextView) join.findViewById(R.id.groupchat_join_group_nameView)).getText().toString().startsWith("Ann"));
		join.findViewById(R.id.groupchat_join_group_okBtn).performClick();
		assertTrue(AppDriver.followNext(join, 5000) instanceof GroupChattingActivity);
		assertTrue(ServerPeer.rest(1016, 25, 7, me).contains(gid));
	}
}
