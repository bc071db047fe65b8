/*
 * Holder of the "my groups" header row of the contact list (layout contact_item_header_groups); the
 * row shows only its icon and label, a tap opens the group list.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;

public class GroupItemViewHolder extends HeaderItemViewHolder
{
	public GroupItemViewHolder(View itemView)
	{
		super(itemView);
	}
}
