/*
 * Robolectric tests of the long-press menu on chat rows (copy, delete, revoke, quote and forward),
 * each run against the test server with freshly registered users and a ServerPeer friend. A test
 * opens the chat and picks a menu item through ChatScreens.menu. It then checks the clipboard, the
 * adapter rows, the recent-chats list or the packets the peer receives. The helper m unwraps a
 * received packet's message body so the assertions can read its fields.
 */
package com.selsatec.chat.logic.chat_root;

import static com.selsatec.chat.logic.chat_root.ChatScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	private static JsonObject m(JsonObject packet)
	{
		// A packet's dataContent holds the message body as a JSON string; parsing it gives fields
		// such as m and ty.
		return GSON.fromJson(packet.get("dataContent").getAsString(), JsonObject.class);
	}

	@Test
	public void copyAndDelete() throws Exception
	{
		String me = ServerPeer.registerNew("Ann", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Bob"))
		{
			Activity main = AppDriver.loginThroughApp(me, "pw1");
			// Both messages arrive before the chat opens, so the chat shows them as rows 0 and 1.
			bob.send(me, 3, body(bob.uid, me, 0, "first"));
			bob.send(me, 3, body(bob.uid, me, 0, "copy me"));
			Activity chat = openChat(main, bob.uid);
			ListView list = list(chat);
			waitRows(list, 2);

			assertTrue(menu(list, 1, "Copy"));
			// The copied row's text lands on the clipboard as the primary clip's first item.
			assertEquals("copy me", AppDriver.app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
			assertEquals("Copied", ShadowToast.getTextOfLatestToast());

			assertTrue(menu(list, 1, "Delete"));
			confirm();
			// Delete takes effect only after the confirmation dialog, which leaves one row.
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("first", row(list, 0));
			// the recent-chats row falls back to the message before the deleted one
			chat.finish();
			AppDriver.idle(300);
			// Finishing the chat returns to the main screen, whose first recent-chats row is
			// checked for the fallback text.
			assertEquals("first", text(item(main.findViewById(R.id.main_alarms_listView), 0), R.id.main_alarms_list_item_contentView));
		}
	}

	@Test
	public void revokeOwnMessageAndPeersMessage() throws Exception
	{
		String me = ServerPeer.registerNew("Amy", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Ben"))
		{
			Activity chat = openChat(AppDriver.loginThroughApp(me, "pw1"), bob.uid);
			ListView list = list(chat);
			String fp2 = bob.send(me, 3, body(bob.uid, me, 0, "secret"));
			waitRows(list, 1);
			say(chat, "oops");
			// The fingerprint the app gave its own message, read from the packet the peer
			// received; a revoke command must name it.
			String fp = bob.await(3, 5000).get("fp").getAsString();
			AppDriver.waitFor("receipt", 5000, () -> list.getAdapter().getCount() == 2 && ((Message) list.getAdapter().getItem(1)).getSendStatus() == Message.SendStatus.beReceived);
			// Row 0 is the peer's message, so its menu offers no Revoke.
			assertFalse("only own messages can be revoked", menu(list, 0, "Revoke"));

			// Ben revokes his message while our revoke command still waits for its receipt
			bob.acks = false;
			assertTrue(menu(list, 1, "Revoke"));
			// With acks off the command reaches the peer but gets no receipt, so the app is left
			// waiting.
			JsonObject cmd = m(bob.await(3, 5000));
			// The command travels as a message of type 91 whose inner JSON names the fingerprint
			// of the message being revoked.
			assertEquals(91, cmd.get("ty").getAsInt());
			assertEquals(fp, GSON.fromJson(cmd.get("m").getAsString(), JsonObject.class).get("fpForMessage").getAsString());
			// The peer's own revoke names fp2, its earlier message, and must replace that row's
			// text while the app's command is still pending.
			bob.send(me, 3, body(bob.uid, me, 91, GSON.toJson(Map.of("uid", bob.uid, "nickName", "Ben", "fpForMessage", fp2))));
			AppDriver.waitFor("peer's row revoked", 5000, () -> row(list, 0).contains("\"Ben\" 撤回了一条消息"));
			assertFalse(row(list, 0).contains("secret"));
			// the command's QoS resend gets its receipt: our row is revoked and the progress closes without a failure notice
			bob.acks = true;
			// With acks back on, a retry of the command gets its receipt and the own row turns
			// into a revoke notice within 8 s.
			AppDriver.waitFor("own row revoked", 8000, () -> row(list, 1).contains("你撤回了一条消息"));
			// Idles past the 10 s give-up time of the revoke's progress dialog before checking
			// that it is closed.
			AppDriver.idle(10000);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void quoteMessage() throws Exception
	{
		String me = ServerPeer.registerNew("Ada", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Bert"))
		{
			Activity chat = openChat(AppDriver.loginThroughApp(me, "pw1"), bob.uid);
			ListView list = list(chat);
			String fp = bob.send(me, 3, body(bob.uid, me, 0, "what time?"));
			waitRows(list, 1);

			// Quoting opens a bar above the input that shows the quoted text.
			assertTrue(menu(list, 0, "Quote"));
			View bar = chat.findViewById(R.id.chatting_list_view_input_quoteLL);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertTrue(text(bar, R.id.chatting_list_view_input_quoteContentView).contains("what time?"));
			say(chat, "at six");

			JsonObject sent = m(bob.await(3, 5000));
			assertEquals("at six", sent.get("m").getAsString());
			// The sent body carries the quote next to the text: quote_fp is the quoted message's
			// fingerprint and quote_content is its text.
			assertEquals(fp, sent.get("quote_fp").getAsString());
			assertEquals("what time?", sent.get("quote_content").getAsString());
			waitRows(list, 2);
			// Sending clears the quote bar, and the new row shows the quoted text in its own quote
			// block.
			assertEquals(View.GONE, bar.getVisibility());
			View quoted = rowView(list, 1).findViewById(R.id.chatting_list_item_quote_ll);
			assertEquals(View.VISIBLE, quoted.getVisibility());
			assertTrue(text(quoted, R.id.mv_chatcontent_desc).contains("what time?"));
		}
	}

	@Test
	public void forwardToAnotherChat() throws Exception
	{
		String me = ServerPeer.registerNew("Abe", "pw1");
		try (ServerPeer bob = onlineFriend(me, "Bill"); ServerPeer ivy = onlineFriend(me, "Ivy"))
		{
			Activity chat = openChat(AppDriver.loginThroughApp(me, "pw1"), bob.uid);
			ListView list = list(chat);
			bob.send(me, 3, body(bob.uid, me, 0, "news"));
			waitRows(list, 1);

			assertTrue(menu(list, 0, "Forward"));
			ShadowActivity.IntentForResult[] req = new ShadowActivity.IntentForResult[1];
			Activity chooser = chooser(chat, req);
			RecyclerView rv = chooser.findViewById(R.id.target_choose_list_listView);
			// the recent chats and the friends offered leave out the chat the message comes from
			AppDriver.idle(300);
			// Zero items, because the only recent chat is the source one; the list stays empty
			// until the friends tab is chosen.
			assertEquals(0, rv.getAdapter().getItemCount());
			chooser.findViewById(R.id.target_choose_list_view_friendsRb).performClick();
			AppDriver.waitFor("friends", 5000, () -> rv.getAdapter().getItemCount() == 1);
			// The one friend offered is Ivy, identified by the uid in the row's id view.
			assertTrue(text(item(rv, 0), R.id.target_choose_list_item_idView).contains(ivy.uid));
			choose(chat, req[0], chooser, 0);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.target_choose_confirm_form_toSayEdit)).setText("fyi");
			// Confirming sends the forwarded message and then the note to Ivy, in the order the
			// two awaits check.
			confirm();
			assertEquals("news", m(ivy.await(3, 5000)).get("m").getAsString());
			assertEquals("fyi", m(ivy.await(3, 5000)).get("m").getAsString());
		}
	}
}
