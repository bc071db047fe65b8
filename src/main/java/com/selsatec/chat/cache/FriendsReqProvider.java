/*
 * Count of friend requests the user has not read yet (the "new friends" badge). It is set from the
 * offline requests fetched after login and goes up by one per request pushed while online;
 * observers (the badge views' models) are told the new count, as an Integer, when a change asks
 * for it.
 */
package com.selsatec.chat.cache;

import com.selsatec.android.Observers;

import java.util.Observer;

public class FriendsReqProvider
{
	private int unreadCount = 0;

	private final Observers unreadCountObservers = new Observers();

	/** Unread friend requests. */
	public int getUnreadCount()
	{
		return unreadCount;
	}

	/**
	 * @param notify true to tell the observers
	 */
	public void setUnreadCount(int unreadCount, boolean notify)
	{
		this.unreadCount = Math.max(0, unreadCount);
		if (notify)
			unreadCountObservers.notifyAll(this.unreadCount);
	}

	/** One more unread request. */
	public void incrementUnreadCount(boolean notify)
	{
		setUnreadCount(unreadCount + 1, notify);
	}

	/** Adds an observer of the unread count (update gets the new count as an Integer). */
	public void addUnreadCountObserver(Observer o)
	{
		unreadCountObservers.add(o);
	}

	public void removeUnreadCountObserver(Observer o)
	{
		unreadCountObservers.remove(o);
	}
}
