/*
 * Discover tab title: the alarms title without the all-read button. The title and status bars are
 * recoloured gray after super.loadTitle, so the gray replaces the white set by resetTitle.
 */
package com.selsatec.chat.logic.main.mainimpl;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.logic.more.AboutActivity;

/**
 * “发现”界面标题区域包装器类
 *
 */
public class DiscoverFragmentTitleWrapper extends AlarmsFragmentTitleWrapper
{
	public DiscoverFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		// 不显示“全部已读”按钮
		super(parentActivity, false);
	}

	@Override
	public void loadTitle()
	{
		super.loadTitle();
		
		AboutActivity.setTitleBarColorToContentGrayBg(this.parentActivity, getTitleBar());
		AboutActivity.setStatusBarColorToContentGrayBg(this.parentActivity);
	}
}
