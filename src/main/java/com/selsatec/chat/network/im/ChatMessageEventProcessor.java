/*
 * Static handlers, one per server instruction code, turn a received IM payload into local state
 * changes and UI signals. Each handler takes the raw payload string and either parses it with Gson
 * (or a RealTimeVoiceMessageHelper parser) or uses it directly as the peer's uid. It then looks up
 * the friend or group through the IMClientManager held by MyApplication. From there it writes a
 * chat record, shows a notification, updates a provider cache, or hands the uid to an Observer
 * that the caller passes in. Group handlers share one resolution step that maps a world-chat gid
 * to the default world-chat entity and any other gid to the locally cached group; unknown groups
 * are logged and dropped. The class keeps no state of its own, so every handler depends only on
 * the providers and on the observers the caller supplies.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_friend.gift.GiftsProvider;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.selsatec.chat.logic.chat_friend.vv.IVideoActivity;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.network.http.async.QueryOfflineChatMsgAsync;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selsatec.chat.utils.NotificationPromptHelper;
import com.selsatec.chat.utils.PromtHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4GroupNameChangedNotification;
import com.selvanor.chat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.google.gson.Gson;

import java.util.Observer;

/**
 * 即时通信消息事件处理器.
 */
public class ChatMessageEventProcessor
{
	/**
	 * Log tag shared by every handler, so all of this class's log lines can be filtered together.
	 */
	private final static String TAG = ChatMessageEventProcessor.class.getSimpleName();
	
	/**
	 * 即时通讯中MT01指令表示用户上线通知，这是一个服务器端指令
	 * @param context  
	 * @param uid
	 * @throws Exception
	 */
	public static void processMT01(Context context, String uid) throws Exception
	{
		// The online flag is only set when the sender is in the cached friend list; a non-friend
		// gets no status change.
		UserEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
		if(friendRee != null)
			friendRee.online();
		
		// This runs for every MT01 sender, whether or not the lookup above found a friend, so it
		// does not depend on friend status.
		new QueryOfflineChatMsgAsync(context).execute(uid);
	}
	
	/**
	 * 即时通讯中MT02指令表示用户下线/离线通知，这是一个服务器端指令
	 * @param uid
	 * @throws Exception
	 */
	public static void processMT02(String uid) throws Exception
	{
		// Mirrors processMT01 but only clears the online flag; no async work is started here.
		UserEntity friendRee = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(uid);
		if(friendRee != null)
			friendRee.offline();
	}
	
