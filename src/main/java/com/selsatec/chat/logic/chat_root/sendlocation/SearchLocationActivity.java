/*
 * Keyword search for a place, opened from the send-location screen (request 1014). The user types
 * a place name (or coordinates as "lat,lng") and searches; tapping a found place returns it as a
 * Parcelable PoiItem under LocationUtils.SEARCH_INFO with RESULT_OK. Back returns nothing. The
 * screen is small enough to be built in code.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationActivity extends AppCompatActivity
{
	private final List<PoiItem> found = new ArrayList<>();
	private EditText keywordEdit;
	private TextView hintView;
	private ProgressBar progress;
	private ListView listView;
	private final ResultAdapter adapter = new ResultAdapter();
	/** The running search; answers of older searches are ignored. */
	private PoiSearch.Query currentQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(buildUi());
		keywordEdit.requestFocus();
	}

	private View buildUi()
	{
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setFitsSystemWindows(true);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(4), dp(4), dp(8), dp(4));
		bar.setBackgroundColor(Color.rgb(0xF2, 0xF2, 0xF2));

		Button back = new Button(this);
		back.setText("\u2039");
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		back.setContentDescription("Back");
		back.setOnClickListener(v -> finish());
		bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

		keywordEdit = new EditText(this);
		keywordEdit.setHint("Place name, or lat,lng");
		keywordEdit.setSingleLine(true);
		keywordEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		keywordEdit.setOnEditorActionListener((v, actionId, event) -> {
			if(actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
			{
				search();
				return true;
			}
			return false;
		});
		bar.addView(keywordEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		Button go = new Button(this);
		go.setText("Search");
		go.setOnClickListener(v -> search());
		bar.addView(go, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		progress = new ProgressBar(this);
		progress.setVisibility(View.GONE);
		LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(40), dp(40));
		plp.gravity = Gravity.CENTER_HORIZONTAL;
		plp.topMargin = dp(24);
		root.addView(progress, plp);

		hintView = new TextView(this);
		hintView.setGravity(Gravity.CENTER);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		hintView.setTextColor(Color.GRAY);
		hintView.setPadding(dp(16), dp(24), dp(16), dp(24));
		hintView.setVisibility(View.GONE);
		root.addView(hintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		listView = new ListView(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent result = new Intent();
			result.putExtra(LocationUtils.SEARCH_INFO, found.get(position));
			setResult(RESULT_OK, result);
			finish();
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	private void search()
	{
		String keyword = keywordEdit.getText().toString().trim();
		if(keyword.isEmpty())
			return;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);

		currentQuery = new PoiSearch.Query(keyword, "", null);
		currentQuery.setPageSize(30);
		currentQuery.setPageNum(0);
		PoiSearch search = new PoiSearch(this, currentQuery);
		final PoiSearch.Query query = currentQuery;
		search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener()
		{
			@Override
			public void onPoiSearched(PoiResult result, int rCode)
			{
				if(isFinishing() || query != currentQuery)
					return;
				progress.setVisibility(View.GONE);
				found.clear();
				if(rCode == 1000 && result != null && result.getPois() != null)
					found.addAll(result.getPois());
				adapter.notifyDataSetChanged();
				if(rCode != 1000)
					showHint(LocationUtils.getSearchResponseErrorCodeDesc(rCode));
				else if(found.isEmpty())
					showHint("Nothing found for \"" + keyword + "\".");
				else
					hintView.setVisibility(View.GONE);
			}

			@Override
			public void onPoiItemSearched(PoiItem item, int rCode)
			{
				// Single-place lookups are not requested here.
			}
		});
		found.clear();
		adapter.notifyDataSetChanged();
		hintView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		search.searchPOIAsyn();
	}

	private void showHint(String hint)
	{
		hintView.setText(hint);
		hintView.setVisibility(View.VISIBLE);
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	/** Rows of found places: title over address. */
	private class ResultAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return found.size();
		}

		@Override
		public Object getItem(int position)
		{
			return found.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView != null ? convertView
					: getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			PoiItem p = found.get(position);
			((TextView) row.findViewById(android.R.id.text1)).setText(p.getTitle());
			TextView address = row.findViewById(android.R.id.text2);
			address.setText(p.getSnippet());
			address.setVisibility(TextUtils.isEmpty(p.getSnippet()) ? View.GONE : View.VISIBLE);
			return row;
		}
	}
}
