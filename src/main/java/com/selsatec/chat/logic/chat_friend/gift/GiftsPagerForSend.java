/*
 * The page of the gift popup that lists the catalogue's gifts to send: a grid adapter showing each
 * gift's picture, name and price, with one gift selected by a tap (highlighted). The popup's "my
 * gifts" page uses it too, showing the quantity held instead of the price.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GiftsPagerForSend extends BaseAdapter
{
	protected final Context context;
	private final List<Gift> gifts = new ArrayList<Gift>();
	private int selected = -1;

	public GiftsPagerForSend(Context context)
	{
		this.context = context;
	}

	/** Replaces the gifts shown; the selection is cleared. */
	public void setGifts(Collection<? extends Gift> newGifts)
	{
		gifts.clear();
		gifts.addAll(newGifts);
		selected = -1;
		notifyDataSetChanged();
	}

	public void setSelected(int position)
	{
		selected = position;
		notifyDataSetChanged();
	}

	/** The selected gift, or null. */
	public Gift getSelectedGift()
	{
		return selected >= 0 && selected < gifts.size() ? gifts.get(selected) : null;
	}

	@Override
	public int getCount()
	{
		return gifts.size();
	}

	@Override
	public Gift getItem(int position)
	{
		return gifts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.chatting_gifts_tools_grid_item, parent, false);
		Gift g = gifts.get(position);
		GiftsMeta.showGiftDrawable(context, (ImageView) v.findViewById(R.id.chatting_gifts_tools_grid_item_imageView), g.getRes_drawable_id());
		((TextView) v.findViewById(R.id.chatting_gifts_tools_grid_item_nameView)).setText(g.getGift_name());
		((TextView) v.findViewById(R.id.chatting_gifts_tools_grid_item_descView)).setText(descOf(g));
		v.setBackgroundResource(position == selected ? R.color.chats_gift_selected_bg : android.R.color.transparent);
		return v;
	}

	/** The line under the name: the price. */
	protected String descOf(Gift g)
	{
		return ToolKits.i18n(context, R.string.gifts_tools_price, g.getPrice());
	}
}
