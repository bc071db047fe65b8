/*
 * Holds the column names for quote (reply-to) data; each matches a column created in both the
 * chat_msg and groupchat_msg tables, where quote_status and quote_type are INTEGER and the rest
 * TEXT.
 */
package com.selsatec.chat.sqlite;

/**
 * 消息【引用】功能的附加字段常量定义接口（此接口中的字段具体使用要用哦在实体类中：{@link ChatMsgEntity}和
 * {@link GroupChatMessageEntity}）.
 * 
 *
 */
public interface QuoteFields {
	String COLUMN_KEY_QUOTE_FP = "quote_fp";// 【客户端】字段：引用的源消息指纹码，用于定位消息
	String COLUMN_KEY_QUOTE_SENDER_UID = "quote_sender_uid";// 【客户端】字段：引用的源消息的发送人uid
	String COLUMN_KEY_QUOTE_SENDER_NICK = "quote_sender_nick";// 【客户端】字段：引用的源消息的发送人昵称
	String COLUMN_KEY_QUOTE_STATUS = "quote_status";// 【客户端】字段：被引用的消息是否被撤回的标识
	String COLUMN_KEY_QUOTE_CONTENT = "quote_content";// 【客户端】字段：被引用的消息摘要
	String COLUMN_KEY_QUOTE_TYPE = "quote_type";// 【客户端】字段：被引用的消息类型（以便于UI显示时的辨别）
}
