/*
 * The help screen ("Me" → Help): a scrollable text explaining how to use the app. Opened as a
 * tutorial (extra isJiaocheng) it is titled "Tutorial", otherwise "Help".
 */
package com.selsatec.chat.logic.more;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.IntentFactory;

public class HelpActivity extends ActivityRoot
{
	/** 是否作为使用教程打开 */
	private boolean isJiaocheng = false;

	@Override
	protected void initDataFromIntent()
	{
		isJiaocheng = (Boolean) IntentFactory.parseHelpActivityIntent(getIntent()).get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.main_help_titleBar;
		setContentView(R.layout.main_help);
		AboutActivity.setTitleBarColorToContentGrayBg(this, getCustomeTitleBar());
		setTitle(isJiaocheng ? R.string.main_help_title_tutorial : R.string.main_help_title);
	}
}
