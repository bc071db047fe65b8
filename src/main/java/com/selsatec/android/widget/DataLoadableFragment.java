/*
 * Base fragment that inflates a shared frame, fills its two ViewStubs with a loading layout and a
 * content layout supplied by the subclass, and switches between them. The content starts hidden so
 * the loading view shows first; subclasses call showContent when their data is ready and
 * showLoading to switch back.
 */
package com.selsatec.android.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.selsatec.chat.R;

/**
 * 一个带数据加载功能的Fragment基类.
 * 
 */
public abstract class DataLoadableFragment extends BaseFragment
{
	/** 正在加载视图 */
	protected View loadingView = null;
	/** 具体内容视图 */
	protected View contentView = null;

	
	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.common_fragment_loading_layout, container, false);
		ViewStub loadingViewStub = (ViewStub)view.findViewById(R.id.loadingViewStub);
		ViewStub contentViewStub = (ViewStub)view.findViewById(R.id.contentViewStub);
		// Each stub's layout must be set before inflate, which replaces the stub with that layout
		// and returns the new view.
		loadingViewStub.setLayoutResource(loadingLayout());
		loadingView = loadingViewStub.inflate();
		contentViewStub.setLayoutResource(contentLayout());
		contentView = contentViewStub.inflate();
		contentView.setVisibility(View.GONE);
		return view;
	}

	protected int loadingLayout()
	{
		return R.layout.common_fragment_loading_progress;// default
	}
	
	protected abstract int contentLayout();
	
	/**
	 * 显示实际内容视图：隐藏loading视图.
	 */
	protected void showContent()
	{
		// Returns early when the content is already visible; both toggles rely on initViews having
		// set loadingView and contentView.
		if (contentView.getVisibility() == View.VISIBLE)
			return;
		loadingView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示loading视图：隐藏实际内容视图.
	 */
	protected void showLoading()
	{
		if (loadingView.getVisibility() == View.VISIBLE)
			return;
		loadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
	}
}
