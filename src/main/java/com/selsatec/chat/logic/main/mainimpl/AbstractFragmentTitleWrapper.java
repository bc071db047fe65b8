/*
 * Base for per-tab title bar setups on a shared ActivityRoot. The constructor caches the title
 * bar's three standard buttons. resetTitle returns the bar, the status bar and those buttons to a
 * blank white state. Each subclass's loadTitle calls resetTitle before wiring its own buttons, so
 * nothing from the previous tab's setup remains.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.CustomeTitleBar;
import com.selsatec.android.x.StatusBarUtils;
import com.selsatec.chat.R;

public abstract class AbstractFragmentTitleWrapper
{
	protected ActivityRoot parentActivity = null;
	
	/** 标题栏左边按钮 */
	protected Button leftGeneralBtn = null;
	protected Button rightGeneralBtn = null;
	protected Button leftBackBtn = null;
	
	/**
	 * Reads the title bar through parentActivity at construction, so the activity's custom title
	 * bar must already exist when a wrapper is created.
	 */
	public AbstractFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		this.parentActivity = parentActivity;
		
		this.leftBackBtn = getTitleBar().getLeftBackButton();
		this.leftGeneralBtn = getTitleBar().getLeftGeneralButton();
		this.rightGeneralBtn = getTitleBar().getRightGeneralButton();
	}
	
	public void resetTitle()
	{
		parentActivity.setTitle("");
		resetTitleBarColorToContentBg();
		resetStatusBarColorToContentBg();
		resetleftBackBtn();
		resetleftGeneralBtn();
		resetrightGeneralBtn();
	}
	
	protected void resetTitleBarColorToContentBg()
	{
		parentActivity.getCustomeTitleBar().setBackgroundAndBottomLine(R.color.common_widget_title_bg_white, R.color.common_widget_title_bottom_line_white);
	}
	
	protected void resetStatusBarColorToContentBg()
	{
		int backgroundColor = R.color.common_widget_title_bg_white;
		if(Build.VERSION.SDK_INT < 23) {//低于API 23的安卓版本，状态栏的文字就不好看清了，需要反色
			backgroundColor = R.color.colorPrimaryDark_lowerA6;
		}
		StatusBarUtils.setStatusBarColor(parentActivity, parentActivity.getResources().getColor(backgroundColor), true);
	}
	
	protected void resetleftBackBtn()
	{
		resetButton(leftBackBtn);
	}
	
	protected void resetleftGeneralBtn()
	{
		resetButton(leftGeneralBtn);
	}
	
	protected void resetrightGeneralBtn()
	{
		resetButton(rightGeneralBtn);
	}
	
	/**
	 * Clears the text and the click and touch listeners and hides the button, so a handler
	 * installed by another wrapper cannot fire on the shared button; null buttons are skipped.
	 */
	protected void resetButton(Button btn)
	{
		if(btn != null)
		{
			btn.setText("");
			btn.setOnClickListener(null);
			btn.setVisibility(View.GONE);
			btn.setOnTouchListener(null);
		}
	}
	
	protected CustomeTitleBar getTitleBar()
	{
		return parentActivity.getCustomeTitleBar();
	}
	
	public abstract void loadTitle();
}
