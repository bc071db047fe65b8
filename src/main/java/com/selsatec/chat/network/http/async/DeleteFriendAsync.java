/*
 * Deletes a friend on the server from a background thread, then removes that friend's local traces
 * on the UI thread. doInBackground stores the first UserEntity in selectedFriend and submits the
 * local user's uid together with the friend's uid. onPostExecute reads selectedFriend again, so
 * that field is the only link between the two phases. On success it removes the friend's alarm,
 * removes the friend from the cached list and opens the main screen; otherwise it shows a failure
 * toast with the server's return value.
 */
package com.selsatec.chat.network.http.async;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

public class DeleteFriendAsync  extends AsyncTask2<UserEntity, Integer, DataFromServer>
{
	private final static String TAG = DeleteFriendAsync.class.getSimpleName();
	
	private final Context context;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when execute was called
	 * with no arguments.
	 */
	private UserEntity selectedFriend = null;
	
	public DeleteFriendAsync(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(UserEntity... parems)
	{
		if(parems != null && parems.length > 0)
		{
			selectedFriend = parems[0];
			return deleteSelectedFriend(selectedFriend);
		}
		// With no argument the task yields null, which onPostExecute sends to the failure branch.
		return null;
	}
	
	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		try
		{
			if(dfs != null && dfs.isSuccess())
			{
				// The alarm index is looked up with the literal 4 and the friend's uid, and that
				// index is then passed to removeAlarm.
				int alarmIndex = MyApplication.getInstance(this.context).getIMClientManager().getAlarmsProvider().getAlarmIndex(4, selectedFriend.getUser_uid());
				MyApplication.getInstance(this.context).getIMClientManager().getAlarmsProvider().removeAlarm(context, alarmIndex, true, true, true);
				
				FriendsListProvider rp = MyApplication.getInstance(context).getIMClientManager().getFriendsListProvider();
				if(rp != null) 
				{
					// The success toast appears only when the cached list actually held this uid
					// and removed it.
					if(rp.remove(selectedFriend.getUser_uid()))
					{
						WidgetUtils.showToast(context
								, MessageFormat.format(context.getString(R.string.roster_list_delete_return_success), selectedFriend.getNickNameWithRemark())
								, WidgetUtils.ToastType.OK);
					}
				}
				
				// The action is the application id followed by ".main", so the main screen opens
				// through an implicit intent.
				Intent intent = new Intent(MyApplication.getInstance2().getApplicationId() + ".main");
				context.startActivity(intent);
			}
			else
			{
				WidgetUtils.showToast(context
						, MessageFormat.format(context.getString(R.string.roster_list_delete_return_failure), selectedFriend != null ? selectedFriend.getNickNameWithRemark() : "", dfs != null ? dfs.getReturnValue() : "")
						, WidgetUtils.ToastType.WARN);
			}
		}
		catch (Exception e)
		{
			// Any exception while updating caches or showing toasts is only logged, so the task
			// never throws on the UI thread.
			Log.w(TAG, e);
		}
	}
	
	private DataFromServer deleteSelectedFriend(UserEntity selectedFriend)
	{
		if(selectedFriend != null)
		{
			// 提交删除好友请求到服务端
			return HttpRestHelper.submitDeleteFriendToServer(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
					, selectedFriend.getUser_uid());
		}
		return null;
	}
}
