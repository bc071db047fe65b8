/*
 * The "new messages" balloon of a chat screen: a small rounded bubble near the top right of the
 * screen counting messages that arrived while the user was reading older ones. It is added over
 * the activity's content when the wrapper is built (so every chat layout gets it), stays hidden
 * while the count is 0, and a tap hands over to fireOnClickBallon (the chat screen scrolls to the
 * newest message, which then resets the count).
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class UnreadMessageBallonWrapper2
{
	private final Activity parentActivity;
	private final TextView ballonView;
	private int unreadCount = 0;

	public UnreadMessageBallonWrapper2(Activity parentActivity)
	{
		this.parentActivity = parentActivity;

		ballonView = new TextView(parentActivity);
		ballonView.setTextColor(Color.WHITE);
		ballonView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		ballonView.setGravity(Gravity.CENTER);
		ballonView.setPadding(dp(12), dp(5), dp(12), dp(5));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.argb(0xE6, 0x2E, 0x8B, 0xE6));
		bg.setCornerRadius(dp(16));
		ballonView.setBackground(bg);
		ballonView.setElevation(dp(3));
		ballonView.setVisibility(View.GONE);
		ballonView.setOnClickListener(v -> fireOnClickBallon());

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
				, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
		lp.topMargin = dp(80);
		lp.rightMargin = dp(12);
		((ViewGroup) parentActivity.findViewById(android.R.id.content)).addView(ballonView, lp);
	}

	/** Called when the user taps the balloon. */
	public abstract void fireOnClickBallon();

	public void addUnreadCount(int count)
	{
		unreadCount += count;
		refresh();
	}

	public void resetUnreadCount()
	{
		unreadCount = 0;
		refresh();
	}

	private void refresh()
	{
		if(unreadCount > 0)
		{
			ballonView.setText("\u2193 " + (unreadCount > 99 ? "99+" : String.valueOf(unreadCount)) + " new");
			ballonView.setVisibility(View.VISIBLE);
			ballonView.bringToFront();
		}
		else
			ballonView.setVisibility(View.GONE);
	}

	private int dp(float v)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, parentActivity.getResources().getDisplayMetrics());
	}
}
