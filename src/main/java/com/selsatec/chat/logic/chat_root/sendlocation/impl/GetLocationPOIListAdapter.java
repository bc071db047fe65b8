/*
 * The list of nearby places on the send-location screen: each row shows the place's title and
 * address, the selected row has a tick. Selecting a row (by tap or by setSelectPosition) reports
 * the change to the owning list wrapper, and a tap is also passed to the screen's
 * LocationOnItemClickLisenter. The selected place is handed over as a LocationMeta.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationOnItemClickLisenter;

import java.util.List;

public class GetLocationPOIListAdapter extends BaseAdapter
{
	private final Context context;
	private final List<PoiItem> listDatas;
	/** Run after every selection change. */
	private final Runnable afterSelectPositionChanged;
	private LocationOnItemClickLisenter onItemClickLisenter;
	private int selectPosition = -1;

	GetLocationPOIListAdapter(Context context, List<PoiItem> listDatas, Runnable afterSelectPositionChanged)
	{
		this.context = context;
		this.listDatas = listDatas;
		this.afterSelectPositionChanged = afterSelectPositionChanged;
	}

	public void setOnItemClickLisenter(LocationOnItemClickLisenter onItemClickLisenter)
	{
		this.onItemClickLisenter = onItemClickLisenter;
	}

	/** @return the selected row, -1 for none */
	public int getSelectPositon()
	{
		return selectPosition;
	}

	/** Selects a row (-1 or an index outside the list selects none). */
	public void setSelectPosition(int position)
	{
		selectPosition = position >= 0 && position < listDatas.size() ? position : -1;
		notifyDataSetChanged();
		afterSelectPositionChanged.run();
	}

	/** @return the selected place as title, address text and coordinates, or null for none */
	public LocationMeta getSelectedItem()
	{
		if(selectPosition < 0 || selectPosition >= listDatas.size())
			return null;
		PoiItem p = listDatas.get(selectPosition);
		LocationMeta lm = new LocationMeta();
		lm.setLocationTitle(p.getTitle());
		lm.setLocationContent(contentOf(p));
		if(p.getLatLonPoint() != null)
		{
			lm.setLatitude(p.getLatLonPoint().getLatitude());
			lm.setLongitude(p.getLatLonPoint().getLongitude());
		}
		return lm;
	}

	/** A tapped row: select it and tell the screen. */
	void onItemClicked(int position)
	{
		setSelectPosition(position);
		if(onItemClickLisenter != null)
			onItemClickLisenter.onItemClick(position);
	}

	private static String contentOf(PoiItem p)
	{
		if(p instanceof GetLocationPOIEntity && !TextUtils.isEmpty(((GetLocationPOIEntity) p).getContentForShow()))
			return ((GetLocationPOIEntity) p).getContentForShow();
		return p.getSnippet();
	}

	@Override
	public int getCount()
	{
		return listDatas.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listDatas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RowViews row = convertView != null ? (RowViews) convertView.getTag() : new RowViews();
		PoiItem p = listDatas.get(position);
		row.title.setText(p.getTitle());
		String content = contentOf(p);
		row.content.setText(content);
		row.content.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
		row.tick.setVisibility(position == selectPosition ? View.VISIBLE : View.INVISIBLE);
		return row.root;
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
	}

	/** One row: title and address on the left, the tick on the right. */
	private class RowViews
	{
		final LinearLayout root = new LinearLayout(context);
		final TextView title = new TextView(context);
		final TextView content = new TextView(context);
		final TextView tick = new TextView(context);

		RowViews()
		{
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setGravity(Gravity.CENTER_VERTICAL);
			root.setPadding(dp(15), dp(10), dp(15), dp(10));
			root.setMinimumHeight(dp(56));

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			title.setTextColor(Color.rgb(0x22, 0x22, 0x22));
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			content.setTextColor(Color.GRAY);
			content.setSingleLine(true);
			content.setEllipsize(TextUtils.TruncateAt.END);
			texts.addView(title);
			texts.addView(content);
			root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

			tick.setText("\u2713");
			tick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			tick.setTextColor(Color.rgb(0x1A, 0xAD, 0x19));
			tick.setPadding(dp(10), 0, 0, 0);
			root.addView(tick);

			root.setTag(this);
		}
	}
}
