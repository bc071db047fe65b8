/*
 * The IM server's notice that a group was renamed (parsed with Gson): the group id, the new name
 * and the system text to show in the chat.
 */
package com.selvanor.chat.im.dto;

public class CMDBody4GroupNameChangedNotification {
	private String gid;
	private String nnewGroupName;
	private String notificationContent;

	public String getGid() {
		return gid;
	}

	public String getNnewGroupName() {
		return nnewGroupName;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	@Override
	public String toString() {
		return "[gid=" + gid + ",nnewGroupName=" + nnewGroupName + ",notificationContent=" + notificationContent + "]";
	}
}
