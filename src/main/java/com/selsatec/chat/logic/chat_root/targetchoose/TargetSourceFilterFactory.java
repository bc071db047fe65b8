/*
 * Builds the predicates the target pickers use to decide which friends, groups, recent-chat
 * entries and group members are listed. Each factory returns an anonymous filter whose allow
 * returns true to keep an item. The captured chatType and toId fix the rule when the filter is
 * created.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * @描述 选择目标时用于过滤一些不应显示的对象
 */
public class TargetSourceFilterFactory
{
	private final static String TAG = TargetSourceFilterFactory.class.getSimpleName();

	/**
	 * @描述 创建好友列表的过滤对像
	 *
	 * @param chatType 聊天类型
	 * @param toId     要排除的聊天对象id，可为null
	 */
	public static TargetSourceFilter4Friend createTargetSourceFilter4UserContact(int chatType, String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// Only for chat types 0 and 1 is the user matching toId hidden, and a null toId
				// hides no one. With chatType 2 and toId "100", user 100 is still listed.
				if (0 == chatType || 1 == chatType)
				{
					return !(toId != null && toId.equals(originalData.getUser_uid()));
				}
				return true;
			}
		};
	}

	public static TargetSourceFilter4Group createTargetSourceFilter4GroupContact(int chatType, String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				// Only chatType 2 excludes the group whose g_id equals toId; every other type
				// keeps all groups.
				if (2 == chatType)
				{
					return !(toId != null && toId.equals(originalData.getG_id()));
				}
				return true;
			}
		};
	}

	/**
	 * @描述 创建用于转发消息的最近联系人列表的过滤对像（只保留提醒类型为8、4、9的项）
	 *
	 * @param toId 要排除的id
	 */
	public static TargetSourceFilter4LatestChatting createTargetSourceFilterLatestChatting4MsgForward(String toId)
	{
		return new TargetSourceFilter4LatestChatting()
		{
			@Override
			public boolean allow(AlarmDto originalData)
			{
				// Entries of any other alarm type are always dropped. Matching entries are kept
				// unless their dataId equals toId, so a null toId keeps all matching entries.
				if (originalData.getAlarmType() == 8 || originalData.getAlarmType() == 4 || originalData.getAlarmType() == 9)
				{
					return !originalData.getDataId().equals(toId);
				}
				return false;
			}
		};
	}

	public static TargetSourceFilter4Friend createTargetSourceFilterFriend4MsgForward(String toId)
	{
		return new TargetSourceFilter4Friend()
		{
			@Override
			public boolean allow(UserEntity originalData)
			{
				// Unlike the contact filter, this one has no chatType check: the toId user is
				// always hidden, and a null toId hides no one.
				return !originalData.getUser_uid().equals(toId);
			}
		};
	}

	public static TargetSourceFilter4Group createTargetSourceFilterGroup4MsgForward(String toId)
	{
		return new TargetSourceFilter4Group()
		{
			@Override
			public boolean allow(GroupEntity originalData)
			{
				Log.e(TAG, "##################originalData.getG_id()=" + originalData.getG_id() + ", toId=" + toId);
				return !originalData.getG_id().equals(toId);
			}
		};
	}

	/**
	 * @描述 创建"@好友"菜单的过滤对像
	 */
	public static TargetSourceFilter4GroupMember createTargetSourceFilterGroupMember4At()
	{
		return new TargetSourceFilter4GroupMember()
		{
			@Override
			public boolean allow(GroupMemberEntity originalData)
			{
				// 在群成员数据中排除本地用户自己
				try
				{
					// The local user is looked up again on every allow call.
					String localUserId = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
																
					if (originalData.getUser_uid().equals(localUserId)) return false;
				}
				catch (Exception e)
				{
					// If the lookup fails, the exception is logged and the member is kept, so the
					// list shows everyone rather than hiding anyone.
					Log.w(TAG, e);
				}
				
				return true;
			}
		};
	}
}
