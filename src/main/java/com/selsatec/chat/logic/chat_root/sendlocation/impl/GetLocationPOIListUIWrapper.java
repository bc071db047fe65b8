/*
 * The place-list part of the send-location screen (chatting_get_location_activity2): the list of
 * places, a progress indicator while a search runs and a hint text for errors, one of the three
 * shown at a time. The screen fills the list returned by getListDatas() in place and then calls
 * notifyDataSetChanged(); subclasses hear about selection changes in
 * afterAdapterSetSelectPosition().
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.selsatec.chat.R;

import java.util.ArrayList;
import java.util.List;

public abstract class GetLocationPOIListUIWrapper
{
	/** What the place area shows. */
	public enum ContentType
	{
		/** the list of places */
		data,
		/** a search is running */
		progress,
		/** a hint text (error or no permission) */
		hint
	}

	private final List<PoiItem> listDatas = new ArrayList<>();
	private final ListView listView;
	private final View progressView;
	private final TextView hintView;
	protected GetLocationPOIListAdapter mAddressListAdapter;

	public GetLocationPOIListUIWrapper(Activity parentActivity)
	{
		listView = parentActivity.findViewById(R.id.chatting_get_location_activity_poi_listView);
		progressView = parentActivity.findViewById(R.id.chatting_get_location_activity_poi_progress);
		hintView = parentActivity.findViewById(R.id.chatting_get_location_activity_poi_hintView);

		mAddressListAdapter = new GetLocationPOIListAdapter(parentActivity, listDatas, this::afterAdapterSetSelectPosition);
		listView.setAdapter(mAddressListAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> mAddressListAdapter.onItemClicked(position));
		showContent(ContentType.progress);
	}

	/** Called after the list's selected row changed. */
	protected abstract void afterAdapterSetSelectPosition();

	public void showHintContent(String hint)
	{
		hintView.setText(hint);
		showContent(ContentType.hint);
	}

	public void showContent(ContentType type)
	{
		listView.setVisibility(type == ContentType.data ? View.VISIBLE : View.GONE);
		progressView.setVisibility(type == ContentType.progress ? View.VISIBLE : View.GONE);
		hintView.setVisibility(type == ContentType.hint ? View.VISIBLE : View.GONE);
	}

	/** The list the place list shows (change it in place, then call notifyDataSetChanged()). */
	public List<PoiItem> getListDatas()
	{
		return listDatas;
	}

	public void notifyDataSetChanged()
	{
		mAddressListAdapter.notifyDataSetChanged();
	}

	public GetLocationPOIListAdapter getAddressListAdapter()
	{
		return mAddressListAdapter;
	}
}
