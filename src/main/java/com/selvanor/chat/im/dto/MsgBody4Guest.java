/*
 * Chat message body for guests that adds the sender's nickname to the root body, with a factory
 * that fills sender, nickname, target, type and content in one call.
 */
package com.selvanor.chat.im.dto;

/**
 * 访客支持的聊天消息
 * 支持好友聊天和群聊消息 
 */
public class MsgBody4Guest extends MsgBodyRoot {
	protected String nickName = null;

	public MsgBody4Guest() { 
		super();
		// Sets cy to 1 after the root constructor has run; subclasses may overwrite it.
		this.setCy(1);
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	@Override
	public String toString() {
		return "[user_uid=" + f + ",nickName="+this.nickName+",friend_user_uid=" + t + ",msg_type=" + ty + ",msg_content=" + m + "]";
	}

	public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String srcUserUid, String srcNickName, 
			String friendUid, String msg) {
		MsgBody4Guest body = new MsgBody4Guest();
		body.setF(srcUserUid);
		body.setNickName(srcNickName);
		body.setT(friendUid);
		body.setTy(msgType);
		body.setM(msg); 
		
		return body;
	}
}
