/*
 * The answer to an add-friend request sent to the IM server (agree or reject, as Gson JSON): the
 * answering user's uid and nickname and the uid of the user who asked.
 */
package com.selvanor.chat.im.dto;

public class CMDBody4ProcessFriendRequest {
	/** 处理请求的用户（本地用户） */
	private String localUserUid;
	/** 发起加好友请求的用户 */
	private String srcUserUid;
	private String localUserNickName;

	public void setLocalUserUid(String localUserUid) {
		this.localUserUid = localUserUid;
	}

	public void setSrcUserUid(String srcUserUid) {
		this.srcUserUid = srcUserUid;
	}

	public void setLocalUserNickName(String localUserNickName) {
		this.localUserNickName = localUserNickName;
	}
}
