/*
 * Builds and sends outgoing chat messages of every kind (text, image, voice, gifts, file, short
 * video, contact card, location, call record, revoke) to a friend, a temporary-chat peer or a
 * group. Each public method fixes a numeric message type, turns its payload into a string (Gson
 * JSON for structured metadata), picks or accepts a fingerprint, wraps the caller's observer, and
 * hands everything to the private sendMessageAsync. That method validates the recipient on the
 * calling thread, then builds and sends the body on an AsyncTask. On success it runs the wrapped
 * observer and adds a conversation-list entry.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.network.im.SendDataHelper;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgBody4Friend;
import com.selvanor.chat.im.dto.MsgBody4Group;
import com.selvanor.chat.im.dto.MsgBody4Guest;
import com.selvanor.chat.im.dto.MsgBodyRoot;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.List;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * All members are static; MessageHelper extends this class to add command senders.
 */
public class BaseMessageHelper
{
    /**
     * Log tag, used when a send returns a non-zero code.
     */
    private final static String TAG = BaseMessageHelper.class.getSimpleName();

    /**
     * 发送一条文本消息(包括艾特消息和引用消息)：将文本打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param message 要发送的消息内容
     * @param quoteMeta 引用消息元数据
     * @param at AT好友集合
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendPlainTextMessageAsync(final Activity context, final int chatType, final String toId, final String toName
            , final String message, final QuoteMeta quoteMeta, final List<String> at, final Observer sucessObsExtra) {
        // The fingerprint is generated before sending, so the same value goes into the network
        // packet and into the Message stored after success, which keeps the two linked.
        final String fingerPring = Protocal.genFingerPrint();

        // Runs only after sendMessageImpl returned 0. The Message is built and cached here, so a
        // failed send leaves no local copy and the caller's observer is never called.
        Observer sendSucessObs = (observable, o) ->
        {
            Message cme = MessageExt.createChatMsgEntity_OUTGO_TEXT(message, fingerPring);
            // quoteMeta is null for a plain message and is copied onto the stored message
            // unchanged.
            cme.setQuoteMeta(quoteMeta);
            // The call is inherited from BaseChatDataHelper: chat type 2 goes to the group cache
            // and the other types go to the per-peer cache, keyed by toId.
            ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId, cme);
            // The caller's observer receives the stored Message as its argument, so it can show
            // the exact object that was cached.
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 0 is text. Only this sender forwards quoteMeta and the at list; every other sender
        // passes null for both.
        sendMessageAsync(context, chatType, 0, toId, toName, message, fingerPring
                , quoteMeta, at, sendSucessObs);
    }

    /**
     * 发送一条图片消息：将图片文件名打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param imageFileName 图片文件的文件名
     * @param fingerPrint 消息的指纹
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendImageMessageAsync(Activity context, final int chatType, final String toId, final String toName
            , final String imageFileName, final String fingerPrint, final Observer sucessObsExtra) {
        // Unlike the text sender, no Message is built or cached here. On success the caller's
        // observer is notified with null, and the caller supplies the fingerprint itself.
        Observer sendSucessObs = (observable, o) ->
        {
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, null);
        };

        // Type 1. The content is only the image file name string, and an empty name makes
        // sendMessageAsync return without sending.
        sendMessageAsync(context, chatType, 1, toId, toName, imageFileName
                , fingerPrint, null, null, sendSucessObs);
    }

    /**
     * 发送一条语音消息：将语音文件名打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param fileRecordName 语音文件的文件名
     * @param fingerPrint 消息的指纹
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendVoiceMessageAsync(Activity context, final int chatType, final String toId, final String toName
            , final String fileRecordName, final String fingerPrint, final Observer sucessObsExtra) {
        // Same shape as the image sender: the caller's observer gets null, and nothing is cached
        // here.
        Observer sendSucessObs = (observable, o) ->
        {
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, null);
        };

        // Type 2, with the record file name as content. On the receiving side ChatDataHelper marks
        // type 2 messages as unread when they arrive.
        sendMessageAsync(context, chatType, 2, toId, toName, fileRecordName
                , fingerPrint, null, null, sendSucessObs);
    }

    /**
     * 发送一条"送Ta一件礼品"消息
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param giftIdent 礼品标识
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendGift$For$SendMessageAsync(Activity context, final int chatType, final String toId
            , final String toName, final String giftIdent, final Observer sucessObsExtra) {
        // A fresh fingerprint is shared by the packet and the locally stored gift message.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = (observable, o) ->
        {
            // Builds and caches the gift message in one expression, only after a successful send.
            // The returned object is the one passed to the caller's observer.
            Message cme = ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId
                    , MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(giftIdent, fingerPring));
            if(sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 3. The gift identifier is sent as raw string content, not as JSON.
        sendMessageAsync(context,chatType, 3, toId, toName, giftIdent
                , fingerPring, null, null, sendSucessObs);
    }

    /**
     * 发送一条"我想要Ta一件礼品"消息
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param giftIdent 礼品标识
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendGift$For$GetMessageAsync(Activity context, final int chatType, final String toId
            , final String toName, final String giftIdent, final Observer sucessObsExtra) {
        // Fresh fingerprint, shared as in the send-gift variant.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = (observable, o) ->
        {
            // Same flow as the send-gift variant, but it uses a different MessageExt factory to
            // build the local record.
            Message cme = ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId
                    , MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(giftIdent, fingerPring));
            if(sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 4, again with giftIdent as raw content.
        sendMessageAsync(context, chatType, 4, toId, toName, giftIdent
                , fingerPring, null, null, sendSucessObs);
    }

    /**
     * 发送一条普通文件消息：将包含文件元数据的消息打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param fileMeta 文件元数据
     * @param fingerPrint 消息的指纹
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendFileMessageAsync(Activity context, final int chatType, final String toId, final String toName
            , final FileMeta fileMeta, final String fingerPrint, final Observer sucessObsExtra) {
        // The caller's observer gets null. The caller keeps the fingerprint it passed to match any
        // local record itself.
        Observer sendSucessObs = (observable, o) ->
        {
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, null);
        };

        // Type 5. The FileMeta is sent as its Gson JSON text.
        sendMessageAsync(context, chatType, 5, toId, toName
                , new Gson().toJson(fileMeta), fingerPrint, null, null, sendSucessObs);
    }

    /**
     * 发送一条短视频消息：将视频文件元数据打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param fileMeta 视频文件元数据
     * @param fingerPrint 消息的指纹
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendShortVideoMessageAsync(Activity context, final int chatType, final String toId, final String toName
            , final FileMeta fileMeta, final String fingerPrint, final Observer sucessObsExtra) {
        // Same notification shape as the file sender: null to the caller, nothing cached here.
        Observer sendSucessObs = (observable, o) ->
        {
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, null);
        };

        // Type 6. It carries the same FileMeta JSON payload as the file sender and differs only in
        // the message type.
        sendMessageAsync(context, chatType, 6, toId, toName
                , new Gson().toJson(fileMeta), fingerPrint, null, null, sendSucessObs);
    }

    /**
     * 发送一条联系人名片：将包含了联系人信息的消息打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param contactMeta 联系人元数据
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendContactMessageAsync(final Activity context, final int chatType, final String toId
            , final String toName, final ContactMeta contactMeta, final Observer sucessObsExtra) {
        // The fingerprint links the wire packet with the contact message cached on success.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = (observable, o) ->
        {
            // The local record is built from the ContactMeta object, while the wire carries its
            // JSON text. Both come from the same contactMeta argument.
            Message cme = ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId
                    , MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fingerPring));
            if(sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 7, with contactMeta serialized by Gson as the content.
        sendMessageAsync(context, chatType, 7, toId, toName, new Gson().toJson(contactMeta)
                , fingerPring, null, null, sendSucessObs);
    }

    /**
     * 发送一条地址位置消息：将包含了地址位置信息的消息打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param locationMeta 地址位置元数据
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendLocationMessageAsync(final Activity context, final int chatType, final String toId
            , final String toName, final LocationMeta locationMeta, final Observer sucessObsExtra) {
        // The fingerprint links the wire packet with the cached location message.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = (observable, o) ->
        {
            // The local record is built from the LocationMeta object after a successful send and
            // handed to the caller's observer.
            Message cme = ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId
                    , MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fingerPring));
            if(sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 8, with locationMeta serialized by Gson as the content.
        sendMessageAsync(context, chatType, 8, toId, toName, new Gson().toJson(locationMeta)
                , fingerPring, null, null, sendSucessObs);
    }

    /**
     * 发送一条语音/视频通话记录消息：将语音/视频通话状态打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param toId 消息接收者
     * @param toName 消息接收者的昵称
     * @param voipRecordMeta 通话记录元数据
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendVoipRecordMessageAsync(final Context context, final int chatType, final String toId, final String toName
            , final VoipRecordMeta voipRecordMeta, final Observer sucessObsExtra) {
        // This sender takes any Context rather than an Activity. Its fingerprint is shared by the
        // packet and the cached call-record message.
        final String fingerPring = Protocal.genFingerPrint();

        Observer sendSucessObs = (observable, o) ->
        {
            // The call-record message is cached only after a successful send, then passed to the
            // caller's observer.
            Message cme = ChatDataHelper.addChatMessageData_outgoing(context, chatType, toId
                    , MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voipRecordMeta, fingerPring));
            if(sucessObsExtra != null)
                sucessObsExtra.update(null, cme);
        };

        // Type 9, with voipRecordMeta serialized by Gson as the content.
        sendMessageAsync(context, chatType, 9, toId, toName, new Gson().toJson(voipRecordMeta)
                , fingerPring, null, null, sendSucessObs);
    }

    /**
     * 发送一条"某人已撤回一条消息"的消息：将消息打包并发送
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param originalMsgFp 消息指纹
     * @param chattingToUid 要撤回消息的接收者
     * @param chattingToName 要撤回消息的接收者的昵称
     * @param revokedMeta 撤回元数据
     * @param sucessObsExtra 消息发送成功后要通知的观察者
     */
    public static void sendRevokeMessageAsync(Activity context, final int chatType, final String originalMsgFp, final String chattingToUid
            , final String chattingToName, final RevokedMeta revokedMeta, final Observer sucessObsExtra) {
        // Nothing is cached here; the caller's observer is notified with null on success.
        Observer sendSucessObs = (observable, o) ->
        {
            if (sucessObsExtra != null)
                sucessObsExtra.update(null, null);
        };

        // Type 91. The fingerprint sent is originalMsgFp, the one of the message being revoked,
        // not a new one. ChatDataHelper treats incoming type 91 as a revoke command and passes its
        // fingerprint to MessageRevokingManager.
        sendMessageAsync(context, chatType, 91, chattingToUid, chattingToName
                , new Gson().toJson(revokedMeta), originalMsgFp, null, null, sendSucessObs);
    }

