/*
 * Application base class that owns the single IMClientManager and a static reference to itself,
 * both set in onCreate, so getInstance2 and getIMClientManager return null before that. onCreate
 * also installs a crash handler that logs, exits through LoginHelper and then passes the crash on
 * to the previously installed handler. It registers an activity counter used for foreground
 * detection and, when the HTTP root URL is https, swaps Glide's URL loader for an OkHttp client.
 * Subclasses supply getApplicationId.
 */
package com.selsatec.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.selsatec.android.HttpsUtils;
import com.selsatec.android.OkHttpsUtils;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;

import java.io.InputStream;

public abstract class MyApplication extends MultiDexApplication
{
	private static MyApplication self = null;

	public static int appHearthCheckFlag = -1;

	/**
	 * 系统默认的未捕获异常的处理类。
	 */
	private Thread.UncaughtExceptionHandler defaultSystemUncaughtExceptionHandler = null;

	private ActivityLifecycleCallbacksImpl  activityLifecycle;

	/**
	 * 未捕获异常的处理器。
	 */
	private Thread.UncaughtExceptionHandler rainbowChatUncaughtExceptionHandler = (thread, ex) -> {
		// 输出未捕获异常的调用栈信息，便于排查问题
		if(ex != null)
			Log.e("_unCaughtExHandler", ex.getMessage(), ex);
		// The app's own exit runs before the crash is delegated. The saved default handler is read
		// only at crash time, after onCreate has stored it.
		LoginHelper.systemExit(this, true);
		// 交由系统默认的处理器继续处理
		if(defaultSystemUncaughtExceptionHandler != null)
			defaultSystemUncaughtExceptionHandler.uncaughtException(thread, ex);
	};

	/**
	 * 即时通讯客户端的管理器.
	 */
	private IMClientManager imClientManager = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set first so getInstance2 returns this application to anything that runs later in
		// onCreate or afterwards.
		self = this;
		this.activityLifecycle = new ActivityLifecycleCallbacksImpl();
		// 保存系统默认的未捕获异常的处理类
		defaultSystemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置未捕获异常的处理器
		Thread.setDefaultUncaughtExceptionHandler(rainbowChatUncaughtExceptionHandler);

		// 创建即时通讯客户端的管理器实例
		this.imClientManager = new IMClientManager(this);

		// From here on, every activity start and stop adjusts the counter that isAppInForeground
		// reads.
		registerActivityLifecycleCallbacks(this.activityLifecycle);

		// 为Glide启用https的设置
		if(HttpsUtils.isHttps(Config.HTTP_SERVER_ROOT_URL))
		{
			// If building the OkHttp client or replacing the loader throws, the error is only
			// logged and startup continues.
			try
			{
				Log.i(BigFileUploadManager.class.getSimpleName(), "【HTTPS】将为Glide启用https设置，HTTP_SERVER_ROOT_URL=" + Config.HTTP_SERVER_ROOT_URL);
				Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(OkHttpsUtils.getOkHttpsClient4Glide()));
			}
			catch (Exception e)
			{
				Log.e(MyApplication.class.getSimpleName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * 获得即时通讯客户端的引用.
	 */
	public IMClientManager getIMClientManager() {
		return this.imClientManager;
	}

	/**
	 * 是否APP在前台（以已启动的Activity数判断）
	 *
	 * @return 返回true说明APP位于前台，否则在后台
	 */
	public boolean isAppInForeground() {
		// Foreground means at least one activity is between onStart and onStop. Opening A gives 1,
		// starting B and then stopping A leaves 1, and pressing Home stops B and gives 0.
		if (this.activityLifecycle != null) {
			return this.activityLifecycle.getActivityCount() > 0;
		}
		return false;
	}

	/**
	 * Casts the context's application object, so it throws ClassCastException if that object is
	 * not a MyApplication.
	 */
	@Deprecated
	public static MyApplication getInstance(Context ctx) {
		return (MyApplication) ctx.getApplicationContext();
	}

	public static MyApplication getInstance2() {
		return self;
	}

	public abstract String getApplicationId();

	/**
	 * 用Activity数的方式来判断APP是否位于前台
	 */
	private class ActivityLifecycleCallbacksImpl implements Application.ActivityLifecycleCallbacks {

		private static final String TAG = "ActivityLifeCallback";

		/**
		 * Goes up in onActivityStarted and down in onActivityStopped; the other callbacks only log
		 * the current value.
		 */
		private int mActivityCount = 0;  // activity计数

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.d(TAG, "【检测APP前后台状态】onActivityCreated " + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivityStarted(Activity activity) {
			mActivityCount++;
			Log.d(TAG, "【检测APP前后台状态】onActivityStarted【注意】" + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Log.d(TAG, "【检测APP前后台状态】onActivityResumed " + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Log.d(TAG, "【检测APP前后台状态】onActivityPaused " + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivityStopped(Activity activity) {
			mActivityCount--;
			Log.d(TAG, "【检测APP前后台状态】onActivityStopped【注意】" + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			Log.d(TAG, "【检测APP前后台状态】onActivitySaveInstanceState " + "（mActivityCount=" + mActivityCount + "）");
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.d(TAG, "【检测APP前后台状态】onActivityDestroyed " + "（mActivityCount=" + mActivityCount + "）");
		}

		public int getActivityCount() {
			return mActivityCount;
		}
	}
}
