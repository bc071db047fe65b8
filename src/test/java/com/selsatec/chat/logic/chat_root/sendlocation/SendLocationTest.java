/*
 * Robolectric test of sharing a location in a friend chat and of opening a location the peer
 * sends. Shadowed GPS and permission state stand in for the device, the chat starts the place
 * picker for a result, and the test drives that screen and hands its result back. It then checks
 * the JSON payload the peer gets and the preview file written locally and uploaded. The peer's own
 * location message is opened, and the test checks which navigation intent the app starts for it.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.ChatFixture;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageHelper;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendLocationTest
{
	@BeforeClass
	public static void server()
	{
		// Runs once before any test here, so every test can reach the test server.
		TestServer.ensureStarted();
	}

	@Test
	public void pickSendViewAndNavigate() throws Exception
	{
		// Both location permissions are granted up front so the picker can read a position without
		// a permission prompt.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// the GPS is a device: it knows one position
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		// A current timestamp keeps the fix looking recent to code that reads the last known
		// location.
		fix.setTime(System.currentTimeMillis());
		// The picker reads this last known GPS fix, so the coordinates asserted on the sent
		// payload come from these two setters.
		shadowOf((LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		ChatFixture f = ChatFixture.openFriendChat();

		f.more("位置");
		// The chat starts the picker for a result; keeping the intent lets the result be returned
		// later against the same request.
		Intent pick = f.nextForResult().intent;
		Activity map = AppDriver.start(pick);
		ListView places = map.findViewById(R.id.chatting_get_location_activity_poi_listView);
		// The point-of-interest list fills asynchronously, so the test waits up to ten seconds for
		// at least one row before clicking.
		AppDriver.waitFor("places around the position", 10000, () -> places.getCount() > 0);
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		// Gives the main looper time to handle the selection before the title button confirms it.
		AppDriver.idle(200);
		map.findViewById(R.id.widget_title_right_generalBtn).performClick();
		AppDriver.waitFor("the place chosen", 10000, map::isFinishing);
		// Finishing the map screen does not deliver its result on its own, so the test hands it
		// back to the chat for the original pick intent.
		Ui.returnResult(map, f.chat, pick);

		// The peer's message body holds a JSON string under "m", which is parsed again to read the
		// coordinates.
		JsonObject sent = new Gson().fromJson(f.peerReceives(15000).get("m").getAsString(), JsonObject.class);
		// The tolerance of 1e-6 is far below the fourth decimal place, so the sent coordinates
		// must match the GPS fix exactly.
		assertEquals(31.2304, sent.get("latitude").getAsDouble(), 1e-6);
		assertEquals(121.4737, sent.get("longitude").getAsDouble(), 1e-6);
		String preview = sent.get("prewviewImgFileName").getAsString();
		// kept in the one image folder the chat rows load from
		assertTrue(new File(SendImageHelper.getSendPicSavedDirHasSlash() + preview).isFile());
		AppDriver.waitFor("the preview uploaded", 10000, () -> {
			// A download that throws counts as not yet uploaded, so the wait keeps polling until
			// the preview appears.
			try { return ChatFixture.download(ChatFixture.downloadUrl("location_d", f.peerUid, preview)) != null; } catch (Exception e) { return false; }
		});

		// the peer sends a place with its own preview; the app opens the place and offers navigation to it
		f.peerUploads(Config.LOCATION_PREVIEW_UPLOADER_CONTROLLER_URL_ROOT, "peerplace.jpg", ChatFixture.picture("jpg", 240, 100));
		// Message type 8 carries the place as JSON, and its preview name matches the file the peer
		// uploaded just before.
		f.peerSends(8, new Gson().toJson(Map.of("locationTitle", "Bund", "locationContent", "Zhongshan East 1st Rd",
				"latitude", 31.2400, "longitude", 121.4900, "prewviewImgFileName", "peerplace.jpg")));
		f.row(8, false).findViewById(R.id.mv_chatcontent_main_layout).performClick();
		// Clicking the incoming row starts the location view activity, which the driver follows
		// from the chat.
		Activity view = AppDriver.followNext(f.chat, 5000);
		assertEquals("Bund", ((TextView) view.findViewById(R.id.chatting_view_location_activity_tv_title)).getText().toString());
		view.findViewById(R.id.chatting_view_location_activity_ivNavigationTo).performClick();
		Ui.popup(R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode).performClick();
		Intent navi = shadowOf(view).getNextStartedActivity();
		assertEquals("amapuri", navi.getData().getScheme());
		// The longitude 121.4900 is a double that prints as 121.49, so that is the expected
		// destination query value.
		assertEquals("121.49", navi.getData().getQueryParameter("dlon"));
	}
}
