/*
 * Base of the holders of the footer rows of the contact list (below the friends). FriendListAdapter
 * creates each subclass reflectively through its (View) constructor from the class and layout
 * registered with addFooterViewHolder, and binds it with its value and the current friend count.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.model.FooterItemValue;

public abstract class FooterItemViewHolder extends RecyclerView.ViewHolder
{
	public FooterItemViewHolder(View itemView)
	{
		super(itemView);
	}

	public abstract void bind(FooterItemValue itemValue, int friendCount);
}
