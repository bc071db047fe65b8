/*
 * Plays the app's short prompt sounds from res/raw: play() fires a sound and releases its player
 * when it ends; createMediaPlayer() hands a ready player to callers that loop or stop the sound
 * themselves (ringing during a call).
 */
package com.selsatec.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerHelper
{
	private final static String TAG = MediaPlayerHelper.class.getSimpleName();

	private static MediaPlayerHelper instance = null;

	private final Context context;

	private MediaPlayerHelper(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized MediaPlayerHelper getInstance(Context context)
	{
		if(instance == null || instance.context != context.getApplicationContext())
			instance = new MediaPlayerHelper(context);
		return instance;
	}

	/**
	 * 播放一段（短的）声音资源，播放完成后自动释放。
	 */
	public void play(int rawResId)
	{
		try
		{
			MediaPlayer mp = MediaPlayer.create(context, rawResId);
			if(mp == null)
			{
				Log.w(TAG, "sound " + rawResId + " could not be loaded");
				return;
			}
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.setOnErrorListener((p, what, extra) -> {
				p.release();
				return true;
			});
			mp.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, "sound " + rawResId + " could not be played: " + e.getMessage(), e);
		}
	}

	/**
	 * 为声音资源创建一个已准备好的播放器（由调用者负责播放和释放）。
	 * 资源无法载入时返回一个未设置数据源的播放器，对它的start()不会发出声音。
	 */
	public MediaPlayer createMediaPlayer(int rawResId)
	{
		MediaPlayer mp = null;
		try
		{
			mp = MediaPlayer.create(context, rawResId);
		}
		catch (Exception e)
		{
			Log.w(TAG, "sound " + rawResId + " could not be loaded: " + e.getMessage(), e);
		}
		if(mp == null)
		{
			Log.w(TAG, "sound " + rawResId + " could not be loaded, an empty player is returned");
			mp = new MediaPlayer();
		}
		return mp;
	}
}
