/*
 * A replacement for android.os.AsyncTask with the same protected contract: execute() runs
 * onPreExecute() on the calling (main) thread, doInBackground() on a shared thread pool (tasks run
 * in parallel), and onProgressUpdate()/onPostExecute() on the main Looper. A doInBackground that
 * throws is logged and ends with a null result, so the UI is never left waiting.
 */
package com.selsatec.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask2<Params, Progress, Result>
{
	private final static String TAG = AsyncTask2.class.getSimpleName();

	private static final AtomicInteger threadCount = new AtomicInteger(1);
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AsyncTask2 #" + threadCount.getAndIncrement());
		t.setDaemon(true);
		return t;
	});

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean executed = new AtomicBoolean(false);

	public AsyncTask2()
	{
	}

	/**
	 * 在后台线程中执行。
	 */
	protected abstract Result doInBackground(Params... params);

	/**
	 * 在{@link #doInBackground}之前、于调用{@link #execute}的线程中执行。
	 */
	protected void onPreExecute()
	{
	}

	/**
	 * {@link #doInBackground}完成后在主线程中执行。
	 */
	protected void onPostExecute(Result result)
	{
	}

	/**
	 * {@link #publishProgress}后在主线程中执行。
	 */
	protected void onProgressUpdate(Progress... values)
	{
	}

	/**
	 * 在后台线程中调用，以便在主线程中回调{@link #onProgressUpdate}。
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values)
	{
		mainHandler.post(() -> onProgressUpdate(values));
	}

	/**
	 * 开始执行任务（每个实例只能执行一次）。
	 */
	@SafeVarargs
	public final AsyncTask2<Params, Progress, Result> execute(final Params... params)
	{
		if(!executed.compareAndSet(false, true))
			throw new IllegalStateException("Cannot execute task: the task has already been executed.");

		onPreExecute();
		EXECUTOR.execute(() -> {
			Result result = null;
			try
			{
				result = doInBackground(params);
			}
			catch (Throwable t)
			{
				Log.e(TAG, "doInBackground failed: " + t.getMessage(), t);
			}
			final Result finalResult = result;
			mainHandler.post(() -> onPostExecute(finalResult));
		});
		return this;
	}
}
