/*
 * Maps a chat message's type and direction to the ListView view type of its row, so that only rows
 * of the same layout are recycled into each other: types 0-9 get one view type per direction
 * (incoming 2n, outgoing 2n+1), system info (90) and revoked (91) one each, 22 in all. Unknown
 * types are not recycled.
 */
package com.selsatec.chat.logic.chat_root;

import android.widget.AdapterView;

class ChattingListItemTypeManager
{
	private static final int DIRECTED_TYPES = 10;
	private static final int VIEW_TYPE_SYSTEM_INFO = DIRECTED_TYPES * 2;
	private static final int VIEW_TYPE_REVOKED = VIEW_TYPE_SYSTEM_INFO + 1;

	private static final ChattingListItemTypeManager instance = new ChattingListItemTypeManager();

	static ChattingListItemTypeManager getInstance()
	{
		return instance;
	}

	int getItemViewType(int msgType, boolean isOutgoing)
	{
		if(msgType >= 0 && msgType < DIRECTED_TYPES)
			return msgType * 2 + (isOutgoing ? 1 : 0);
		if(msgType == 90)
			return VIEW_TYPE_SYSTEM_INFO;
		if(msgType == 91)
			return VIEW_TYPE_REVOKED;
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	int getViewTypeCount()
	{
		return VIEW_TYPE_REVOKED + 1;
	}
}
