package com.selsatec.chat.logic.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;

import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* The search tests' world, made on the server before the app logs in, and their ways of reading and
 * clicking the search screens' result lists and of finding the highlighted row of a chat. */
class SearchFixture
{
	static final String PSW = "pass1234";
	private static final Gson GSON = new Gson();

	String me;
	final List<String> kiwis = new ArrayList<>();
	final List<String> gids = new ArrayList<>();

	/** Before the app logs in: 4 friends "Kiwi n", 4 groups they own with me, and 5 conversations
	 *  with "kiwi" in them (Kiwi 1 wrote it twice, and once in his group), all offline messages. */
	Activity world() throws Exception
	{
		me = ServerPeer.registerNew("Searcher", PSW);
		for (int i = 1; i <= 4; i++)
		{
			String k = ServerPeer.registerNew("Kiwi " + i, PSW);
			ServerPeer.befriend(k, PSW, me, PSW);
			String g = ServerPeer.rest(1016, 24, 7, Map.of("owner_uid", k, "owner_nickname", "Kiwi " + i,
					"members", GSON.toJson(List.of(Map.of("user_uid", me)))));
			kiwis.add(k);
			gids.add(GSON.fromJson(g, JsonObject.class).get("g_id").getAsString());
			try (ServerPeer p = ServerPeer.login(k, PSW))
			{
				if (i == 1)
				{
					text(p, "a kiwi first");
					p.send("0", 44, GSON.toJson(Map.of("f", k, "t", gids.get(0), "m", "kiwi in the group", "ty", 0, "nickName", "Kiwi 1")));
				}
				text(p, "hello");
				text(p, "kiwi from " + i);
			}
		}
		Activity main = AppDriver.loginThroughApp(me, PSW);
		AppDriver.waitFor("offline messages and groups", 20000, () -> imc().getGroupsProvider().getGroupsData().getDataList().size() == 4
				&& imc().getMessagesProvider().getMessages(main, kiwis.get(3)).getDataList().size() == 2);
		return main;
	}

	private void text(ServerPeer p, String m) throws InterruptedException
	{
		p.send(me, 3, GSON.toJson(Map.of("f", p.uid, "t", me, "m", m, "ty", 0, "cy", 0)));
		Thread.sleep(5); // distinct times: the newest is listed first
	}

	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** Types the keyword into the search box and waits until the list holds n rows. */
	static List<String> search(Activity a, String keyword, int n)
	{
		((EditText) a.findViewById(R.id.search_input_view_editText)).setText(keyword);
		return rows(a, n);
	}

	/** The texts of each row of the search result list, once it holds n rows. */
	static List<String> rows(Activity a, int n)
	{
		RecyclerView rv = a.findViewById(R.id.search_result_fragment_recyclerView);
		AppDriver.waitFor(n + " rows", 10000, () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
		AppDriver.idle(300);
		List<String> texts = new ArrayList<>();
		for (int p = 0; p < n; p++)
			texts.add(texts(row(rv, p)));
		return texts;
	}

	private static View row(RecyclerView rv, int p)
	{
		rv.scrollToPosition(p);
		AppDriver.idle(100);
		return rv.findViewHolderForAdapterPosition(p).itemView;
	}

	/** Clicks the first row whose text holds the given text. */
	static void click(Activity a, List<String> rows, String text)
	{
		for (int p = 0; p < rows.size(); p++)
			if (rows.get(p).contains(text))
			{
				row(a.findViewById(R.id.search_result_fragment_recyclerView), p).performClick();
				return;
			}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	private static String texts(View v)
	{
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Follows the chat that from opens (of that class) and returns the text of its row drawn highlighted
	 *  (the hit message), or null. Choreographer frames wait for the clock meanwhile, or the highlight's
	 *  fade-out would run to its end at once. */
	static String highlightedIn(Activity from, Class<? extends Activity> chat, int listId)
	{
		ShadowChoreographer.setPaused(true);
		Activity a = AppDriver.followNext(from, 5000);
		AppDriver.idle(100);
		ShadowChoreographer.setPaused(false);
		assertEquals(chat, a.getClass());
		ListView list = a.findViewById(listId);
		int color = ContextCompat.getColor(a, R.color.widget_highlight_once_bg);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == color)
				return texts(row);
		}
		return null;
	}

	static int count(List<String> rows, String text)
	{
		return (int) rows.stream().filter(r -> r.contains(text)).count();
	}
}
