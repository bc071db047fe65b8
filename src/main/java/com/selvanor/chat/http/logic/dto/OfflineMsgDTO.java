/*
 * One chat message the server kept while its receiver was offline (Gson keys = field names):
 * chat type ("2" group, else one-to-one), message type, sender uid and nickname, group id and
 * name, content, the message fingerprint (msg_content2), parent fingerprint, @-list and the send
 * time in ms. Extends QuoteMeta, so a quoted message's details travel along.
 */
package com.selvanor.chat.http.logic.dto;

import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.Arrays;

/**
 * 离线消息
 */
public class OfflineMsgDTO extends QuoteMeta {

	private static final long serialVersionUID = -2296313401367322880L;
	/** 聊天类型："2" 群聊，其它为一对一 */
	private String chat_type;
	private int msg_type;
	/** 消息发送者 */
	private String user_uid;
	private String nickName;
	private String group_id;
	private String group_name;
	private String msg_content;
	/** 消息指纹 */
	private String msg_content2;
	private String parent_fp;
	private String[] be_at;
	/** 消息时间（毫秒） */
	private String history_time2;

	public String getChat_type() {
		return chat_type;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public String getMsg_content2() {
		return msg_content2;
	}

	public String getParent_fp() {
		return parent_fp;
	}

	public String[] getBe_at() {
		return be_at;
	}

	public String getHistory_time2() {
		return history_time2;
	}

	@Override
	public String toString() {
		return "[chat_type=" + chat_type + ",msg_type=" + msg_type + ",user_uid=" + user_uid + ",nickName=" + nickName
				+ ",group_id=" + group_id + ",group_name=" + group_name + ",msg_content=" + msg_content
				+ ",msg_content2=" + msg_content2 + ",parent_fp=" + parent_fp + ",be_at=" + Arrays.toString(be_at)
				+ ",history_time2=" + history_time2 + ",quote_fp=" + quote_fp + "]";
	}
}
