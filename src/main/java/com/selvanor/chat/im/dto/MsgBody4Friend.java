/*
 * Builds one-to-one chat message bodies, marking each with cy 0 and filling sender, target,
 * content and type.
 */
package com.selvanor.chat.im.dto;

/**
 * 客户端好友聊天消息 
 */
public class MsgBody4Friend extends MsgBodyRoot {
	public MsgBody4Friend() { 
		super();
		this.setCy(0);
	}
	
	public static MsgBody4Friend constructFriendSystemMsgBody(String f, String t, String m) {
		// System bodies are ordinary chat bodies with ty fixed at 90.
		return constructFriendChatMsgBody(f, t, m, 90);
	}
	
	public static MsgBody4Friend constructFriendChatMsgBody(String f, String t, String m, int ty) {
		MsgBody4Friend body = new MsgBody4Friend();
		body.setF(f);
		body.setT(t);
		body.setM(m);
		body.setTy(ty);
		
		return body;
	}
}
