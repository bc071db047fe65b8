/*
 * One gift of the server's catalogue (one row of 1012-21-24): its ident, name, price in points,
 * the name of its drawable (resolved through GiftsMeta.getGiftDrawableId) and the text sent along
 * with it. GiftInPackage adds the quantity the user holds.
 */
package com.selsatec.chat.logic.chat_friend.gift.model;

public class Gift
{
	private String gift_ident = null;
	private String gift_name = null;
	/** Points; rows carry it as text, which the setter parses (not a number: 0). */
	private int price = 0;
	private String is_valid = null;
	private String res_drawable_id = null;
	private String res_dialogue = null;

	public Gift()
	{
	}

	public String getGift_ident()
	{
		return gift_ident;
	}

	public void setGift_ident(String gift_ident)
	{
		this.gift_ident = gift_ident;
	}

	public String getGift_name()
	{
		return gift_name;
	}

	public void setGift_name(String gift_name)
	{
		this.gift_name = gift_name;
	}

	public int getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		try
		{
			this.price = Integer.parseInt(price.trim());
		}
		catch (Exception e)
		{
			this.price = 0;
		}
	}

	public String getIs_valid()
	{
		return is_valid;
	}

	public void setIs_valid(String is_valid)
	{
		this.is_valid = is_valid;
	}

	public String getRes_drawable_id()
	{
		return res_drawable_id;
	}

	public void setRes_drawable_id(String res_drawable_id)
	{
		this.res_drawable_id = res_drawable_id;
	}

	public String getRes_dialogue()
	{
		return res_dialogue;
	}

	public void setRes_dialogue(String res_dialogue)
	{
		this.res_dialogue = res_dialogue;
	}
}
