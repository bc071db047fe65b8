/*
 * RecyclerView adapter over a List that the subclass may supply through createListData(), called
 * once by the constructor (setListData replaces it later). The base onBindViewHolder makes a tap
 * on a row call the OnItemClickListener with its position. notifyDataSetChanged is final in
 * RecyclerView.Adapter, so a data observer registered here calls the dataSetChanged() hook after
 * every change the adapter announces (e.g. to switch an empty-state view).
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ARecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	protected Activity context = null;
	protected LayoutInflater layoutInflater = null;
	protected int itemResId = -1;
	protected List<T> listData = null;
	private final OnItemClickListener onItemClickListener;

	/**
	 * @param onItemClickListener 行点击监听器，可为null
	 */
	public ARecyclerViewAdapter(Activity context, int itemResId, OnItemClickListener onItemClickListener)
	{
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.itemResId = itemResId;
		this.onItemClickListener = onItemClickListener;
		this.listData = createListData();

		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onChanged()
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount)
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount)
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount)
			{
				dataSetChanged();
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
			{
				dataSetChanged();
			}
		});
	}

	/** 列表的初始数据（构造时调用一次），默认是空列表. */
	protected List<T> createListData()
	{
		return new ArrayList<T>();
	}

	/** 列表数据有变化（notify*方法被调用）后调用，默认什么也不做. */
	protected void dataSetChanged()
	{
	}

	public Activity getContext()
	{
		return context;
	}

	public List<T> getListData()
	{
		return listData;
	}

	public void setListData(List<T> listData)
	{
		this.listData = listData;
	}

	@Override
	public int getItemCount()
	{
		return listData == null ? 0 : listData.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if(onItemClickListener != null)
		{
			// The holder's current position, so a row moved since binding reports where it is now.
			holder.itemView.setOnClickListener(v -> {
				int pos = holder.getAdapterPosition();
				if(pos != RecyclerView.NO_POSITION)
					onItemClickListener.onItemClick(pos);
			});
		}
	}

	/** 行点击监听器. */
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}
}
