/*
 * Intents of the mall module's screens.
 */
package com.selsatec.mall;

import android.content.Context;
import android.content.Intent;

import com.selsatec.mall.logic.shop.ShopCarActivity;

public class IntentFactory
{
	/** 购物车界面. */
	public static Intent createShopCarActivityIntent(Context context)
	{
		return new Intent(context, ShopCarActivity.class);
	}
}