	/**
	 * 即时通讯中MT43指令表示客接收到的服务端发过来的游客消息内容。
	 * @param context
	 * @param fingerPrintOfProtocal
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT43(Context context, String fingerPrintOfProtocal, String msgContentFromServer) throws Exception 
	{
		MsgBody4Guest tcmd = new Gson().fromJson(msgContentFromServer, MsgBody4Guest.class);
		Log.d(TAG, tcmd.toString());
		
		// Unlike processMT03, the sender id and nickname come from the payload itself rather than
		// the friend list, so a guest sender needs no friend entry; the second argument is 1 here
		// where processMT03 passes 0.
		ChatDataHelper.addChatMessageData_incoming(context, 1, fingerPrintOfProtocal
		        , tcmd.getF(), tcmd.getNickName()
		        , tcmd.getTy(), tcmd.getM(), 0, true, true, tcmd);
	}
	
	/**
	 * 群模式时被服务器转发的别人发送过来的消息内容.<br>
	 * <b>收到此指令后的处理是：</b>显示在相应群的群聊界面上即可。
	 * 
	 * @param context
	 * @param fingerPrintOfProtocal 服务端发来的消息或通知被随机生成的指纹唯一ID
	 * @param msgContentFromServer 消息内容
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT45(Context context, String fingerPrintOfProtocal, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// The same MsgBody4Group shape is used by processMT45, processMT47, MT48, processMT49 and
		// processMT50, with getT holding the target group id.
		MsgBody4Group msgBody = new Gson().fromJson(msgContentFromServer, MsgBody4Group.class);
		Log.d(TAG, msgBody.toString());
		
		String toGid = msgBody.getT();
		GroupEntity ge = null;
		// The world-chat group is not looked up in the group provider; it always resolves to the
		// shared default entity, and every other gid must already be cached locally or the message
		// is dropped below.
		if(GroupEntity.isWorldChat(toGid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);
		
		if(ge != null)
		{
			// This is the only group handler that passes the protocol fingerprint; the
			// system-notice handlers pass null in this position.
			GChatDataHelper.addChatMessageData_incoming(context, fingerPrintOfProtocal
				, ge.getG_id(), ge.getG_name(), msgBody, 0, true, true, msgBody);
		}
		// 一个正常的流程逻辑中，收到此不在自己本地群列表中的群聊所发来的消息 是决不应该发生的哦
		else
		{
			// Messages for an unknown gid are only logged, never stored, so nothing is shown for a
			// group that is missing from the local list.
			Log.w(TAG, "来自userid="+msgBody.getF()+"的群聊消息虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	/**
	 * 一个群主创建了一个新群并邀请自己加入时，此处应该为你所加入的这个新群进行相关一些操作：
	 * 比如创建系统notification、系统提示文本消息等.
	 * 
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT46(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// The command body is used directly as the GroupEntity that is cached, so its group fields
		// come straight from the payload.
		CMDBody4MyselfBeInvitedGroupResponse cmdBody = new Gson().fromJson(msgContentFromServer, CMDBody4MyselfBeInvitedGroupResponse.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);

		// 保存本地群列表信息
		GroupEntity ge = cmdBody;
		if(ge != null)
		{
			// The group is cached before anything else, and processMT45 and processMT47 accept
			// messages only for groups found in this provider, so messages for the new group are
			// accepted only after this call.
			imc.getGroupsProvider().putGroup(ge);
			
			// 生成系统通知
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(context, ge.getG_name(), ge.getG_id());
			
			// 在群聊界面插入入群邀请通知记录
			String hintTex = "\"" + cmdBody.getInitveBeNickName() + "\"邀请您加入了群聊";
			// The hint wraps the inviter's nickname in quotes; for an inviter nicknamed Tom the
			// text reads "Tom" followed by the fixed invitation phrase, and it is stored as a
			// system record in that group's chat.
			GChatDataHelper.addSystemInfoData(context, ge.getG_id(), ge.getG_name(), hintTex, 0, true, true);
		}
		else
		{
			Log.w(TAG, "来自gid="+(cmdBody != null ? cmdBody.getG_id() : null)+"的加群成功后通知，但ge==null，本条通知将被忽略！！");
			// TODO 根据业务需要可给出一条系统提示通知用户，比如：群号/群名无效等
		}
	}
	
	/**
	 * 群聊系统MT47指令/通知的处理：显示在相应群的群聊界面上.
	 * 
	 * @param context
	 * @param fromUserid
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT47(Context context, String fromUserid, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// Same parsing and group resolution as processMT45, but the result is stored as a notice
		// with no fingerprint.
		MsgBody4Group cmdBody = new Gson().fromJson(msgContentFromServer, MsgBody4Group.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);
		
		String toGid = cmdBody.getT();
		GroupEntity ge = null;
		if(GroupEntity.isWorldChat(toGid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);
			
		if(ge != null)
		{
			// A null fingerprint is passed because these are system notices, not forwarded user
			// messages.
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name()
			        , cmdBody, 0, true, true, cmdBody);
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserid+"的群聊系统MT47指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
			// TODO 根据业务需要可给出一条系统提示通知用户，比如：群号/群名无效等
		}
	}
	
	/**
	 * '被服务器发过来的群解散通知'的处理是：在相应群的群聊界面显示该通知，并从本地群列表里根据gid删除该群.
	 *
	 * @param context
	 * @param fromUserid
	 * @param msgContentFromServer
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context context, String fromUserid, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// Group dismissal follows the same resolve-then-record path as processMT47, then drops the
		// group from the local cache.
		MsgBody4Group cmdBody = new Gson().fromJson(msgContentFromServer, MsgBody4Group.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);
		
		String toGid = cmdBody.getT();
		GroupEntity ge = null;
		if(GroupEntity.isWorldChat(toGid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);
			
		if(ge != null)
		{
			// The notice is recorded while the group is still cached, using the gid and name taken
			// from ge, and only afterwards is the gid removed from the provider; a world-chat gid
			// also reaches remove here, because it resolves to the default entity.
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name()
					, cmdBody, 0, true, true, cmdBody);
			// Once the gid is removed, processMT45 no longer finds the group and logs later
			// messages for it instead of storing them.
			imc.getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserid+"的群聊系统MT48指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
			// TODO 根据业务需要可给出一条系统提示通知用户，比如：群号/群名无效等
		}
	}
	
	/**
	 * 群聊系统MT49指令/通知的处理是：在相应群的群聊界面显示该通知，并从本地群列表里根据gid删除该群.
	 * 
	 * @param context
	 * @param fromUserid
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT49(Context context, String fromUserid, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		MsgBody4Group cmdBody = new Gson().fromJson(msgContentFromServer, MsgBody4Group.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);
		
		String toGid = cmdBody.getT();
		GroupEntity ge = null;
		if(GroupEntity.isWorldChat(toGid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);

		if(ge != null)
		{
			// Recorded first, then removed, in the same order as the dismissal handler.
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name()
					, cmdBody, 0, true, true, cmdBody);
			// 从本地群列表里移除该群
			MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserid+"的群聊系统MT49指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
			// TODO 根据业务需要可给出一条系统提示通知用户，比如：群号/群名无效等
		}
	}
	
	/**
	 * '被服务器发过来的群头像更新通知'的处理
	 * @param context
	 * @param fromUserid
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT50(Context context, String fromUserid, String msgContentFromServer) throws Exception 
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		MsgBody4Group cmdBody = new Gson().fromJson(msgContentFromServer, MsgBody4Group.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);
		
		String toGid = cmdBody.getT();
		GroupEntity ge = null;
		if(GroupEntity.isWorldChat(toGid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);

		if(ge != null)
		{	
			// The notice record is written before the avatar timestamp is refreshed on the
			// resolved entity.
			GChatDataHelper.addChatMessageData_incoming(context, null, ge.getG_id(), ge.getG_name()
					, cmdBody, 0, true, true, cmdBody);
			// 刷新该群头像的更新时间戳
			MyApplication.getInstance2().getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserid+"的群聊系统MT50指令/通知虽收到，但目标群"+toGid+"并不在我的群列表里，本条群消息将被忽略！！");
			// TODO 根据业务需要可给出一条系统提示通知用户，比如：群号/群名无效等
		}
	}
	
	/**
	 * <p> 当群主修改群名成功后，服务器会向该群发送本通知.而当前处理逻辑为：本地更新群名和生成本地文本提示.</p>
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT51(Context context, String msgContentFromServer) throws Exception 
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

		// 构造Gson对象
		CMDBody4GroupNameChangedNotification cmdBody = new Gson().fromJson(msgContentFromServer, CMDBody4GroupNameChangedNotification.class);
		Log.d(TAG, cmdBody != null ? cmdBody.toString() : null);
	
		// Rename notices use getGid instead of getT and skip the world-chat check, so a rename
		// only takes effect for a group present in the provider.
		String toGid = cmdBody.getGid();
		GroupEntity ge = imc.getGroupsProvider().getGroupInfoByGid(toGid);

		if(ge != null)
		{
			// A null or blank new name, as judged by CommonUtils.isStringEmpty with its second
			// flag set, keeps the old name; the hint and the broadcast below still go out with
			// whatever name the entity then holds.
			if(!CommonUtils.isStringEmpty(cmdBody.getNnewGroupName(), true))
				ge.setG_name(cmdBody.getNnewGroupName());

			String hintTex = cmdBody.getNotificationContent();
			// The hint text is the notification content sent by the server, stored unchanged as a
			// system record.
			GChatDataHelper.addSystemInfoData(context, ge.getG_id(), ge.getG_name(), hintTex, 0, true, true);

			// 群名更改后，发广播也给聊天界面让群聊标题更新下哦 ^_^
			BroadcastToolKits.groupNameChanged_SEND(MyApplication.getInstance2(), ge.getG_id(), ge.getG_name());
		}
		else
		{
			Log.w(TAG, "来自gid="+toGid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}
	
	/**
	 * 对方希望加我为好友，在此处理就是：显示对方用户信息，并给我提供一个处理请求的机会：可以是“同意”，也可以是“拒绝”该加好友请求.
	 * 此时可以为此事件在自己的状态栏发送一条系统通知提示哦.
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT07(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 构造Gson对象
		UserEntity srcUserInfo = new Gson().fromJson(msgContentFromServer, UserEntity.class);
		// The payload is the requester's UserEntity. Its ex10 field is read as the request time
		// through CommonUtils.getLongValue. The status-bar notification, the merged friend-request
		// alarm keyed by uid and the unread-count increment follow in that order.
		Log.d(TAG, "收到了来自"+srcUserInfo.getNickname()+"(" + srcUserInfo.getUser_uid() + ")的加好友请求！！！");
		
		// 在状态栏生成一条"查看请求"通知哦
		NotificationPromptHelper.showAddFriendRequestNotivication(context, srcUserInfo);
		
		// 生成一条"新消息通知"到好友|聊天界面哦
		long reqTime = CommonUtils.getLongValue(srcUserInfo.getEx10());
		//在缓存中增加或更新好友请求alarm
		imc.getAlarmsProvider().addAddFriendReqMergeAlarm(srcUserInfo.getUser_uid(), srcUserInfo.getNickname()
							, reqTime, 1, true, true);
		
		// 显示”新朋友“请求条目的红点
		imc.getFriendsReqProvider().incrementUnreadCount(true);
	}
	
	/**
	 * 此指令表示服务端对客户端的"加好友"的请求的同意的一种反馈，收到此后的处理
	 * 就是，把新好友加入好友列表，并生成一条加好友成功的系统提示消息
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT10(Context context, String msgContentFromServer) throws Exception 
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 构造Gson对象
		UserEntity userInfoFromServer = new Gson().fromJson(msgContentFromServer, UserEntity.class);
		String friendUid = userInfoFromServer.getUser_uid();
		// The chat-facing name uses the remark-aware nickname, while the log line below prints the
		// plain nickname.
		String friendName = userInfoFromServer.getNickNameWithRemark();
		
		// The friend is cached with putFriend before the success record is written, so the friend
		// list already holds the new entry when the system message for that uid is stored.
		Log.d(TAG, "新好友" + userInfoFromServer.getNickname() + "("+userInfoFromServer.getUser_uid()+")已成功添加在好友列表中，可以聊天了！");
		// 缓存或更新好友列表
		imc.getFriendsListProvider().putFriend(userInfoFromServer);
		
		// 生成一条“您已成功添加对方”的消息
		ChatDataHelper.addSystemInfoData(context, 0, friendUid, friendName, context.getString(R.string.sns_friend_request_process_form_agree_request_complete), 0, true, true);
	}
	
	/**
	 * 好友的拒绝加好友的反馈处理
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT12(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 构造Gson对象
		UserEntity userInfoFromServer = new Gson().fromJson(msgContentFromServer, UserEntity.class);
		String friendUid = userInfoFromServer.getUser_uid();
		// The plain nickname is used for the log, the notification input and the rejection alarm.
		String friendName = userInfoFromServer.getNickname();
		
		// After logging, a sound prompt plays, then a status-bar notification appears, then a
		// rejection alarm keyed by the uid is added.
		Log.d(TAG, friendName + "("+friendUid+")拒绝了你的加好友请求哦！");
		
		//声音提示提示 
		PromtHelper.tixintPromt(context);
		// 生成一条被拒绝添加好友的通知到系统状态栏哦
		NotificationPromptHelper.showAddFriendBeRejectNotivication(context, userInfoFromServer);
		
		// 在“新朋友”界面显示闹钟哦
		imc.getAlarmsProvider().addAddFriendBeRejectAlarm(friendUid, friendName);
	}
	
	/**
	 * 处理收到和好友进行音视频聊天的结束指令
	 * 
	 * @param context
	 * @param msgContentFromClient
	 * @throws Exception
	 */
	public static void processMT14(Context context, String msgContentFromClient) throws Exception
	{
		// The payload is the peer's uid and is used only in the log line below.
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 消息内容即对方的用户uid
		String friendUserUid = msgContentFromClient;
		
		// 通知界面音视频聊天该结束了 ^_^
		IVideoActivity currentVideoActivity = imc.getCurrentVideoChattingActivity();
		// Only the video activity currently registered with IMClientManager is told to end; when
		// none is registered, the command has no effect beyond the log.
		if (currentVideoActivity != null)
		{
			// The partner-exited hint is shown before finish is called on the same activity.
			currentVideoActivity.showHint(context.getString(R.string.partnet_exit_talk), true);
			currentVideoActivity.finish();
		}
		else
			Log.d(TAG, "收到了来自" + friendUserUid + "的视频聊天：结束本次音视频聊天指令.");
	}
	
