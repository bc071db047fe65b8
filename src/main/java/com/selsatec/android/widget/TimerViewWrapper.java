/*
 * Call-duration clock: after start() it reports the elapsed time as "hh:mm:ss" through
 * timerChanged once a second on the main thread, until stop(). getTotoalSecond gives the seconds
 * counted so far.
 */
package com.selsatec.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public abstract class TimerViewWrapper
{
	private final Activity parentActivity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int totalSecond = 0;
	private boolean running = false;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if(!running || parentActivity.isFinishing())
				return;
			totalSecond++;
			timerChanged(format(totalSecond));
			handler.postDelayed(this, 1000);
		}
	};

	public TimerViewWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	/** 从0开始计时（已在计时则不做任何事）. */
	public void start()
	{
		if(running)
			return;
		running = true;
		totalSecond = 0;
		timerChanged(format(0));
		handler.postDelayed(tick, 1000);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}

	public int getTotoalSecond()
	{
		return totalSecond;
	}

	private static String format(int seconds)
	{
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * 每秒调用一次（主线程）.
	 *
	 * @param hh_mm_ss 已计时长，形如"00:01:05"
	 */
	protected abstract void timerChanged(String hh_mm_ss);
}
