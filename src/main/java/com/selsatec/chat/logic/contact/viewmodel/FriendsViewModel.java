/*
 * Supplies the contact list to the UI. reloadFriendsData copies the roster held by the friends-list
 * provider and, on a background thread, turns it into the sorted, letter-grouped FriendItemValue
 * list and posts it to the reload LiveData. While it lives it also watches the provider's roster:
 * every change is posted to the changed LiveData (visible rows redraw) and the list is rebuilt, so
 * added or removed friends show at once. A friend's online state changes no roster entry, so it also
 * watches UserEntity's live-status notices and posts the friend's uid to the changed LiveData. It
 * stops watching both in onCleared.
 */
package com.selsatec.chat.logic.contact.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.contact.model.FriendItemValue;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class FriendsViewModel extends ViewModel
{
	private final MutableLiveData<List<FriendItemValue>> friendsDataReloadLiveData = new MutableLiveData<>();
	private final MutableLiveData<Object> friendsDataChangedLiveData = new MutableLiveData<>();
	/** Roster changes: a friend added, removed or edited (remark...). */
	private final Observer friendsDataObserver = (o, arg) -> {
		friendsDataChangedLiveData.postValue(arg);
		// Added or removed friends change the rows themselves, so the sorted list is rebuilt too.
		reloadFriendsData();
	};
	/** Online/offline of a friend: the notice is {nickname, status, uid}. */
	private final Observer liveStatusChangeObs = (o, arg) -> friendsDataChangedLiveData.postValue(((String[]) arg)[2]);

	public FriendsViewModel()
	{
		MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendsData().addObserver(friendsDataObserver);
		UserEntity.addLiveStatusChangeObs(liveStatusChangeObs);
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();
		MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendsData().removeObserver(friendsDataObserver);
		UserEntity.removeLiveStatusChangeObs(liveStatusChangeObs);
	}

	public void reloadFriendsData()
	{
		// Copied on the caller's thread (where the provider changes its list), sorted in the background.
		List<UserEntity> snapshot = new ArrayList<>(MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendsData().getDataList());
		MBThreadPoolExecutor.runInBackground(() -> friendsDataReloadLiveData.postValue(FriendItemValue.fromUserInfos(snapshot)));
	}

	public LiveData<List<FriendItemValue>> getFriendsDataReloadLiveData()
	{
		return friendsDataReloadLiveData;
	}

	public LiveData<Object> getFriendsDataChangedLiveData()
	{
		return friendsDataChangedLiveData;
	}
}
