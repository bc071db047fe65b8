/*
 * Builds and parses group chat message bodies, which add a parent fingerprint and an at-list of
 * uids to the guest body and its nickname. The factories fill every field in one call, and
 * parseFromSender turns sender JSON back into a body.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.JsonSyntaxException;

/**
 * 客户端群聊消息 
 */
public class MsgBody4Group extends MsgBody4Guest implements ParentFingerPrint {
	protected String parentFp = null;
	protected String[] at = null;

	public MsgBody4Group() { 
		// Runs after the parent constructor has set cy to 1, so group bodies start with cy 2.
		this.cy = 2;
	} 
	
	@Override
	public String getParentFp() {
		return parentFp;
	}

	@Override
	public void setParentFp(String parentFp) {
		this.parentFp = parentFp;
	}
	
	public String[] getAt() {
		return at;
	}

	public void setAt(String[] at) {
		this.at = at;
	}

	public static MsgBody4Group constructGroupSystenMsgBody(String toGid, String msg) {
		return constructGroupSystenMsgBody(toGid, msg, null);
	}
	
	public static MsgBody4Group constructGroupSystenMsgBody(String toGid, String msg, String parentFingerPrint) {
		// System bodies use type 90, sender uid "0", an empty nickname and no at-list.
		return constructGroupChatMsgBody(90, "0", "", toGid, msg, parentFingerPrint, null);
	}
	public static MsgBody4Group constructGroupChatMsgBody(int msgType, String srcUserUid, String srcNickName,String toGid, String msg, String parentFp, String[] at) {
		MsgBody4Group body = new MsgBody4Group();
		body.setF(srcUserUid);
		body.setNickName(srcNickName);
		body.setT(toGid);
		body.setM(msg);
		body.setTy(msgType);
		body.setParentFp(parentFp);
		body.setAt(at);
		
		return body;
	}
	
	public static MsgBody4Group parseFromSender(String originalMsg) {
		MsgBody4Group mbr = null;
		try {
			mbr = GSON.fromJson(originalMsg, MsgBody4Group.class);
			return mbr;
		} catch(JsonSyntaxException gse) {
			return null;
		}
	}
}
