/*
 * Base of the holders of the fixed header rows of the contact list. FriendListAdapter creates each
 * subclass reflectively through its (View) constructor from the class and layout registered with
 * addHeaderViewHolder, and calls bind with that header's current value on every bind.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.logic.contact.model.HeaderItemValue;

public abstract class HeaderItemViewHolder extends RecyclerView.ViewHolder
{
	public HeaderItemViewHolder(View itemView)
	{
		super(itemView);
	}

	/**
	 * Shows the header's data. Rows whose layout is all they show (add friend, my groups) keep this
	 * default, which leaves the row as inflated.
	 */
	public void bind(HeaderItemValue itemValue)
	{
	}
}
