/*
 * Fetches a group's info for the local user and keeps the group cache in line with the answer.
 * doInBackground reads gid and the user's uid by position and keeps them for the log lines in
 * onPostExecuteImpl. If the user still belongs to the parsed group, the cache is updated and the
 * group-info screen opens with request code 1007. If the user has left, the group is removed from
 * the cache. Every other outcome, including a null or unparsable result, ends in the not-found
 * dialog. gotoWatchGroupInfo prefers supplied data, then a server query, then the cache.
 */
package com.selsatec.chat.network.http.async;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

public class QueryGroupInfo extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
{
	private static final String TAG = QueryGroupInfo.class.getSimpleName();

	private String gid = null;
	private String myUserId = null;
	
	public QueryGroupInfo(Activity _context)
	{
		super(_context, _context.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... parems)
	{
		this.gid = (String)parems[0];
		this.myUserId = (String)parems[1];
		return HttpRestHelper.submitGetGroupInfoToServer(this.gid, this.myUserId);
	}
	
	@Override
	protected void onPostExecuteImpl(Object jsonOfResult)
	{
		GroupEntity groupInfo = null;
		// Starts true and is cleared only on the member path, so every other outcome shows the
		// alert.
		boolean needAlert = true;
		if(jsonOfResult != null)
		{
			groupInfo = HttpRestHelper.parseGetGroupInfoFromServer((String)jsonOfResult);
			if(groupInfo != null)
			{
				// For a former member the group is only removed from the cache; needAlert stays
				// true, so the user also sees the dialog.
				if(!groupInfo.myselfIsInGroup())
				{
					Log.i(TAG
							, "【查询群信息】gid=" + this.gid + ", myUserId=" + this.myUserId + " "
							+ "【结果：NO-我已不在此群内！】"
							+ "(尝试清除群列表缓存中的记录）");
					// 把它从本地群列表缓存中删除（如果存在的话）
					MyApplication.getInstance(this.context).getIMClientManager()
						.getGroupsProvider().remove(groupInfo.getG_id());
				}
				else
				{
					Log.i(TAG
						, "【查询群信息】gid=" + this.gid + ", myUserId=" + this.myUserId  + " "
						+ "【结果：YES-我在此群内】"
						+ "(尝试更新群列表缓存中的信息为最新）");
					// 更新群信息
					needAlert = false;
					// The cache is updated before the screen opens, and the same request code 1007
					// is used as in gotoWatchGroupInfo.
					MyApplication.getInstance(this.context).getIMClientManager()
						.getGroupsProvider().updateGroup(groupInfo);
					// 跳转到"查看群资料"界面
					((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent(context, groupInfo), 1007);
				}
			}
		}
		
		if(needAlert)
		{
			new AlertDialog.Builder(this.context).setTitle(R.string.general_tip)
				.setMessage("没有查到该群信息，该群已解散或您已不在群内！")
				.setNegativeButton(R.string.general_ok, null)
				.show();
		}
	}
	
	/**
	 * 查看群信息(本类的静态公共方法).
	 * <p>
	 * 优先使用传入的群数据，没有则在已连接服务器时从服务器查询，否则从本地群列表
	 * 缓存中取数据展示.
	 * 
	 * @param context
	 * @param gid
	 * @param ge 可为null
	 */
	public static void gotoWatchGroupInfo(Activity context, String gid, GroupEntity ge)
	{
		//* 已有群数据时，就不必去实际走查询请求了
		if(ge != null)
		{
			context.startActivityForResult(IntentFactory.createGroupInfoIntent(context, ge), 1007);
			return;
		}
		//* 已连上服务器时，从服务器查询最新数据
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			UserEntity local = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			// With no local user the query is skipped and control falls through to the cache, even
			// while connected.
			if(local != null)
			{
				// 发起查询请求
				new QueryGroupInfo(context).execute(gid, local.getUser_uid());
				return;
			}
		}
		//* 走到这，只有最后一招了（从群缓存中取出已有数据来先显示着用）
		GroupsProvider gp = MyApplication.getInstance2().getIMClientManager().getGroupsProvider();
		// Reached when offline or when no local user is known.
		if(gp != null)
		{
			GroupEntity g = gp.getGroupInfoByGid(gid);
			if(g != null)
			{
				context.startActivityForResult(IntentFactory.createGroupInfoIntent(context, g), 1007);
				return;
			}
		}
		// 注意：走到此处，说明缓存中没有本群的数据
		WidgetUtils.showToastLong(context, context.getResources().getString(R.string.chat_message_send_error), WidgetUtils.ToastType.WARN);
	}
	
}
