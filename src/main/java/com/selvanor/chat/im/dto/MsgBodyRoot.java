/*
 * Common body of the chat messages that travel over IM as Gson JSON: sender uid (f), target uid or
 * group id (t), content (m), message type (ty) and chat type (cy: 0 friend, 1 temporary, 2 group).
 * Extends QuoteMeta, so a quoted message's details travel in the same JSON object.
 */
package com.selvanor.chat.im.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

/**
 * 聊天消息体的基类
 */
public class MsgBodyRoot extends QuoteMeta implements Serializable {

	private static final long serialVersionUID = 4327780219418542911L;
	protected static final Gson GSON = new Gson();

	/** 发送者uid */
	protected String f = null;
	/** 接收者uid（或群id） */
	protected String t = null;
	/** 消息内容 */
	protected String m = null;
	/** 消息类型 */
	protected int ty = 0;
	/** 聊天类型：0 好友，1 临时聊天，2 群聊 */
	protected int cy = 0;

	public String getF() {
		return f;
	}

	public void setF(String f) {
		this.f = f;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public int getTy() {
		return ty;
	}

	public void setTy(int ty) {
		this.ty = ty;
	}

	public void setCy(int cy) {
		this.cy = cy;
	}

	/**
	 * 解析发送者发来的消息体JSON，格式不对时返回null。
	 */
	public static MsgBodyRoot parseFromSender(String originalMsg) {
		try {
			return GSON.fromJson(originalMsg, MsgBodyRoot.class);
		} catch (JsonSyntaxException gse) {
			return null;
		}
	}
}
