/*
 * Stand-in for the FloatMenu library (com.noober.floatmenu; the app uses a modified fork that no
 * registry serves): one entry of a float menu, its text, icon and the action id the app switches
 * on.
 */
package com.noober.floatmenu;

public class MenuItem
{
	private String item;
	private int itemResId = 0;
	private int itemActionId = -1;

	public MenuItem setItem(String item)
	{
		this.item = item;
		return this;
	}

	public String getItem()
	{
		return item;
	}

	public MenuItem setItemResId(int itemResId)
	{
		this.itemResId = itemResId;
		return this;
	}

	public int getItemResId()
	{
		return itemResId;
	}

	public MenuItem setItemActionId(int itemActionId)
	{
		this.itemActionId = itemActionId;
		return this;
	}

	public int getItemActionId()
	{
		return itemActionId;
	}
}
