/*
 * Keeps a stack of the app's open activities so that the app can show a dialog on the topmost one,
 * close them all on logout, or exit altogether. Screens may register themselves explicitly; from
 * its first use on, the manager also follows every activity's creation and destruction through the
 * application's lifecycle callbacks, so screens that do not register are closed on logout too.
 */
package com.selsatec.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.selsatec.chat.MyApplication;

import java.util.Stack;

public class AppManager
{
	private final static String TAG = AppManager.class.getSimpleName();

	private static final Stack<Activity> activityStack = new Stack<Activity>();
	private static final AppManager instance = new AppManager();

	/** 已注册了生命周期回调的Application */
	private static Application trackedApp = null;

	private AppManager()
	{
	}

	/**
	 * 在当前Application上注册Activity生命周期回调（每个Application实例只注册一次）。
	 */
	private static synchronized void trackActivities()
	{
		MyApplication app = MyApplication.getInstance2();
		if(app != null && app != trackedApp)
		{
			trackedApp = app;
			// 属于之前的Application实例的Activity已不再有效
			synchronized (activityStack)
			{
				activityStack.clear();
			}
			app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
			{
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState)
				{
					instance.addActivity(activity);
				}

				@Override
				public void onActivityDestroyed(Activity activity)
				{
					instance.removeActivity(activity);
				}

				@Override
				public void onActivityStarted(Activity activity)
				{
				}

				@Override
				public void onActivityResumed(Activity activity)
				{
				}

				@Override
				public void onActivityPaused(Activity activity)
				{
				}

				@Override
				public void onActivityStopped(Activity activity)
				{
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState)
				{
				}
			});
		}
	}

	public static AppManager getAppManager()
	{
		trackActivities();
		return instance;
	}

	/**
	 * 添加Activity到堆栈。
	 */
	public void addActivity(Activity activity)
	{
		synchronized (activityStack)
		{
			if(activity != null && !activityStack.contains(activity))
				activityStack.add(activity);
		}
	}

	/**
	 * 从堆栈中移除指定的Activity（不结束它）。
	 */
	public void removeActivity(Activity activity)
	{
		synchronized (activityStack)
		{
			activityStack.remove(activity);
		}
	}

	/**
	 * 当前（最后压入堆栈的、未在结束中的）Activity，没有时返回null。
	 */
	public static Activity currentActivity()
	{
		trackActivities();
		synchronized (activityStack)
		{
			for(int i = activityStack.size() - 1; i >= 0; i--)
			{
				Activity a = activityStack.get(i);
				if(!a.isFinishing())
					return a;
			}
			return null;
		}
	}

	/**
	 * 结束所有Activity。
	 */
	public void finishAllActivity()
	{
		Activity[] all;
		synchronized (activityStack)
		{
			all = activityStack.toArray(new Activity[0]);
			activityStack.clear();
		}
		for(Activity a : all)
		{
			if(!a.isFinishing())
				a.finish();
		}
	}

	/**
	 * 退出应用程序：结束所有Activity并结束本进程。
	 */
	public void AppExit(Context context)
	{
		try
		{
			finishAllActivity();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
		Process.killProcess(Process.myPid());
	}
}
