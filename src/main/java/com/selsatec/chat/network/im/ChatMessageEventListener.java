/*
 * Receives inbound traffic from two sources and routes it to handlers. IM-channel messages arrive
 * in onRecieveMessage with a numeric typeu and are passed, by that number, to the matching static
 * method of ChatMessageEventProcessor, together with whichever call or gift observers that method
 * needs. Audio/video events arrive in onReceiveEvent, are wrapped in an android Message and posted
 * to vvEventHandler. Its handleMessage turns the two accept events into an update on the
 * caller-side video or voice observer. Observers are only stored here: screens register them
 * through the setters, and they stay null until then.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selsatec.chat.utils.NotificationPromptHelper;
import com.vc.sdk.iface.IReceiveEventListener;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

/**
 * 收到来自服务器发过来的消息的处理观察者的实现：负责接收来自服务端的消息并加以处理。
 */
public class ChatMessageEventListener implements ChatMessageEvent, IReceiveEventListener
{
    private static final String TAG = ChatMessageEventListener.class.getSimpleName();
    private Context context;

    /** 实时视频聊天请求观察者 */
    private Observer viodeoChatRequestObserver = null;
    /** 实时语音聊天请求观察者 */
    private Observer realTimeVoiceChatRequestObserver = null;
    /** 不在聊天界面时的实时语音聊天请求观察者 */
    private Observer realTimeVoiceChatRequestForNotIntChatUIObserver = null;

    /** 视频呼出方的观察者 */
    private Observer videoCallOutObserver = null;
    /** 视频被叫方的观察者 */
    private Observer videoCallComeObserver = null;
    /** 实时语音呼出方的观察者 */
    private Observer realTimeVoiceCallOutObserver = null;
    /** 实时语音被叫方的观察者 */
    private Observer realTimeVoiceCallComeObserver = null;

    //收到礼物DEMO界面的观察者
    private Observer receivedGiftObserverForGiftToolsUI = null;
    //收到礼物通用界面的观察者
    private Observer receivedGiftObserverForCommonUI = null;

    public ChatMessageEventListener(Context context) {
        this.context = context;
    }

