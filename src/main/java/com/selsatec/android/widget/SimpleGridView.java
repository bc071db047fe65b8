/*
 * One page of icon+label items: inflates the given layout, finds its GridView and fills it with
 * the DefaultElementDTOs (each row from itemLayoutRes: a TextView for the name, an ImageView for
 * the icon). Tapping an item runs its DefaultItemAction with the item's DTO.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleGridView extends FrameLayout
{
	private final GridView gridview;

	/**
	 * The adapter and the click listener read the given list directly, so items and indexes are
	 * shared with the caller.
	 */
	public SimpleGridView(Activity context, int layoutResId, int gridViewId, final int itemLayoutResId
			, final int itemTextId, final int itemImageId, final ArrayList<DefaultElementDTO> items)
	{
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutResId, this, true);
		gridview = findViewById(gridViewId);
		gridview.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return items.size();
			}

			@Override
			public Object getItem(int position)
			{
				return items.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if(convertView == null)
					convertView = inflater.inflate(itemLayoutResId, parent, false);
				DefaultElementDTO dto = items.get(position);
				((TextView) convertView.findViewById(itemTextId)).setText(dto.name);
				((ImageView) convertView.findViewById(itemImageId)).setImageDrawable(dto.image);
				return convertView;
			}
		});
		gridview.setOnItemClickListener((parent, view, position, id) -> {
			DefaultElementDTO dto = items.get(position);
			// Items without an action are shown but do nothing when tapped.
			if(dto.action != null)
				dto.action.actionPerformed(dto);
		});
	}

	public GridView getGridview()
	{
		return gridview;
	}

	/** 一个格子的数据：点击动作、名称和图标. */
	public static class DefaultElementDTO
	{
		/**
		 * Private, but read by the outer class's adapter and click listener, which Java allows for
		 * nested classes.
		 */
		private final DefaultItemAction action;
		private final String name;
		private final Drawable image;

		public DefaultElementDTO(DefaultItemAction action, String name, Drawable image)
		{
			this.action = action;
			this.name = name;
			this.image = image;
		}
	}

	/** 格子的点击动作，带一个动作id. */
	public static class DefaultItemAction extends Action
	{
		/**
		 * Lets subclasses tell grid actions apart when actionPerformed runs.
		 */
		protected final int actionId;

		public DefaultItemAction(int actionId)
		{
			this.actionId = actionId;
		}
	}
}
