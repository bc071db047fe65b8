/*
 * Holder of the footer row of the contact list (layout contact_item_footer) that tells how many
 * friends the list holds.
 */
package com.selsatec.chat.logic.contact.viewholder.foot;

import android.view.View;
import android.widget.TextView;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.model.FooterItemValue;

public class FriendCountItemViewHolder extends FooterItemViewHolder
{
	private final TextView viewCount;

	public FriendCountItemViewHolder(View itemView)
	{
		super(itemView);
		viewCount = itemView.findViewById(R.id.contact_item_footer_countView);
	}

	@Override
	public void bind(FooterItemValue itemValue, int friendCount)
	{
		viewCount.setText(itemView.getContext().getResources().getQuantityString(R.plurals.contact_item_footer_friend_count, friendCount, friendCount));
	}
}
