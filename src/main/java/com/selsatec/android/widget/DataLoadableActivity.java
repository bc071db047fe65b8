/*
 * Base activity that starts a query when it is created, unless the flag is turned off, and hands
 * the result back to the subclass. loadData creates a QueryDataWorder whose doInBackground calls
 * the subclass's queryData with the given arguments. When it finishes, a successful result's
 * return value (or a null result) is passed to refreshToView, and a DataFromServer that reports
 * no success goes to noSucessOnPostExecuteImpl.
 */
package com.selsatec.android.widget;

import android.os.Bundle;

import com.selvanor.framework.dto.DataFromServer;

/**
 * 一个带数据加载功能的Activity基类.
 * 
 */
public abstract class DataLoadableActivity extends ActivityRoot
{
	/** 是否启动时就自动加载数据，子类在onCreate()方法中修改该标志即可实现不同效果 */
	private boolean loadDataOnCreate = true;
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The flag is read after super.onCreate, so setLoadDataOnCreate only has an effect if it
		// is called before this line.
		if(isLoadDataOnCreate())
			loadData();
	}

	/**
	 * 从网络加载数据（带进度加载）.
	 * @param uid 发送给服务器的加载网络数据时所需的参数，默认为uid。
	 */
	public void loadData(String ...uid)
	{
		// Calling loadData() with no arguments forwards an empty array and always shows progress.
		loadData(true, uid);
	}

	/**
	 * 从网络加载数据（有参数、根据参数控制是否显示进度条）.
	 * @param showProgress 是否需要显示进度，true显示，否则不显示。
	 * @param args 需要加载时的共享参数（可变）。
	 */
	public void loadData(boolean showProgress, String ...args)
	{
		// Each call creates a new worker, so repeated calls run separate queries that each end in
		// refreshToView.
		new QueryDataWorder(showProgress).execute(args);
	}
	
	/**
	 * 查询数据的异步工作者类.
	 */
	private class QueryDataWorder extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		public QueryDataWorder(boolean showProgress)
		{
			super(DataLoadableActivity.this);
			setShowProgress(showProgress);
		}
		
		@Override
		protected DataFromServer doInBackground(String ...params)
		{
			return queryData(params);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// DataLoadingAsyncTask unwraps a successful DataFromServer and sends a failed one to
			// onPostExecuteFailImpl below, so refreshToView gets the return value (or null).
			if(result != null && result instanceof DataFromServer
					&& !((DataFromServer) result).isSuccess())
			{
				noSucessOnPostExecuteImpl(result);
			}
			refreshToView(result);
		}

		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			// A query the server answered as failed ends in the failure hook.
			noSucessOnPostExecuteImpl(result);
		}
	}
	
	/**
	 * 当服务端上的数据查询不成功时的逻辑处理(一般是给用户足够提示就可以了，子类可在此方法中进行定制).
	 * 默认实现是结束掉此Activity
	 */
	protected void noSucessOnPostExecuteImpl(Object result)
	{
		finish();
	}

	/**
	 * 从网络查询数据（子类覆写此方法实现具体的查询业务逻辑）.
	 * 注意：此方法是运行在子线程中的，不要写跟UI操作的内容哦，UI相关的数据更新请写在refreshToView()方法中。
	 * @param uid 加载网络数据时所需的参数，默认为uid。
	 * @see #refreshToView(Object)
	 */
	abstract protected DataFromServer queryData(String ...uid);

	/**
	 * 数据从网络加载完毕后的最后步骤（主要是UI等主线程相关操作，不是耗时操作）.
	 * @param result 主线程需要的结果
	 */
	abstract protected void refreshToView(Object result);

	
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
}
