/*
 * DataLoadingAsyncTask2's contract on android.os.AsyncTask (for Kotlin callers that override the
 * platform doInBackground): a progress dialog with the default loading text while the task runs,
 * then, while the Activity is still usable, a DataFromServer result is unwrapped to its return
 * value and passed to onPostExecuteImpl on success (a failure is only reported by
 * HttpServiceFactory4A.isSuccess); any other result goes to onPostExecuteImpl as is.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask3<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private static final String TAG = DataLoadingAsyncTask3.class.getSimpleName();

	private final Activity parentActivity;
	private AProgressDialog pd = null;

	public DataLoadingAsyncTask3(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			pd = new AProgressDialog(parentActivity, parentActivity.getString(R.string.general_data_loading));
			pd.show();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
			pd = null;
		}
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if(pd != null && pd.isShowing())
			pd.dismiss();
		if(parentActivity == null || parentActivity.isFinishing() || parentActivity.isDestroyed())
			return;

		try
		{
			if(result instanceof DataFromServer)
			{
				DataFromServer dfs = (DataFromServer) result;
				// A failure is reported to the user by isSuccess itself.
				if(HttpServiceFactory4A.isSuccess(dfs, parentActivity))
					onPostExecuteImpl(dfs.getReturnValue());
			}
			else
			{
				onPostExecuteImpl(result);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/** 成功时调用（参数为服务端返回值或doInBackground的结果）. */
	protected abstract void onPostExecuteImpl(Object result);
}
