/*
 * A one-shot timer on the main thread: constructing it schedules fireRun() to run after the given
 * delay (the call screens create it as a field to time out an unanswered call); stop() cancels it.
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedHandler
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable = this::fireRun;

	/**
	 * @param delayMillis 多少毫秒后执行{@link #fireRun()}（创建即开始计时）
	 */
	public DelayedHandler(int delayMillis)
	{
		handler.postDelayed(runnable, delayMillis);
	}

	/**
	 * 到时间后在主线程中执行。
	 */
	protected abstract void fireRun();

	/**
	 * 取消（尚未执行的）定时任务。
	 */
	public void stop()
	{
		handler.removeCallbacks(runnable);
	}
}
