/*
 * DataLoadingAsyncTask2 for any Context: with an Activity it behaves exactly like
 * DataLoadingAsyncTask2 (progress dialog, callbacks only while the Activity is alive); with another
 * Context (e.g. the Application, for uploads that outlive a screen) it shows no dialog and always
 * runs the callbacks. Results are handed on the same way: a DataFromServer is unwrapped to its
 * return value (onPostExecuteImpl on success, onPostExecuteFailImpl on failure), anything else
 * goes to onPostExecuteImpl as is.
 */
package com.selsatec.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.selvanor.framework.dto.DataFromServer;

public abstract class DataLoadingAsyncTask<Params, Progress, Result> extends DataLoadingAsyncTask2<Params, Progress, Result>
{
	private static final String TAG = DataLoadingAsyncTask.class.getSimpleName();

	public DataLoadingAsyncTask(Context context)
	{
		super(context);
	}

	public DataLoadingAsyncTask(Context context, String showMessage)
	{
		super(context, showMessage);
	}

	public DataLoadingAsyncTask(Context context, boolean showProgress)
	{
		super(context, showProgress);
	}

	@Override
	protected Dialog createProgressDialog()
	{
		// A dialog needs an Activity window.
		return getParentActivity() == null ? null : super.createProgressDialog();
	}

	@Override
	protected void onPostExecute(Result result)
	{
		if(getParentActivity() != null)
		{
			super.onPostExecute(result);
			return;
		}

		try
		{
			if(result instanceof DataFromServer)
			{
				if(checkResultValid(result))
					onPostExecuteImpl(((DataFromServer) result).getReturnValue());
				else
					onPostExecuteFailImpl(((DataFromServer) result).getReturnValue());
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
}
