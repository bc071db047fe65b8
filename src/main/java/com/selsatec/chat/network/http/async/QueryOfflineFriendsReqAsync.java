/*
 * Fetches the add-friend requests that others sent while the user was offline and folds them into
 * one merged alarm. doInBackground delegates to the blocking queryOfflineBeAddFriendsReq, which
 * needs a local user uid. onPostExecute parses the returned list, which is expected newest first.
 * It takes the first entry as the alarm's sender and timestamp and writes the same unread count to
 * both the alarm and the friend-request provider. calculateUnreadFriendReqCount derives that count
 * from the stored timestamp of the latest request already read.
 */
package com.selsatec.chat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 离线的"他人"添加好友请求查询及处理的异步类.
 */
public class QueryOfflineFriendsReqAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;
	
	public QueryOfflineFriendsReqAsync(Context _context)
	{
		this.context = _context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... parems)
	{
		return queryOfflineBeAddFriendsReq(this.context);
	}
	
	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if(dfs != null && dfs.isSuccess())
		{
			// 取得离线"他人"加好友请求数据
			ArrayList<UserEntity> srcFriendsReq = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)dfs.getReturnValue());
			// An empty list leaves the alarm and the stored unread count untouched.
			if(srcFriendsReq != null && srcFriendsReq.size() > 0)
			{
				Log.d(QueryOfflineFriendsReqAsync.class.getSimpleName(), "离线好友请求读取成功，共有请求数：" + srcFriendsReq.size());
				// 最新的一条数据
				UserEntity latestRee = srcFriendsReq.get(0);
				// 最新一条请求的时间，作为"系统通知"列表中"添加好友请求"一项的时间戳
				long reqTime = CommonUtils.getLongValue(latestRee.getEx10());
				// The same count feeds both the alarm and the stored total, so the two stay equal.
				int unreadTotlaCount = QueryOfflineFriendsReqAsync.calculateUnreadFriendReqCount(srcFriendsReq);
				// 为"系统通知"列表中增加一项"新的朋友"信息
				MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
					.addAddFriendReqMergeAlarm(latestRee.getUser_uid(), latestRee.getNickname()
								, reqTime, unreadTotlaCount, true, false);
				// 设置本地存储的"新的朋友"总未读数
				MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().setUnreadCount(unreadTotlaCount, true);
			}
		}
		else
		{
			Log.e(QueryOfflineFriendsReqAsync.class.getSimpleName(), "离线好友请求从服务端获取失败.");
		}
	}
	
	/**
	 * 通过本次从服务端请求到的若干条"他人"加好友请求最新的数据，计出新增的，即还没读取过（新增的）"他人"
	 * 加好友请求数量。
	 * 
	 * @param srcFriendsReqs 以时间倒序排列的、最新的若干"他人"加好友请求数据
	 * @return
	 */
	public static int calculateUnreadFriendReqCount(ArrayList<UserEntity> srcFriendsReqs)
	{
		// 记录开始时间，以便日后用于评估此算法的性能
		long t = System.currentTimeMillis();
		
		int unreadTotlaCount = 0;
		// The count depends on the list being newest first, because the loop stops at the first
		// request that is not newer than this stored time.
		long lastLatestReqTimestamp = PreferencesToolkits.getHasReadLatestFriendReqTimestamp(MyApplication.getInstance2());
		// 上个请求时记录的“我已读到的最近一个请求的时间‘
		if(lastLatestReqTimestamp > 0)
		{
			// Example: a stored time of 1000 and request times 1500, 1200, 0, 900, 1300 give 2;
			// the first two count, 0 is skipped as invalid, and 900 ends the loop, so 1300 is
			// never checked.
			for(UserEntity req : srcFriendsReqs)
			{
				// 当前请求的时间
				long theTimestamp = CommonUtils.getLongValue(req.getEx10(), 0);
				// 过滤掉无效数据
				if(theTimestamp <= 0)
					continue;
				
				// 如果当前请求时间戳在上次请求时间戳之后，也就是说还没被读取过
				if(theTimestamp > lastLatestReqTimestamp)
					unreadTotlaCount++;
				else
					break;
			}
		}
		else
		{
			// With no stored time (zero or below), every request counts as unread, including ones
			// without a valid time.
			unreadTotlaCount = srcFriendsReqs.size();
		}
		
		// 记录结束时间，以便日后用于评估此算法的性能
		Log.i(QueryOfflineFriendsReqAsync.class.getSimpleName(), "计算出的本次\"未读\"加好友请求总数是 " + unreadTotlaCount 
				+ "，总耗时" + (System.currentTimeMillis() - t) + "ms !");
		
		return unreadTotlaCount;
	}
	
	/**
	 * 通过HTTP请求服务端查询离线的"他人"加好友请求数据.
	 * <p>
	 * 此方法为阻塞模式，即它会占用IO线程资源，故不要UI主线程来执行，而应该放在线程中
	 * 执行。
	 * <p>
	 * 注意：查询结果的处理，请调用方自己写代码处理，因为具体各UI界面要处理的事情不一样.
	 */
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		UserEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// Without a local user the method raises an error alert and returns a default failed
		// result instead of querying the server.
		if(localUserInfo == null)
		{
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		else
		{
			return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(localUserInfo.getUser_uid());
		}
	}
}