    /**
     * 发送消息实现：分别处理好友、临时聊天、群聊的不同消息构建方法、调用对应的底层网络解耦方法
     *
     * @param context 上下文
     * @param chatType 聊天类型（0 好友、1 临时聊天、2 群聊）
     * @param msgType 消息类型
     * @param chattingToUid 消息接收者
     * @param chattingWithUserNickName 消息接收者的昵称
     * @param msgContent 消息内容
     * @param fingerPrint 消息指纹
     * @param quoteMeta 引用消息的元数据（若为普通消息，则该值为null）
     * @param at @的好友们
     * @param sucessObs 发送成功后要通知的观察者
     */
    private static void sendMessageAsync(final Context context, final int chatType, final int msgType, final String chattingToUid
            , String chattingWithUserNickName, final String msgContent, final String fingerPrint, final QuoteMeta quoteMeta
            , final List<String> at, final Observer sucessObs) {
        // Null or empty content ends the call silently: nothing is sent, no toast is shown, and
        // sucessObs is never called.
        if (msgContent != null && msgContent.length() > 0) {
            // Validation runs on the calling thread before any background work, because it may
            // show toasts or dialogs. Each failing branch returns without sending.
            if (chatType == 0) {
                // For friends, the nickname given by the caller is replaced with the cached
                // friend's nickname-with-remark. A uid that is not in the friend cache aborts the
                // send with a warning toast.
                final UserEntity currentChattingUser = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2(chattingToUid);
                if (currentChattingUser == null) {
                    WidgetUtils.showToastLong(context, "ID:" + chattingToUid + " is not your lover, please check it!", WidgetUtils.ToastType.WARN);
                    return;
                }
                chattingWithUserNickName = currentChattingUser.getNickNameWithRemark();
            } else if (chatType == 1) {
                // A temporary chat is refused when the peer is already in the friend roster. For
                // type 1 the nickname given by the caller is kept as is.
                if (MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().isUserInRoster(chattingToUid)) {
                    WidgetUtils.showToastLong(context, context.getString(R.string.temp_chat_has_already_be_friend), WidgetUtils.ToastType.WARN);
                    return;
                }
            } else if (chatType == 2) {
                // The group lookup runs for every gid, but its result is used only when the gid is
                // not the world chat.
                final GroupEntity currentChattingGe = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(chattingToUid);
                boolean isWorldChat = GroupEntity.isWorldChat(chattingToUid);
                if (!isWorldChat) {
                    // 如果是群聊操作就看看自己是否还在该群里且群信息存在，世界聊天室无需此校验
                    if (currentChattingGe == null) {
                        // An ordinary group missing from the local group cache blocks the send
                        // with a warning toast.
                        WidgetUtils.showToastLong(context, "您已不在该群组中，无法发送消息哦！"
                                , WidgetUtils.ToastType.WARN);
                        return;
                    } else {
                        // For ordinary groups the displayed name becomes the cached group name.
                        chattingWithUserNickName = currentChattingGe.getG_name();
                    }
                } else {
                    // The world chat skips the membership check and takes its title from a string
                    // resource.
                    chattingWithUserNickName = context.getString(R.string.bbs_chatting_list_view_title);
                }
            } else {
                // Any chatType other than 0, 1 or 2 shows an error dialog and sends nothing. This
                // also means tcmd is always assigned in doInBackground.
                WidgetUtils.showWithDialog(context, "出错了", "sendMessageAsync时无效的chatType=" + chatType);
                return;
            }

            // The nickname is reassigned above and cannot be captured by the anonymous task, so it
            // travels through the execute() parameters instead.
            new AsyncTask<Object, Integer, Integer>() {
                // This field shadows the outer sucessObs. It is filled from params[0], which is
                // that same observer passed to execute().
                private Observer sucessObs = null;
                private String toTheName = null;

                @Override
                protected Integer doInBackground(Object... params) {
                    // params is [sucessObs, resolved nickname], in the order given to execute() at
                    // the end of the method.
                    if (params != null) {
                        sucessObs = (Observer) params[0];
                        toTheName = (String) params[1];
                    }

                    MsgBodyRoot tcmd = null;
                    int code = -1;

                    // The body depends on the chat type. Friends get sender and receiver uids.
                    // Temp chats also carry the local nickname. Group bodies carry the fingerprint
                    // as the parent fingerprint plus the at list.
                    if (chatType == 0) {
                        tcmd = MsgBody4Friend.constructFriendChatMsgBody(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()
                                , chattingToUid, msgContent, msgType);
                    } else if (chatType == 1) {
                        tcmd = constructTempChatMsgDTOForSend(context, msgType, chattingToUid, msgContent);
                    } else if (chatType == 2) {
                        tcmd = constructGroupChatMsgBodyForSend(context, fingerPrint, msgType, chattingToUid, msgContent, at);
                    }
                    // The quote metadata is attached after the body is built, for all three types,
                    // and stays null for a plain message.
                    tcmd.setQuoteMeta(quoteMeta);

                    // Friend bodies are addressed to the peer uid. Temp and group bodies are
                    // addressed to "0", so the real recipient id travels only inside the JSON
                    // body. Each chat type uses its own final argument (3, 42 or 44), and all
                    // three share the message fingerprint.
                    if (chatType == 0)
                        code = SendDataHelper.sendMessageImpl(chattingToUid, new Gson().toJson(tcmd)
                                , true, fingerPrint, 3);
                    else if (chatType == 1)
                        code = SendDataHelper.sendMessageImpl("0", new Gson().toJson(tcmd)
                                , true, fingerPrint, 42);
                    else if (chatType == 2)
                        code = SendDataHelper.sendMessageImpl("0", new Gson().toJson(tcmd)
                                , true, fingerPrint, 44);

                    // The code goes to onPostExecute, where 0 means success and any other value is
                    // treated as failure.
                    return code;
                }

                @Override
                protected void onPostExecute(Integer code) {
                    // Runs on the UI thread. On success the observer runs first, which may cache
                    // the Message, and only then is the conversation list updated.
                    if (code == 0) {
                        if (sucessObs != null)
                            sucessObs.update(null, null);

                        // The two single-chat cases differ only in the last argument: 4 for
                        // friends and 8 for temp chats. These match the alarm types ChatDataHelper
                        // uses for incoming messages of the same chat types.
                        if (chatType == 0) {
                            // 会话列表相关
                            AlarmsProvider.addSingleChatMsgAlarmForLocal(context, msgType, chattingToUid, toTheName, msgContent, 4);
                        } else if (chatType == 1) {
                            // 会话列表相关
                            AlarmsProvider.addSingleChatMsgAlarmForLocal(context, msgType, chattingToUid, toTheName, msgContent, 8);
                        } else if (chatType == 2) {
                            // 会话列表相关
                            AlarmsProvider.addAGroupChatMsgAlarmForLocal(context, msgType, chattingToUid, toTheName, msgContent);
                        }
                    } else {
                        // On failure nothing is cached and no observer is called; the only results
                        // are a log entry and an error toast.
                        Log.e(TAG, "网络发送数据失败，错误码：code=" + code);
                        WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error)
                                , WidgetUtils.ToastType.ERROR);
                    }
                }
            }.execute(sucessObs, chattingWithUserNickName);
        }
    }

    /**
     * 构建临时聊天消息对象.
     *
     * @param msgBody 消息内容
     * @param toUserId 消息接收者的uId
     * @return DTO对象
     */
    private static MsgBody4Guest constructTempChatMsgDTOForSend(Context context, int msgType, String toUserId, String msgBody) {
        // The temp-chat body carries the local uid and nickname together with the target uid and
        // content.
        return MsgBody4Guest.constructGuestChatMsgBody(msgType
                , MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()
                , MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getNickname()
                , toUserId
                , msgBody);
    }

    /**
     * 构建群聊消息对象.
     *
     * @param msgBody 消息内容
     * @param gid 目标群的 group_id
     * @return DTO对象
     * @see MsgBody4Group
     */
    private static MsgBody4Group constructGroupChatMsgBodyForSend(Context context, String parentFp, int msgType, String gid, String msgBody, List<String> at) {
        // The message fingerprint is sent as the group body's parent fingerprint, which matches
        // how BaseChatDataHelper sets fingerPrintOfParent on stored group messages. A null at list
        // stays null instead of becoming an empty array.
        return MsgBody4Group.constructGroupChatMsgBody(msgType
                , MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()
                , GroupsProvider.getMyNickNameInGroupEx(context, gid)  // 此处获取的是自已在该群中的群昵称（可能为"我的原始昵称"或"我的在群里的昵称"）
                , gid
                , msgBody
                , parentFp
                , (at != null) ? at.toArray(new String[] {}) : null);
    }
}
