/*
 * Carries a group's details plus the uid and nickname of the invited user and the parent
 * fingerprint of the message it belongs to. The invitee setters return this so calls can be
 * chained, and copyFrom builds an instance from a plain GroupEntity.
 */
package com.selvanor.chat.im.dto;

import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.google.gson.Gson;

public class CMDBody4MyselfBeInvitedGroupResponse extends GroupEntity implements ParentFingerPrint {
	private String inviteBeUid = null;
	private String initveBeNickName = null;
	
	protected String parentFp = null;
	
	public String getInviteBeUid() {
		return inviteBeUid;
	}

	public CMDBody4MyselfBeInvitedGroupResponse setInviteBeUid(String inviteBeUid) {
		this.inviteBeUid = inviteBeUid;
		return this;
	}

	public String getInitveBeNickName() {
		return initveBeNickName;
	}

	public CMDBody4MyselfBeInvitedGroupResponse setInitveBeNickName(String initveBeNickName) {
		this.initveBeNickName = initveBeNickName;
		return this;
	}

	@Override
	public String getParentFp() {
		return parentFp;
	}

	@Override
	public void setParentFp(String parentFp) {
		this.parentFp = parentFp;
	}

	public static CMDBody4MyselfBeInvitedGroupResponse copyFrom(GroupEntity ge) {
		// A null entity yields null rather than an empty instance.
		CMDBody4MyselfBeInvitedGroupResponse copy = null;
		if (ge != null) {
			// copy the group fields via a JSON round trip
			String json = new Gson().toJson(ge);
			// When ge is a plain GroupEntity, the invitee fields and parentFp come out null and
			// must be set afterwards.
			copy = new Gson().fromJson(json, CMDBody4MyselfBeInvitedGroupResponse.class);
		}
		return copy;
	}
}
