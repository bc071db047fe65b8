/*
 * The app's mall: the mall user is the chat user, so a user is logged in while the IM session has
 * a local user, and a logged-out user is sent to the login screen. The chat server has no mall
 * service behind the given REST URL, so the shopping cart stays empty and no order is ever paid.
 */
package com.selsatec.mall;

import android.app.Activity;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.mall.logic.shop.ShopCarProvider;

public class MallGlobalImpl extends MallGlobal
{
	/** REST入口地址（商城请求将发往此处；当前服务端没有商城业务） */
	private final String httpCommonControllerUrl;
	private final ShopCarProvider shopCarProvider = new ShopCarProvider();

	public MallGlobalImpl(String httpCommonControllerUrl)
	{
		this.httpCommonControllerUrl = httpCommonControllerUrl;
	}

	@Override
	public boolean isUserLogin()
	{
		return MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null;
	}

	@Override
	public void processForUserUnLogin(Activity activity)
	{
		activity.startActivity(IntentFactory.createLoginIntent(activity));
	}

	@Override
	public ShopCarProvider getShopCarProvider()
	{
		return shopCarProvider;
	}
}
