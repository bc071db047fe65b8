/*
 * Shared steps of the chat screens' tests: two befriended users with the app logged in as the
 * first, the rows of a chat list, the long-press menu and the app's dialogs.
 */
package com.selsatec.chat.logic.chat_root;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.utils.IntentFactory;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public final class ChatScreens
{
	public static final Gson GSON = new Gson();

	private ChatScreens() {}

	/** Registers a peer befriended with me (password "pw2") and logs it in. */
	public static ServerPeer onlineFriend(String me, String nick) throws Exception
	{
		String uid = ServerPeer.registerNew(nick, "pw2");
		ServerPeer.befriend(me, "pw1", uid, "pw2");
		return ServerPeer.login(uid, "pw2");
	}

	/** Opens the friend chat with uid the way the app's screens do. */
	public static Activity openChat(Activity from, String uid)
	{
		return AppDriver.start(IntentFactory.createChatIntent(from, uid));
	}

	/** Types text into the friend chat's input box and taps Send. */
	public static void say(Activity chat, String text)
	{
		((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText(text);
		chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
	}

	public static ListView list(Activity chat)
	{
		return chat.findViewById(R.id.chatting_list_view_listView);
	}

	public static View rowView(ListView list, int i)
	{
		return list.getAdapter().getView(i, null, list);
	}

	/** The text of the content view of row i. */
	public static String row(ListView list, int i)
	{
		return text(rowView(list, i), R.id.mv_chatcontent);
	}

	public static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static void waitRows(ListView list, int n)
	{
		AppDriver.waitFor(n + " rows", 8000, () -> list.getAdapter().getCount() == n);
	}

	/** A friend chat body (typeu 3) of message type ty. */
	public static String body(String from, String to, int ty, String m)
	{
		return GSON.toJson(Map.of("f", from, "t", to, "m", m, "ty", ty, "cy", 0));
	}

	/** Long-presses row i and taps the menu item with that text; false when the menu lacks it. */
	public static boolean menu(ListView list, int i, String item)
	{
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, i), i, i);
		ViewGroup items = (ViewGroup) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView();
		for (int k = 0; k < items.getChildCount(); k++)
			if (((TextView) items.getChildAt(k)).getText().toString().equals(item))
			{
				items.getChildAt(k).performClick();
				AppDriver.idle(200);
				return true;
			}
		return false;
	}

	/** The message of the app's latest dialog. */
	public static String dialogText()
	{
		TextView v = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_message);
		return v == null ? "" : v.getText().toString();
	}

	/** The screen the chat started for a result (taken off both of Robolectric's lists), started. */
	public static Activity chooser(Activity chat, ShadowActivity.IntentForResult[] req)
	{
		req[0] = shadowOf(chat).getNextStartedActivityForResult();
		shadowOf(chat).getNextStartedActivity();
		return AppDriver.start(req[0].intent);
	}

	/** Selects row i of the target chooser, presses its OK and hands its result back to the chat. */
	public static void choose(Activity chat, ShadowActivity.IntentForResult req, Activity chooser, int i)
	{
		RecyclerView rv = chooser.findViewById(R.id.target_choose_list_listView);
		View ok = chooser.findViewById(R.id.widget_title_right_generalBtn);
		if (ok.isEnabled())
			throw new AssertionError("OK enabled with nothing chosen");
		item(rv, i).findViewById(R.id.target_choose_list_item_contentLL).performClick();
		ok.performClick();
		if (!chooser.isFinishing())
			throw new AssertionError("chooser still open");
		shadowOf(chat).receiveResult(req.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	/** Presses the positive button of the app's latest dialog. */
	public static void confirm()
	{
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
		AppDriver.idle(200);
	}

	/** Row i of a RecyclerView, laid out first. */
	public static View item(RecyclerView rv, int i)
	{
		AppDriver.waitFor("row " + i, 5000, () -> {
			rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 1080, 1920);
			return rv.getChildCount() > i;
		});
		return rv.getChildAt(i);
	}
}
