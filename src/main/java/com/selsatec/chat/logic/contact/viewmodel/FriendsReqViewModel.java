/*
 * Mirrors the number of unread received friend requests ("new friends" badge) kept by the
 * friend-request provider. Shared at activity scope by the contact list (header badge) and the
 * messages title ("all read"). Every change of the provider's count (new request, offline requests
 * loaded, cleared) is posted to the unread-count LiveData; reloadUnreadCountData posts the current
 * count on demand.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendsReqProvider;

import java.util.Observer;

public class FriendsReqViewModel extends ViewModel
{
	private final MutableLiveData<Integer> unreadCountChangedLiveData = new MutableLiveData<>();
	private final Observer unreadCountObserver = (o, arg) -> reloadUnreadCountData();

	public FriendsReqViewModel()
	{
		provider().addUnreadCountObserver(unreadCountObserver);
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();
		provider().removeUnreadCountObserver(unreadCountObserver);
	}

	private static FriendsReqProvider provider()
	{
		return MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider();
	}

	public void reloadUnreadCountData()
	{
		unreadCountChangedLiveData.postValue(getUnreadCount());
	}

	public LiveData<Integer> getUnreadCountChangedLiveData()
	{
		return unreadCountChangedLiveData;
	}

	public int getUnreadCount()
	{
		return provider().getUnreadCount();
	}

	/** Marks every received request as read: the count drops to 0 and observers are told. */
	public void clearUnreadCountData()
	{
		provider().setUnreadCount(0, true);
	}
}
