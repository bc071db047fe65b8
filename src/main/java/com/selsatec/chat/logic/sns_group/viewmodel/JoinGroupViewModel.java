/*
 * Runs the three network calls of the join-group screen on a background pool: group info, sharer
 * profile and the join request. Each call has its own counter that turns away a repeat call while
 * one is pending. Each also has its own LiveData, to which the raw server reply is posted for
 * JoinGroupActivity to interpret. All LiveData are created in the constructor, so the getters
 * return them from the start.
 */
package com.selsatec.chat.logic.sns_group.viewmodel;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * JoinGroupActivity页面对应的ViewModel对象。
 */
public class JoinGroupViewModel extends ViewModel
{
	private static final String TAG = JoinGroupViewModel.class.getSimpleName();
	
	/** 加载的群组信息数据的LiveData，通过它通知UI更新 */
	private MutableLiveData<DataFromServer> groupInfoLiveData = null;
	/** 避免重复发起请求的标识数字（请求进行中时忽略新的调用）*/
	private final AtomicInteger loadingGroupInfoCount = new AtomicInteger(0);//初始0，表示还没有群信息加载进行中
	
	/** 加载的分享者用户信息数据的LiveData，通过它通知UI更新 */
	private MutableLiveData<DataFromServer> sharedByUserInfoLiveData = null;
	/** 避免重复发起请求的标识数字（请求进行中时忽略新的调用）*/
	private final AtomicInteger loadingSharedByUserInfoCount = new AtomicInteger(0);//初始0，表示还没有分享者信息加载进行中
	
	/** 提交加群请求结果的LiveData，通过它通知UI更新 */
	private MutableLiveData<DataFromServer> joinGroupSubmitLiveData = null;
	/** 避免重复发起请求的标识数字（请求进行中时忽略新的调用）*/
	private final AtomicInteger joinGroupSubmitCount = new AtomicInteger(0);//初始0，表示还没有加群请求进行中
	
	public JoinGroupViewModel()
	{
		initLiveData();
	}
	
	private void initLiveData()
	{
		Log.i(TAG, "@@@@【"+TAG+"】initLiveData被调用了！");
		
		if(groupInfoLiveData == null)
			groupInfoLiveData = new MutableLiveData<>();
		if(sharedByUserInfoLiveData == null)
			sharedByUserInfoLiveData = new MutableLiveData<>();
		if(joinGroupSubmitLiveData == null)
			joinGroupSubmitLiveData = new MutableLiveData<>();
	}
	
	/**
	 * 加载群信息。
	 */
	public void loadGroupInfo(String gid)
	{
		Log.i(TAG, "@@@@【"+TAG+"】loadGroupInfo。。。。");
		
		int count = loadingGroupInfoCount.get();
		if(count > 0)
			// 如果正在加载中则忽略本次调用
			return;
		
		// 标记处于加载网络数据中
		loadingGroupInfoCount.incrementAndGet();
		MBThreadPoolExecutor.runInBackground(() ->{
			long t = System.currentTimeMillis();
			
			// The DataFromServer is posted whatever its outcome, so the observer receives failures
			// as well as successes and parses the group JSON itself.
			DataFromServer dfs4GroupInfo = HttpRestHelper.submitGetGroupInfoToServer(gid, null);
			// 清除加载中标记
			loadingGroupInfoCount.decrementAndGet();
			
			if(groupInfoLiveData != null)
			{
				groupInfoLiveData.postValue(dfs4GroupInfo);
				Log.i(TAG, "@@@@【"+TAG+"】loadGroupInfo完成，耗时："+(System.currentTimeMillis() - t)+"ms");
			}
		});
	}
	
	/**
	 * 加载分享者的用户信息。
	 */
	public void loadSharedByUserInfo(String sharedByUid)
	{
		Log.i(TAG, "@@@@【"+TAG+"】loadSharedByUserInfo。。。。");
		
		int count = loadingSharedByUserInfoCount.get();
		if(count > 0)
			return;
		// 标记处于加载网络数据中
		loadingSharedByUserInfoCount.incrementAndGet();
		MBThreadPoolExecutor.runInBackground(() ->{
			long t = System.currentTimeMillis();
			
			// As with group info, the reply is posted unparsed, and the activity extracts the user
			// from it.
			DataFromServer dfs4UserInfo = HttpRestHelper.submitGetFriendInfoToServer(false, null, sharedByUid);
			// 清除加载中标记
			loadingSharedByUserInfoCount.decrementAndGet();
			
			if(sharedByUserInfoLiveData != null)
			{
				sharedByUserInfoLiveData.postValue(dfs4UserInfo);
				Log.i(TAG, "@@@@【"+TAG+"】loadSharedByUserInfo完成，耗时："+(System.currentTimeMillis() - t)+"ms");
			}
		});
	}
	
	/**
	 * 提交加群请求。
	 */
	public void submitJoinGroup(String gid, String sharedByUid, String sharedByNickName, int joinBy)
	{
		Log.i(TAG, "@@@@【"+TAG+"】submitJoinGroup。。。。");
		
		int count = joinGroupSubmitCount.get();
		if(count > 0)
			return;
		
		// 标记处于提交数据中
		joinGroupSubmitCount.incrementAndGet();
		MBThreadPoolExecutor.runInBackground(() ->{
			long t = System.currentTimeMillis();
			
			// With no local user, nothing is sent. A default failed result is posted instead so
			// the activity's observer still runs and hides its progress indicator.
			UserEntity u = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if(u == null)
			{
				joinGroupSubmitCount.decrementAndGet();
				if(joinGroupSubmitLiveData != null)
					joinGroupSubmitLiveData.postValue(DataFromServer.createDefaultFailed());
				return;
			}
			
            // The request carries one row per joining user in the form [gid, uid, nickname]. Here
            // the only row is the local user, while the sharer's uid and nickname are passed as
            // separate arguments.
            ArrayList<ArrayList> bz_data_group_datas = new ArrayList<ArrayList>();
			
			ArrayList<String> dataContentSec_invite = new ArrayList<String>();
			dataContentSec_invite.add(gid);
			dataContentSec_invite.add(u.getUser_uid());
			dataContentSec_invite.add(u.getNickname());
			bz_data_group_datas.add(dataContentSec_invite);
			
			// JOIN_BY_SCAN_QRCODE (0) is sent as "1", and every other value, such as
			// JOIN_BY_GROUP_CONTACT (1), is sent as "2".
			DataFromServer dfs = HttpRestHelper.submitInviteToGroupToServer(joinBy==JoinGroupActivity.JOIN_BY_SCAN_QRCODE?"1":"2"
						, sharedByUid, sharedByNickName,
						gid, bz_data_group_datas);
			// 清除提交中标记
			joinGroupSubmitCount.decrementAndGet();
			
			if(joinGroupSubmitLiveData != null)
			{
				joinGroupSubmitLiveData.postValue(dfs);
				Log.i(TAG, "@@@@【"+TAG+"】submitJoinGroup完成，耗时："+(System.currentTimeMillis() - t)+"ms");
			}
		});
	}

	public MutableLiveData<DataFromServer> getGroupInfoLiveData()
	{
		return groupInfoLiveData;
	}

	public MutableLiveData<DataFromServer> getSharedByUserInfoLiveData()
	{
		return sharedByUserInfoLiveData;
	}

	public MutableLiveData<DataFromServer> getJoinGroupSubmitLiveData()
	{
		return joinGroupSubmitLiveData;
	}
}
