/*
 * Forwards an existing message to a friend, temporary-chat peer or group by handing it to
 * MessageReSendHelper.reSend with the second argument set to true; nothing else happens here.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.app.Activity;

import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.Observer;

public class MessageForwardHelper
{
	/**
	 * 一键转发指定的消息给指定的好友去.
	 *
	 * @param context 上下文
	 * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
	 * @param cme 要转发的消息实体Bean object
	 * @param chattingWithUid 消息接收者
	 * @param chattingWithUserNickName 消息接收者的昵称
	 * @param sucessObsExtra 消息发送成功后要通知的观察者
	 */
	public static void forward(Activity context, int chatType, Message cme, final String chattingWithUid, final String chattingWithUserNickName,final Observer sucessObsExtra)
	{
		MessageReSendHelper.reSend(context, true, chatType, cme, chattingWithUid, chattingWithUserNickName, sucessObsExtra);
	}
}
