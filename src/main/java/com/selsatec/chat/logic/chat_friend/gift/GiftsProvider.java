/*
 * Keeps the app's one gift catalogue (GiftsMeta) and the logged-in user's one gift package
 * (GiftInPackageMeta), and the tasks that (re)load them or the user's score from the server in the
 * background and hand the result to an Observer on the main thread: update(null, GiftsMeta),
 * update(null, GiftInPackageMeta), update(null, Integer score).
 */
package com.selsatec.chat.logic.chat_friend.gift;

import android.content.Context;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

import java.util.Observer;

public class GiftsProvider
{
	private static GiftsProvider instance = null;

	private final GiftsMeta giftsMeta = new GiftsMeta();
	private final GiftInPackageMeta giftInPackageMeta = new GiftInPackageMeta();

	private GiftsProvider()
	{
	}

	public static synchronized GiftsProvider getIntance()
	{
		if(instance == null)
			instance = new GiftsProvider();
		return instance;
	}

	/** @param loadNow load it now (network: background threads only) if it is not loaded yet */
	public GiftsMeta getGiftsMeta(boolean loadNow)
	{
		if(loadNow && !giftsMeta.isHasLoaded())
			giftsMeta.loadDatas();
		return giftsMeta;
	}

	/** @param loadNow load it now (network: background threads only) if it is not loaded yet */
	public GiftInPackageMeta getGiftInPackageMeta(boolean loadNow, Context context)
	{
		if(loadNow && !giftInPackageMeta.isHasLoaded())
			giftInPackageMeta.loadDatas(context);
		return giftInPackageMeta;
	}

	/** execute(GiftsMeta, Observer): reloads the catalogue, then update(null, that GiftsMeta). */
	public static class LoadGiftsMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, GiftsMeta>
	{
		private Observer observer = null;

		public LoadGiftsMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected GiftsMeta doInBackground(Object... params)
		{
			observer = (Observer) params[1];
			return ((GiftsMeta) params[0]).loadDatas();
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			if(observer != null)
				observer.update(null, result);
		}
	}

	/** execute(GiftInPackageMeta, Observer): reloads the package, then update(null, it). */
	public static class LoadGiftInPackageMetaAsyncTask extends DataLoadingAsyncTask<Object, Integer, GiftInPackageMeta>
	{
		private Observer observer = null;

		public LoadGiftInPackageMetaAsyncTask(Context context)
		{
			super(context);
		}

		@Override
		protected GiftInPackageMeta doInBackground(Object... params)
		{
			observer = (Observer) params[1];
			return ((GiftInPackageMeta) params[0]).loadDatas(context);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			if(observer != null)
				observer.update(null, result);
		}
	}

	/** execute(): the logged-in user's score, then update(null, Integer); nothing on failure. */
	public static class QueryScoreAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		private final Observer observer;

		public QueryScoreAsyncTask(Context context, Observer observer)
		{
			super(context);
			this.observer = observer;
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			return HttpRestHelper.queryUserScoreFromServer(
					MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
		}

		// Called with the reply's return value, the score as text.
		@Override
		protected void onPostExecuteImpl(Object result)
		{
			try
			{
				observer.update(null, Integer.valueOf(String.valueOf(result).trim()));
			}
			catch (NumberFormatException e)
			{
				android.util.Log.w(QueryScoreAsyncTask.class.getSimpleName(), "score is no number: " + result);
			}
		}
	}
}
