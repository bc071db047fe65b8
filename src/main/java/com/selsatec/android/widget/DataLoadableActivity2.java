/*
 * Base activity that runs a loading dialog around a query the subclass performs itself. On
 * creation it calls loadData unless the flag is off, and loadData calls queryData, whose default
 * only shows the dialog. Subclasses override queryData to start their request and must pass the
 * response to queryDataAfter. That method hides the dialog and sends the response's return value
 * to onPostExecuteImpl on success or to onPostExecuteFailImpl otherwise; the default success path
 * hands it to refreshToView as a String.
 */
package com.selsatec.android.widget;

import android.os.Bundle;
import android.util.Log;

import com.selsatec.android.HttpServiceFactory4A;
import com.selsatec.chat.R;
import com.selvanor.framework.dto.DataFromServer;

/**
 * 一个带数据加载功能的Activity基类2（查询结果由子类调用{@link #queryDataAfter(DataFromServer)}统一处理）.
 * 
 */
public abstract class DataLoadableActivity2 extends ActivityRoot
{
	private final static String TAG = DataLoadableActivity2.class.getSimpleName();

	/** 等待进度框 */
	protected AProgressDialog pd = null;
	/** 是否启动时就自动加载数据，子类在onCreate()方法中修改该标志即可实现不同效果 */
	private boolean loadDataOnCreate = true;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(isLoadDataOnCreate())
			loadData();
	}

	/**
	 * 显示等待进度框.
	 * 
	 * @param msg 提示信息文字，如果传入空，则使用默认内置的提示信息文字
	 */
	public void showProgress(String msg)
	{
		// The first call creates and shows the dialog; later calls replace the message on that
		// same dialog and show it again if it was dismissed, and a null msg becomes the default
		// loading text.
		if (pd == null)
			pd = createProgressDialog(msg);
		else
		{
			pd.setMessage(msg==null?$$(R.string.general_data_loading):msg);
			if (!pd.isShowing())
				pd.show();
		}
	}

	/**
	 * 关闭等待进度框.
	 */
	public void hideProgress()
	{
		// Does nothing when no dialog has been created; the reference is kept, so a later
		// showProgress reuses this dialog.
		if (pd != null)
			pd.dismiss();
	}

	/**
	 * 创建等待进度框.
	 * 
	 * @param msg 提示信息文字，如果传入空，则使用默认内置的提示信息文字
	 * @return ProgressDialog 等待进度框
	 */
	protected AProgressDialog createProgressDialog(String msg)
	{
		try
		{
			AProgressDialog pd = new AProgressDialog(this, msg==null?$$(R.string.general_data_loading):msg);
			pd.show();
			return pd;
		}catch(Exception e)
		{
			// A failure here is only logged, and null is returned, so pd stays null and the next
			// showProgress tries to create the dialog again.
			Log.w(TAG, e.getMessage(), e);
		}
		return null;
	}
	

	/**
	 * 从网络加载数据（无参数、带进度加载）.
	 */
	public void loadData()
	{
		// Passing null as the message makes the dialog use the default loading text.
		loadData(true, null);
	}

	/**
	 * 从网络加载数据（有参数、根据参数控制是否显示进度条）.
	 * @param showProgress 是否需要显示进度，true显示，否则不显示。
	 * @param progressMsg 进度提示信息
	 */
	public void loadData(boolean showProgress, String progressMsg)
	{
		queryData(showProgress, progressMsg);
	}
	

	/**
	 * 从网络查询数据（子类覆写此方法实现具体的查询业务逻辑）.
	 * @param showProgress 是否需要显示进度，true显示，否则不显示。
	 * @param progressMsg 进度提示信息
	 */
	protected void queryData(boolean showProgress, String progressMsg)
	{
		// An override that does not call this super method shows no dialog, but queryDataAfter
		// still calls hideProgress, which does nothing when there is no dialog.
		if(showProgress)
			showProgress(progressMsg);
	}
	
	/**
	 * 本方法由子类实现业务组装调用，处理完成后需调用本方法进行结果的统一业务处理.
	 * 
	 * @param result
	 */
	protected void queryDataAfter(DataFromServer result)
	{
		// A null result counts as failure, and the fail hook then receives null instead of a
		// return value.
		if(checkResultValid(result))
		{
			// 数据加载成功
			System.out.println("--成功");

			hideProgress();
			onPostExecuteImpl(result.getReturnValue());
		}
		else
		{
			// 数据加载失败
			System.out.println("--失败");
			
			hideProgress();
			onPostExecuteFailImpl(result == null ? null : result.getReturnValue());
		}
	}
	
	/**
	 * 服务端数据加载成功后的结果业务处理<br>
	 * 默认实现是调用刷新数据到UI的方法。
	 * 
	 * @param result
	 * @see #refreshToView(String)
	 */
	protected void onPostExecuteImpl(Object result)
	{
		// The cast throws if the return value is not a String; null passes through, so subclasses
		// with other result types must override this method.
		refreshToView((String)result);
	}
	
	/**
	 * 服务端数据加载失败后的结果业务处理<br>
	 * 默认实现是无作为。
	 * @param result
	 */
	protected void onPostExecuteFailImpl(Object result)
	{
	}
	
	/**
	 * 数据从网络加载完毕后的最后步骤（主要是UI等主线程相关操作，不是耗时操作）.
	 * @param result 主线程需要的结果
	 */
	protected abstract void refreshToView(String result);

	
	/**
	 * 获取【启动时是否自动调用loadData()】状态标志（默认是true).
	 * @return 返回true表示需要在onCreate()方法中自动调用loadData()，否则，子类必须在恰当的时机自行调用。
	 */
	public boolean isLoadDataOnCreate()
	{
		return loadDataOnCreate;
	}
	
	/**
	 * 设置【启动时是否自动调用loadData()】状态标志。
	 * @param loadDataOnCreate true表示需要在onCreate()方法中自动调用loadData()，否则，子类必须在恰当的时机自行调用。
	 * 此标志必须在本类onCreate()方法检查它之前设置，否则不会生效。
	 */
	public void setLoadDataOnCreate(boolean loadDataOnCreate)
	{
		this.loadDataOnCreate = loadDataOnCreate;
	}
	
	/**
	 * 服务端数据是否合法（主要是检查是否已成功获得）.
	 * 
	 * @param result 返回的服务端数据
	 * @return true表示从服务端正确拿到了数据，否则返回false
	 */
	protected boolean checkResultValid(DataFromServer result)
	{
		// The null check comes first, so HttpServiceFactory4A.isSuccess is never called with null.
		return result != null && HttpServiceFactory4A.isSuccess(result, this);
	}
}
