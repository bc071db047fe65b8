package com.selsatec.chat.logic.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selvanor.chat.http.logic.dto.UserEntity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static String text(RecyclerView list, int position, int viewId)
	{
		list.scrollToPosition(position);
		AppDriver.waitFor("row " + position, 2000, () -> list.findViewHolderForAdapterPosition(position) != null);
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
	}

	/** Contacts tab: headers (unread requests), A–Z rows with letters, '#' last, count footer, letter bar, online state. */
	@Test
	public void contactsTabListsFriendsAndFollowsOnlineState() throws Exception
	{
		String me = ServerPeer.registerNew("Me", PSW), bob = ServerPeer.registerNew("Bob", PSW);
		ServerPeer.befriend(me, PSW, bob, PSW);
		ServerPeer.befriend(me, PSW, ServerPeer.registerNew("carol", PSW), PSW);
		ServerPeer.befriend(me, PSW, ServerPeer.registerNew("7even", PSW), PSW);
		String dave = ServerPeer.registerNew("Dave", PSW);
		try (ServerPeer d = ServerPeer.login(dave, PSW))
		{
			d.send("0", 5, new com.google.gson.Gson().toJson(Map.of("localUserUid", dave, "friendUserUid", me, "desc", "hi")));
			Thread.sleep(300);
		}

		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		AppDriver.waitFor("3 headers, 3 friends, footer", 15000, () -> list.getAdapter().getItemCount() == 7);
		AppDriver.waitFor("the unread request badge", 5000, () -> "1".equals(text(list, 0, R.id.contact_item_header_friendreq_unreadView)));
		assertEquals("Bob", text(list, 3, R.id.contact_list_item_friend_nameView));
		assertEquals("B", text(list, 3, R.id.contact_list_item_friend_categoryView));
		assertEquals("carol", text(list, 4, R.id.contact_list_item_friend_nameView));
		assertEquals("7even", text(list, 5, R.id.contact_list_item_friend_nameView));
		assertEquals("#", text(list, 5, R.id.contact_list_item_friend_categoryView));
		assertEquals("3 friends", text(list, 6, R.id.contact_item_footer_countView));

		// touching the bar on its last cell ('#') shows that letter, lifting the finger hides it
		View bar = main.findViewById(R.id.quickIndexBar);
		TextView bubble = main.findViewById(R.id.indexLetterTextView);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 2, 0));
		assertEquals("#", bubble.getText().toString());
		assertEquals(View.VISIBLE, bubble.getVisibility());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() - 2, 0));
		assertEquals(View.GONE, bubble.getVisibility());

		// Bob logs in (typeu 1) and out again (typeu 2): his roster entry follows
		UserEntity bobEntry = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(bob);
		assertFalse(bobEntry.isOnline());
		ServerPeer b = ServerPeer.login(bob, PSW);
		AppDriver.waitFor("Bob online", 5000, bobEntry::isOnline);
		b.close();
		AppDriver.waitFor("Bob offline", 5000, () -> !bobEntry.isOnline());

		// the "new friends" header opens the request list
		list.scrollToPosition(0);
		AppDriver.waitFor("top row", 2000, () -> list.findViewHolderForAdapterPosition(0) != null);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertTrue(AppDriver.followNext(main, 3000) instanceof com.selsatec.chat.logic.sns_friend.FriendsReqListActivity);
	}
}
