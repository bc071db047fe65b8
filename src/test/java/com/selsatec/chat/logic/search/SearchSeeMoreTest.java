/*
 * Follows each see-more row of the global search into its full list, then checks that opening a
 * message hit shows its chat with that message highlighted. The friend and group lists each hold
 * all four Kiwi rows. The conversation summary holds the five conversations containing kiwi, one
 * of them with two hits. highlightedIn pauses frames so the highlight is still visible when read.
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.search.SearchFixture.click;
import static com.selsatec.chat.logic.search.SearchFixture.count;
import static com.selsatec.chat.logic.search.SearchFixture.highlightedIn;
import static com.selsatec.chat.logic.search.SearchFixture.rows;
import static com.selsatec.chat.logic.search.SearchFixture.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.chat_group.GroupChattingActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchSeeMoreTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void seeMoreScreensListAllAndHitsOpenTheChatHighlighted() throws Exception
	{
		ActivityRoot main = (ActivityRoot) new SearchFixture().world();
		main.getCustomeTitleBar().getLeftGeneralButton().performClick();
		Activity search = AppDriver.followNext(main, 5000);
		List<String> rows = search(search, "kiwi", 12);

		click(search, rows, "查看更多好友");
		// rows still holds the positions from the first search, which stay valid because the
		// search screen remains open under each opened list.
		assertEquals(4, count(rows(AppDriver.followNext(search, 5000), 4), "Kiwi "));
		click(search, rows, "查看更多群组");
		assertEquals(4, count(rows(AppDriver.followNext(search, 5000), 4), "Kiwi "));
		click(search, rows, "查看更多聊天记录");
		Activity summary = AppDriver.followNext(search, 5000);
		List<String> conversations = rows(summary, 5);
		// Only Kiwi 1's private chat has two kiwi messages; each other conversation has one.
		assertEquals(conversations.toString(), 1, count(conversations, "2条相关的聊天记录"));

		// one hit: straight into the group chat, that message highlighted
		click(summary, conversations, "kiwi in the group");
		assertTrue(String.valueOf(highlightedIn(summary, GroupChattingActivity.class, R.id.multi_chatting_list_view_listView)).contains("kiwi in the group"));

		// two hits: the conversation's hits, then the chat at the one picked
		click(summary, conversations, "2条相关的聊天记录");
		Activity detail = AppDriver.followNext(summary, 5000);
		assertTrue(detail instanceof SearchMsgsDetailActivity);
		// The detail screen lists that conversation's two hits.
		click(detail, rows(detail, 2), "a kiwi first");
		assertTrue(String.valueOf(highlightedIn(detail, FriendChattingActivity.class, R.id.chatting_list_view_listView)).contains("a kiwi first"));
	}
}
