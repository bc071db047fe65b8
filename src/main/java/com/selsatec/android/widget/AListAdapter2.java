/*
 * BaseAdapter over an ArrayList that the subclass supplies through createListData(), called once
 * by the constructor (setListData replaces it later). Keeps the hosting Activity, its
 * LayoutInflater and the row layout id for the subclass's getView.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class AListAdapter2<T> extends BaseAdapter
{
	protected Activity context = null;
	protected LayoutInflater layoutInflater = null;
	/** 列表行布局id（-1表示子类自己决定） */
	protected int itemResId = -1;
	protected ArrayList<T> listData = null;

	public AListAdapter2(Activity context, int itemResId)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.listData = createListData();
	}

	/** 列表的初始数据（构造时调用一次）. */
	protected abstract ArrayList<T> createListData();

	public Activity getContext()
	{
		return context;
	}

	public ArrayList<T> getListData()
	{
		return listData;
	}

	public void setListData(ArrayList<T> listData)
	{
		this.listData = listData;
	}

	@Override
	public int getCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return checkIndexValid(position) ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/** @return true表示position是列表中的有效下标 */
	public boolean checkIndexValid(int position)
	{
		return position >= 0 && position < getCount();
	}

	/** @return true表示position是列表的最后一行 */
	public boolean isLastItem(int position)
	{
		return position == getCount() - 1;
	}
}
