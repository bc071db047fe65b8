/*
 * The single way the app sends data over the IM link: every chat message, friend request command
 * and call signal goes through sendMessageImpl, which hands it to the IM SDK's LocalDataSender as
 * a common-data packet of the given typeu. Blocking; call it off the UI thread.
 */
package com.selsatec.chat.network.im;

import android.util.Log;

import net.x52im.mobileimsdk.android.core.LocalDataSender;

public class SendDataHelper
{
	private final static String TAG = SendDataHelper.class.getSimpleName();

	/**
	 * Sends one packet to a user ("0" = the server itself).
	 *
	 * @param toUid receiver's uid
	 * @param content packet content (usually JSON)
	 * @param qos true to have the SDK track delivery (ack or lost report for this fingerprint)
	 * @param fingerPrint packet fingerprint, or null to let the SDK make one
	 * @param typeu the app's message type (see the typeu table)
	 * @return 0 when the packet was sent, otherwise the SDK's error code
	 */
	public static int sendMessageImpl(String toUid, String content, boolean qos, String fingerPrint, int typeu)
	{
		int code = LocalDataSender.getInstance().sendCommonData(content, toUid, qos, fingerPrint, typeu);
		if (code != 0)
			Log.w(TAG, "[typeu=" + typeu + "] 发送给" + toUid + "的数据未能发出，错误码：" + code);
		return code;
	}
}
