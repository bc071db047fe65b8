/*
 * Lists the gifts the local user sent or received (all of them, or one gift when the intent names
 * it), newest first as the server sends them (1012-21-22): which gift, from whom to whom and when.
 * Opened from the gift popup's History button (IntentFactory.createGiftHistoryIntent, request 1003).
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftsHistoryActivity extends DataLoadableActivity
{
	private String localUid = null;
	private String giftIdent = null;

	private ListView listView = null;
	private View viewEmpty = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList datas = IntentFactory.parseGiftHistoryIntent(getIntent());
		localUid = (String) datas.get(0);
		giftIdent = (String) datas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.gifts_history_activity_titleBar;
		setContentView(R.layout.gifts_history_activity);
		setTitle(R.string.gifts_history_title);
		listView = findViewById(R.id.gifts_history_activity_listView);
		viewEmpty = findViewById(R.id.gifts_history_activity_emptyView);
	}

	@Override
	protected DataFromServer queryData(String... args)
	{
		return HttpRestHelper.queryUserGifHistoryFromServer(localUid, giftIdent);
	}

	/** result: the reply's rows as JSON text [gift_ident, gift_name, from_uid, from_nick, to_uid, to_nick, time_ms]. */
	@Override
	protected void refreshToView(Object result)
	{
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		if(result instanceof String)
		{
			List<List<String>> rows = new Gson().fromJson((String) result, new TypeToken<List<List<String>>>(){}.getType());
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			for(List<String> r : rows == null ? new ArrayList<List<String>>() : rows)
			{
				Map<String, String> item = new HashMap<String, String>();
				item.put("what", ToolKits.i18n(this, R.string.gifts_history_row, r.get(1), r.get(3), r.get(5)));
				item.put("when", df.format(new Date(Long.parseLong(r.get(6)))));
				items.add(item);
			}
		}
		listView.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2
				, new String[]{"what", "when"}, new int[]{android.R.id.text1, android.R.id.text2}));
		viewEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
