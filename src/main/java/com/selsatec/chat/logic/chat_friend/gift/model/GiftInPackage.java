/*
 * A gift as held in the user's package: a Gift plus a count, with a factory that copies a
 * catalogue Gift into it.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

/**
 * 包袱中的一个礼物对象。
 * <p>
 *
 */
public class GiftInPackage extends Gift
{
	/**本颗指定礼物的数量。*/
	private int quantity = 0;

	public GiftInPackage()
	{
	}
	
	/** getter for quantity. */
	public int getQuantity()
	{
		return quantity;
	}

	/** setter for quantity. */
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
	
	/**
	 * 由一个普通{@link Gift}来创建一个{@link GiftInPackage}。
	 * 
	 * @param g 源礼物对象
	 */
	public static GiftInPackage cloneFromGift(Gift g)
	{
		GiftInPackage gip = new GiftInPackage();
		gip.setGift_ident(g.getGift_ident());
		gip.setGift_name(g.getGift_name());
		gip.setIs_valid(g.getIs_valid());
		gip.setPrice(String.valueOf(g.getPrice()));
		// Starts at zero; receivedNewGift in GiftInPackageMeta sets it to 1 right after cloning.
		gip.setQuantity(0);
		gip.setRes_drawable_id(g.getRes_drawable_id());
		return gip;
	}
}
