/*
 * Holds one group member's user_uid for caching; create builds an instance from a uid, and
 * toString renders it as [uid=...].
 */
package com.selvanor.chat.cache.dto;

/**
 * 群成员实体类
 * */
public class GroupMember4Cache{
	private String user_uid;

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	@Override
	public String toString() {
		return "[uid="+user_uid+"]";
	}

	public static GroupMember4Cache create(String uid){
		GroupMember4Cache gmc = new GroupMember4Cache();
		gmc.setUser_uid(uid);
		return gmc;
	}
}
