/*
 * Applies QoS outcomes reported by the IM SDK to locally pending outgoing messages. Both methods
 * first pick the single-chat or the group messages provider. They look up the packet fingerprint
 * in that provider's map of messages not yet acknowledged, set the matched message's send status,
 * tell the provider to record the outcome and refresh its observers. Callers try the single-chat
 * provider first and fall back to the group provider, using the list this class leaves behind or
 * the flag it returns.
 */
package com.selsatec.chat.network.im;

import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 消息收发质量保证机制的工具类。
 * <br>
 * 本类专门处理QoS机制中的丢包通知和应答包通知两类消息的解析和后续处理，便于通用化处理。
 */
public class MessageQoSHelper {
    private static final String TAG = MessageQoSHelper.class.getSimpleName();

    // 处理QoS丢包通知：匹配到的消息标记为发送失败，并从lostMessages中移除
    public static void processMessagesLost(boolean forSingleChat, String logTAG
            , ArrayList<Protocal> lostMessages) {
        // The forSingleChat flag alone decides which provider is searched; both providers are
        // queried through the same pending-message map accessor.
        MessagesProvider mp = null;

        if(forSingleChat)
            mp = MyApplication.getInstance2().getIMClientManager().getMessagesProvider();
        else
            mp = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider();

        // 本变量后续用于UI刷新的依据
        boolean needUpdateUI = false;

        //arrayList中存放着那些"因出错"或"因超时"等原因导致没有发送成功的消息，这些
        //消息将被展示成发送失败的UI状态
        for(int i = lostMessages.size() - 1; i >= 0; i--) {
            // Walking from the end lets remove(i) delete the current entry without shifting
            // entries not yet visited; for [a, b, c], removing c at i=2 leaves b still at index 1.
            Protocal lostP = lostMessages.get(i);

            // Null entries and unmatched packets stay in the list, so the caller can retry them
            // against the other provider.
            if(lostP == null) {
                continue;
            }

            //标识lostP是否是本地的ghost消息对应的丢失通知包
            boolean beMatched = false;
            // 目前只支持type=2的"发送失败"包
            if(lostP.getType() == 2) {
                Log.d(TAG, "【QoS】["+logTAG+"]====当前待决消息ghost列表中共有"+ mp.getAllFriendsMessagesGhostForNoReceived().size() +"条未决的消息=====");

                // 在本地待决chatMessage中找到对应的项
                Message cme = mp.getAllFriendsMessagesGhostForNoReceived().get(lostP.getFp());
                if(cme != null) {
                    beMatched = true;
                    // 设置消息发送状态为发送失败
                    cme.setSendStatus(Message.SendStatus.sendFaild);
                    // 需要刷新UI
                    needUpdateUI = true;

                    Log.d(TAG, "【QoS】["+logTAG+"]指纹是" + lostP.getFp() + "的丢包在待决消息ghost列表里，本次成功匹配到丢包目标哦.");

                } else {
                    beMatched = false;
                    Log.w(TAG, "【QoS】["+logTAG+"]指纹是" + lostP.getFp() + "的丢包不在AllFriendsMessagesGhostForNoReceived的消息记录里.");
                }
            } else {
                // A packet of a type other than 2 is never matched, so it remains in the caller's
                // list after both passes.
                Log.w(TAG, "【QoS】["+logTAG+"]目前不能支持协议类型=" + lostP.getType() + "的丢包处理哦~！！");
            }

            // beMatched为true说明本地的待决丢包消息已处理完成，因此可以从待决数据中删除
            if(beMatched) {
                // 从待决队列中移除
                lostMessages.remove(i);
                // 标识发送失败
                mp.sendToFriendFaild(lostP.getFp());
            }
        }

        // The refresh runs once after the loop, however many messages were marked as failed, and
        // does not run at all when nothing matched.
        if(needUpdateUI)
            // 刷新UI
            mp.notifyAllObserver();
    }

    // 处理QoS应答包：匹配到的消息标记为已送达
    public static boolean processMessagesBeReceived(boolean forSingleChat, String logTAG, String theFingerPrint) {
        MessagesProvider mp = null;

        if(forSingleChat)
            mp = MyApplication.getInstance2().getIMClientManager().getMessagesProvider();
        else
            mp = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider();

        //标识"指纹为fingerPrint"的应答包是否是本地的ghost消息对应的应答包
        boolean beMatched = false;

        //在本地待决chatMessage中找到对应的项
        Message cme = mp.getAllFriendsMessagesGhostForNoReceived().get(theFingerPrint);
        // A fingerprint not found in the map leaves the provider untouched and does not refresh
        // the UI.
        if(cme != null) {
            beMatched = true;
            // 状态改为：已送达
            cme.setSendStatus(Message.SendStatus.beReceived);

            // 刷新整个会话消息列表
            mp.notifyAllObserver();

            Log.d(TAG, "【QoS】["+logTAG+"]指纹是" + theFingerPrint + "的应答包在待决聊天消息ghost列表里，本次成功匹配到应答包目标哦.");
        } else {
            Log.w(TAG, "【QoS】["+logTAG+"]指纹是" + theFingerPrint + "的应答包不在待决聊天消息ghost列表里.");
        }

        // beMatched为true说明本地的待决消息及UI都更新且已处理完成
        if(beMatched) {
            //标识接收成功哒
            mp.friendReceivedMessage(theFingerPrint);
        }

        // The flag lets the caller decide whether to try the next matcher; true means the status
        // has already been changed and observers refreshed.
        return beMatched;
    }

}
