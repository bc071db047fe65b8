/*
 * Exercises the global search screen. It is opened from the title bar's left button and lists
 * friends, groups and conversations matching a keyword, in sections ending in see-more rows. With
 * no hits it shows a no-data state, and with an empty keyword a hint. SearchFixture builds the
 * data and reads each row as its TextView texts, each followed by "|".
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.search.SearchFixture.click;
import static com.selsatec.chat.logic.search.SearchFixture.count;
import static com.selsatec.chat.logic.search.SearchFixture.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/* The app's message tables are per-process singletons: the test that needs the stored messages runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchMainTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void a_globalSearchFromTitleBarsShowsThreeOfEachKindThenSeeMore() throws Exception
	{
		ActivityRoot main = (ActivityRoot) new SearchFixture().world();
		Activity search = null;
		// The same search screen must open from each of the three tabs; only the last one opened
		// is searched.
		for (int tab : new int[]{R.id.main_activity_tab_discover, R.id.main_activity_tab_my, R.id.main_activity_tab_alarms})
		{
			main.findViewById(tab).performClick();
			main.getCustomeTitleBar().getLeftGeneralButton().performClick();
			search = AppDriver.followNext(main, 5000);
			assertTrue(search instanceof SearchMainActivity);
		}
		// The upper-case keyword must still match lower-case messages and the "Kiwi" names. Each
		// of the three sections takes four rows: three hits, the first also carrying the section
		// label, then a see-more row, so 3 × 4 = 12.
		List<String> rows = search(search, "KIWI", 12);
		assertTrue(rows.get(0), rows.get(0).startsWith("好友|"));
		assertTrue(rows.get(3).contains("查看更多好友"));
		assertTrue(rows.get(4), rows.get(4).startsWith("群组|"));
		assertTrue(rows.get(7).contains("查看更多群组"));
		assertTrue(rows.get(8), rows.get(8).startsWith("聊天记录|"));
		assertTrue(rows.get(11).contains("查看更多聊天记录"));
		// Nine rows name a Kiwi, three per section, although four friends and four groups exist.
		assertEquals(rows.toString(), 9, count(rows, "Kiwi "));
		// newest conversation first: Kiwi 4 wrote last
		assertTrue(rows.get(8), rows.get(8).contains("Kiwi 4") && rows.get(8).contains("kiwi from 4"));

		// rows was read before any click; the search screen stays open, so the second click uses
		// the same positions.
		click(search, rows, "好友|Kiwi 1");
		assertTrue(AppDriver.followNext(search, 5000) instanceof FriendChattingActivity);
		click(search, rows, "群组|Kiwi 1, Searcher");
		assertTrue(AppDriver.followNext(search, 5000) instanceof GroupChattingActivity);
	}

	@Test
	public void b_noHitsAndEmptyKeywordShowTheirStates()
	{
		// A fresh user with no friends, groups or messages, so any keyword finds nothing.
		Activity main = AppDriver.loginThroughApp(ServerPeer.registerNew("Lonely", SearchFixture.PSW), SearchFixture.PSW);
		Activity search = AppDriver.start(new Intent(main, SearchMainActivity.class));
		AppDriver.idle(300);
		View hint = search.findViewById(R.id.search_result_fragment_descLL);
		View noData = search.findViewById(R.id.search_result_fragment_nodataLL);
		assertEquals("支持搜索好友、群组、聊天记录", ((TextView) search.findViewById(R.id.search_result_fragment_descTextView)).getText().toString());
		EditText box = search.findViewById(R.id.search_input_view_editText);
		box.setText("nothing like it");
		// Typing a keyword hides the hint, and with no hits the no-data layout appears.
		AppDriver.waitFor("the no-data state", 10000, () -> noData.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, hint.getVisibility());
		// Clearing the box returns to the hint state, not to an empty no-data one.
		box.setText("");
		AppDriver.idle(300);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals(View.GONE, noData.getVisibility());
	}
}
