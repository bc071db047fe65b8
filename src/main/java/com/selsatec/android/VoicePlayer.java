/*
 * Plays one voice clip (a local audio file) at a time, through the loudspeaker or the earpiece.
 * When a clip ends by itself, two separate observers are told, in this order: the one given to the
 * constructor (e.g. the "voice ended" prompt) and the one set with setOnCompletionObserver (e.g.
 * the chat list's playing marker). stop() and release() end playback without telling them.
 */
package com.selsatec.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observer;

public class VoicePlayer
{
	private final static String TAG = VoicePlayer.class.getSimpleName();

	private final Context context;
	private final boolean useSpeaker;
	/** 构造时传入的播放完成观察者 */
	private final Observer obsAfterCompletion;
	/** 通过setOnCompletionObserver设置的播放完成观察者 */
	private Observer onCompletionObserver = null;

	private MediaPlayer mediaPlayer = null;
	/** 使用听筒播放时，播放前的音频模式（停止后恢复） */
	private int modeBeforePlay = -1;

	public VoicePlayer(Context context, Observer obsAfterCompletion)
	{
		this(context, true, obsAfterCompletion);
	}

	/**
	 * @param useSpeaker true表示用扬声器播放，否则用听筒
	 */
	public VoicePlayer(Context context, boolean useSpeaker, Observer obsAfterCompletion)
	{
		this.context = context.getApplicationContext();
		this.useSpeaker = useSpeaker;
		this.obsAfterCompletion = obsAfterCompletion;
	}

	public void setOnCompletionObserver(Observer onCompletionObserver)
	{
		this.onCompletionObserver = onCompletionObserver;
	}

	/**
	 * 播放语音文件（正在播放的语音会先被停止）。
	 *
	 * @throws Exception 文件无法播放时
	 */
	public void play(String filePath) throws Exception
	{
		stop();

		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.setUsage(useSpeaker ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.build());
			mp.setDataSource(filePath);
			mp.prepare();
		}
		catch (Exception e)
		{
			mp.release();
			throw e;
		}

		mp.setOnCompletionListener(p -> {
			finishPlaying(p);
			if(obsAfterCompletion != null)
				obsAfterCompletion.update(null, filePath);
			if(onCompletionObserver != null)
				onCompletionObserver.update(null, filePath);
		});
		mp.setOnErrorListener((p, what, extra) -> {
			Log.w(TAG, "voice " + filePath + " failed while playing: what=" + what + ", extra=" + extra);
			finishPlaying(p);
			if(onCompletionObserver != null)
				onCompletionObserver.update(null, filePath);
			return true;
		});

		routeAudio();
		mediaPlayer = mp;
		mp.start();
	}

	/**
	 * 停止播放。
	 */
	public void stop()
	{
		if(mediaPlayer != null)
		{
			MediaPlayer mp = mediaPlayer;
			try
			{
				if(mp.isPlaying())
					mp.stop();
			}
			catch (IllegalStateException e)
			{
				Log.w(TAG, e.getMessage(), e);
			}
			finishPlaying(mp);
		}
	}

	/**
	 * 停止播放并释放资源。
	 */
	public void release()
	{
		stop();
		onCompletionObserver = null;
	}

	private void finishPlaying(MediaPlayer mp)
	{
		mp.release();
		if(mediaPlayer == mp)
			mediaPlayer = null;
		restoreAudio();
	}

	/**
	 * 用听筒播放时切换到通话模式并关闭扬声器。
	 */
	private void routeAudio()
	{
		if(useSpeaker)
			return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(am != null && modeBeforePlay == -1)
		{
			modeBeforePlay = am.getMode();
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			am.setSpeakerphoneOn(false);
		}
	}

	private void restoreAudio()
	{
		if(modeBeforePlay == -1)
			return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(am != null)
			am.setMode(modeBeforePlay);
		modeBeforePlay = -1;
	}
}
