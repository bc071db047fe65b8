/*
 * One group hit of the global search: the matched group and how it matched (0 by name only, 1 the
 * row shows "contains: keyword", 2 group name and members both contain the keyword). GroupsContent
 * builds it and GroupViewHolder shows it.
 */
package com.selsatec.chat.logic.search.model;

import com.selvanor.chat.http.logic.dto.GroupEntity;

public class GroupContentDTO
{
	private final GroupEntity groupInfo;
	private final int machedType;

	public GroupContentDTO(GroupEntity groupInfo, int machedType)
	{
		this.groupInfo = groupInfo;
		this.machedType = machedType;
	}

	public GroupEntity getGroupInfo()
	{
		return groupInfo;
	}

	public int getMachedType()
	{
		return machedType;
	}
}
