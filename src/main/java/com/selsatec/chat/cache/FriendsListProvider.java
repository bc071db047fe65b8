/*
 * The local user's friend list (roster) in memory. refreshFriendsDataAsync loads it from the
 * server (REST 1008-2-7) after each IM login and replaces the cached list; single friends are
 * added, replaced or removed as friend requests are answered or friends deleted. The list is an
 * ArrayListObservable, so the contacts screen observes it; the UserEntity objects handed out are
 * the cached ones, and live status changes (online/offline) go through them.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

public class FriendsListProvider
{
	private final static String TAG = FriendsListProvider.class.getSimpleName();

	private final ArrayListObservable<UserEntity> friendsListData = new ArrayListObservable<>();

	/**
	 * Reloads the friend list from the server in the background and, on success, replaces the
	 * cached list and notifies its observers (on the UI thread).
	 */
	public void refreshFriendsDataAsync(Context context)
	{
		new AsyncTask<Object, Integer, DataFromServer>()
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				UserEntity u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				if (u == null)
					return DataFromServer.createDefaultFailed();
				return HttpRestHelper.submitGetRosterToServer(u.getUser_uid());
			}

			@Override
			protected void onPostExecute(DataFromServer dfs)
			{
				if (dfs == null || !dfs.isSuccess())
				{
					Log.w(TAG, "好友列表从服务端获取失败：" + (dfs != null ? dfs.getReturnValue() : null));
					return;
				}
				ArrayList<UserEntity> friends = null;
				try
				{
					friends = HttpRestHelper.parseGetRosterFromServer((String) dfs.getReturnValue());
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
					return;
				}
				if (friends == null)
					friends = new ArrayList<>();
				Log.d(TAG, "好友列表读取成功，共有好友：" + friends.size());
				friendsListData.putDataList(friends, false);
				friendsListData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<UserEntity>(
						ArrayListObservable.UpdateTypeToObserver.unknow, null));
			}
		}.execute();
	}

	/** The observable friend list itself (observers get told of every change made here). */
	public ArrayListObservable<UserEntity> getFriendsData()
	{
		return friendsListData;
	}

	/** The cached entry of a friend, or null when uid is not a friend. */
	public UserEntity getFriendInfoByUid2(String uid)
	{
		if (uid != null)
		{
			for (UserEntity u : friendsListData.getDataList())
			{
				if (uid.equals(u.getUser_uid()))
					return u;
			}
		}
		return null;
	}

	/** @see #getFriendInfoByUid2(String) */
	public UserEntity getFriendInfoByUid(String uid)
	{
		return getFriendInfoByUid2(uid);
	}

	/** True when uid is in the friend list. */
	public boolean isUserInRoster2(String uid)
	{
		return getFriendInfoByUid2(uid) != null;
	}

	/** @see #isUserInRoster2(String) */
	public boolean isUserInRoster(String uid)
	{
		return isUserInRoster2(uid);
	}

	/**
	 * Adds a friend, or replaces the cached entry of the same uid (keeping its place), and
	 * notifies the observers.
	 */
	public void putFriend(UserEntity friend)
	{
		if (friend == null || friend.getUser_uid() == null)
			return;
		int index = indexOf(friend.getUser_uid());
		if (index >= 0)
		{
			friendsListData.remove(index, false);
			friendsListData.add(index, friend);
		}
		else
			friendsListData.add(friend);
	}

	/**
	 * Removes a friend from the list and notifies the observers.
	 *
	 * @return true when uid was in the list
	 */
	public boolean remove(String uid)
	{
		int index = indexOf(uid);
		return index >= 0 && friendsListData.remove(index, true) != null;
	}

	/** Number of friends. */
	public int size()
	{
		return friendsListData.getDataList().size();
	}

	/** Marks every friend offline (the IM link is gone, so nobody's status is known). */
	public void offlineAll()
	{
		for (UserEntity u : new ArrayList<>(friendsListData.getDataList()))
			u.offline();
	}

	private int indexOf(String uid)
	{
		if (uid != null)
		{
			ArrayList<UserEntity> list = friendsListData.getDataList();
			for (int i = 0; i < list.size(); i++)
			{
				if (uid.equals(list.get(i).getUser_uid()))
					return i;
			}
		}
		return -1;
	}
}
