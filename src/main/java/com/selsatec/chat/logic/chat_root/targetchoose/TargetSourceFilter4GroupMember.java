/*
 * Filter for the target picker's list of members of a group: allow(...) returns true to show an
 * item. Serializable because filters travel to TargetChooseActivity as Intent extras (instances
 * are made as anonymous classes by TargetSourceFilterFactory).
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.GroupMemberEntity;

import java.io.Serializable;

public abstract class TargetSourceFilter4GroupMember implements Serializable
{
	/**
	 * @return true to list the item, false to hide it
	 */
	public abstract boolean allow(GroupMemberEntity originalData);
}
