/*
 * Loads the local user's group list from the server (REST 1016-25-7) off the UI thread and hands
 * the parsed list to postData on the UI thread. Subclasses decide what to do with it (the groups
 * cache puts it into its observable list). A failed request, or a reply that cannot be parsed,
 * is only logged and postData is not called, so the cached list stays as it was.
 */
package com.selsatec.chat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

public abstract class RefreshGroupsAsync extends AsyncTask<Object, Integer, DataFromServer>
{
	private final static String TAG = RefreshGroupsAsync.class.getSimpleName();

	private final Context context;

	public RefreshGroupsAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(Object... params)
	{
		return GroupsProvider.getGroupsListFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer dfs)
	{
		if (dfs != null && dfs.isSuccess())
		{
			ArrayList<GroupEntity> groups = null;
			try
			{
				groups = HttpRestHelper.parseGetGroupsListFromServer((String) dfs.getReturnValue());
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			if (groups != null)
			{
				Log.d(TAG, "群列表读取成功，共有群：" + groups.size());
				postData(groups);
			}
			else
				Log.w(TAG, "群列表数据无法解析：" + dfs.getReturnValue());
		}
		else
			Log.w(TAG, "群列表从服务端获取失败：" + (dfs != null ? dfs.getReturnValue() : null));
	}

	/**
	 * Receives the fetched group list on the UI thread.
	 */
	protected abstract void postData(ArrayList<GroupEntity> newDatas);
}
