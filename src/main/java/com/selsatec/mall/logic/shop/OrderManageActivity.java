/*
 * "My orders" screen of the mall (opened from the mall tab's order button when a user is logged
 * in). No order can be placed (the server has no mall service), so it shows the empty order list.
 */
package com.selsatec.mall.logic.shop;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;

public class OrderManageActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.mall_order_manage_titleBar;
		setContentView(R.layout.mall_order_manage_activity);
		setTitle("My orders");
	}
}
