/*
 * The add-friend request a user sends to the IM server (typeu 5, as Gson JSON): the requester's
 * uid, the wanted friend's uid and a short greeting.
 */
package com.selvanor.chat.im.dto;

public class CMDBody4AddFriendRequest {
	private String localUserUid;
	private String friendUserUid;
	private String desc;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setFriendUserUid(String friendUserUid) {
		this.friendUserUid = friendUserUid;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
