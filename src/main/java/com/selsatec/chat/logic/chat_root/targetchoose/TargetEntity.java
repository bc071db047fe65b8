/*
 * A plain serializable bean for one candidate target: ID, name, free-form extra info, and chat
 * type.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import java.io.Serializable;

/**
 * @描述 @大家、@好友、（@群成员 & 转发）的目标实体
 */
public class TargetEntity implements Serializable
{
	/** "@所有人"时使用的目标聊天类型 */
	public static final int TARGET_CHAT_TYPE_FOR_AT_ALL = 991;

	//【Attributes】
	private int targetChatType = -1;

	private String targetId;
	private String targetName;
	private String targetOtherInfo;
	/**
	 * The avatar file name and the selected flag are transient, so they are not serialized; after
	 * deserialization they come back as null and false.
	 */
	private transient String userAvatarFileName;
	private transient boolean selected = false;

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	public String getTargetOtherInfo()
	{
		return targetOtherInfo;
	}

	public void setTargetOtherInfo(String targetOtherInfo)
	{
		this.targetOtherInfo = targetOtherInfo;
	}

	public String getUserAvatarFileName()
	{
		return userAvatarFileName;
	}

	public void setUserAvatarFileName(String userAvatarFileName)
	{
		this.userAvatarFileName = userAvatarFileName;
	}

	public int getTargetChatType()
	{
		return targetChatType;
	}

	public void setTargetChatType(int targetChatType)
	{
		this.targetChatType = targetChatType;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
