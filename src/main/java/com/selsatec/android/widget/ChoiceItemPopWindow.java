/*
 * Bottom pop-up menu built from a layout: the subclass wires its buttons in
 * initContentViewComponents (mItemsOnClick, the listener given to the constructor, is already set
 * then). It spans the screen width, takes focus, and closes on back, on a tap outside the window
 * or on a tap above the layout's inner pop layout (popLayoutId). showAtLocationA15 shows it at the
 * bottom of the parent's window, above the navigation bar when the app draws edge to edge
 * (Android 15).
 */
package com.selsatec.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupWindow;

public abstract class ChoiceItemPopWindow extends PopupWindow
{
	/** 菜单项点击监听器（构造时传入） */
	protected View.OnClickListener mItemsOnClick;
	private final View mMenuView;

	@SuppressLint("ClickableViewAccessibility")
	public ChoiceItemPopWindow(Activity context, View.OnClickListener itemsOnClick, int layoutResId, int popLayoutId)
	{
		super(context);
		this.mItemsOnClick = itemsOnClick;
		mMenuView = LayoutInflater.from(context).inflate(layoutResId, null);
		initContentViewComponents(mMenuView);

		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));

		// A tap on the menu view above the pop layout counts as outside the menu.
		mMenuView.setOnTouchListener((v, event) -> {
			View popLayout = mMenuView.findViewById(popLayoutId);
			if(event.getAction() == MotionEvent.ACTION_UP && popLayout != null && event.getY() < popLayout.getTop())
				dismiss();
			return false;
		});
	}

	/**
	 * 初始化菜单中的控件（设置按钮的监听器等）.
	 *
	 * @param menuView 由布局生成的菜单view
	 */
	protected abstract void initContentViewComponents(View menuView);

	/** "取消"按钮用的监听器：关闭菜单. */
	protected View.OnClickListener createCancelClickListener()
	{
		return v -> dismiss();
	}

	/**
	 * 在parent所在窗口的底部显示菜单.
	 */
	public void showAtLocationA15(View parent)
	{
		int bottomOffset = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			WindowInsets insets = parent.getRootWindowInsets();
			if(insets != null)
				bottomOffset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
		}
		showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, bottomOffset);
	}
}
