/*
 * Base for a gift panel tied to a parent Activity. It starts separate loads of the gift catalogue,
 * the user's package contents and the user's score, and hands each result to an abstract callback
 * that a subclass implements. The Activity is kept in one field and given to every load task as
 * its context. Subclasses also supply view lookup, closing and resume/pause handling, and can hook
 * into checkbox toggles that show or hide a bound view.
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;

import java.util.Observable;
import java.util.Observer;

public abstract class GiftsToolsUIWraperRoot
{
	/**
	 * Set once by the constructor and passed to every GiftsProvider task built below.
	 */
	private Activity parentActivity = null;

	/**
	 * 构造器。
	 */
	public GiftsToolsUIWraperRoot(Activity _parentActivity)
	{
		this.parentActivity = _parentActivity;
	}

	/**
	 * 父Activity的onResume()之后触发的回调。
	 * 
	 */
	abstract public void onParentResume();

	/**
	 * 父Activity的onPause()之后触发的回调。
	 * 
	 */
	abstract public void onParentPause();

	/**
	 * 创建CheckBox按钮的 {@link android.widget.CompoundButton.OnCheckedChangeListener}处理器。
	 * 
	 * @param bindedView -- 要Visible控制的目标View。
	 * @return CompoundButton.OnCheckedChangeListener对像
	 */
	protected CompoundButton.OnCheckedChangeListener createOnCheckedChangeListener(final View bindedView)
	{
		// Each call returns a new listener that captures bindedView, so one checkbox drives one
		// view. Checked shows the view; unchecked uses GONE, so the view also gives up its layout
		// space.
		return new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean selected)
			{
				if (selected)
				{
					bindedView.setVisibility(View.VISIBLE);
				}
				else
				{
					bindedView.setVisibility(View.GONE);
				}
				// Runs after the visibility change, so an override sees the view already shown or
				// hidden.
				afterOnCheckedChange(bindedView, selected);
			}
		};
	};

	/** 做CheckBox按钮OnCheckedChanged后的处理 
	 * @param selected */
	protected void afterOnCheckedChange(View bindedView, boolean selected)
	{
		
	}

	/**
	 * 异步加载全部数据（具体见{@link #loadGiftsMetaDataAsync(GiftsMeta)}，{@link #loadGiftInPackageMetaDataAsync(GiftInPackageMeta)
	 * }和 {@link #loadScoreDataAsync()}）。
	 * @param giftsMeta 
	 * @param giftInPackageMeta 
	 */
	public void loadAllDataAsync(GiftsMeta giftsMeta, GiftInPackageMeta giftInPackageMeta)
	{
		// The three loads start one after another and nothing here waits on any of them, so their
		// callbacks may arrive in any order. A null meta argument skips only that load; the score
		// load always runs.
		loadGiftsMetaDataAsync(giftsMeta);
		loadGiftInPackageMetaDataAsync(giftInPackageMeta);
		loadScoreDataAsync();
	}

	public void loadGiftsMetaDataAsync(final GiftsMeta giftsMeta)
	{
		if(giftsMeta != null)
		{
			GiftsProvider.LoadGiftsMetaAsyncTask get = new GiftsProvider.LoadGiftsMetaAsyncTask(parentActivity);
			get.execute(giftsMeta, new Observer()
			{
				@Override
				public void update(Observable target, Object gms)
				{
					onGiftsMetaLoaded((GiftsMeta) gms);
				}
			});
		}
	}

	/** 子类实现此方法以完成加载完数据后的回调。
	 */
	abstract protected void onGiftsMetaLoaded(GiftsMeta gms);
	
	public void loadGiftInPackageMetaDataAsync(final GiftInPackageMeta giftInPackageMeta)
	{
		if(giftInPackageMeta != null)
		{
			GiftsProvider.LoadGiftInPackageMetaAsyncTask get = new GiftsProvider.LoadGiftInPackageMetaAsyncTask(parentActivity);
			get.execute(giftInPackageMeta, new Observer()
			{
				@Override
				public void update(Observable target, Object gims)
				{
					onGiftInPackageMetaLoaded((GiftInPackageMeta) gims);
				}
			});
		}
	}
	
	/** 子类实现此方法以完成加载完数据后的回调。
	 */
	abstract protected void onGiftInPackageMetaLoaded(GiftInPackageMeta gims);

	public void loadScoreDataAsync()
	{
		GiftsProvider.QueryScoreAsyncTask get = new GiftsProvider.QueryScoreAsyncTask(parentActivity, new Observer()
		{
			@Override
			public void update(Observable target, Object score)
			{
				// The task must deliver an Integer here, because it is unboxed before reaching
				// onScoreLoaded.
				onScoreLoaded(((Integer) score).intValue());
			}
		});
		get.execute();
	}

	/** 子类实现此方法以完成加载完数据后的回调。
	 */
	abstract protected void onScoreLoaded(int score);

	/** 获得indentifyID所指定的View。<br>
	 * 框架的开发调用方只要继承自此类，并实现此 方法即可，否则不可正确工作。
	 * @param indentifyID
	 * @return
	 */
	abstract protected View findViewById(int indentifyID);

	//# 关闭页面
	abstract protected void closeUI();
	
}