	/**
	 * 处理收到和好友进行音视频聊天过程中，对方切换到“纯音频”聊天模式时，被切换方的处理指令
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT15(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 消息内容即对方的用户uid
		String friendUserUid = msgContentFromServer;
		
		// 通知界面音视频聊天切换到“纯音频”模式
		IVideoActivity currentVideoActivity = imc.getCurrentVideoChattingActivity();
		// Switches the open call screen to voice only, passing true; without an open screen the
		// command is only logged.
		if(currentVideoActivity != null)
			currentVideoActivity.switchToVoiceOnly(true);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的视频聊天：切换到纯音频聊天模式.");
	}

	/**
	 * 处理收到和好友进行音视频聊天过程中，对方切换到“音视频”聊天模式时，被切换方的处理指令
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception
	 */
	public static void processMT16(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 消息内容即对方的用户uid
		String friendUserUid = msgContentFromServer;
		
		// 通知界面音视频聊天切换到“音频+视频”模式
		IVideoActivity currentVideoActivity = imc.getCurrentVideoChattingActivity();
		// The reverse of processMT15: the open call screen returns to voice plus video, and
		// without one the command is only logged.
		if(currentVideoActivity != null)
			currentVideoActivity.switchToVoiceAndVideo(true);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的视频聊天：切换回音视频聊天模式.");
	}

