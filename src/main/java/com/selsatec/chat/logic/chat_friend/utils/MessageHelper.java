/*
 * Sends control commands that are not chat messages: friend requests, answers to friend requests,
 * and call-signalling notices. Each method either serializes a command body with Gson or passes a
 * plain string, then returns the result code of SendDataHelper.sendMessageImpl directly. None of
 * them passes a fingerprint or stores anything locally. BaseMessageHelper treats a code of 0 as
 * success.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.network.im.SendDataHelper;
import com.selvanor.chat.im.dto.CMDBody4AddFriendRequest;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.google.gson.Gson;

public class MessageHelper extends BaseMessageHelper
{
    private static final String TAG = MessageHelper.class.getSimpleName();

    /**
     * 发出“添加好友请求”消息给指定的用户.<br>
     *
     * @param context 上下文
     * @param friendUid 要添加为好友的UID
     * @param saySomethingToHim 要发送的验证信息
     */
    public static int sendAddFriendRequestToServerMessage(Context context, String friendUid, String saySomethingToHim) {
        // The friend request is addressed to "0", and the local uid, target uid and greeting text
        // travel inside the JSON body.
        CMDBody4AddFriendRequest arm = new CMDBody4AddFriendRequest();
        arm.setLocalUserUid(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
        arm.setFriendUserUid(friendUid);
        arm.setDesc(saySomethingToHim);

        return SendDataHelper.sendMessageImpl("0", new Gson().toJson(arm), true, null, 5);
    }

    /**
     * Agree and reject send the same body type and differ only in the final code, 8 or 9.
     */
    public static int sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(Context context, CMDBody4ProcessFriendRequest pfrm) {
        return SendDataHelper.sendMessageImpl("0", new Gson().toJson(pfrm), true, null, 8);
    }

    public static int sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(Context context, CMDBody4ProcessFriendRequest pfrm) {
        return SendDataHelper.sendMessageImpl("0", new Gson().toJson(pfrm), true, null, 9);
    }

    /**
     * The call-signal senders send a plain string, not JSON, straight to the peer uid. Here the
     * caller supplies that string as guid.
     */
    public static int sendVideoAndVoice$EndChatting_from$a(Context context, final String to_user_id, String guid) {
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 14);
    }

    public static int sendVideoAndVoice$SwitchToVoiceOnly_from$a(Context context, final String to_user_id) {
        // The switch notices send the local user's uid as their content instead of a value given
        // by the caller.
        String guid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 15);
    }

    public static int sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(Context context, final String to_user_id) {
        String guid = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 16);
    }

    /**
     * Request, abort, accept and reject differ only in the final code: 17, 18, 19 or 20.
     */
    public static int sendVideoAndVoiceRequest$Requestting_from$a(Context context, final String to_user_id, String guid) {
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 17);
    }

    public static int sendVideoAndVoiceRequest$Abort_from$a(Context context, final String to_user_id, String guid) {
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 18);
    }

    public static int sendVideoAndVoiceRequest$Accept_to$a(Context context, final String to_user_id, String guid) {
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 19);
    }

    public static int sendVideoAndVoiceRequest$Reject_to$a(Context context, final String to_user_id, String guid) {
        return SendDataHelper.sendMessageImpl(to_user_id, guid, true, null, 20);
    }
}
