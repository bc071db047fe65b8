/*
 * Holder of the "add friend" header row of the contact list (layout contact_item_header_addfriend);
 * the row shows only its icon and label, a tap opens the find-friend screen.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

public class AddFriendItemViewHolder extends HeaderItemViewHolder
{
	public AddFriendItemViewHolder(View itemView)
	{
		super(itemView);
	}
}