    @Override
    public void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu) {
        // The whole dispatch sits inside one try block, so an exception thrown by any processor is
        // logged as a warning and does not propagate back into the SDK callback that invoked this
        // method.
        try {
            Log.d(TAG, "[typeu="+typeu+"] IM通道收到来自对象" + userid + "的数据dataContent=" + dataContent + "，fingerPrintOfProtocal="+fingerPrintOfProtocal);

            String msg = dataContent;

            // 根据typeu把消息分发给对应的处理方法
            if (typeu == 1) {
                ChatMessageEventProcessor.processMT01(context, msg);
            }
            else if (typeu == 2) {
                ChatMessageEventProcessor.processMT02(msg);
            }
            else if (typeu == 43) {
                // Types 43 and 45 also receive the protocol fingerprint, types 47 to 50 also
                // receive the sender id, and type 3 receives both; the remaining types get only
                // the content and the context.
                ChatMessageEventProcessor.processMT43(context, fingerPrintOfProtocal, msg);
            }
            else if (typeu == 45) {
                ChatMessageEventProcessor.processMT45(context, fingerPrintOfProtocal, msg);
            }
            else if (typeu == 46) {
                ChatMessageEventProcessor.processMT46(context, msg);
            }
            else if (typeu == 47) {
                ChatMessageEventProcessor.processMT47(context, userid, msg);
            }
            else if (typeu == 48) {
                ChatMessageEventProcessor.processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(context, userid, msg);
            }
            else if (typeu == 49) {
                ChatMessageEventProcessor.processMT49(context, userid, msg);
            }
            else if (typeu == 50) {
                ChatMessageEventProcessor.processMT50(context, userid, msg);
            }
            else if (typeu == 51) {
                ChatMessageEventProcessor.processMT51(context, msg);
            }
            else if (typeu == 6) {
                // Type 6 does not go through ChatMessageEventProcessor: the content is logged as
                // an error and handed directly to the notification helper.
                Log.e(TAG, msg);
                NotificationPromptHelper.showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(context, msg);
            }
            else if (typeu == 7) {
                ChatMessageEventProcessor.processMT07(context, msg);
            }
            else if (typeu == 10) {
                ChatMessageEventProcessor.processMT10(context, msg);
            }
            else if (typeu == 12) {
                ChatMessageEventProcessor.processMT12(context, msg);
            }
            else if (typeu == 14) {
                ChatMessageEventProcessor.processMT14(context, msg);
            }
            else if (typeu == 15) {
                ChatMessageEventProcessor.processMT15(context, msg);
            }
            else if (typeu == 16) {
                ChatMessageEventProcessor.processMT16(context, msg);
            }
            // 收到同意视频聊天的指令（msg即对方uid）
            else if (typeu == 19) {
                // Type 19 is handled in this class and shares its accept path with video event 1
                // from the audio/video handler.
                processVideoChatRequest_forAccept(msg);
            }
            else if (typeu == 20) {
                // Each call-related type passes the value its observer field holds at dispatch
                // time. A null observer is passed on unchanged, and a screen that registers
                // afterwards does not receive packets that were already dispatched.
                ChatMessageEventProcessor.processMT20(context, msg, videoCallOutObserver);
            }
            else if (typeu == 17) {
                ChatMessageEventProcessor.processMT17(context, msg, viodeoChatRequestObserver);
            }
            else if (typeu == 18) {
                ChatMessageEventProcessor.processMT18(context, msg, videoCallComeObserver);
            }
            else if (typeu == 35) {
                ChatMessageEventProcessor.processMT35(context, msg);
            }
            else if (typeu == 34) {
                ChatMessageEventProcessor.processMT34(context, msg, realTimeVoiceCallOutObserver);
            }
            else if (typeu == 31) {
                // Type 31 is the only type given two observers: one for the chat screen, and one
                // for when no chat screen is showing.
                ChatMessageEventProcessor.processMT31(context, msg, realTimeVoiceChatRequestObserver, realTimeVoiceChatRequestForNotIntChatUIObserver);
            }
            else if (typeu == 32) {
                ChatMessageEventProcessor.processMT32(context, msg, realTimeVoiceCallComeObserver);
            }
            // 收到同意实时语音聊天的指令（msg即对方uid）
            else if (typeu == 33) {
                processRealTimeVoiceInteractProtocal_forAccept(msg);
            }
            // 收到对方发过来的礼物
            else if (typeu == 3){
                ChatMessageEventProcessor.processMT03(context, userid, fingerPrintOfProtocal, msg, receivedGiftObserverForGiftToolsUI, receivedGiftObserverForCommonUI);
            }
            else {
                // A type not listed here is logged and dropped, and nothing is sent back to the
                // sender.
                Log.e(TAG, "【非法】来自"+userid+"的未定义typeu="+typeu+"数据包，无法继续处理，请核实协议定义！！！");
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        // Server error responses are only logged; no observer is notified.
        Log.e(TAG, "收到了服务端返回的错误信息：errorCode="+errorCode+", errorMsg="+errorMsg);
    }

    /**
     * Like every setter below, this only overwrites the field: passing null unregisters the
     * observer, and a second registration replaces the first without warning.
     */
    public void setViodeoChatRequestObserver(Observer viodeoChatRequestObserver) {
        this.viodeoChatRequestObserver = viodeoChatRequestObserver;
    }

    public void setRealTimeVoiceChatRequestForNotIntChatUIObserver(Observer realTimeVoiceChatRequestForNotIntChatUIObserver)
    {
        this.realTimeVoiceChatRequestForNotIntChatUIObserver = realTimeVoiceChatRequestForNotIntChatUIObserver;
    }

    public void setRealTimeVoiceChatRequestObserver(Observer realTimeVoiceChatRequestObserver) {
        this.realTimeVoiceChatRequestObserver = realTimeVoiceChatRequestObserver;
    }

    public void setVideoCallOutObserver(Observer videoCallOutObserver) {
        this.videoCallOutObserver = videoCallOutObserver;
    }

    public void setVideoCallComeObserver(Observer videoCallComeObserver) {
        this.videoCallComeObserver = videoCallComeObserver;
    }

    public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
        this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
    }
    public void setRealTimeVoiceCallComeObserver(Observer realTimeVoiceCallComeObserver) {
        this.realTimeVoiceCallComeObserver = realTimeVoiceCallComeObserver;
    }

    /**
     * 设置礼物DEMO/tools界面收到礼物时的观察者。
     *
     * @param receivedGiftObserver Observer
     * */
    public void setReceivedGiftObserverForGiftToolsUI(Observer receivedGiftObserver)
    {
        this.receivedGiftObserverForGiftToolsUI = receivedGiftObserver;
    }

    /** The observer that common screens set for gifts received, or null. */
    public Observer getReceivedGiftObserverForCommonUI()
    {
        return this.receivedGiftObserverForCommonUI;
    }

    /**
     * 设置通用界面收到礼物时的观察者。
     *
     * @param receivedGiftObserver Observer
     * */
    public void setReceivedGiftObserverForCommonUI(Observer receivedGiftObserver)
    {
        this.receivedGiftObserverForCommonUI = receivedGiftObserver;
    }

    /**
     * Reached from type 33 packets and from event 2 in vvEventHandler. A null peer id returns without notifying
     * anyone, and the value 1 passed to update is the only payload the caller-side observer
     * receives.
     */
    private void processRealTimeVoiceInteractProtocal_forAccept(String who)
    {
        //收到的是实时语音聊天请求的肯定（即对方点了同意按钮），此时通知呼出方观察者
        if(who == null)
            return;

        if (realTimeVoiceCallOutObserver != null)
            realTimeVoiceCallOutObserver.update(null, 1);
        else
        {
            Log.d(TAG, "收到了来自"+who+"的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    /**
     * Reached both from type 19 packets and from video event 1. It handles null the same way as
     * the voice variant and sends the same update(null, 1) payload.
     */
    private void processVideoChatRequest_forAccept(String who) {
        //收到的是实时视频聊天请求的肯定（即对方点了同意按钮），此时通知呼出方观察者
        if(who == null)
            return;

        if(videoCallOutObserver != null)
            videoCallOutObserver.update(null, 1);
        else
        {
            Log.d(TAG, "收到了来自"+who+"的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    /**
     * 收到音视频事件后，转交给vvEventHandler处理。
     * */
    @Override
    public void onReceiveEvent(int event, long id, byte[] buff)
    {
        // A new Message carries the event code in what, and the sender id and raw bytes in its
        // bundle. Posting it moves the handling onto the looper bound to vvEventHandler instead of
        // running it on whatever thread called onReceiveEvent.
        Message msg = new Message();
        msg.what = event;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", id);
        bundle.putByteArray("detail", buff);
        msg.setData(bundle);
        vvEventHandler.sendMessage(msg);
    }

    /**
     * Looper.myLooper() is evaluated when the listener is constructed, so this handler processes
     * events on the looper of the thread that created the listener.
     */
    private Handler vvEventHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // If the bundle has no fromAccount entry, the id reads back as 0, which both cases
            // below treat as invalid and only log.
            long fromAccount = msg.getData().getLong("fromAccount", 0);
            // Only event codes 1 and 2 are acted on; every other code falls to default and is
            // ignored.
            switch (msg.what) {
                // 对方同意了实时视频聊天
                case 1:
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    Log.d(TAG, "《VV》《VEDEO》收到来自" + fromAccount
                            + "的实时视频聊天\"同意\"指令。。。");

                    // For example, id 10086 becomes the string "10086" and notifies the video
                    // caller observer, while id 0 never reaches processVideoChatRequest_forAccept.
                    if(fromAccount != 0) {
                        String who = String.valueOf(fromAccount);
                        processVideoChatRequest_forAccept(who);
                    }
                    else
                    {
                        Log.e(TAG, "《VV》《VEDEO》收到来自" + fromAccount
                                + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                // 对方同意了实时语音聊天
                case 2:
                    Log.d(TAG, "《VV》《VOICE》收到来自" + fromAccount
                            + "的实时语音聊天\"同意\"指令。。。");
                    // Same check as the video case: a nonzero id is turned into a string and
                    // passed to the voice accept helper, and 0 is only logged.
                    if(fromAccount != 0) {
                        String who = String.valueOf(fromAccount);
                        processRealTimeVoiceInteractProtocal_forAccept(who);
                    }
                    else
                    {
                        Log.e(TAG, "《VV》《VOICE》收到来自" + fromAccount
                                + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
