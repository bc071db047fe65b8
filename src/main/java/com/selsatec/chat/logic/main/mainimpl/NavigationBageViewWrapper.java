/*
 * Builds the small badge view that shows a message count on the bottom navigation area. The
 * constructor inflates the badge layout once. Callers place getBadgeLayoutView() in their own view
 * tree and then call setNumber whenever the count changes. setNumber shows or hides the badge
 * depending on the text that ToolKits derives from the number.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;

/**
 * 提供UI中底部Navigation区域的badge功能 .<br>
 * 
 */
public class NavigationBageViewWrapper {
	/**
	 * Navigation上面的消息条数描述
	 */
	protected int mBadgeNumber;

	/**
	 * Navigation上面的消息条数描述UI
	 */
	private View mBadgeLayoutView = null;
	private TextView mBadgeNumView = null;

	/**
	 * 包装构造器。
	 * 
	 * @param context
	 * @param container
	 *            container <b><font color="red">请仔细留意</font></b>, 参看系统方法：
	 *            {@link LayoutInflater#inflate(int, ViewGroup, boolean)}
	 *            的API说明文档
	 */
	public NavigationBageViewWrapper(Context context, ViewGroup container) {
		// With attachToRoot false, container only supplies layout parameters: the badge is not
		// added to it, so the caller must add getBadgeLayoutView() itself.
		mBadgeLayoutView = LayoutInflater.from(context).inflate(R.layout.main_navigation_msg_num, container, false);
		mBadgeNumView = (TextView) mBadgeLayoutView.findViewById(R.id.tv_main_navigation_msg_count);
	}

	public View getBadgeLayoutView() {
		return mBadgeLayoutView;
	}

	/**
	 * 设置badgeView的显示内容。
	 * 
	 * @param badgeNumber
	 */
	public NavigationBageViewWrapper setNumber(int badgeNumber) {
		// The badge stays visible only when getBadgeViewString returns non-empty text; null or ""
		// hides it with GONE and clears the old text.
		mBadgeNumber = badgeNumber;
		String mBadgeText = ToolKits.getBadgeViewString(mBadgeNumber);
		if (mBadgeText != null && mBadgeText.length() > 0) {
			// 有内容就显示，没有就隐藏
			mBadgeLayoutView.setVisibility(View.VISIBLE);
			mBadgeNumView.setText(mBadgeText);
		} else {
			mBadgeLayoutView.setVisibility(View.GONE);
			mBadgeNumView.setText("");
		}

		mBadgeLayoutView.invalidate();

		// Returns this so calls can be chained.
		return this;
	}

	public int getNumber() {
		return mBadgeNumber;
	}
}
