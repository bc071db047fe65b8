/*
 * A view pager with a row of page indicators: inflates the given layout, finds its
 * androidx ViewPager (viewPagerId) and the indicator container (indicatorContainerId). putDatas
 * shows the given page views and indicator views; the indicator of the current page is marked
 * selected. Calling putDatas again replaces both.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class SimpleViewPager extends FrameLayout
{
	private final ViewGroup indicatorContainer;
	private final ViewPager viewPager;
	/**
	 * Starts empty, so a page-change before the first putDatas marks no indicator.
	 */
	private ArrayList<PaggerIndicator> indicators = new ArrayList<PaggerIndicator>();

	public SimpleViewPager(Context context, int layoutResId, int indicatorContainerId, int viewPagerId)
	{
		super(context);
		LayoutInflater.from(context).inflate(layoutResId, this, true);
		indicatorContainer = findViewById(indicatorContainerId);
		viewPager = findViewById(viewPagerId);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				selectIndicator(position);
			}
		});
	}

	/**
	 * 设置页面及其指示器（指示器须是View）.
	 */
	public void putDatas(final ArrayList<View> pages, ArrayList<PaggerIndicator> pageIndicators)
	{
		// The caller's list is kept, and later page changes update it in place.
		this.indicators = pageIndicators;
		indicatorContainer.removeAllViews();
		for(PaggerIndicator pi : pageIndicators)
			indicatorContainer.addView((View) pi);

		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount()
			{
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page view is its own key object, as instantiateItem returns the page
				// itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				View page = pages.get(position);
				// The page is added to the pager here and taken out again in destroyItem, so it
				// must not already have a parent.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		// The first indicator is marked directly here rather than through the page-change
		// listener, so it is marked even if no page change is reported.
		viewPager.setCurrentItem(0);
		selectIndicator(0);
	}

	private void selectIndicator(int position)
	{
		// Exactly one indicator is marked selected; a position past the end of the indicator list
		// marks none.
		for(int i = 0; i < indicators.size(); i++)
			indicators.get(i).setIndicatorSelected(i == position);
	}

	/** 页面指示器. */
	public interface PaggerIndicator
	{
		/**
		 * Called with true for the current page and false for every other one.
		 */
		void setIndicatorSelected(boolean selected);
	}

	/** 用图片表示的页面指示器（子类决定选中与否时显示的图片）. */
	public static abstract class DefaultPaggerIndicatorImageView extends ImageView implements PaggerIndicator
	{
		/**
		 * Subclasses supply only the images for the selected and unselected states in
		 * setIndicatorSelected.
		 */
		public DefaultPaggerIndicatorImageView(Context context)
		{
			super(context);
		}
	}
}
