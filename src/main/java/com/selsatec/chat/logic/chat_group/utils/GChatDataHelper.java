/*
 * Stores incoming group messages and locally generated group system notices, then updates the
 * recent-chat alarm list and, when asked, plays a tone or shows a status-bar notification. Every
 * addSystemInfo helper formats a notice, wraps it with MsgBody4Group.constructGroupSystenMsgBody
 * and passes it through addSystemInfoData into addChatMessageData_incoming, with no fingerprint,
 * no quote, a zero time and both prompts off. addChatMessageData_incoming first branches on
 * message type: a revoke instruction only updates revoke state and the alarm, while any other
 * message is saved through the groups message provider before the prompt and alarm steps run.
 */
package com.selsatec.chat.logic.chat_group.utils;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.utils.BaseChatDataHelper;
import com.selsatec.chat.logic.chat_root.impl.MessageRevokingManager;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.sns_group.JoinGroupActivity;
import com.selsatec.chat.utils.NotificationPromptHelper;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.chat.utils.PromtHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.util.ArrayList;

/**
 * 群聊天数据操作帮助类.
 * <p>
 * 该类主要用于群聊天业务的相关功能性封装。该类中的方法以<b>静态方法</b>出来.
 *
 */
public class GChatDataHelper extends BaseChatDataHelper
{
	private static final String TAG = GChatDataHelper.class.getSimpleName();
	
	/**
	 * 添加一则群系统通知UI显示数据到系统通知表中.
	 *
	 * @param context
	 * @param gid 群id
	 * @param gname 群名称
	 * @param systemInfo 要显示的具体通知文本
	 * @param time 该通知的时间戳
	 * @param showNotification 是否状态栏气泡通知
	 * @param playPromtAudio 时间否播放通知提示音
	 */
	public static void addSystemInfoData(Context context, String gid, String gname, String systemInfo, long time, boolean showNotification, boolean playPromtAudio)
	{
		// Passes a null fingerprint and null quote metadata, so the stored message carries no
		// receipt fingerprint or quote data.
		MsgBody4Group msg = MsgBody4Group.constructGroupSystenMsgBody(gid, systemInfo);
		GChatDataHelper.addChatMessageData_incoming(context, null
				, gid, gname
				, msg
				, time
				, showNotification, playPromtAudio, null);
	}
	
	/**
	 * 添加一则群聊天消息数据到本地.
	 * <p>
	 * 该方法用于接收到聊天消息数据后的存库性质，它在存库前数据文本处理，使之可以正常显示在聊天界面中.
	 *
	 * @param context
	 * @param fingerPrint
	 * @param gid 群id
	 * @param msgBody 收到的MsgBody4Group对象
	 * @param time
	 * @param showNotification
	 * @param playPromtAudio
	 * @param quoteMeta 引用消息元数据
	 * @see MsgBody4Group
	 */
	public static void addChatMessageData_incoming(Context context, String fingerPrint
			, String gid, String gname, MsgBody4Group msgBody, long time, boolean showNotification, boolean playPromtAudio, QuoteMeta quoteMeta)
	{
		// The type decides the path: 91 is a revoke instruction, 2 is a system message stored as
		// unread, and every other type is stored with unread set to false.
		int msgType = msgBody.getTy();
		
		// 如果收到的消息是撤回指令，则不走普通消息逻辑，只处理撤回并更新最近聊天
		if(msgType == 91)
		{
			Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType="+msgType +"，fingerPrint = "+fingerPrint+"，messageContent="+msgBody.getM());
			
			// 处理消息撤回逻辑 群聊
			MessageRevokingManager.processRevokeMessage_incoming(2, fingerPrint, gid, msgBody.getM());
			
			// A revoke adds no message; the alarm entry is refreshed with zero unread added and
			// with the @ and system flags false.
			MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(),
					gid, gname, msgBody.getNickName(),msgBody.getM(), time, 0, false, false);
			return;
		}
		
		// 是否是系统消息（System Message）
		boolean isSystemInfo = msgType == 2;
		
