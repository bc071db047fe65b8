/*
 * Stand-in for the IM SDK client library (no registry here serves it): runs work on a shared
 * pool of background threads, or posts it to the main thread through a Handler on the main Looper.
 */
package net.x52im.mobileimsdk.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MBThreadPoolExecutor {
	private static final AtomicInteger threadNo = new AtomicInteger();
	private static final ExecutorService background = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "MB-background-" + threadNo.incrementAndGet());
		t.setDaemon(true);
		return t;
	});
	private static Handler mainHandler;

	public static void runInBackground(Runnable r) {
		background.execute(r);
	}

	/** Always posted (never run inline), so callbacks keep the order they were issued in. */
	public static void runOnMainThread(Runnable r) {
		Handler h;
		synchronized (MBThreadPoolExecutor.class) {
			// made on first use and again if a test environment replaced the main Looper
			if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
				mainHandler = new Handler(Looper.getMainLooper());
			h = mainHandler;
		}
		h.post(r);
	}
}
