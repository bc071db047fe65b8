/*
 * Gives the "My" screen's title bar the superclass title setup, then repaints the title bar and
 * status bar in the same gray as the content area.
 */
package com.selsatec.chat.logic.main.mainimpl;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.logic.more.AboutActivity;

/**
 * “我的”界面顶部标题栏的封装，标题栏和状态栏使用与内容区一致的灰色背景。
 */
public class MyFragmentTitleWrapper extends com.selsatec.chat.logic.main.mainimpl.AlarmsFragmentTitleWrapper 
{
	public MyFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		super(parentActivity, false);
	}

	@Override
	public void loadTitle()
	{
		// The superclass sets up the title first, so the gray title-bar and status-bar colors
		// below are applied last.
		super.loadTitle();
		AboutActivity.setTitleBarColorToContentGrayBg(parentActivity, parentActivity.getCustomeTitleBar());
		AboutActivity.setStatusBarColorToContentGrayBg(parentActivity);
	}
}
