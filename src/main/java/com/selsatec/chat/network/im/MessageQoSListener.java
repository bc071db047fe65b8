/*
 * Receives the SDK's QoS callbacks and hands each one to MessageQoSHelper, first as a single-chat
 * message and then as a group message. An acknowledgement that neither pass matches is finally
 * offered to the message revoking manager. A lost-message report also shows a prompt through
 * PromtHelper before any matching is done.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.utils.PromtHelper;

import java.util.ArrayList;

import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 消息收发质量保证机制的观察者的实现。
 */
public class MessageQoSListener implements MessageQoSEvent {
    private static final String TAG = MessageQoSListener.class.getSimpleName();

    private Context context;

    public MessageQoSListener(Context context) {
        this.context = context;
    }

    @Override
    public void messagesLost(ArrayList<Protocal> lostMessages) {
        Log.d(TAG, "【QoS丢包通知】收到系统的未实时送达消息通知，当前共有"+(lostMessages == null ? 0 : lostMessages.size())+"个包QoS保证机制结束，判定为【无法实时送达】！");

        PromtHelper.tixintPromt(context);

        // 先按单聊匹配，剩下未匹配的再按群聊匹配
        if(lostMessages != null) {
            // The same list goes to both calls, and the first call removes what it matched, so the
            // group pass sees only the leftovers and is skipped when the single-chat pass matched
            // everything.
            if(!lostMessages.isEmpty())
                MessageQoSHelper.processMessagesLost(true, "单聊", lostMessages);
            if(!lostMessages.isEmpty())
                MessageQoSHelper.processMessagesLost(false, "BBS/群聊", lostMessages);
            // 仍未匹配的，再看是否是无法送达的"消息撤回指令"
            for(Protocal lostP : lostMessages)
                if(lostP != null)
                    MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager().revokeCmdBeLost(lostP.getFp());
        }
    }

    @Override
    public void messagesBeReceived(String theFingerPrint) {
        if(theFingerPrint != null) {
            // 依次尝试单聊、群聊、消息撤回指令的匹配
            boolean beMatched = false;

            beMatched = MessageQoSHelper.processMessagesBeReceived(true, "单聊", theFingerPrint);
            if(!beMatched)
                beMatched = MessageQoSHelper.processMessagesBeReceived(false, "BBS/群聊", theFingerPrint);

            // A fingerprint claimed by an earlier matcher never reaches the later ones, so one
            // acknowledgement updates at most one target.
            if(!beMatched)
                beMatched = MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager()
                        .revokeCmdBeRecieved(theFingerPrint);

            if(!beMatched) {
                Log.d(TAG, "【QoS】指纹是" + theFingerPrint + "的应答包没有找到匹配目标，意味着目前应用层不用理会此类应答包，忽略之...");
                // or its message is not cached yet (the server answered before the sending task finished)
                MessagesProvider.receiptBeforeCaching(theFingerPrint);
            }
        }
    }
}
