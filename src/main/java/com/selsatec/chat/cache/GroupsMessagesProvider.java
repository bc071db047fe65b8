/*
 * The group-chat counterpart of MessagesProvider: the same in-memory message lists and "sent but
 * not yet acknowledged" tracking, keyed by group id, stored in the groupchat_msg table. Group
 * messages are also known by their parent fingerprint (the sender's original fp, which every copy
 * delivered to the members shares), so quotes and revokes look messages up by it.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.sqlite.ChatGroupHistoryTable;
import com.selsatec.chat.sqlite.ChatHistoryTable;

public class GroupsMessagesProvider extends MessagesProvider
{
	@Override
	protected ChatHistoryTable getHistoryTable(Context context)
	{
		return ChatGroupHistoryTable.getInstance(context);
	}

	/**
	 * Finds a cached message of the group by its parent fingerprint.
	 *
	 * @return the message, or null when the group's list is not loaded or has no such message
	 */
	public Message findMessageByParentFingerPrint(String gid, String parentFingerPrint)
	{
		if (gid != null && parentFingerPrint != null)
		{
			ArrayListObservable<Message> groupMessages = allFriendsMessages.get(gid);
			if (groupMessages != null)
			{
				for (Message m : groupMessages.getDataList())
				{
					if (parentFingerPrint.equals(m.getFingerPrintOfParent()))
						return m;
				}
			}
		}
		return null;
	}
}
