/*
 * A java.util.Observer whose work always happens on the main thread: update() runs updateInMain
 * at once when called on the main thread, and otherwise posts it to the main Looper (data
 * providers notify from background and IM threads, the observers touch views).
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

public abstract class ObserverMain implements Observer
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void update(final Observable o, final Object arg)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			updateInMain(o, arg);
		else
			mainHandler.post(() -> updateInMain(o, arg));
	}

	/**
	 * 在主线程中处理通知。
	 */
	protected abstract void updateInMain(Observable o, Object arg);
}
