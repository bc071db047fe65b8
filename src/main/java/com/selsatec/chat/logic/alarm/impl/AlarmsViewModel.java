/*
 * Supplies the "Messages" tab with the alarm list and the total unread count, shared at activity
 * scope by the list (AlarmsFragment), the tab badge (MainActivity) and the title's "all read"
 * button. It follows AlarmsProvider's observable list: every change there reposts a sorted copy
 * (pinned first, then newest first) and the sum of the unread counts.
 */
package com.selsatec.chat.logic.alarm.impl;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

public class AlarmsViewModel extends ViewModel
{
	private final MutableLiveData<List<AlarmDto>> alarmsLiveData = new MutableLiveData<>();
	private final MutableLiveData<Integer> unreadCountLiveData = new MutableLiveData<>();
	/** 全局提醒数据变动时重新发布 */
	private final Observer alarmsDataObserver = (o, arg) -> reloadAlarmsData();

	public AlarmsViewModel()
	{
		alarmsData().addObserver(alarmsDataObserver);
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();
		alarmsData().removeObserver(alarmsDataObserver);
	}

	private static ArrayListObservable<AlarmDto> alarmsData()
	{
		return MyApplication.getInstance2().getIMClientManager().getAlarmsProvider().getAlarmsData();
	}

	/**
	 * Posts the current alarms (a sorted copy) and their unread total.
	 */
	public void reloadAlarmsData()
	{
		List<AlarmDto> alarms = new ArrayList<>(alarmsData().getDataList());
		alarms.sort((a, b) -> a.isAlwaysTop() != b.isAlwaysTop() ? (a.isAlwaysTop() ? -1 : 1)
				: Long.compare(b.getDate(), a.getDate()));

		int unread = 0;
		for (AlarmDto a : alarms)
			unread += Math.max(0, CommonUtils.getIntValue(a.getFlagNum(), 0));

		alarmsLiveData.postValue(alarms);
		unreadCountLiveData.postValue(unread);
	}

	public LiveData<List<AlarmDto>> getAlarmsLiveData()
	{
		return alarmsLiveData;
	}

	public LiveData<Integer> getUnreadCountLiveData()
	{
		return unreadCountLiveData;
	}

	/**
	 * Marks every conversation (the world channel included, it is a group alarm too) as read:
	 * unread counts to 0 and "@me" flags off, in memory and in the alarms table.
	 */
	public void clearAllAlarmsAndBBSUnread()
	{
		for (AlarmDto a : alarmsData().getDataList())
		{
			a.setFlagNum("0");
			a.setAtMe(false);
		}
		alarmsData().notifyObservers(null);

		MBThreadPoolExecutor.runInBackground(() ->
				AlarmsHistoryTable.getInstance(MyApplication.getInstance2()).clearAllUnread());
	}
}
