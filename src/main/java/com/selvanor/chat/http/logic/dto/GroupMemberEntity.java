/*
 * One member of a group as the server lists it (Gson keys = field names): group id, uid, nickname,
 * nickname in the group and avatar file name. The selected/editable flags belong to the member
 * pickers only and are transient, so they never go over the wire.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

/**
 * 群成员信息
 */
public class GroupMemberEntity implements Serializable {

	private static final long serialVersionUID = 8301628337260612051L;
	private String g_id;
	private String user_uid;
	private String nickname;
	private String nickname_ingroup;
	private String userAvatarFileName;

	/** 界面用：是否被选中 */
	private transient boolean selected = false;
	/** 界面用：是否可以改变选中状态 */
	private transient boolean editable = true;

	public String getG_id() {
		return g_id;
	}

	public void setG_id(String g_id) {
		this.g_id = g_id;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getNickname_ingroup() {
		return nickname_ingroup;
	}

	public String getUserAvatarFileName() {
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName) {
		this.userAvatarFileName = userAvatarFileName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
