/*
 * Describes a revoked message: who revoked it, whose message was revoked, the fingerprint tied to
 * that message and its original content. Instances move as JSON through the static fromJSON and
 * toJSON helpers, and toString prints every field for logging.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;

import java.io.Serializable;

public class RevokedMeta implements Serializable {
	protected String uid           = null;//撤回消息发送人uid
	protected String nickName      = null;//撤回消息发送人昵称
	protected String beUid         = null;//被撤回的人员uid
	protected String beNickName    = null;//被撤回的人员昵称
	protected String fpForMessage  = null;//与被撤回消息有关的摘要
	protected String originalContent  = null;//被撤回消息原始内容
	
	/**
	 * Only the revoker and fingerprint are set here; beUid, beNickName and originalContent stay
	 * null until their setters are called.
	 */
	public RevokedMeta(String uid, String nickName, String fpForMessage) {
		this.uid = uid;
		this.nickName = nickName;
		this.fpForMessage = fpForMessage;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUid() {
		return uid;
	}
	public String getNickName() {
		return nickName;
	}
	public String getBeUid() {
		return beUid;
	}
	public void setBeUid(String beUid) {
		this.beUid = beUid;
	}
	public String getBeNickName() {
		return beNickName;
	}
	public void setBeNickName(String beNickName) {
		this.beNickName = beNickName;
	}
	public String getFpForMessage() {
		return fpForMessage;
	}
	public void setFpForMessage(String fpForMessage) {
		this.fpForMessage = fpForMessage;
	}

	public String getOriginalContent() {
		return originalContent;
	}
	/**
	 * Returns this so the content can be attached in the same expression that builds the object.
	 */
	public RevokedMeta setOriginalContent(String originalContent) {
		this.originalContent = originalContent;
		return this;
	}


	@Override
	public String toString() {
		return "[uid=" + uid + ", nickName=" + nickName + ", beUid=" + beUid + ", beNickName=" + beNickName
				+ ", fpForMessage=" + fpForMessage + ", originalContent=" + originalContent + "]";
	}

	/**
	 * Fields absent from the JSON come back null.
	 */
	public static RevokedMeta fromJSON(String jsonOfRevokedMeta) {
		Gson gson = new Gson();
		return gson.fromJson(jsonOfRevokedMeta, RevokedMeta.class);
	}
	public static String toJSON(RevokedMeta meta) {
		Gson gson = new Gson();
		return gson.toJson(meta);
	}
}
