/*
 * Searching a group's messages from its info screen (SearchMsgsDetailActivity, chat type 1, table
 * groupchat_msg). A JVM of its own: the app's SQLite tables are process-wide singletons that keep
 * the files of the test that first opened them.
 */
package com.selsatec.chat.logic.sns_group;

import static com.selsatec.chat.logic.sns_group.GroupsTest.PSW;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.SearchInputView;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A single test: Ann's peer sends two group messages, then the app searches them from the info
 * screen and must find exactly one.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSearchTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void searchesTheGroupsMessages() throws Exception
	{
		// Sid is the app's user and Ann owns the group.
		String me = ServerPeer.registerNew("Sid", PSW), a = ServerPeer.registerNew("Ann", PSW), gid = GroupsTest.gid(a, me);
		Activity chat = GroupsTest.chat(AppDriver.loginThroughApp(me, PSW), gid);
		// Ann's peer closes right after the messages are shown; the search only reads what the app
		// stored.
		try (ServerPeer ann = ServerPeer.login(a, PSW))
		{
			GroupsTest.say(ann, gid, "Ann", "apple pie");
			GroupsTest.say(ann, gid, "Ann", "banana split");
			ListView rows = chat.findViewById(R.id.multi_chatting_list_view_listView);
			// Waiting for both rows in the chat ensures both messages are stored before the search
			// runs.
			AppDriver.waitFor("messages", 5000, () -> rows.getAdapter().getCount() == 2);
		}
		chat.findViewById(R.id.multi_chatting_list_view_titileView).performClick();
		Activity info = AppDriver.followNext(chat, 5000);
		info.findViewById(R.id.groupchat_groupinfo_searhHistoryBtn).performClick();
		Activity search = AppDriver.followNext(info, 3000);
		((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText("apple");
		// Typing into the field starts the search with no submit click.
		RecyclerView found = search.findViewById(R.id.search_result_fragment_recyclerView);
		// The adapter may still be null before the first search. "apple" must match only "apple
		// pie", not "banana split".
		AppDriver.waitFor("hit", 5000, () -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
		assertEquals("apple pie", GroupsTest.text(GroupsTest.rvRow(found, 0), R.id.search_result_item_moreInfoView));
	}
}
