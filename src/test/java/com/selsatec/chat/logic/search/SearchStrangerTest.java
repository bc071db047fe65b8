/*
 * Checks that a message from someone who is not a friend is found by the global search and opens
 * the temporary chat with that message highlighted. The stranger sends it through the server
 * before the app logs in. The test then waits until the app's alarms provider holds an entry for
 * the stranger before searching.
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.search.SearchFixture.PSW;
import static com.selsatec.chat.logic.search.SearchFixture.click;
import static com.selsatec.chat.logic.search.SearchFixture.highlightedIn;
import static com.selsatec.chat.logic.search.SearchFixture.search;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_guest.TempChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchStrangerTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void aStrangersHitOpensTheTempChatHighlighted() throws Exception
	{
		String me = ServerPeer.registerNew("Searcher", PSW);
		String stranger = ServerPeer.registerNew("Plum Seller", PSW);
		try (ServerPeer p = ServerPeer.login(stranger, PSW))
		{
			// Sent to target "0" with type 42, carrying the sender's nickname, which the search
			// row is expected to show.
			p.send("0", 42, new Gson().toJson(Map.of("f", stranger, "t", me, "m", "fresh plums", "ty", 0, "nickName", "Plum Seller")));
		}
		ActivityRoot main = (ActivityRoot) AppDriver.loginThroughApp(me, PSW);
		AppDriver.waitFor("the stranger's message", 20000,
				() -> MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmDto(8, stranger) != null);
		main.getCustomeTitleBar().getLeftGeneralButton().performClick();
		Activity search = AppDriver.followNext(main, 5000);
		// Lower-case "plum" must match both the "Plum Seller" name and "fresh plums", which appear
		// together in one row.
		List<String> rows = search(search, "plum", 1);
		assertTrue(rows.toString(), rows.get(0).contains("Plum Seller|") && rows.get(0).contains("fresh plums"));
		click(search, rows, "fresh plums");
		assertTrue(String.valueOf(highlightedIn(search, TempChattingActivity.class, R.id.temp_chatting_list_view_listView)).contains("fresh plums"));
	}
}
