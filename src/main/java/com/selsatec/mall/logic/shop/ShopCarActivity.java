/*
 * Shopping cart screen (opened from the mall tab's cart button). The cart can't hold goods (the
 * server has no mall service), so it shows the cart's empty state with the current goods count.
 */
package com.selsatec.mall.logic.shop;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.mall.MallGlobal;

public class ShopCarActivity extends ActivityRoot
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.mall_shop_car_titleBar;
		setContentView(R.layout.mall_shop_car_activity);
		setTitle("Shopping cart");

		int count = MallGlobal.getMallProviderInstance(this).getRobotimeMall().getShopCarProvider().getGoodsCount();
		findViewById(R.id.mall_shop_car_emptyView).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}
}
