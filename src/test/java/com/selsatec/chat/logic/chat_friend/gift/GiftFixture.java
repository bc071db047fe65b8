package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;

/* The gift tests' users (made on the server before the app logs in) and their ways of reaching the
 * gift panel (a popup window) and the grids of the plus panel and of the gift panel. */
final class GiftFixture
{
	static final String PSW = "pass1234";
	private static final Gson GSON = new Gson();

	private GiftFixture() {}

	/** A fresh user and a fresh friend of his: {me, friend}. */
	static String[] friends() throws Exception
	{
		String me = ServerPeer.registerNew("Giver", PSW);
		String friend = ServerPeer.registerNew("Friend", PSW);
		ServerPeer.befriend(friend, PSW, me, PSW);
		return new String[]{me, friend};
	}

	/** The peer gives the gift on the server (1012-21-8) and sends its gift message (ty 3), as the app does. */
	static void give(ServerPeer from, String to, String gift)
	{
		ServerPeer.rest(1012, 21, 8, Map.of("src_uid", from.uid, "dest_uid", to, "gift_ident", gift));
		from.send(to, 3, GSON.toJson(Map.of("f", from.uid, "t", to, "m", gift, "ty", 3, "cy", 0)));
	}

	static String score(String uid)
	{
		return ServerPeer.rest(1012, 21, 7, Map.of("user_uid", uid));
	}

	/** The gift panel's content, once it shows the user's points. */
	static View panel(Activity a)
	{
		View[] found = new View[1];
		AppDriver.waitFor("the gift panel", 10000, () -> {
			for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews())
				if (v.isShown() && v.findViewById(R.id.chatting_gifts_tools_popup_scoreView) != null)
					found[0] = v;
			return found[0] != null && text(found[0], R.id.chatting_gifts_tools_popup_scoreView).length() > 0;
		});
		return found[0];
	}

	/** Opens the gift panel from the friend chat's plus panel. */
	static View openFromChat(Activity chat)
	{
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		AppDriver.idle(200);
		clickItem(chat.getWindow().getDecorView(), R.id.chatting_plus_functions_gridview_item_nameView, "发送礼物");
		View panel = panel(chat);
		AppDriver.waitFor("the catalogue", 10000, () -> ((GridView) panel.findViewById(R.id.chatting_gifts_tools_popup_sendGrid)).getCount() == 8);
		return panel;
	}

	/** Clicks the item of a grid under root whose name view shows the name. */
	static void clickItem(View root, int nameViewId, String name)
	{
		if (root instanceof GridView)
		{
			GridView g = (GridView) root;
			for (int i = 0; i < g.getCount(); i++)
			{
				View item = g.getAdapter().getView(i, null, g);
				if (name.equals(text(item, nameViewId)))
				{
					g.performItemClick(item, i, i);
					AppDriver.idle(100);
					return;
				}
			}
		}
		else if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				try
				{
					clickItem(((ViewGroup) root).getChildAt(i), nameViewId, name);
					return;
				}
				catch (AssertionError notHere) {}
			}
		throw new AssertionError("no grid item " + name);
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
