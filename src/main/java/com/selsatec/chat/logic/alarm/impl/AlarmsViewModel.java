/*
 * Supplies the "Messages" tab with the alarm list and the total unread count, shared at activity
 * scope by the list (AlarmsFragment), the tab badge (MainActivity) and the title's "all read"
 * button. It follows AlarmsProvider's observable list: every change there reposts a copy (in the
 * provider's display order: pinned first, then newest first) and the sum of the unread counts.
 */
package com.selsatec.chat.logic.alarm.impl;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.epc.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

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

	private static AlarmsProvider provider()
	{
		return MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
	}

	private static ArrayListObservable<AlarmDto> alarmsData()
	{
		return provider().getAlarmsData();
	}

	/**
	 * Posts the current alarms (a copy) and their unread total.
	 */
	public void reloadAlarmsData()
	{
		List<AlarmDto> alarms = new ArrayList<>(alarmsData().getDataList());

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
	 * Marks every conversation (the world channel included, it is a group alarm too) and notice as
	 * read: unread counts to 0 and "@me" flags off, in memory and in the alarms table; the
	 * observers are told once, after the last one.
	 */
	public void clearAllAlarmsAndBBSUnread()
	{
		List<AlarmDto> alarms = new ArrayList<>(alarmsData().getDataList());
		for (int i = 0; i < alarms.size(); i++)
			provider().resetFlagNum(alarms.get(i).getAlarmType(), alarms.get(i).getDataId(), 0, i == alarms.size() - 1);
	}
}
