/*
 * Stores one message sent by the local user in a local message cache keyed by the peer or group
 * id, and returns the same object so the caller can pass it on.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

public class BaseChatDataHelper
{
	/**
	 * 保存一条"我"发出的消息内容到本地数据库/静态记录全局表.
	 *
	 * @param context 上下文
	 * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
	 * @param dataContent 消息接收者的id
	 * @param cme 要保存的消息实体Bean
	 * @return 消息打包后的实体Bean
	 */
	public static Message addChatMessageData_outgoing(Context context, int chatType
			, String dataContent, Message cme) {
		// 群聊消息存入群聊消息缓存
		if(chatType == 2) {
			// Chat type 2 only: the parent fingerprint is copied from the message's own protocol
			// fingerprint before the message is cached.
			cme.setFingerPrintOfParent(cme.getFingerPrintOfProtocal());
			MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().putMessage(context, dataContent, cme);
		} else {
			MyApplication.getInstance2().getIMClientManager().getMessagesProvider().putMessage(context, dataContent, cme);
		}
		return cme;
	}
}
