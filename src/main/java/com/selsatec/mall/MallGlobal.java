/*
 * The mall module's entry point. The app's IM session (IMClientManager, a MyMallProvider) holds
 * the one MallGlobal; getMallProviderInstance finds it from any Context. A MallGlobal tells whether
 * a user is logged in for shopping, sends a logged-out user to log in, and owns the shopping cart.
 */
package com.selsatec.mall;

import android.app.Activity;
import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.mall.logic.shop.ShopCarProvider;

public abstract class MallGlobal
{
	/** 持有商城对象者. */
	public interface MyMallProvider
	{
		MallGlobal getRobotimeMall();
	}

	public static MyMallProvider getMallProviderInstance(Context context)
	{
		return MyApplication.getInstance(context).getIMClientManager();
	}

	/** @return true表示已有登录用户（可进入订单等需要登录的页面） */
	public abstract boolean isUserLogin();

	/** 未登录时的处理：引导用户去登录. */
	public abstract void processForUserUnLogin(Activity activity);

	public abstract ShopCarProvider getShopCarProvider();
}
