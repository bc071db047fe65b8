/*
 * Records messages received from other users, and locally generated notices, in the local message
 * cache and the conversation list, and triggers sound and notification prompts. addSystemInfoData
 * wraps a notice text in a friend system body and then reuses the incoming path.
 * addChatMessageData_incoming handles a revoke command on its own path. Any other message is
 * built, cached, announced, and counted as unread unless the sender's chat is the one in front.
 * Storing outgoing messages is inherited from BaseChatDataHelper.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.impl.MessageRevokingManager;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.utils.NotificationPromptHelper;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.QuoteMeta;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * <p>聊天数据辅助类，主要用于处理接收到数据后的处理：
 * <br>
 * 收到消息后，将消息数据存入数据库并增加相应的提醒列表数据（adds方法族）;<br>
 */
public class ChatDataHelper extends BaseChatDataHelper
{
    private final static String TAG = ChatDataHelper.class.getSimpleName();

    /**
     * 将系统提示信息写入到数据库，同时更新消息提醒列表.
     *
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param chattingWithId 消息发送者
     * @param chattingWithUserNickName 消息发送者的昵称
     * @param systemInfo 消息内容
     * @param currentTime 消息创建时间
     * @param playPromtAudio 是否要播放一个消息到来的提示音
     * @param showNotification 是否要显示一个通知栏（见NotificationManager）
     */
    public static void addSystemInfoData(Context context, int chatType, final String chattingWithId
            , String chattingWithUserNickName, String systemInfo, long currentTime
            , boolean playPromtAudio, boolean showNotification) {
        // The peer is the sender and the logged-in user is the receiver, so the notice is filed
        // under that peer. The fingerprint and quote are passed as null.
        MsgBody4Friend msgBody = MsgBody4Friend.constructFriendSystemMsgBody(chattingWithId
                , ClientCoreSDK.getInstance().getCurrentLoginInfo().getLoginUserId(), systemInfo);

        addChatMessageData_incoming(context, chatType, null, chattingWithId, chattingWithUserNickName
                , msgBody.getTy(), msgBody.getM(), currentTime, playPromtAudio, showNotification, null);
    }

    /**
     * 保存一条收到的来自"对方"的消息内容到本地数据库并显示到消息列表上.
     *
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param fingerPrint 消息的指纹
     * @param chattingWithId 消息发送者的id
     * @param chattingWithNickName 消息发送者的昵称
     * @param messageType 消息类型
     * @param messageContent 消息内容
     * @param time 消息的创建时间
     * @param playPromtAudio 是否要播放一个消息到来的提示音
     * @param showNotification 是否要显示一个通知栏（见NotificationManager）
     * @param quoteMeta 引用消息元数据
     */
    public static void addChatMessageData_incoming(final Context context, int chatType
            , final String fingerPrint, String chattingWithId, String chattingWithNickName
            , int messageType, String messageContent, long time, boolean playPromtAudio
            , boolean showNotification, QuoteMeta quoteMeta
    ) {
        final IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
        // The conversation alarm type is 4 for friends and 8 for chat type 1. Any other chatType
        // also falls back to 4.
        int alarmType = 4;
        if (chatType == 1)
            alarmType = 8;

        // 消息撤回指令
        if (messageType == 91) {
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + messageType + "，fingerPrint = " + fingerPrint + "，messageContent=" + messageContent);

            // A revoke is never stored as a message. After the manager handles it, the
            // conversation entry is refreshed with an unread increment of 0 and the unread flag
            // false, then the method returns.
            MessageRevokingManager.processRevokeMessage_incoming(chatType, fingerPrint, chattingWithId, messageContent);

            String messageContentForShow = MessageExt.parseMessageContentPreview(context, messageContent, messageType);
            imc.getAlarmsProvider().addSingleChatMessageAlarm(context, chattingWithId
                    , chattingWithNickName, messageContentForShow, time
                    , 0, alarmType, false);
            return;
        }

        // 语音消息初始为未读
        boolean unread = messageType == 2;
        // Type 2 (voice) is the only incoming type that starts out unread.
        Message cme = MessageExt.prepareChatMessageData_incoming(chattingWithId, chattingWithNickName, messageContent
                , context, time, messageType);
        cme.setUnread(unread);
        cme.setFingerPrintOfProtocal(fingerPrint);
        cme.setQuoteMeta(quoteMeta);

        // The message always goes to the per-peer cache keyed by the sender id, whatever the
        // chatType.
        imc.getMessagesProvider().putMessage(context, chattingWithId, cme);

        // The tone plays only when the caller asks for it and the per-user tone preference for
        // this sender is on.
        if (playPromtAudio && PreferencesToolkits.isChatMsgToneOpen(context, chattingWithId))
            PromtHelper.messagePromt(context);

        int flagNumToAdd = 0;
        String messageContentForShow = MessageExt.parseMessageContentPreview(context, messageContent, messageType);
        // The unread count grows and a notification may appear only when this sender's chat is not
        // in front. For example, with chat A open, a message from B gives flagNumToAdd 1 and a
        // message from A gives 0.
        if (imc.getCurrentFrontChattingUserUID() == null
                || !imc.getCurrentFrontChattingUserUID().equals(chattingWithId)) {
            flagNumToAdd++;
            if (showNotification && PreferencesToolkits.isChatMsgToneOpen(context, chattingWithId))
                NotificationPromptHelper.showRecievedFriendMessageNotivication(context
                        , chattingWithId
                        , chattingWithNickName
                        , messageContentForShow);
        }

        // 会话列表相关
        imc.getAlarmsProvider().addSingleChatMessageAlarm(context, chattingWithId
                , chattingWithNickName, messageContentForShow, time, flagNumToAdd, alarmType, unread);
    }
}
