/*
 * Profile helpers shared by the profile screens (own profile, other users, photos, voice intros).
 * QueryPhotosAndPVoiceCountAsyncTask asks the server how many profile photos and voice intros a
 * user has (REST 1008-10-8, reply ["<photos>","<voices>"]) and hands both counts to its two hooks
 * on the UI thread. parseProfileBinaryRows reads a photo / voice list (1008-10-9, rows of
 * [file_name, resource_id, res_size, create_time_ms]); DeleteProfileBinaryAsyncTask deletes one
 * of them (1008-10-7, "1" = deleted).
 */
package com.selsatec.chat.logic.profile;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.framework.dto.DataFromServer;

public class ProfileHelper
{
	private final static String TAG = ProfileHelper.class.getSimpleName();

	/**
	 * 查询某用户的相册照片数和语音介绍数（后台进行，不显示进度框）。
	 */
	public static abstract class QueryPhotosAndPVoiceCountAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		private final String uid;

		public QueryPhotosAndPVoiceCountAsyncTask(Activity parentActivity, String uid)
		{
			super(parentActivity, false);
			this.uid = uid;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.queryPhotosOrVoicesCountFromServer(uid);
		}

		@Override
		protected void onPostExecuteImpl(Object jsonOfResult)
		{
			int photoCount = 0;
			int pvoiceCount = 0;
			try
			{
				String[] counts = new Gson().fromJson((String) jsonOfResult, String[].class);
				if (counts != null && counts.length >= 2)
				{
					photoCount = CommonUtils.getIntValue(counts[0], 0);
					pvoiceCount = CommonUtils.getIntValue(counts[1], 0);
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, "无效的相册/语音数量数据：" + jsonOfResult, e);
			}
			onPostExecute_findPhotoCount(photoCount);
			onPostExecute_findPVoiceCount(pvoiceCount);
		}

		/** 照片数量查到后调用（UI线程） */
		protected abstract void onPostExecute_findPhotoCount(int count);

		/** 语音介绍数量查到后调用（UI线程） */
		protected abstract void onPostExecute_findPVoiceCount(int count);
	}

	/** 相册照片 / 语音介绍列表中一行的各列下标 */
	public static final int ROW_FILE_NAME = 0;
	public static final int ROW_RESOURCE_ID = 1;
	public static final int ROW_CREATE_TIME = 3;

	/**
	 * 解析服务端返回的相册照片或语音介绍列表。
	 *
	 * @return 每行为[file_name, resource_id, res_size, create_time_ms]，无效数据时返回空列表
	 */
	public static String[][] parseProfileBinaryRows(Object jsonOfResult)
	{
		try
		{
			String[][] rows = new Gson().fromJson((String) jsonOfResult, String[][].class);
			if (rows != null)
				return rows;
		}
		catch (Exception e)
		{
			Log.w(TAG, "无效的相册/语音列表数据：" + jsonOfResult, e);
		}
		return new String[0][];
	}

	/**
	 * 删除一个个人相册照片（resType "0"）或语音介绍（"1"），成功后回调onDeleted()。
	 */
	public static abstract class DeleteProfileBinaryAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		private final String resourceId;
		private final String fileName;
		private final String resType;

		public DeleteProfileBinaryAsyncTask(Activity parentActivity, String resourceId, String fileName, String resType)
		{
			super(parentActivity, parentActivity.getString(R.string.general_submitting));
			this.resourceId = resourceId;
			this.fileName = fileName;
			this.resType = resType;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.submitDeleteProfileBinaryToServer(resourceId, fileName, resType);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			if ("1".equals(result))
				onDeleted();
			else
				ToolKits.showCommonTosat(context, false, R.string.profile_binary_delete_failure, Toast.LENGTH_SHORT);
		}

		/** 删除成功后调用（UI线程） */
		protected abstract void onDeleted();
	}
}
