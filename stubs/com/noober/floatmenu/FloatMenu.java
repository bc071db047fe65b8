/*
 * Stand-in for the FloatMenu library (com.noober.floatmenu; the app uses a modified fork that no
 * registry serves): a small popup menu (a PopupWindow holding one row per item, icon left of the
 * text) shown either at a screen point, e.g. where a finger touched, or under a target view (e.g.
 * a title bar button), right-aligned with it. It is moved back inside the screen when it would
 * stick out. A tap on a row dismisses the menu and reports the row's index.
 */
package com.noober.floatmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu
{
	public interface OnItemClickListener
	{
		void onClick(View v, int position);
	}

	private final Activity activity;
	private final int menuWidthPx;
	private final List<MenuItem> items = new ArrayList<>();
	private OnItemClickListener onItemClickListener;
	private PopupWindow popup;
	private View targetView;

	/**
	 * @param menuWidthDp width of the menu in dp
	 */
	public FloatMenu(Activity activity, int menuWidthDp)
	{
		this(activity, null, menuWidthDp);
	}

	/**
	 * @param targetView the view show() opens the menu under (may be set later)
	 * @param menuWidthDp width of the menu in dp
	 */
	public FloatMenu(Activity activity, View targetView, int menuWidthDp)
	{
		this.activity = activity;
		this.targetView = targetView;
		this.menuWidthPx = dp(menuWidthDp);
	}

	public void setTargetView(View targetView)
	{
		this.targetView = targetView;
	}

	/** Shows the menu under the target view, right-aligned with it (centred when there is none). */
	public void show()
	{
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Point at = new Point((dm.widthPixels - menuWidthPx) / 2, dm.heightPixels / 3);
		if(targetView != null && targetView.isAttachedToWindow())
		{
			int[] loc = new int[2];
			targetView.getLocationOnScreen(loc);
			at.set(loc[0] + targetView.getWidth() - menuWidthPx, loc[1] + targetView.getHeight());
		}
		show(at);
	}

	public FloatMenu items(List<MenuItem> menuItems)
	{
		items.clear();
		items.addAll(menuItems);
		return this;
	}

	public void setOnItemClickListener(OnItemClickListener listener)
	{
		this.onItemClickListener = listener;
	}

	/** Shows the menu with its top-left corner at (or near) the given screen point. */
	public void show(Point at)
	{
		if(items.isEmpty() || activity.isFinishing())
			return;

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(6));
		bg.setStroke(Math.max(1, dp(1) / 2), Color.LTGRAY);
		list.setBackground(bg);
		list.setPadding(0, dp(4), 0, dp(4));

		for(int i = 0; i < items.size(); i++)
		{
			final int position = i;
			MenuItem mi = items.get(i);
			TextView row = new TextView(activity);
			row.setText(mi.getItem());
			row.setTextColor(Color.rgb(0x33, 0x33, 0x33));
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinHeight(dp(44));
			row.setPadding(dp(14), 0, dp(14), 0);
			if(mi.getItemResId() != 0)
			{
				row.setCompoundDrawablesWithIntrinsicBounds(mi.getItemResId(), 0, 0, 0);
				row.setCompoundDrawablePadding(dp(10));
			}
			TypedValue ripple = new TypedValue();
			if(activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true))
				row.setBackgroundResource(ripple.resourceId);
			row.setOnClickListener(v -> {
				dismiss();
				if(onItemClickListener != null)
					onItemClickListener.onClick(v, position);
			});
			list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		popup = new PopupWindow(list, menuWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setElevation(dp(6));

		// Keep the whole menu on screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(menuWidthPx, View.MeasureSpec.EXACTLY)
				, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int x = Math.max(0, Math.min(at.x, dm.widthPixels - menuWidthPx));
		int y = at.y + list.getMeasuredHeight() > dm.heightPixels ? at.y - list.getMeasuredHeight() : at.y;
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, Math.max(0, y));
	}

	public void dismiss()
	{
		if(popup != null && popup.isShowing())
			popup.dismiss();
		popup = null;
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
	}
}
