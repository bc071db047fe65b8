/*
 * Checks the gift panel of a friend chat under Robolectric. Sending a gift costs its price in
 * points and reaches the friend as a ty 3 message, while asking for one sends ty 4 and costs
 * nothing. A received gift shows an animated row and a toast, and a gift dearer than the points
 * left is refused. Every test makes two fresh friends with GiftFixture, logs the first into the
 * app and opens the chat with the second. Scores are read back on the server through
 * GiftFixture.score.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.PSW;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.clickItem;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.score;
import static com.selsatec.chat.logic.chat_friend.gift.GiftFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GiftChatTest
{
	private static final Gson GSON = new Gson();

	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static Activity chat(String[] users)
	{
		Activity main = AppDriver.loginThroughApp(users[0], PSW);
		// The chat is started straight from an intent, on top of the logged-in main screen.
		return AppDriver.start(IntentFactory.createChatIntent(main, users[1]));
	}

	private static JsonObject body(JsonObject packet)
	{
		// The packet's dataContent holds the chat message as JSON text; it is parsed here into its
		// fields.
		return GSON.fromJson(packet.get("dataContent").getAsString(), JsonObject.class);
	}

	@Test
	public void sendAGiftFromTheChatPanelPaysItsPriceAndTellsTheFriend() throws Exception
	{
		String[] users = GiftFixture.friends();
		Activity chat = chat(users);
		// The friend logs in only once the app's chat is open; his session is where the panel's
		// messages arrive.
		try (ServerPeer friend = ServerPeer.login(users[1], PSW))
		{
			View panel = GiftFixture.openFromChat(chat);
			assertEquals("My points: 100", text(panel, R.id.chatting_gifts_tools_popup_scoreView));
			clickItem(panel, R.id.chatting_gifts_tools_grid_item_nameView, "Cake");
			panel.findViewById(R.id.chatting_gifts_tools_popup_sendBtn).performClick();
			// The toast appears only after the server has answered, hence the 10 s wait; 100
			// points less the cake's 5 gives the 95 checked below.
			AppDriver.waitFor("the points paid", 10000, () -> "Cake sent (5 points)".equals(ShadowToast.getTextOfLatestToast()));
			JsonObject gift = body(friend.await(3, 10000));
			assertEquals(3, gift.get("ty").getAsInt());
			// The message carries the gift's lowercase ident, "cake", not the name shown in the
			// grid.
			assertEquals("cake", gift.get("m").getAsString());
			assertEquals("95", score(users[0]));
			assertEquals("My points: 95", text(panel, R.id.chatting_gifts_tools_popup_scoreView));
			// The server's record read for the friend's uid includes the cake.
			assertTrue(ServerPeer.rest(1012, 21, 23, Map.of("local_uid", users[1])).contains("cake"));
		}
	}

	@Test
	public void askAFriendForAGift() throws Exception
	{
		String[] users = GiftFixture.friends();
		Activity chat = chat(users);
		try (ServerPeer friend = ServerPeer.login(users[1], PSW))
		{
			View panel = GiftFixture.openFromChat(chat);
			clickItem(panel, R.id.chatting_gifts_tools_grid_item_nameView, "Ring");
			panel.findViewById(R.id.chatting_gifts_tools_popup_askBtn).performClick();
			assertEquals("You asked for Ring", ShadowToast.getTextOfLatestToast());
			JsonObject ask = body(friend.await(3, 10000));
			assertEquals(4, ask.get("ty").getAsInt());
			assertEquals("ring", ask.get("m").getAsString());
			// Asking costs nothing, so the score stays at the starting 100.
			assertEquals("100", score(users[0]));
		}
	}

	@Test
	public void aReceivedGiftShowsItsRowAndAnimation() throws Exception
	{
		String[] users = GiftFixture.friends();
		Activity chat = chat(users);
		try (ServerPeer friend = ServerPeer.login(users[1], PSW))
		{
			// The friend pays on the server and sends the ty 3 message, as the app would.
			GiftFixture.give(friend, users[0], "bear");
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			AppDriver.waitFor("the gift row", 10000, () -> list.getChildCount() == 1
					&& list.getChildAt(0).findViewById(R.id.ev_chatcontent_gift_rotate_efectView) != null);
			View row = list.getChildAt(0);
			// Robolectric leaves the activity's window GONE, which pauses the row's animation when the row
			// is attached: show it as the device's visible window would; it runs only if the row started it
			AnimationDrawable glow = (AnimationDrawable) row.findViewById(R.id.ev_chatcontent_gift_rotate_efectView).getBackground();
			glow.setVisible(true, false);
			assertTrue(glow.isRunning());
			AppDriver.waitFor("the received toast", 10000, () -> "You received a gift: Teddy bear (worth 10 points)".equals(ShadowToast.getTextOfLatestToast()));
			// The row's icon must be the drawable resource for the bear.
			assertEquals(R.drawable.gifts_4, shadowOf(((ImageView) row.findViewById(R.id.mv_chatcontent_icon)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void aGiftDearerThanTheUsersPointsIsRefused() throws Exception
	{
		String[] users = GiftFixture.friends();
		// Before the app logs in, the user gives a yacht on the server, leaving 20 of the starting
		// 100 points, so the yacht took 80.
		ServerPeer.rest(1012, 21, 8, Map.of("src_uid", users[0], "dest_uid", users[1], "gift_ident", "yacht"));
		Activity chat = chat(users);
		View panel = GiftFixture.openFromChat(chat);
		assertEquals("My points: 20", text(panel, R.id.chatting_gifts_tools_popup_scoreView));
		panel.findViewById(R.id.chatting_gifts_tools_popup_sendBtn).performClick();
		// The refusal toast is checked at once, with no wait, because nothing is selected yet.
		assertEquals("Choose a gift first", ShadowToast.getTextOfLatestToast());
		clickItem(panel, R.id.chatting_gifts_tools_grid_item_nameView, "Castle");
		panel.findViewById(R.id.chatting_gifts_tools_popup_sendBtn).performClick();
		// The Castle costs 99, more than the 20 points left, and the refusal names both numbers.
		AppDriver.waitFor("the refusal", 10000, () -> "Castle costs 99 points and you have 20".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("20", score(users[0]));
		AppDriver.idle(1000);
		// After a second of idling the chat still has no rows, so the refused gift produced no
		// message.
		assertEquals(0, ((ListView) chat.findViewById(R.id.chatting_list_view_listView)).getAdapter().getCount());
	}
}
