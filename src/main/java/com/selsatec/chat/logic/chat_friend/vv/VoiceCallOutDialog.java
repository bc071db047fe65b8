/*
 * Shows the outgoing voice-call screen for one friend UID. On creation it loads the friend's
 * avatar and nickname, starts the ringtone, registers a P2P request-event listener and sends the
 * call request in the background. It then waits for a response code through an observer on the IM
 * transport listener, or for the timeout handler. Every close path unregisters both listeners and
 * runs _finish, which stops the ringtone and may send an abort. dismiss sends the abort and
 * records a cancelled call, dismissImpl(false) sends the abort without the record, and
 * dismissNotSendReject sends nothing.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observer;

public class VoiceCallOutDialog extends Dialog {
    /**
     * 30 * 1000 = 30000, passed to delayedHandler.
     */
    public static final int DEFAULT_CALLING_TIMEOUT = 30 * 1000;
    private static final String TAG = VoiceCallOutDialog.class.getSimpleName();
    private Activity parentActivity = null;
    private String parentFriendUID = null;
    private TextView viewNickName = null;
    private View btnEnd = null;
    private ImageView viewAvatar = null;
    /**
     * 呼叫时播放铃声的播放器
     */
    private MediaPlayer promtMp = null;

    /**
     * 创建并初始化一个主叫对话框.
     * @param theme
     * @param parentActivity
     * @param parentFriendUID 要呼叫的好友的UID
     */
    public VoiceCallOutDialog(Activity parentActivity, int theme, String parentFriendUID) {
        super(parentActivity, theme);
        this.parentActivity = parentActivity;
        this.parentFriendUID = parentFriendUID;
    }

    public VoiceCallOutDialog(Activity parentActivity, String parentFriendUID) {
        super(parentActivity, R.style.voice_call_dialog);
        this.parentActivity = parentActivity;
        this.parentFriendUID = parentFriendUID;
    }

    /**
     * Registered in _onResume. For example, a response code of 1 runs showHint, then
     * fireWhenFriendAccept, then dismissNotSendReject, so no abort goes out.
     */
    private Observer realTimeVoiceCallOutObserver =  (observable, o) -> {

        // The notified value must be a non-null Integer, because the cast unboxes it.
        int responseCode = (int) o;
        // 0 代表对方拒绝
        if (responseCode == 0) {
            showHint(parentActivity.getString(R.string.real_time_chat_request_be_refused));

            // 主动告诉provider：被拒绝了
            fireEndExtra();

            // 被拒绝了就没必要再发送取消通话的通知了
            VoiceCallOutDialog.this.dismissNotSendReject();
        }
        // 1 代表对方接受
        else if (responseCode == 1) {
            showHint(parentActivity.getString(R.string.real_time_chat_request_be_agree));
            Log.d("BBBBBBBB", "好友同意了你的实时语音聊天请求！");
            fireWhenFriendAccept();
            VoiceCallOutDialog.this.dismissNotSendReject();
        } else {
            WidgetUtils.showToast(VoiceCallOutDialog.this.parentActivity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", responseCode));
            // Any other code closes through dismiss, which sends the abort and, if that succeeds,
            // records a cancelled call.
            dismiss();
        }
    };

    // 呼叫超时处理：记录未接通的通话并关闭对话框
    private DelayedHandler delayedHandler = new DelayedHandler(DEFAULT_CALLING_TIMEOUT) {
        @Override
        protected void fireRun() {
            // On timeout, the unanswered call is recorded here with VoipRecordMeta(0, 2), and
            // dismissImpl(false) sends the abort without the cancel record, so only one record is
            // written.
            MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2()
                    , 0
                    , VoiceCallOutDialog.this.parentFriendUID
                    , null
                    , new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VOICE, VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT)
                    , null);
            WidgetUtils.showToastLong(parentActivity
                    , parentActivity.getString(R.string.real_time_chat_request_timeout)
                    , WidgetUtils.ToastType.WARN);
            VoiceCallOutDialog.this.dismissImpl(false);
        }
    };

    protected void _onResume()
    {
        // Besides registering the response observer, this calls setBack(false) on the P2P listener
        // while the dialog is active; _onPause calls setBack(true).
        MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
                .setRealTimeVoiceCallOutObserver(realTimeVoiceCallOutObserver);

        if(newVVReceiveEventListener != null)
            newVVReceiveEventListener.setBack(false);
    }

    protected void _onPause()
    {
        // Passing null empties the observer slot, whichever observer currently occupies it.
        MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
                .setRealTimeVoiceCallOutObserver(null);

        if(newVVReceiveEventListener != null)
            newVVReceiveEventListener.setBack(true);
    }

    /**
     * 关闭本对话框（不发送取消通话的通知）.
     */
    public void dismissNotSendReject() {
        // 及时反注册观察者，避免内存泄露
        _onPause();
        // Passing true skips sendEndCall entirely, so neither the abort nor the cancel record is
        // sent.
        this._finish(true, false);
        super.dismiss();
    }

    /**
     * 关闭本对话框，同时发送取消通话的通知并记录本次取消的通话。
     */
    @Override
    public void dismiss() {
        // The default close sends the abort, and also the cancel record once the abort succeeds.
        dismissImpl(true);
    }

    /**
     * 关闭本对话框，同时发送取消通话的通知。
     *
     * @param sendVoipRecordForCancel 取消通知发送成功后是否记录本次取消的通话
     */
    protected void dismissImpl(boolean sendVoipRecordForCancel) {
        // 及时反注册观察者，避免内存泄露
        _onPause();
        this._finish(false, sendVoipRecordForCancel);
        super.dismiss();
    }

    public void _finish(boolean finishNotSendReject, boolean sendVoipRecordForCancel) {
        // The P2P listener is unregistered first, then the handler and the ringtone are stopped;
        // the abort comes last, so it still goes out if stopping the player failed.
        VVP2PProvider.getInstance(parentActivity).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);

        // Setting the handler to null makes a repeated _finish skip it.
        if (delayedHandler != null) {
            delayedHandler.stop();
            delayedHandler = null;
        }

        try {
            if (promtMp != null) {
                promtMp.stop();
                promtMp.release();
                promtMp = null;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // sendVoipRecordForCancel matters only here, when the abort is sent.
        if (!finishNotSendReject) {
            sendEndCall(sendVoipRecordForCancel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        // The response observer is registered after init, which has already started the request in
        // the background.
        this._onResume();
    }

    private void init() {
        initViews();
        initListeners();
    }

    private void initViews() {
        // The content must be set before the findViewById calls below.
        setContentView(R.layout.voice_call_out_dialog);

        // 点对话框外部根本不会取消！
        this.setCanceledOnTouchOutside(false);

        viewNickName = (TextView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
        btnEnd = (ViewGroup) findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
        viewAvatar = (ImageView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);

        // 显示好友昵称
        UserEntity friendInfo = MyApplication.getInstance2().getIMClientManager()
                .getFriendsListProvider()
                .getFriendInfoByUid2(this.parentFriendUID);
        // An unknown UID leaves the layout defaults, and the call still goes ahead.
        if (friendInfo != null) {
            // 初始头像哦
            ImageCacheLoader.loadAvatarImgWithGlide(
                    parentActivity
                    , friendInfo.getUser_uid()
                    , friendInfo.getUserAvatarFileName()
                    , viewAvatar
                    , 50, R.drawable.default_avatar_yuan_100_3x, true, false);

            viewNickName.setText(friendInfo.getNickname());
        }

        // The listener is created and registered here rather than in _onResume, and _finish
        // unregisters it on every close.
        newVVReceiveEventListener = new VideoCallOutActivity.NewVVReceiveEventListener(parentActivity);
        VVP2PProvider.getInstance(parentActivity).getP2PController().registryRequestEventListener(newVVReceiveEventListener);

        // 因为是自己主动呼叫别人，所以本地需要响铃提示
        promtMp = PromtHelper.calling2Promt(parentActivity, this.parentFriendUID);

        // 发送实时音请求
        sendRequest();
    }

    protected void initListeners() {
        // Ending by hand runs fireEndExtra while the dialog is still showing; dismiss then sends
        // the abort and, if that succeeds, the cancel record.
        btnEnd.setOnClickListener(v -> {
            // 用户点击了结束
            fireEndExtra();
            VoiceCallOutDialog.this.dismiss();
        });
    }

    /**
     * Hook for response code 1, called before the dialog closes without sending an abort.
     */
    protected void fireWhenFriendAccept() {
    }

    /**
     * 此extra在用户主动结束通话或被对方拒绝时被调用.
     */
    protected void fireEndExtra() {
    }

    /**
     * Plays the end tone and shows an info toast; every outcome message goes through here.
     */
    public void showHint(String promt) {
        PromtHelper.playendPromt(parentActivity);
        WidgetUtils.showToast(parentActivity, promt, WidgetUtils.ToastType.INFO);
    }

    /**
     * 发送请求.
     */
    private void sendRequest() {
        // Sends the call request off the UI thread; only the UID of the looked-up friend is used.
        new AsyncTask2<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                UserEntity friendERR = MyApplication.getInstance(VoiceCallOutDialog.this.parentActivity).
                        getIMClientManager().getFriendsListProvider()
                        .getFriendInfoByUid(VoiceCallOutDialog.this.parentFriendUID); // 只需用到UID即可
                // 发送实时音用户通话请求指令
                int code = RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(
                        VoiceCallOutDialog.this.parentActivity,
                        friendERR.getUser_uid(),
                        MyApplication.getInstance(
                                VoiceCallOutDialog.this.parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid()
                        , false, -1);
                return code;
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Code 0 means the request was sent; the dialog keeps waiting for the response
                // observer or the timeout.
                if (code == 0) {
                    Log.d(TAG, "Request has been sent out,please wait...");
                } else {
                    // 请求发送失败，关闭本主叫对话框（同时发送取消通话的通知给被叫方）
                    showHint(parentActivity.getString(R.string.real_time_chat_request_send_faild));
                    // On failure, dismiss sends the abort and, if that succeeds, records a
                    // cancelled call.
                    VoiceCallOutDialog.this.dismiss();
                }
            }
        }.execute();
    }

    /**
     * 结束呼叫时主动发送取消通话的消息到服务器，以便后者可转发给对方，让对方知道本次通话已被终止.
     */
    private void sendEndCall(boolean sendVoipRecordForCancel) {
        // The task captures sendVoipRecordForCancel and reads it in onPostExecute.
        new AsyncTask2<Object, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Object... params) {
                UserEntity friendERR = MyApplication.getInstance(VoiceCallOutDialog.this.parentActivity).
                        getIMClientManager().getFriendsListProvider()
                        .getFriendInfoByUid(VoiceCallOutDialog.this.parentFriendUID); // 只需用到UID即可
                int code = RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Abort_from$a(
                        VoiceCallOutDialog.this.parentActivity,
                        friendERR.getUser_uid(),
                        MyApplication.getInstance(VoiceCallOutDialog.this.parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
                return code;
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code == 0) {
                    showHint(parentActivity.getString(R.string.real_time_chat_request_canceled));

                    // The cancel record VoipRecordMeta(0, 0) is written only when the abort was
                    // sent with code 0 and the caller asked for the record; a failed abort gives
                    // only a warning toast.
                    if(sendVoipRecordForCancel)
                    {
                        MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2()
                                , 0
                                , VoiceCallOutDialog.this.parentFriendUID
                                , null
                                , new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VOICE, VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL)
                                , null);
                    }
                } else {
                    Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
                    WidgetUtils.showToast(VoiceCallOutDialog.this.parentActivity, parentActivity.getString(R.string.real_time_chat_request_canceled_request_send_faild)
                            , WidgetUtils.ToastType.WARN);
                }
            }
        }.execute();
    }

    /** 呼叫期间接收音视频请求事件的监听器. */
    private VideoCallOutActivity.NewVVReceiveEventListener newVVReceiveEventListener = null;
}
