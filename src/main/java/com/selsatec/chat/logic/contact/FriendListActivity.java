/*
 * Hosts the friend list as a standalone screen. initViews sets up the custom title bar without a
 * back button, embeds a FriendListFragment with its letter index bar, and attaches a title wrapper
 * to that fragment.
 */
package com.selsatec.chat.logic.contact;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.mainimpl.FriendListFragmentTitleWrapper;

/**
 * @描述 好友列表界面
 */
public class FriendListActivity extends ActivityRoot
{
	private FriendListFragmentTitleWrapper fragmentTitleWrapper = null;
	private FriendListFragment fragment = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.contact_list_activity_titleBar;

		this.setContentView(R.layout.contact_list_activity);
		// -----------------自定义标题栏：开始-----------------
		this.setTitle(R.string.portal_activity_partner);
		// --- 按返回键回到导航界面
		this.goHomeOnBackPressed = true;
		// --- 隐藏左侧返回按钮
		this.getCustomeTitleBar().setLeftBackButtonVisible(false);
		// -----------------自定义标题栏：结束-----------------

		fragment =  new FriendListFragment().showLetterIndexBar(true);
		// commit() only schedules the transaction, so the wrapper below is created and loads its
		// title before the fragment has actually been attached.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

		// The wrapper is given the same fragment instance that was just committed.
		fragmentTitleWrapper = new FriendListFragmentTitleWrapper(this, fragment);
		fragmentTitleWrapper.loadTitle();
	}
}
