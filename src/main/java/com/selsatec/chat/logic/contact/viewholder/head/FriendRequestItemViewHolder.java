/*
 * Holder of the "new friends" header row of the contact list (layout contact_item_header_friendreq):
 * shows the number of unread friend requests as a badge, hidden when there are none.
 */
package com.selsatec.chat.logic.contact.viewholder.head;

import android.view.View;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.model.FriendRequestHeaderItemValue;
import com.selsatec.chat.logic.contact.model.HeaderItemValue;

public class FriendRequestItemViewHolder extends HeaderItemViewHolder
{
	private final TextView viewUnreadCount;

	public FriendRequestItemViewHolder(View itemView)
	{
		super(itemView);
		viewUnreadCount = itemView.findViewById(R.id.contact_item_header_friendreq_unreadView);
	}

	@Override
	public void bind(HeaderItemValue itemValue)
	{
		int unread = (itemValue instanceof FriendRequestHeaderItemValue) ? ((FriendRequestHeaderItemValue)itemValue).getUnreadCount() : 0;
		if(unread > 0)
		{
			viewUnreadCount.setText(ToolKits.getBadgeViewString(unread));
			viewUnreadCount.setVisibility(View.VISIBLE);
		}
		else
			viewUnreadCount.setVisibility(View.GONE);
	}
}
