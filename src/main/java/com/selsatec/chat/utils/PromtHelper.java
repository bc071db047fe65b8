/*
 * Plays short notification sounds for chat events such as voice recording, a friend being added,
 * new messages and calls. Each sound is gated by the current user's app-wide tone switch, read
 * from PreferencesToolkits. Most methods fire and forget through MediaPlayerHelper.play. The two
 * call prompts instead create a looping player and hand it back to the caller. The per-chat tone
 * switch is not consulted here.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.selsatec.android.MediaPlayerHelper;
import com.selsatec.chat.R;

public class PromtHelper {

	public static void toJifenPromt(Context context){
		// The switch is looked up on every call, so a settings change takes effect on the next
		// sound.
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_tojifen);
		}
	}

	/**
	 * 语音录制
	 * @param context
	 */
	public static void voiceRecordingPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_recording);
		}
	}

	/**
	 * 语音发送
	 * @param context
	 */
	public static void voiceSendPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_send);
		}
	}

	/**
	 * 语音结束
	 * @param context
	 */
	public static void voiceStopedPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_voice_stoped);
		}
	}

	/**
	 * 添加好友成功
	 * @param context
	 */
	public static void newFriendAddSucessPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_new_friend_add_sucess);
		}
	}

	public static void tixintPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_prompt);
		}
	}

	public static void messagePromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_msg);
		}
	}

	public static void playendPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_playend);
		}
	}

	/**
	 * Returns a started, looping player that never ends on its own, so the caller owns it and must
	 * stop and release it. When tones are off it returns null, so callers need a null check.
	 */
	public static MediaPlayer callingPromt(Context context, String record_audio){
		MediaPlayer ret = null;
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			ret = MediaPlayerHelper.getInstance(context).createMediaPlayer(R.raw.audio_calling);
			ret.setLooping(true);
			ret.start();
		}
		return ret;
	}

	/**
	 * Same contract as callingPromt, with a different sound resource.
	 */
	public static MediaPlayer calling2Promt(Context context, String record_audio){
		MediaPlayer ret = null;
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			ret = MediaPlayerHelper.getInstance(context).createMediaPlayer(R.raw.audio_calling2);
			ret.setLooping(true);
			ret.start();
		}
		return ret;
	}

	/**
	 * 快速的等待呼叫
	 * @param context
	 */
	public static void rapidDidongdidongdiPromt(Context context){
		if(PreferencesToolkits.isAPPMsgToneOpen(context)){
			MediaPlayerHelper.getInstance(context).play(R.raw.audio_rapid_didongdidongdi);
		}
	}
}
