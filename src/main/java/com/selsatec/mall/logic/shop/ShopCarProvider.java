/*
 * The user's shopping cart. The chat server offers no goods (it has no mall service), so nothing
 * can be put into the cart and it always holds zero goods.
 */
package com.selsatec.mall.logic.shop;

public class ShopCarProvider
{
	/** @return 购物车中的商品总数量 */
	public int getGoodsCount()
	{
		return 0;
	}
}
