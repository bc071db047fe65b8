/*
 * What the IM layer may ask of the call in progress (IMClientManager's current video chatting
 * activity): show a hint, end it (peer hung up: typeu 14 / 35), or switch between voice only and
 * voice + video (peer switched: typeu 15 / 16). VideoActivityNew and RealTimeVoiceWrapper implement
 * it; an Activity's own finish() satisfies finish.
 */
package com.selsatec.chat.logic.chat_friend.vv;

public interface IVideoActivity
{
	void showHint(String hintText, boolean playAudioPrompt);

	void finish();

	/** @param ignoreCheckboxEvent true when the switch comes from the peer, so none is sent back */
	void switchToVoiceOnly(boolean ignoreCheckboxEvent);

	void switchToVoiceAndVideo(boolean ignoreCheckboxEvent);
}
