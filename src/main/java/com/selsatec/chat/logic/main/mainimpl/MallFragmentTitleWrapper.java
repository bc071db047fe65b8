/*
 * Mall tab title. loadTitle resets the bar, adds a my orders button on the left and a shopping
 * cart button on the right, and inflates a count badge into the right button layout. The order
 * button opens OrderManageActivity only when the mall reports a logged in user; otherwise it hands
 * over to the mall's logged-out handling. refreshShopCarCountShow syncs the badge with the cart's
 * goods count, and clearShopCarCountView takes the badge out again.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.mall.IntentFactory;
import com.selsatec.mall.MallGlobal;
import com.selsatec.mall.logic.shop.OrderManageActivity;

/**
 * 商城界面 title 区域包装器类
 *
 */
public class MallFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	/** 标题栏右边按钮（购物车） */
	private Button shopCar = null;
	/** 标题栏左边侧按钮（我的订单） */
	private Button myOrder = null;
	/** 标题栏购物车标签：右上角数量标签布局根VIEW */
	private View shopCarCoutViewLayout = null;
	/** 标题栏购物车标签：右上角数量标签 */
	private TextView shopCarCountView = null;

	public MallFragmentTitleWrapper(ActivityRoot parentActivity)
	{
		super(parentActivity);
	}

	@Override
	public void loadTitle()
	{
		super.resetTitle();

		// 我的订单按钮
		myOrder = (Button) getTitleBar().getLeftGeneralButton(R.drawable.common_mall_shop_order_btn_selector);

		// 购物车按钮
		shopCar = (Button) getTitleBar().getRightGeneralButton(R.drawable.common_mall_shop_shopping_btn_selector);

		// 购物车标签：右上角数量标签
		ViewGroup titleRightButtonsLayout = (ViewGroup) getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		// Inflated with the parent for its layout params but not attached, then added explicitly.
		// Every loadTitle call adds another badge layout, and the field keeps only the newest.
		shopCarCoutViewLayout = LayoutInflater.from(parentActivity).inflate(R.layout.common_mall_main_fragment_shop_car_count,
				titleRightButtonsLayout, false);
		shopCarCountView = shopCarCoutViewLayout.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
		titleRightButtonsLayout.addView(shopCarCoutViewLayout);

		// 购物车按钮事件处理
		this.shopCar.setOnClickListener(v ->
				parentActivity.startActivity(IntentFactory.
						createShopCarActivityIntent(parentActivity)));

		// 我的订单按钮事件处理
		this.myOrder.setOnClickListener(v -> {
			// 如果未登录，则先进行程序的登陆
			if (!MallGlobal.getMallProviderInstance(
					parentActivity).getRobotimeMall().isUserLogin()) {
				// 此方法内部已实现未登录状态下的逻辑处理
				MallGlobal.getMallProviderInstance(parentActivity).getRobotimeMall()
						.processForUserUnLogin(parentActivity);
			}
			else
			{
				// 已登陆，进到【我的订单管理】界面
				parentActivity.startActivity(new Intent(parentActivity, OrderManageActivity.class));
			}
		});

		this.refreshShopCarCountShow();
	}

	public void clearShopCarCountView()
	{
		// Removes only the layout the field refers to, and does nothing when loadTitle has not run
		// yet.
		ViewGroup titleRightButtonsLayout = (ViewGroup) getTitleBar().findViewById(R.id.widget_title_rightBtnLayout);
		if(shopCarCoutViewLayout != null)
			titleRightButtonsLayout.removeView(shopCarCoutViewLayout);
	}

	/**
	 * 刷新购物车标签上的购物车数量的显示.
	 */
	public void refreshShopCarCountShow()
	{
		// 获得购物车中的商品总数量
		int shopCarCount = MallGlobal.getMallProviderInstance(parentActivity).getRobotimeMall().getShopCarProvider().getGoodsCount();

		// 如果购物车内商品总数量为0，则隐藏标签
		if(shopCarCount == 0)
		{
			// The badge view exists only after loadTitle, so a refresh before then only reads the
			// count. For example, a count of 0 hides the badge and a count of 3 shows it with the
			// text "3".
			if(shopCarCountView != null)
			{
				shopCarCountView.setVisibility(View.GONE);
			}
		}
		// 否则显示购物车内的商品总数量
		else
		{
			if(shopCarCountView != null)
			{
				shopCarCountView.setVisibility(View.VISIBLE);
				shopCarCountView.setText(shopCarCount+"");
			}
		}
	}
}
