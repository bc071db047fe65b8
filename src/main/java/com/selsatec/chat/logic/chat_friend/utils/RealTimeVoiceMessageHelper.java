/*
 * Sends and reads the signalling messages of real-time voice and video calls. Every sender passes
 * the target uid and, as the message content, the local uid to SendDataHelper.sendMessageImpl,
 * with true as the third argument and a fixed type code of its own. Each sender returns that
 * call's result, and each parser returns the received string unchanged.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.content.Context;

import com.selsatec.chat.network.im.SendDataHelper;

/**
 * “实时语音/视频功能”指令数据类。
 */
public class RealTimeVoiceMessageHelper
{
	public static int sendVideoAndVoice$EndChatting_from$a(Context context
			, String toUid, String localuid_for_anychat)
	{
		// Type code 35. Apart from their codes, all five senders send the same thing.
		return SendDataHelper.sendMessageImpl(toUid, localuid_for_anychat, true
				, null, 35);
	}

	/**
	 * The content the senders put in is the local uid string, so the parsers hand it back as it
	 * is.
	 */
	public static String pareseRealTimeVoice$EndChatting_from$a(String message)
	{
		return message;
	}
	
	public static int sendRealTimeVoiceRequest$Requestting_from$a(Context context
			, String toUid, String localuid_for_anychat
			, boolean finishWhenResult, int loginReq_for_anychat)
	{
		return SendDataHelper.sendMessageImpl(toUid, localuid_for_anychat, true
				, null, 31);
	}

	public static String pareseRealTimeVoiceRequest$Requestting_from$a(String message)
	{
		return message;
	}
	
	public static int sendVideoAndVoiceRequest$Abort_from$a(Context context
			, String toUid, String localuid_for_anychat)
	{
		return SendDataHelper.sendMessageImpl(toUid, localuid_for_anychat, true
				, null, 32);
	}

	public static String pareseRealTimeVoiceRequest$Abort_from$a(String message)
	{
		return message;
	}

	public static int sendVideoAndVoiceRequest$Accept_to$a(Context context
			, String toUid, String localuid_for_anychat
			, boolean finishWhenResult, int loginReq_for_anychat)
	{
		return SendDataHelper.sendMessageImpl(toUid, localuid_for_anychat, true
				, null, 33);
	}

	public static String pareseRealTimeVoiceRequest$Accept_to$a(String message)
	{
		return message;
	}

	public static int sendVideoAndVoiceRequest$Reject_to$a(Context context
			, String toUid, String localuid_for_anychat
			, boolean finishWhenResult, int loginReq_for_anychat)
	{
		return SendDataHelper.sendMessageImpl(toUid, localuid_for_anychat, true
				, null, 34);
	}

	public static String pareseRealTimeVoiceRequest$Reject_to$a(String message)
	{
		return message;
	}
}
