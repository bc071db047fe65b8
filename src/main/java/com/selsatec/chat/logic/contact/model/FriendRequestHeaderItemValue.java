/*
 * Data of the "new friends" header row of the contact list: how many received friend requests are
 * still unread (shown as a badge).
 */
package com.selsatec.chat.logic.contact.model;

public class FriendRequestHeaderItemValue extends HeaderItemValue
{
	private final int unreadCount;

	public FriendRequestHeaderItemValue(int unreadCount)
	{
		this.unreadCount = unreadCount;
	}

	public int getUnreadCount()
	{
		return unreadCount;
	}
}
