/*
 * Both constructors give this voice player a completion observer that plays the voice-stopped
 * prompt, which PromtHelper plays only while the app-wide tone switch is on.
 */
package com.selsatec.chat.utils;

import android.content.Context;

import com.selsatec.android.VoicePlayer;

import java.util.Observer;

public class VoicePlayerEx extends VoicePlayer
{
	public VoicePlayerEx(Context ctx)
	{
		super(ctx, createObsAfterCompletion(ctx));
	}

	public VoicePlayerEx(Context ctx
			, boolean _useSpeeker)
	{
		super(ctx, _useSpeeker, createObsAfterCompletion(ctx));
	}

	// 语音播放完成后的提示音
	private static Observer createObsAfterCompletion(Context ctx)
	{
		return (o, arg) -> {
			PromtHelper.voiceStopedPromt(ctx);
		};
	}
}
