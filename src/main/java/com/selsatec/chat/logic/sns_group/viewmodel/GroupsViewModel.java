/*
 * Supplies the group list to the UI through one LiveData. On construction it subscribes to the
 * app-wide observable group collection and forwards each change as a null post that tells
 * observers to reload. It unsubscribes in onCleared. loadGroupsData reads the current list on a
 * background thread and posts it.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 群组列表数据对应的ViewModel对象。
 */
public class GroupsViewModel extends ViewModel
{
	private static final String TAG = GroupsViewModel.class.getSimpleName();
	
	/** 加载的群组数据的LiveData，通过它通知UI更新 */
	private MutableLiveData<List<GroupEntity>> groupsLiveData = null;
	/** 全局数据变动时的Observer对象（通过groupsLiveData通知到UI层） */
	private Observer groupDatasObserver = null;
	/** 避免重复发起加载的标识数字（加载进行中时忽略新的调用）*/
	private final AtomicInteger loadingGroupsCount = new AtomicInteger(0);//初始0，表示还没有任何群聊数据加载进行中
	
	public GroupsViewModel()
	{
		// 初始化对应的LiveData
		initLiveData();
	}

	@Override
	protected void onCleared()
	{
		super.onCleared();
		Log.i(TAG, "@@@@2【GroupsViewModel】onCleared被调用了！");
		
		// Removing the observer stops the app-wide collection from holding this cleared view model
		// and posting to its LiveData.
		if(this.groupDatasObserver != null)
		{
			MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsData()
				.removeObserver(this.groupDatasObserver);
		}
	}

	private void initLiveData()
	{
		Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData被调用了！");
		
		if(groupsLiveData == null)
			groupsLiveData = new MutableLiveData<>();
		
		this.groupDatasObserver = (o, arg)->{
			Log.i(TAG, "@@@@2【GroupsViewModel】全局数据模型中数据已发生改动，马上通过postValue通知ui层！");
			// Posts null rather than the list, so observers get null as a change signal and must
			// reload. postValue may be called from any thread and delivers on the main thread.
			groupsLiveData.postValue(null);
		};
		
		MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsData()
			.addObserver(this.groupDatasObserver);
		
		Log.i(TAG, "@@@@2【GroupsViewModel】initLiveData中..getGroupsListData().addObserver(this.listDatasObserver)！");
	}
	
	/**
	 * 加载数据。
	 */
	public void loadGroupsData()
	{
		Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData。。。。");
		
		int count = loadingGroupsCount.get();
		// A call made while an earlier one is pending returns at once without posting.
		if(count > 0)
			// 如果正在加载中则忽略本次调用
			return;
		
		// 标记处于加载数据中
		loadingGroupsCount.incrementAndGet();
		MBThreadPoolExecutor.runInBackground(() ->{
			long t = System.currentTimeMillis();
			
			ArrayListObservable<GroupEntity> groupsData = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsData();
			List<GroupEntity> groupEntities = groupsData.getDataList();
			// 清除加载中标记
			loadingGroupsCount.decrementAndGet();
			//体验优化：没有数据也通过postValue让ui层更新一次
			if(groupsLiveData != null)
			{
				// Posted even for an empty list, so the UI refreshes once either way.
				groupsLiveData.postValue(groupEntities);
				Log.i(TAG, "@@@@2【GroupsViewModel】loadGroupsData完成，耗时："+(System.currentTimeMillis() - t)+"ms");
			}
		});
	}

	public MutableLiveData<List<GroupEntity>> getGroupsLiveData()
	{
		return groupsLiveData;
	}
}
