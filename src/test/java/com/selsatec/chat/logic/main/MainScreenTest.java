/*
 * Robolectric tests of the main screen after login. They check that each of the six tabs sets the
 * activity title. On the messages tab a peer's chat and another user's friend request raise
 * badges, the mark-all-read popup clears them, and the chat row opens a friend chat. The discover
 * and mall tabs' entries are shown to start their screens.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.mall.logic.shop.OrderManageActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	static TextView badge(Activity main, int tab)
	{
		// The count text view is looked up inside the tab's own view, since each tab has one with
		// the same id.
		return main.findViewById(tab).findViewById(R.id.tv_main_navigation_msg_count);
	}

	@Test
	public void sixTabsShowTheirTitles()
	{
		Activity main = AppDriver.loginThroughApp(ServerPeer.registerNew("Mia", "pw1"), "pw1");
		int[] tabs = {R.id.main_activity_tab_contacts, R.id.main_activity_tab_groups, R.id.main_activity_tab_discover,
				R.id.main_activity_tab_mall, R.id.main_activity_tab_my, R.id.main_activity_tab_alarms};
		int[] titles = {R.string.main_tab_contacts, R.string.main_tab_groups, R.string.main_tab_discover,
				R.string.main_tab_mall, R.string.main_tab_my, R.string.main_tab_alarms};
		// Right after login the main screen shows the alarms tab title.
		assertEquals(main.getString(R.string.main_tab_alarms), main.getTitle().toString());
		for (int i = 0; i < tabs.length; i++)
		{
			main.findViewById(tabs[i]).performClick();
			// Each click on a tab sets the activity title to that tab's string.
			assertEquals(main.getString(titles[i]), main.getTitle().toString());
		}
	}

	@Test
	public void messagesTabListsChatsWithBadgesMarksAllReadAndOpensThem() throws Exception
	{
		String me = ServerPeer.registerNew("Jack", "pw1"), him = ServerPeer.registerNew("Kate", "pw2"), other = ServerPeer.registerNew("Leo", "pw3");
		ServerPeer.befriend(me, "pw1", him, "pw2");
		try (ServerPeer kate = ServerPeer.login(him, "pw2"); ServerPeer leo = ServerPeer.login(other, "pw3"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			// A type-3 message with f, t, m, ty and cy fields delivers "hi jack" from Kate as a
			// friend chat.
			kate.send(me, 3, new Gson().toJson(Map.of("f", him, "t", me, "m", "hi jack", "ty", 0, "cy", 0)));
			// Leo's type-5 message to "0" is a friend request, so the contacts badge shows 1.
			leo.send("0", 5, new Gson().toJson(Map.of("localUserUid", other, "friendUserUid", me, "desc", "hello")));
			// Badge text is a CharSequence, so contentEquals is used and not equals.
			AppDriver.waitFor("badges", 10000, () -> "2".contentEquals(badge(main, R.id.main_activity_tab_alarms).getText())
					&& "1".contentEquals(badge(main, R.id.main_activity_tab_contacts).getText()));
			RecyclerView list = main.findViewById(R.id.main_alarms_listView);
			AppDriver.waitFor("chat row", 5000, () -> Ui.withText(list, "hi jack") != null);

			((ActivityRoot) main).getCustomeTitleBar().getLeftBackButton().performClick();
			// The title bar's left button opens the mark-all-read popup; confirming it empties
			// both badges.
			Ui.popup(R.id.main_alarms_allread_popmenu_dialog_btn_confirm).performClick();
			AppDriver.waitFor("no badges", 5000, () -> badge(main, R.id.main_activity_tab_alarms).getText().length() == 0
					&& badge(main, R.id.main_activity_tab_contacts).getText().length() == 0);

			// Finds the RecyclerView item that holds the "hi jack" text.
			View row = list.findContainingItemView(Ui.withText(list, "hi jack"));
			row.performClick();
			Intent chat = shadowOf(main).getNextStartedActivity();
			assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
			// The chat intent's first parsed value is Kate's uid.
			assertEquals(him, IntentFactory.parseChatIntent(chat).get(0));
		}
	}

	@Test
	public void discoverAndMallTabsOpenTheirScreens()
	{
		Activity main = AppDriver.loginThroughApp(ServerPeer.registerNew("Noah", "pw1"), "pw1");
		main.findViewById(R.id.main_activity_tab_discover).performClick();
		int[] entries = {R.id.main_discover_momentBtn, R.id.main_discover_nearbyBtn, R.id.main_discover_aiBtn};
		int[] titles = {R.string.discover_moment_title, R.string.discover_nearby_title, R.string.discover_ai_title};
		for (int i = 0; i < entries.length; i++)
		{
			main.findViewById(entries[i]).performClick();
			// Each discover entry starts an activity titled with the matching string.
			assertEquals(main.getString(titles[i]), AppDriver.followNext(main, 2000).getTitle().toString());
		}
		main.findViewById(R.id.main_discover_worldChatBtn).performClick();
		Intent world = shadowOf(main).getNextStartedActivity();
		assertEquals(GroupChattingActivity.class.getName(), world.getComponent().getClassName());
		// World chat opens GroupChattingActivity with "-1" as its first parsed value.
		assertEquals("-1", IntentFactory.parseBBSChatIntent(world).get(0));
		// Granting the camera lets the scan button start the scanner instead of asking for
		// permission.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		main.findViewById(R.id.main_discover_scanBtn).performClick();
		assertEquals(QRCodeScanActivity.class.getName(), Ui.started(main, 2000).getComponent().getClassName());

		main.findViewById(R.id.main_activity_tab_mall).performClick();
		((ActivityRoot) main).getCustomeTitleBar().getRightGeneralButton().performClick();
		// The title bar's right button opens the cart, which is empty for a new account.
		assertEquals(View.VISIBLE, AppDriver.followNext(main, 2000).findViewById(R.id.mall_shop_car_emptyView).getVisibility());
		((ActivityRoot) main).getCustomeTitleBar().getLeftGeneralButton().performClick();
		// The title bar's left button starts OrderManageActivity.
		assertEquals(OrderManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
