/*
 * Robolectric test of the contacts tab. Server-side helpers register users, make three friendships
 * and leave one unanswered friend request before the app logs in. The test reads RecyclerView rows
 * by adapter position: three header rows, one row per friend sorted by initial with '#' last, and
 * a count footer. It touches the letter bar, follows one friend's online state across his log-in
 * and log-out, and opens the request list from the first header.
 */
package com.selsatec.chat.logic.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_friend.FriendsReqListActivity;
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
	/**
	 * Shared password of at least six characters for every account here.
	 */
	private static final String PSW = "secret1";

	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	/** A row's view, scrolled into sight first (the list is taller than the screen). */
	private static View row(RecyclerView list, int position)
	{
		// Off-screen rows have no view holder, so the list scrolls first and then waits up to two
		// seconds for the holder.
		list.scrollToPosition(position);
		AppDriver.waitFor("row " + position, 2000, () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(RecyclerView list, int position, int viewId)
	{
		return ((TextView) row(list, position).findViewById(viewId)).getText().toString();
	}

	/** The drawable shown by Bob's row (the first friend row) as its online state. */
	private static int statusIcon(RecyclerView list)
	{
		// Position 3 is the first friend row, after the three headers. The shadow reports the
		// resource id the drawable was loaded from.
		return shadowOf(((ImageView) row(list, 3).findViewById(R.id.contact_list_item_friend_statusView)).getDrawable()).getCreatedFromResId();
	}

	/** Headers (unread requests), A–Z rows with their letters and '#' last, the count footer, the letter bar,
	 *  a friend's online state following his log-in and log-out. */
	@Test
	public void contactsTab() throws Exception
	{
		// Each test registers new accounts, so earlier runs leave no friends behind.
		String me = ServerPeer.registerNew("Me", PSW), bob = ServerPeer.registerNew("Bob", PSW);
		ServerPeer.befriend(me, PSW, bob, PSW);
		ServerPeer.befriend(me, PSW, ServerPeer.registerNew("carol", PSW), PSW);
		ServerPeer.befriend(me, PSW, ServerPeer.registerNew("7even", PSW), PSW);
		String dave = ServerPeer.registerNew("Dave", PSW);
		try (ServerPeer d = ServerPeer.login(dave, PSW))
		{
			// A type-5 message to "0" with the two uids stands for the friend request that becomes
			// the one unread header count.
			d.send("0", 5, new Gson().toJson(Map.of("localUserUid", dave, "friendUserUid", me, "desc", "hi")));
			// The pause lets the request reach the server before the try-with-resources closes
			// Dave's connection.
			Thread.sleep(300);
		}

		Activity main = AppDriver.loginThroughApp(me, PSW);
		main.findViewById(R.id.main_activity_tab_contacts).performClick();
		RecyclerView list = main.findViewById(R.id.usersRecyclerView);
		// 7 items are 3 headers, 3 friends and 1 footer; Dave is not a friend, so he adds no row.
		AppDriver.waitFor("3 headers, 3 friends, footer", 15000, () -> list.getAdapter().getItemCount() == 7);
		AppDriver.waitFor("1 unread request", 5000, () -> "1".equals(text(list, 0, R.id.contact_item_header_friendreq_unreadView)));
		// Lower-case "carol" is still filed under C, and "7even", which starts with a digit, goes
		// under '#' after the letters.
		String[][] rows = {{"Bob", "B"}, {"carol", "C"}, {"7even", "#"}};
		for (int i = 0; i < 3; i++)
		{
			assertEquals(rows[i][0], text(list, 3 + i, R.id.contact_list_item_friend_nameView));
			assertEquals(rows[i][1], text(list, 3 + i, R.id.contact_list_item_friend_categoryView));
		}
		assertEquals("3 friends", text(list, 6, R.id.contact_item_footer_countView));

		// a finger on the bar's last cell ('#') shows that letter until it lifts
		View bar = main.findViewById(R.id.quickIndexBar);
		TextView bubble = main.findViewById(R.id.indexLetterTextView);
		// A y two pixels above the bar's bottom falls in its last cell, which is '#'.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 2, 0));
		assertEquals("#", bubble.getText().toString());
		assertEquals(View.VISIBLE, bubble.getVisibility());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, bar.getHeight() - 2, 0));
		// Lifting the finger hides the bubble again.
		assertEquals(View.GONE, bubble.getVisibility());

		// Keeps Bob's entry from the friends provider so his online flag can be polled directly.
		UserEntity bobEntry = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(bob);
		assertEquals(R.drawable.sns_friend_list_form_item_status_offline_ico2, statusIcon(list));
		ServerPeer b = ServerPeer.login(bob, PSW);
		// The model flag changes first, then the row icon, so each is awaited separately.
		AppDriver.waitFor("Bob online (typeu 1)", 5000, bobEntry::isOnline);
		AppDriver.waitFor("Bob's row online", 5000, () -> statusIcon(list) == R.drawable.sns_friend_list_form_item_status_online_ico2);
		b.close();
		AppDriver.waitFor("Bob offline (typeu 2)", 5000, () -> !bobEntry.isOnline());
		AppDriver.waitFor("Bob's row offline", 5000, () -> statusIcon(list) == R.drawable.sns_friend_list_form_item_status_offline_ico2);

		// Row 0 is the request header, which opens FriendsReqListActivity.
		row(list, 0).performClick();
		assertTrue(AppDriver.followNext(main, 3000) instanceof FriendsReqListActivity);
	}
}
