/*
 * Filter for the target picker's list of friends: allow(...) returns true to show an item.
 * Serializable because filters travel to TargetChooseActivity as Intent extras (instances are made
 * as anonymous classes by TargetSourceFilterFactory).
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.Serializable;

public abstract class TargetSourceFilter4Friend implements Serializable
{
	/**
	 * @return true to list the item, false to hide it
	 */
	public abstract boolean allow(UserEntity originalData);
}