		// 更新聊天消息数据库
		Message cme = MessageExt.prepareChatMessageData_incoming(msgBody.getF(), msgBody.getNickName(), msgBody.getM(), context, (time <= 0 ? ToolKits.getTimeStamp() : time), msgBody.getTy());
		// When prepareChatMessageData_incoming returns null, storage is skipped, yet the tone,
		// notification and alarm steps below still run.
		if(cme != null)
		{
			cme.setUnread(isSystemInfo);
			// 设置回执用指纹
			cme.setFingerPrintOfProtocal(fingerPrint);
			// 设置父消息指纹
			cme.setFingerPrintOfParent(msgBody.getParentFp());
			// 设置引用消息元数据
			cme.setQuoteMeta(quoteMeta);
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, gid, cme);
		}
		
		// 播放消息提示音
		if(playPromtAudio)
		{
			// The tone setting is looked up per group id, so a group with it off neither plays the
			// sound here nor shows the status-bar notification below.
			if(PreferencesToolkits.isChatMsgToneOpen(context, gid))
			{
				PromtHelper.messagePromt(context);
			}
		}

		// 是否显示通知栏
		int flagNumToAdd = 0;
		boolean atMe = false;
		// 如果当前没有群聊界面在前台 或正打开的群聊界面不是当前群的聊天界面时，应即时显示通知栏
		if(MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID()==null
				|| !MyApplication.getInstance(context).getIMClientManager().getCurrentFrontGroupChattingGroupID().equals(gid))
		{
			flagNumToAdd = 1;
			atMe = ToolKits.isAtMe(msgBody.getAt());
			if(showNotification)
			{
				if(PreferencesToolkits.isChatMsgToneOpen(context, gid))
				{
					// A notification needs both showNotification and the group's tone setting; the
					// system-notice helpers pass false, so they never show one.
					NotificationPromptHelper.showAGroupChatMsgNotivication(context, GroupEntity.isWorldChat(gid), msgBody.getTy(), msgBody.getM(), msgBody.getNickName(), gid, gname);
				}
			}
		}
		// 在最近聊天界面中显示或更新之
		MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().addAGroupChatMsgAlarm(msgBody.getTy(),
				gid, gname, msgBody.getNickName(), msgBody.getM(), time, flagNumToAdd, atMe, isSystemInfo);
	}
	
	/**
	 * 添加一则<b>世界频道</b>的系统通知在UI聊天窗口上.
	 * <p>
	 * 该消息<u>不会</u>显示在状态栏中.
	 *
	 * @param context
	 */
	public static void addSystenInfo_wordChatPortalForLocalUser(Context context)
	{
		String gname = "世界频道";
		String systemInfo = "没人聊天？快来世界频道试试人气吧！";
		// The world channel uses group id "-1", and with time 0 the stored message takes the
		// current timestamp.
		addSystemInfoData(context, "-1", gname,  systemInfo, 0, false, false);
	}
	
	/**
	 * 添加一则"群名称被修改了"系统通知UI显示数据到系统通知表中.
	 * <p>
	 * 该方法只用于本地用户修改群名成功后，系统本地需要显示的系统通知.
	 *
	 * @param context
	 * @param gid 群id
	 * @param newGroupname 新群名称
	 */
	public static void addSystemInfo_groupNameChangedForLocalUser(Context context, String gid, String newGroupname)
	{
		String systemInfo = "你已将群名修改为\""+newGroupname+"\"";
		addSystemInfoData(context, gid, newGroupname,  systemInfo, 0L, false, false);
	}
	
	/**
	 * 添加一则"邀请了群成员"系统通知UI显示数据到系统通知表中.
	 *
	 * @param context
	 * @param beInvitedMembers
	 * @param gid 群id
	 * @param gname 群名称
	 */
	public static void addSystenInfo_inviteMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> beInvitedMembers, String gid, String gname)
	{
		// A null list counts as empty, and then nothing is added.
		int creatrueGroupMembersCount = beInvitedMembers == null ? 0 : beInvitedMembers.size();

		if(beInvitedMembers != null && creatrueGroupMembersCount > 0)
		{
			// Example: members A, B and C give 你邀请"A 等" 3人加入了群聊, while a single member gives just
			// the quoted nickname.
			String beInvitedNames = "";
			// 多于1人时显示首个昵称及总人数
			if(creatrueGroupMembersCount > 1)
				beInvitedNames = "\""+beInvitedMembers.get(0).getNickname()+" 等\" "+creatrueGroupMembersCount+"人";
			else
				beInvitedNames = "\""+beInvitedMembers.get(0).getNickname()+"\"";
			String systemInfo = "你邀请"+beInvitedNames+"加入了群聊";

			GChatDataHelper.addSystemInfoData(context, gid, gname,  systemInfo, 0L, false, false);
		}
	}
	
	/**
	 * 添加一则"移除了群成员"系统通知UI显示数据到系统通知表中.
	 *
	 * @param context
	 * @param beRemovedMembers 被移出的群成员列表
	 * @param gid 群id
	 * @param gname 群名称
	 */
	public static void addSystenInfo_removeMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> beRemovedMembers, String gid, String gname)
	{
		int creatrueGroupMembersCount = beRemovedMembers == null ? 0 : beRemovedMembers.size();
		
		if(beRemovedMembers != null && creatrueGroupMembersCount > 0)
		{
			String beInvitedNames = "";
			// 多于1人时显示首个昵称及总人数
			if(creatrueGroupMembersCount > 1)
				beInvitedNames = "\""+beRemovedMembers.get(0).getNickname()+" 等\" "+creatrueGroupMembersCount+"人";
			else
				beInvitedNames = "\""+beRemovedMembers.get(0).getNickname()+"\"";
			// Uses the same naming rule as the invite notice, so two members starting with B give
			// 你将"B 等" 2人移出了本群.
			String systemInfo = "你将"+beInvitedNames+"移出了本群";

			GChatDataHelper.addSystemInfoData(context, gid, gname,  systemInfo, 0L, false, false);
		}
	}
	
	/**
	 * 添加一则"转让群主身份"系统通知UI显示数据到系统通知表中.
	 *
	 * @param context
	 * @param beTransferNickname 群新群主的昵称
	 * @param gid 群id
	 * @param gname 群名称
	 */
	public static void addSystenInfo_transferSucessForLocalUser(Context context, String beTransferNickname, String gid, String gname)
	{
		// A null nickname adds nothing.
		if(beTransferNickname != null)
		{
			String systemInfo = "你已将群主权限转让给\""+beTransferNickname+"\"";

			GChatDataHelper.addSystemInfoData(context, gid, gname,  systemInfo, 0L, false, false);
		}
	}
	
	/**
	 * 添加一则“加入该群成功”系统通知UI显示数据到系统通知表中.
	 *
	 * @param context
	 * @param joinBy 加入方式，0表示二维码，其它表示群名片
	 * @param joinFromNickName 加入来源，如通过扫描xxx给的二维码或通过xxx给的群名片加入群聊
	 * @param gid 群id
	 * @param gname 群名称
	 * @param groupMemberCount 该群聊的总人数
	 */
	public static void addSystemInfo_joinGroupSucess(Context context, int joinBy, String joinFromNickName, String gid, String gname, int groupMemberCount)
	{
		String systemInfo;
		
		if(joinBy == JoinGroupActivity.JOIN_BY_SCAN_QRCODE)
		{
			// The sharer part is dropped when CommonUtils.isStringEmpty reports the nickname
			// empty, and the count part is dropped when the count is zero or less; for example,
			// joinBy 0 with no nickname and 5 members gives 你通过扫描二维码加入群聊，当前群聊参与者共5人。
			systemInfo = "你通过扫描"+(CommonUtils.isStringEmpty(joinFromNickName, true) ? "" : ("\""+joinFromNickName+"\"分享的"))
					+"二维码加入群聊"+ (groupMemberCount>0 ? ("，当前群聊参与者共"+groupMemberCount+"人") : "") +"。";
		}
		else
		{
			systemInfo = "你通过"+(CommonUtils.isStringEmpty(joinFromNickName, true) ? "" : ("\""+joinFromNickName+"\"分享的"))
					+"群名片加入群聊"+ (groupMemberCount>0 ? ("，当前群聊参与者共"+groupMemberCount+"人") : "") +"。";
		}
		
		addSystemInfoData(context, gid, gname, systemInfo, 0L, false, false);
	}
}
