/*
 * Checks that the message-history search, opened from a 1:1 chat's settings and from a group's
 * info screen, lists only that conversation's hits. It builds the shared SearchFixture world, then
 * walks chat, info and search screens by clicks, following each started activity.
 */
package com.selsatec.chat.logic.search;

import static com.selsatec.chat.logic.search.SearchFixture.search;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void historySearchFromChatSettingsAndGroupInfo() throws Exception
	{
		SearchFixture w = new SearchFixture();
		Activity main = w.world();
		// Kiwi 1 wrote "a kiwi first" before "kiwi from 1", so the later message is expected as
		// the first hit.
		Activity chat = AppDriver.start(IntentFactory.createChatIntent(main, w.kiwis.get(0)));
		chat.findViewById(R.id.chatting_list_view_seeMoreBtn).performClick();
		Activity info = AppDriver.followNext(chat, 5000);
		info.findViewById(R.id.sns_chat_info_activity_searhMsgHistoryBtn).performClick();
		List<String> hits = search(AppDriver.followNext(info, 5000), "kiwi", 2);
		assertTrue(hits.toString(), hits.get(0).contains("kiwi from 1") && hits.get(1).contains("a kiwi first"));

		// Kiwi 1's group holds a single kiwi message, the one the fixture sent to the group.
		Activity group = AppDriver.start(IntentFactory.createGroupChatIntent(main, w.gids.get(0), null));
		group.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
		Activity groupInfo = AppDriver.followNext(group, 10000);
		groupInfo.findViewById(R.id.groupchat_groupinfo_searhHistoryBtn).performClick();
		// the group's hits (group-detail query) name their sender
		hits = search(AppDriver.followNext(groupInfo, 5000), "kiwi", 1);
		assertTrue(hits.toString(), hits.get(0).contains("Kiwi 1") && hits.get(0).contains("kiwi in the group"));
	}
}