	/**
	 * 处理收到和好友进行音视频聊天的请求结果处理指令
	 * @param context
	 * @param msgContentFromServer
	 * @param videoCallOutObserver
	 * @throws Exception
	 */
	public static void processMT20(Context context, String msgContentFromServer, Observer videoCallOutObserver) throws Exception
	{	
		System.out.println("NTMD:收到拒绝了！！！！！！！！！！！！！！");
		
		// 消息内容即对方的用户uid
		String uid = msgContentFromServer;

		// The observer receives a null Observable and the integer 0 as its argument; the uid from
		// the payload is not passed on and appears only in the log.
		if (videoCallOutObserver != null)
			videoCallOutObserver.update(null, 0);
		else
			Log.d(TAG, "收到了来自" + uid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
	}
	
	/**
	 * 即时通讯中MT17指令表示好友请求和自己进行“实时视频”聊天.
	 * <p>处理的逻辑是：应用在前台且观察者不为null时直接通知界面，否则用Android的Notification对象进行提示.</p>
	 *
	 * @param context
	 * @param msgContentFromServer
	 * @param viodeoChatRequestObserver
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT17(Context context, String msgContentFromServer, Observer viodeoChatRequestObserver) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 消息内容即对方的用户uid
		String friendUserUid = msgContentFromServer;

		// The raw payload is the caller's uid, so a null payload goes straight to the warning
		// branch.
		if(friendUserUid != null)
		{
			// true表示应用当前在前台
			boolean appInForeground = MyApplication.getInstance2().isAppInForeground();
			// 仅当"应用当前在前台"且"聊天观察者不为null时"，可直接弹出界面通知用户，否则就只能以Notification方式通知了。
			if(appInForeground && viodeoChatRequestObserver != null)
			{
				// Taken only when the app is in the foreground and an observer is present; either
				// condition failing leads to the notification path.
				Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
				// The observer gets the caller's uid, and the early return means no notification
				// is shown in this case.
				viodeoChatRequestObserver.update(null, friendUserUid);
				return;
			}
			else
			{
				Log.w(TAG, "！！！收到了好友的[实时视频]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+appInForeground+"）！");
				// The display name falls back to "null(" + uid + ")" for callers not in the friend
				// list; for uid 400070 the notification shows "null(400070)".
				UserEntity friendRee = imc.getFriendsListProvider().getFriendInfoByUid2(friendUserUid);
				// 通知中带上主叫方（对方）的名称
				NotificationPromptHelper.showVoiceAndVideoRequestNotivication(context, friendUserUid, friendRee != null ? friendRee.getNickNameWithRemark() : "null("+friendUserUid+")");
			}
		}
		else
		{
			Log.w(TAG, "收到了好友的[实时视频]聊天请求，但传过来的UID="+friendUserUid+",这中间肯定出错了！");
		}
	}

	/**
	 * 处理收到实时视频对方请求了，但你确还没有接通时他取消通话了的指令逻辑
	 * @param context
	 * @param msgContentFromServer
	 * @param videoCallComeObserver
	 * @throws Exception
	 */
	public static void processMT18(Context context, String msgContentFromServer, Observer videoCallComeObserver) throws Exception
	{
		// 消息内容即对方的用户uid
		String friendUserUid = msgContentFromServer;
		
		// The peer's uid is forwarded unchanged to the incoming-call observer; with no observer
		// the cancel is only logged.
		if(videoCallComeObserver != null)
			videoCallComeObserver.update(null, friendUserUid);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的取消视频聊天请求，但videoCallOutObserver==null，无法通知上层界面!");
	}

	/**
	 * 做为“实时语音”聊天的中间者之一.
	 * <p>收到该指令后逻辑：结束本次实时语音聊天：提示用户并关闭当前的聊天界面.</p>
	 *
	 * @param context
	 * @param msgContentFromServer
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT35(Context context, String msgContentFromServer) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 从指令内容中解析出对方的uid
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoice$EndChatting_from$a(msgContentFromServer);
		
		// Ends a real-time voice chat through the same video-activity reference used by
		// processMT14, with the same hint-then-finish order.
		IVideoActivity currentVideoActivity = imc.getCurrentVideoChattingActivity();
		if(currentVideoActivity != null)
		{
			currentVideoActivity.showHint(context.getString(R.string.partnet_exit_talk), true);
			currentVideoActivity.finish();
		}
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的实时语音聊天：结束本次实时语音聊天指令.");
	}
	
	/**
	 * 做为“实时语音”聊天的中间者之一.
	 * <p>收到该指令后逻辑：通知上层界面的观察者.</p>
	 *
	 * @param context
	 * @param msgContentFromServer
	 * @param realTimeVoiceCallOutObserver
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT34(Context context, String msgContentFromServer, Observer realTimeVoiceCallOutObserver) throws Exception
	{
		// 从指令内容中解析出对方的uid
		String uid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Reject_to$a(msgContentFromServer);
			
		// As in processMT20, the observer receives the integer 0, and the parsed uid is used only
		// for the log.
		if(realTimeVoiceCallOutObserver != null)
			realTimeVoiceCallOutObserver.update(null, 0);
		else
			Log.d(TAG, "收到了来自"+uid+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
	}

	/**
	 * 做为“实时语音”聊天的中间者之一.
	 * <p>此指令是主叫方（主动方）给被叫方（被动方）发送"实时语音"聊天请求时的请求场景.</p>
	 *
	 * @param context
	 * @param msgContentFromServer
	 * @param realTimeVoiceChatRequestObserver
	 * @param realTimeVoiceChatRequestForNotIntChatUIObserver
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT31(Context context, String msgContentFromServer, Observer realTimeVoiceChatRequestObserver, Observer realTimeVoiceChatRequestForNotIntChatUIObserver) throws Exception
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		
		// 从指令内容中解析出对方的uid
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Requestting_from$a(msgContentFromServer);
		
		// The uid comes from the voice-request parser, and a null result from it is treated as an
		// invalid request.
		if(friendUserUid != null)
		{
			// true表示应用当前在前台
			boolean appInForeground = MyApplication.getInstance2().isAppInForeground();
			// 仅当"应用当前在前台"且"聊天观察者不为null时"，可直接弹出界面通知用户，否则就只能以Notification方式通知了。
			if(appInForeground)
			{
				// Observers are tried in order, first the chat-screen one and then the not-in-chat
				// one; only the first non-null observer is notified, and the return skips the
				// notification.
				if(realTimeVoiceChatRequestObserver != null)
				{
					Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
					realTimeVoiceChatRequestObserver.update(null, friendUserUid);
					return;
				}
				else if(realTimeVoiceChatRequestForNotIntChatUIObserver != null)
				{
					Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，聊天观察者对象不为null，直接通过弹出ui界面通知用户了。");
					realTimeVoiceChatRequestForNotIntChatUIObserver.update(null, friendUserUid);
					return;
				}
			}
			
			// Reached when the app is in the background, or when it is in the foreground but both
			// observers are null.
			Log.w(TAG, "！！收到了好友的[实时语音]聊天请求，但聊天观察者对象为null，只能用Notification的方式通知用户了（isAppInForeground="+appInForeground+"）！");
			// The name lookup falls back to the same "null(uid)" form as processMT17 for callers
			// not in the friend list.
			UserEntity friendRee = imc.getFriendsListProvider().getFriendInfoByUid2(friendUserUid);
			// 通知中带上主叫方（对方）的名称
			NotificationPromptHelper.showRealTimeVoiceRequestNotivication(context, friendUserUid, friendRee != null ? friendRee.getNickNameWithRemark() : "null("+friendUserUid+")");
		}
		else
		{
			Log.w(TAG, "收到了好友的[实时语音]聊天请求，但传过来的UID="+friendUserUid+",这中间肯定出错了！");
		}
	}

	/**
	 * 做为“实时语音”聊天的中间者之一.
	 * <p>此指令表示主叫方取消了"实时语音"聊天请求，收到后通知上层界面.</p>
	 * 
	 * @param context
	 * @param msgContentFromServer
	 * @param realTimeVoiceCallComeObserver
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT32(Context context, String msgContentFromServer, Observer realTimeVoiceCallComeObserver) throws Exception
	{
		// 从指令内容中解析出对方的uid
		String friendUserUid = RealTimeVoiceMessageHelper.pareseRealTimeVoiceRequest$Abort_from$a(msgContentFromServer);
		
		// The parsed uid is forwarded to the incoming-call observer so it can close the matching
		// request.
		if(realTimeVoiceCallComeObserver != null)
			realTimeVoiceCallComeObserver.update(null, friendUserUid);
		else
			Log.d(TAG, "收到了来自"+friendUserUid+"的取消实时语音聊天请求，但realTimeVoiceCallComeObserver==null，无法通知上层界面!");
	}
	
	/**
	 * 即时通讯中MT03指令表示用户一对一聊天消息指令，这是一个客户端间的指令，服务器要做的就是转发它，此处指的是收到此指令的处理逻辑.
	 * <li>1、根据发送过来的用户id，可在本地的Friend好友列表里查到他 的信息，如果找不到，那就屏蔽掉此消息吧</li>
	 * <li>2、<b>重要：</b>聊天消息记录缓存</li>
	 *
	 * @param context
	 * @param userid 聊天消息发送者的ID（即本次会话的好友id）
	 * @param fingerPrintOfProtocal 服务端发来的消息或通知被随机生成的指纹唯一ID
	 * @param msgContentFromServer 服务端发来的消息完整内容
	 * @param receivedGiftObserverForGiftToolsUI 收到礼物消息后通知礼物工具界面的观察者对象
	 * @param receivedGiftObserverForCommonUI 收到礼物消息后通知普通界面的观察者对象
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	public static void processMT03(Context context, String userid, String fingerPrintOfProtocal, String msgContentFromServer, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI) throws Exception 
	{
		// Messages are accepted only from users in the cached friend list; the remark-aware
		// nickname of that entry labels the stored message.
		UserEntity ree = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(userid);
		
		if(ree != null)
		{
			// TODO 过滤敏感词汇哦
			// 内容文本并显示出来并保存起来哦
			MsgBodyRoot tm = MsgBodyRoot.parseFromSender(msgContentFromServer);
			
			// 是否是礼物消息（类型3）
			if(tm != null && tm.getTy() == 3)
			{
				// For a gift message the message text is the gift identifier, kept here for the
				// gift lookup after the record is stored.
				String giftIdent = tm.getM();
				
				// 保存本次消息，并显示本次消息
				ChatDataHelper.addChatMessageData_incoming(context, 0, fingerPrintOfProtocal
				         , userid ,ree.getNickNameWithRemark()
				         , tm.getTy(), tm.getM(), 0, true, true, tm);
				
				// The chat record is stored first; the gift step then only starts async loading,
				// so the record does not wait on gift data.
				processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(context, giftIdent, receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
			}
			else if(tm != null)
			{
				// 保存本次消息，并显示本次消息
				ChatDataHelper.addChatMessageData_incoming(context, 0, fingerPrintOfProtocal
				         , userid, ree.getNickNameWithRemark()
				         , tm.getTy(), tm.getM(), 0, true, true, tm);
			}
		}
		else
		{
			// Messages from non-friends are dropped entirely: nothing is stored and no observer is
			// told.
			Log.w(TAG, "来自userid="+userid+"的一对一聊天消息虽收到，但此此人不在好友列表中，本条消息处将被忽略！");
		}
	}

	/**
	 * 为"一对一聊天消息"指令收到后的补充的针对礼物扩展内容时的特别处理.
	 * <p>说明：加载礼物包数据（已加载时则加载礼物数据并把收到的礼物加入包中），完成后通知观察者.</p>
	 *
	 * @param context
	 * @param giftIdent
	 * @param receivedGiftObserverForGiftToolsUI 收到礼物后通知礼物工具界面的观察者
	 * @param receivedGiftObserverForCommonUI 收到礼物后通知普通界面的观察者
	 * @throws Exception 业务层方法可能会抛出任何Exception
	 */
	private static void processMT03_OF_CHATTING_MESSAGE_ofGiftExtra(Context context, String giftIdent, Observer receivedGiftObserverForGiftToolsUI, Observer receivedGiftObserverForCommonUI) throws Exception
	{
		// 从礼物包的本地缓存数据中获取该数据
		GiftInPackageMeta gim = GiftsProvider.getIntance().getGiftInPackageMeta(false, context);
		
		// The two branches differ. When package data is not yet loaded, it is loaded and observers
		// are told without receivedNewGift being called. When it is already loaded, the gift
		// catalogue is loaded, the gift is added to the package, and then observers are told.
		if(!gim.isHasLoaded())
		{
			// The callback captures giftIdent and gim and passes both observers the same Object
			// array of giftIdent and gim, together with the Observable it was given.
			Observer afterSucessObs = (observable, data) -> { 
				if(receivedGiftObserverForGiftToolsUI != null)
					receivedGiftObserverForGiftToolsUI.update(observable, new Object[] {giftIdent, gim});
				if(receivedGiftObserverForCommonUI != null)
					receivedGiftObserverForCommonUI.update(observable, new Object[] {giftIdent, gim});
			};  
			// The package task runs with its progress display turned off, takes gim as input and
			// calls the callback afterwards.
			new GiftsProvider.LoadGiftInPackageMetaAsyncTask(context).setShowProgress(false).execute(gim, afterSucessObs);
		}
		else
		{
				Observer afterSucessObs = (observable, data) -> { 
					// The callback's data argument is cast to GiftsMeta, so the task must deliver
					// the catalogue there; the gift is then looked up by the identifier taken from
					// the message.
					Gift g = ((GiftsMeta)data).getGift(giftIdent);
					// 显示预览圈套动画
					gim.receivedNewGift(g);
					if(receivedGiftObserverForGiftToolsUI != null)
						receivedGiftObserverForGiftToolsUI.update(observable, new Object[] {giftIdent, gim});
					if(receivedGiftObserverForCommonUI != null)
						receivedGiftObserverForCommonUI.update(observable, new Object[] {giftIdent, gim});
				};  
				// The catalogue obtained with getGiftsMeta(false) is the task's input, and the
				// callback above runs after the task completes.
				new GiftsProvider.LoadGiftsMetaAsyncTask(context).setShowProgress(false).execute(GiftsProvider.getIntance().getGiftsMeta(false), afterSucessObs);
		}
	}
}
