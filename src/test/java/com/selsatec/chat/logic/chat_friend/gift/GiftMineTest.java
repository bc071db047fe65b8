/*
 * Tests the user's own gifts, opened from the title bar of the main screen's contacts tab. Covered
 * are the package of received gifts and its counts, the history screen filtered by a selected
 * gift, the exchange of all gifts for points, and the toasts for gifts received while the contacts
 * screen is shown. myGifts sets up the server first: the friend gives a rose and then a cake
 * before the app logs in, so the package holds two kinds of gift when the panel opens.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.PSW;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.clickItem;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.score;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* "My gifts" from the contacts screen's title bar: the package, its history, its exchange for points, and the gift toast. */
@RunWith(RobolectricTestRunner.class)
public class GiftMineTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Logs in the user (whose friend gave him a rose, then a cake) and opens his gifts from the contacts screen. */
	private static View myGifts(String[] users, Activity[] main) throws Exception
	{
		// The friend's session closes before the app logs in; only the gifts he gave matter here.
		try (ServerPeer friend = ServerPeer.login(users[1], PSW))
		{
			GiftFixture.give(friend, users[0], "rose");
			// The short pause gives the two gifts distinct times; the history lists them newest
			// first, the cake before the rose.
			Thread.sleep(5);
			GiftFixture.give(friend, users[0], "cake");
		}
		// Cast to ActivityRoot to reach its custom title bar, whose left button opens the gift
		// panel on the contacts tab.
		ActivityRoot m = (ActivityRoot) AppDriver.loginThroughApp(users[0], PSW);
		// main is an out parameter, since callers need the activity to follow into the history
		// screen.
		main[0] = m;
		m.findViewById(R.id.main_activity_tab_contacts).performClick();
		m.getCustomeTitleBar().getLeftGeneralButton().performClick();
		View panel = GiftFixture.panel(m);
		// Two items, one for each kind of gift given.
		AppDriver.waitFor("the package", 10000, () -> ((GridView) panel.findViewById(R.id.chatting_gifts_tools_popup_packageGrid)).getCount() == 2);
		return panel;
	}

	private static List<Object> history(Activity main)
	{
		// The history button starts a new activity over the main screen; followNext opens it.
		Activity h = AppDriver.followNext(main, 5000);
		ListView list = h.findViewById(R.id.gifts_history_activity_listView);
		// Polled until the list has an adapter, before its rows are read.
		AppDriver.waitFor("the history", 10000, () -> list.getAdapter() != null);
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("what"));
		return rows;
	}

	@Test
	public void myGiftsAndTheirHistory() throws Exception
	{
		String[] users = GiftFixture.friends();
		Activity[] main = new Activity[1];
		View panel = myGifts(users, main);
		// In this mode the send tab is hidden, so the panel shows only what the user owns.
		assertEquals(View.GONE, panel.findViewById(R.id.chatting_gifts_tools_popup_sendTab).getVisibility());
		assertEquals("My points: 100", text(panel, R.id.chatting_gifts_tools_popup_scoreView));
		GridView mine = panel.findViewById(R.id.chatting_gifts_tools_popup_packageGrid);
		// Item 1 shows a count of one, because each gift was given once.
		assertEquals("× 1", text(mine.getAdapter().getView(1, null, mine), R.id.chatting_gifts_tools_grid_item_descView));

		panel.findViewById(R.id.chatting_gifts_tools_popup_historyBtn).performClick();
		assertEquals(List.of("Cake: from Friend to Giver", "Rose: from Friend to Giver"), history(main[0]));
		// Selecting the Rose narrows the next history to that gift alone.
		clickItem(panel, R.id.chatting_gifts_tools_grid_item_nameView, "Rose");
		panel.findViewById(R.id.chatting_gifts_tools_popup_historyBtn).performClick();
		assertEquals(List.of("Rose: from Friend to Giver"), history(main[0]));
	}

	@Test
	public void turnGiftsIntoPoints() throws Exception
	{
		String[] users = GiftFixture.friends();
		View panel = myGifts(users, new Activity[1]);
		panel.findViewById(R.id.chatting_gifts_tools_popup_exchangeBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		// The rose's 1 point plus the cake's 5 give the 6 points, so 100 becomes 106.
		AppDriver.waitFor("the exchange", 10000, () -> "Your gifts were exchanged for 6 points".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("106", score(users[0]));
		assertEquals("My points: 106", text(panel, R.id.chatting_gifts_tools_popup_scoreView));
		// With both gifts exchanged, the package shows its empty view.
		AppDriver.waitFor("the empty package", 10000, () -> panel.findViewById(R.id.chatting_gifts_tools_popup_packageEmptyView).getVisibility() == View.VISIBLE);

		// nothing left to exchange
		panel.findViewById(R.id.chatting_gifts_tools_popup_exchangeBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.waitFor("the refusal", 10000, () -> "You have no gifts to exchange".equals(ShadowToast.getTextOfLatestToast()));
		// The refused exchange leaves the score at 106.
		assertEquals("106", score(users[0]));
	}

	@Test
	public void theContactsScreenToastsAGiftReceivedAlsoAfterAChatClosed() throws Exception
	{
		String[] users = GiftFixture.friends();
		Activity main = AppDriver.loginThroughApp(users[0], PSW);
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		// A short idle lets the contacts tab settle before the gift arrives.
		AppDriver.idle(300);
		try (ServerPeer friend = ServerPeer.login(users[1], PSW))
		{
			GiftFixture.give(friend, users[0], "coffee");
			AppDriver.waitFor("the gift toast", 10000, () -> "You received a gift: Coffee (worth 3 points)".equals(ShadowToast.getTextOfLatestToast()));
			// a chat opened and closed gives the gift toasts back to the contacts screen
			Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(main, users[1])).setup().pause().stop().destroy();
			GiftFixture.give(friend, users[0], "rose");
			// The second toast's text differs from the first, so this wait cannot be met by the
			// earlier toast.
			AppDriver.waitFor("the second gift toast", 10000, () -> "You received a gift: Rose (worth 1 points)".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
