/*
 * Hosts the "My" page as a top-level screen. It shows a title bar without a back button and goes
 * home on Back. It puts MyFragment into contentLayout and then loads the gray title through
 * MyFragmentTitleWrapper.
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.mainimpl.MyFragmentTitleWrapper;

public class MyActivity extends ActivityRoot
{
	private MyFragment fragment = null;
	private MyFragmentTitleWrapper fragmentTitleWrapper = null;
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Set before the content view and before getCustomeTitleBar() is used below.
		customeTitleBarResId = R.id.main_my_titleBar;
		setContentView(R.layout.main_my_activity);
		this.setTitle(R.string.portal_activity_more);
		goHomeOnBackPressed = true;
		getCustomeTitleBar().setLeftBackButtonVisible(false);

		fragment = new MyFragment();
		// commit() schedules the transaction, so the fragment's views appear later; replace also
		// drops any fragment already in contentLayout.
		getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();

		fragmentTitleWrapper = new MyFragmentTitleWrapper(this);
		fragmentTitleWrapper.loadTitle();
	}
}
