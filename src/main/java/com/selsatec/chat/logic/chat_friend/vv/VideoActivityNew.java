/*
 * Runs one peer-to-peer voice or video call screen on top of the SDK's VideoActivity. onCreate
 * reads the peer account, the call direction and the call type from the Intent, builds the views
 * and the remote and local surfaces, then answers or places the call through p2pController. Call
 * events from p2pController arrive in onReceiveEvent and are posted to a main-thread Handler,
 * which can finish the screen. The voice-only checkbox and the public switch methods change the
 * layouts and chatType. chatType decides which close action onDestroy sends, and the static
 * chatting flag is true from onCreate until onDestroy.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.OnBackPressedCallback;

import com.selsatec.android.AppManager;
import com.selsatec.android.AsyncTask2;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.TimerViewWrapper;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.sdk.AccountManager;
import com.vc.sdk.activity.VideoActivity;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

public class VideoActivityNew extends VideoActivity implements IReceiveEventListener, IVideoActivity {
    private final static String TAG = VideoActivityNew.class.getSimpleName();

    /**
     * True when this screen answers an incoming call and false when it places one; the Intent
     * default is true.
     */
    private boolean mReceive;
    private long toAccount;

    /**
     * 2 means voice and video, 1 means voice only. initDataFromIntent checks it, switchModel
     * rewrites it, and onDestroy reads it to pick the close action.
     */
    private int chatType = 0;
    private UserEntity toFriend = null;

    /**
     * True between onPause and onResume; the handler defers call events while it is set.
     */
    private boolean isBack = false;
    private final List<Message> pendingEvents = new ArrayList<>();
    private PowerManager powerManager = null;
    /**
     * Created in initViews, acquired in every onResume and released in every onPause, so acquire
     * and release calls stay paired.
     */
    private PowerManager.WakeLock wakeLock = null;

    private CheckBox video_room_videoOrOnlyVoiceSwitchBtn = null;
    private View video_room_exitChattingBtn = null;
    private ImageView mCameraSwitchImage;
    private TextView video_room_hintView = null;
    private ViewGroup mainLl = null;
    private ViewGroup video_room_voiceOnlyHintRL = null;
    private ViewGroup video_room_voiceAndVideoRL= null;

    /**
     * Set before the checkbox is changed in code, so the checked-change listener skips one
     * callback and does not send a second switch message; the listener clears it.
     */
    private boolean ignorevideoOrOnlyVoiceSwitchBtnEvent = false;

    private TextView viewTimer = null;
    private TimerViewWrapper timerViewWrapper = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        XToolKits.setStatusBarTranslucent(this, true);
        XToolKits.setNavigationBarTranslucent(this, true);

        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);

        // Static and shared by all instances; isChatting reports it until onDestroy resets it.
        VideoActivityNew.chatting = true;
        int currentApiVersion = Build.VERSION.SDK_INT;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // initDataFromIntent must run before initViews, because initViews formats the title from
        // toFriend; when it finished the screen (bad type or friend), nothing more is built.
        initDataFromIntent();
        if (isFinishing())
            return;

        initViews();

        // The surfaces are looked up by id in the layout that initViews has just set, so they must
        // come after it.
        initGLSurfaceView(R.id.surface_remote);
        initLocalSurfaceView(R.id.surface_local);

        // The camera-switch icon appears only on devices with two or more cameras;
        // mCameraSwitchImage was bound in initViews.
        if (Camera.getNumberOfCameras() > 1) {
            mCameraSwitchImage.setVisibility(View.VISIBLE);
        }
        // 获取视频实例
        if (myController == null) {
            Log.e(TAG, "【VV】myController is null");
            finish();
            return;
        }
        myCamera = myController.getVcCamera();
        if (myCamera == null) {
            Log.e(TAG, "【VV】Create video failed because camera open failed.");
            finish();
            return;
        }

        // 发起或等待接听
        int result;
        // When answering, audio starts at once after receiveAction. When calling, only the mic and
        // sound flags are set here, and audio starts later from handler cases 7 and 8.
        if (mReceive) {
            //接听
            result = p2pController.receiveAction(AccountManager.myAccount, toAccount, NetworkUtil.getApn(this), chatType, 0);
            if (!audioStart()) {
                Toast.makeText(this, "audioStart fail!", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            //发起
            result = p2pController.requestAction(AccountManager.myAccount, toAccount, NetworkUtil.getApn(this), chatType);
            myController.mMicphone = true;
            myController.mSound = true;
        }

        // Any nonzero result code ends the screen before the event listener is registered, so no
        // call events reach it.
        if (result != 0) {
            Toast.makeText(this, "request or receive fail,errorCode=" + result, Toast.LENGTH_LONG).show();
            Log.e(TAG, "action fail, chatType=" + chatType);
            finish();
            return;
        }

        // Registered only after a successful request or receive; onDestroy unregisters it.
        p2pController.registryRequestEventListener(this);
        // The IM layer's current call (peer hang-up / switch commands) until onDestroy, paused or not.
        MyApplication.getInstance2().getIMClientManager().setCurrentVideoChattingActivity(this);
        registerOrientationListener();

        // On API 33 and above an always-enabled callback that does nothing is added for back
        // navigation. Older versions reach the onBackPressed override, which asks for
        // confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    /* 不作处理 */
                }
            });
        }

        Log.d(TAG, "VideoChatActivity.onCreate...");
    }

    protected void initDataFromIntent() {
        // With no extras the call is treated as incoming, toAccount is 0 and type is 0, and type 0
        // then fails the check below.
        mReceive = super.getIntent().getBooleanExtra("receive", true);
        toAccount = super.getIntent().getLongExtra("toAccount", 0L);
        chatType = super.getIntent().getIntExtra("type", 0);

        Log.d(TAG, "【VV】@@@ myAccount=" + AccountManager.myAccount + ",toAccount=" + toAccount
                + ",mReceive=" + mReceive + ",chatType=" + chatType);

        // 2：音视频通话，1：纯语音通话
        if (chatType != 2
                && chatType != 1) {
            WidgetUtils.showToastLong(this, "无效的通话方式！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的通话方式，chatType=" + chatType);
            finish();
        }

        // The friend is looked up by the account as a string, so toAccount 1001 queries "1001".
        toFriend = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid2("" + toAccount);
        if (toFriend == null) {
            WidgetUtils.showToastLong(this, "无效的好友信息！", WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "无效的好友信息，toFriend=" + toFriend);
            finish();
        }
    }

    private void initViews() {
        setContentView(R.layout.video_chatting_activity);

        // 设置标题
        String title = i18n(R.string.video_call_title, toFriend.getNickNameWithRemark());

        setTitle(title);
        viewTimer = ((TextView) findViewById(R.id.video_room_timerView));
        // The timer starts when the views are built, and each tick writes the hh:mm:ss text.
        // exitChattingNoConfirm reads its total seconds for the call record.
        timerViewWrapper = new TimerViewWrapper(VideoActivityNew.this)
        {
            @Override
            protected void timerChanged(String hh_mm_ssStr)
            {
                viewTimer.setText(hh_mm_ssStr);
            }
        };
        timerViewWrapper.start();

        video_room_videoOrOnlyVoiceSwitchBtn = (CheckBox)findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn);

        video_room_exitChattingBtn = findViewById(R.id.video_room_exitChattingBtn);
        video_room_hintView = (TextView)findViewById(R.id.video_room_hintView);

        mainLl = (ViewGroup)findViewById(R.id.video_room_videosAndSoOnMainLL);

        video_room_voiceOnlyHintRL = (ViewGroup)findViewById(R.id.video_room_voiceOnlyHintRL);
        video_room_voiceAndVideoRL = (ViewGroup)findViewById(R.id.video_room_voiceAndVideoRL);
        mCameraSwitchImage = findViewById(R.id.image_switch_camera);

        initListeners();

        // 需要⚠️用于手机在熄屏状态下，语音通话不断开的机制
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and CPU on while held, so the call is not dropped when
        // the phone would sleep.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "RainbowChat:My Lock VideoActivityNew");

        //------------------------------------------------------------------------------------------- 虚拟导航键隐藏挡住布局的处理
        XToolKits.avoidSystemBar(findViewById(R.id.video_room_videosAndSoOnMainLL));
    }

    private void initListeners()
    {
        video_room_exitChattingBtn.setOnClickListener((v)->{
            exitChatting();
        });

        // A checked box means voice only, so checking it switches to voice and unchecking it
        // restores video.
        video_room_videoOrOnlyVoiceSwitchBtn.setOnCheckedChangeListener((buttonView,isChecked)->{
            if(ignorevideoOrOnlyVoiceSwitchBtnEvent)
            {
                ignorevideoOrOnlyVoiceSwitchBtnEvent = false;
            }
            else
            {
                if (isChecked)
                {
                    switchToVoiceOnlyAsync();
                }
                else
                {
                    switchToVoiceAndVideoAsync();
                }
            }
        });
        mCameraSwitchImage.setOnClickListener((v)->{
            switchCamera();
        });
    }


    /**
     * 是否处于视频通话状态.
     * */
    public boolean isVideoAndVoiceChatting()
    {
        // Derived from the checkbox rather than from chatType, so it reflects the last switch
        // shown on screen.
        return !video_room_videoOrOnlyVoiceSwitchBtn.isChecked();
    }

    private void switchToVoiceAndVideoAsync()
    {
        // The switch message is sent off the main thread. onPostExecute runs on the main thread
        // and switches the local mode even when the send code is nonzero, only adding a warning
        // toast.
        new AsyncTask2<Object, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Object... params)
            {
                return MessageHelper.sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(VideoActivityNew.this, toFriend.getUser_uid());
            }
            @Override
            protected void onPostExecute(Integer code)
            {
                if(code == null || code != 0)
                {
                    WidgetUtils.showToast(VideoActivityNew.this, i18n(R.string.video_call_send_voice_video_instruct_failure
                                    , toFriend.getNickNameWithRemark(), toFriend.getUser_uid(), toFriend.getUser_mail())
                            , WidgetUtils.ToastType.WARN);
                }

                // Passes false because the user already moved the checkbox, so it must not be set
                // again and the skip flag stays clear.
                VideoActivityNew.this.switchToVoiceAndVideo(false);
            }
        }.execute();
    }

    private void switchToVoiceOnlyAsync()
    {
        new AsyncTask2<Object, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Object... params)
            {
                return MessageHelper.sendVideoAndVoice$SwitchToVoiceOnly_from$a(VideoActivityNew.this, toFriend.getUser_uid());
            }
            @Override
            protected void onPostExecute(Integer code)
            {
                if(code == null || code != 0)
                {
                    WidgetUtils.showToast(VideoActivityNew.this, i18n(R.string.video_call_send_voice_instruct_failure
                                    , toFriend.getNickNameWithRemark(), toFriend.getUser_uid(), toFriend.getUser_mail())
                            , WidgetUtils.ToastType.WARN);
                }
                VideoActivityNew.this.switchToVoiceOnly(false);
            }
        }.execute();
    }

    /**
     * 切换到音视频通话状态.
     * */
    @Override
    public void switchToVoiceAndVideo(boolean ignorevideoOrOnlyVoiceSwitchBtnEvent)
    {
        // When true, for a switch not started by the user, the flag is stored first and setChecked
        // below fires the listener, which then consumes the flag instead of sending another
        // message.
        this.ignorevideoOrOnlyVoiceSwitchBtnEvent = ignorevideoOrOnlyVoiceSwitchBtnEvent && video_room_videoOrOnlyVoiceSwitchBtn.isChecked();
        this.localSurfaceView.setVisibility(View.VISIBLE);
        switchModel(true);
        showHint(getString(R.string.video_call_common_hint), false);
        mainLl.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_main_bg));
        video_room_voiceOnlyHintRL.setVisibility(View.GONE);
        video_room_voiceAndVideoRL.setVisibility(View.VISIBLE);

        if(ignorevideoOrOnlyVoiceSwitchBtnEvent)
            video_room_videoOrOnlyVoiceSwitchBtn.setChecked(false);
    }
    /**
     * 切换到纯语音模式.
     * */
    @Override
    public void switchToVoiceOnly(boolean ignorevideoOrOnlyVoiceSwitchBtnEvent)
    {
        this.ignorevideoOrOnlyVoiceSwitchBtnEvent = ignorevideoOrOnlyVoiceSwitchBtnEvent && !video_room_videoOrOnlyVoiceSwitchBtn.isChecked();
        this.localSurfaceView.setVisibility(View.GONE);
        switchModel(false);
        // A switch that is not user-initiated shows the video-closed hint, and a switch the user
        // chose shows the voice-running hint.
        showHint(getString(ignorevideoOrOnlyVoiceSwitchBtnEvent?R.string.video_call_voice_video_close:R.string.video_call_voice_running), false);
        mainLl.setBackgroundColor(getResources().getColor(R.color.voip_video_chatting_onlyvoice_bg));
        video_room_voiceOnlyHintRL.setVisibility(View.VISIBLE);
        video_room_voiceAndVideoRL.setVisibility(View.GONE);

        if(ignorevideoOrOnlyVoiceSwitchBtnEvent)
            video_room_videoOrOnlyVoiceSwitchBtn.setChecked(true);
    }

    /**
     * Tells the controller the new mode and keeps chatType in step, so onDestroy closes the kind
     * of call now running. For example, a video call switched to voice closes with type 1.
     */
    private void switchModel(boolean videoAndVoice)
    {
        if(videoAndVoice){
            myController.switchVideoChat(toAccount);
            chatType = 2;
        }
        else{
            myController.switchAudioChat(toAccount);
            chatType = 1;
        }
    }

    @Override
    public void showHint(String hintText, boolean playAudioPrompt)
    {
        // Delegates without a toast; the hint text always goes to the hint view.
        showHint(hintText, false, playAudioPrompt);
    }

    /**
     * 显示提示文本.
     * @param hintText 要显示的文本提示，将显示在标题栏文字区域
     * @param andShowToast 是否要以Toast方式显示文本提示，false表示不用显示（即使andShowToast为false，文本提示也会显示在标题文字区域）
     * @param playAudioPrompt 播放语音提示
     * */
    public void showHint(String hintText, boolean andShowToast, boolean playAudioPrompt)
    {
        video_room_hintView.setText(hintText);

        if(andShowToast)
            WidgetUtils.showToast(this, hintText, WidgetUtils.ToastType.INFO);

        // The prompt sound plays only when requested, separately from the toast choice.
        if(playAudioPrompt)
            PromtHelper.playendPromt(this);
    }

    /**
     * 显示结束聊天对话框.
     * */
    public void exitChatting()
    {
        // The positive button ends the call through exitChattingNoConfirm. Cancel only dismisses
        // the dialog, so the call continues.
        new AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.general_prompt))
                .setMessage(this.getResources().getString(R.string.video_call_exit_talking_confirm))
                .setPositiveButton(this.getResources().getString(R.string.general_ok)
                                , (dialog, which) ->
                                {
                                    exitChattingNoConfirm();
                                } )
                .setNegativeButton(this.getResources().getString(R.string.general_cancel), null)
                .show();
    }

    /**
     * 结束本次聊天，并退出本界面.
     * */
    public void exitChattingNoConfirm()
    {
        final String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
        // The end message is a socket write: it is sent off the main thread, like the switch
        // messages, and the rest runs on the main thread afterwards (null when the send threw).
        new AsyncTask2<Object, Integer, Integer>()
        {
            @Override
            protected Integer doInBackground(Object... params)
            {
                return MessageHelper.sendVideoAndVoice$EndChatting_from$a(VideoActivityNew.this, toFriend.getUser_uid(), localUid);
            }
            @Override
            protected void onPostExecute(Integer code)
            {
                // A code of 0 counts as sent.
                if(code != null && code == 0)
                {
                    // 发送和插入聊天通话记录消息
                    MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2(), 0,
                            toFriend.getUser_uid() , null , new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VIDEO
                                    , VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION, timerViewWrapper.getTotoalSecond()), null);

                    WidgetUtils.showToast(VideoActivityNew.this, i18n(R.string.video_call_send_exit_instruct
                            , toFriend.getNickNameWithRemark()), WidgetUtils.ToastType.OK);

                    PromtHelper.playendPromt(VideoActivityNew.this);
                }
                else
                {
                    WidgetUtils.showToast(VideoActivityNew.this, i18n(R.string.video_call_send_exit_instruct_failure
                                    , toFriend.getNickNameWithRemark()
                                    , toFriend.getUser_uid(), toFriend.getUser_mail())
                            , WidgetUtils.ToastType.WARN);
                }

                // The screen finishes whether or not the end message was sent.
                finish();
            }
        }.execute();
    }

    @Override
    @Deprecated
    public void onBackPressed()
    {
        // Back routes to the confirmation dialog instead of closing the activity directly.
        doBackLogic();
    }

    protected void doBackLogic()
    {
        exitChatting();
    }

    @Override
    protected void onResume()
    {
        // Cleared before super.onResume so events arriving during resume are handled again.
        this.isBack = false;
        for (Message m : pendingEvents)
            handler.sendMessage(m);
        pendingEvents.clear();
        // [重]登记旋转监听
        startOrientationListener();

        super.onResume();

        this.wakeLock.acquire();
    }

    @Override
    protected void onPause()
    {
        this.isBack = true;
        super.onPause();

        this.wakeLock.release();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "VideoChatActivity.onDestroy begin");

        // The close action uses the current chatType, so it matches the mode after any switches;
        // other values send no close.
        if (p2pController != null) {
            p2pController.unRegistryRequestEventListener(this);

            if (chatType == 2) {// 结束视频呼叫流程
                p2pController.closeAction(AccountManager.myAccount,
                        toAccount, 2);
            } else if (chatType == 1) {// 结束对讲呼叫流程
                p2pController.closeAction(AccountManager.myAccount,
                        toAccount, 1);
            }
        }
        if (MyApplication.getInstance2().getIMClientManager().getCurrentVideoChattingActivity() == this)
            MyApplication.getInstance2().getIMClientManager().setCurrentVideoChattingActivity(null);
        // Releases the base activity's call resources before the chatting flag is cleared and the
        // timer stops (none when onCreate stopped before the views).
        release();
        VideoActivityNew.chatting = false;

        if (timerViewWrapper != null)
            timerViewWrapper.stop();

        super.onDestroy();

        Log.d(TAG, "VideoChatActivity.onDestroy end");

        AppManager.getAppManager().removeActivity(this);
    }

    @Override
    public void onReceiveEvent(int eventId, long fromAccount,
                               byte[] detail)
    {
        // Events are copied into a Message whose what is the event id, with the account and detail
        // bytes in its Bundle, and handled on the main thread. This lets handler cases call finish
        // and touch views.
        Message msg = new Message();
        msg.what = eventId;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", fromAccount);
        bundle.putByteArray("detail", detail);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void switchCamera() {
        // The runnable runs on the calling thread; from the icon's click listener this is the main
        // thread.
        Runnable r = new SwitchCameraRunnable(R.id.surface_local);
        r.run();
    }

    private static boolean chatting = false;

    public static boolean isChatting() {
        return chatting;
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's looper.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handler.handleMessage|current thread=" + Thread.currentThread());
            if (isBack) {
                pendingEvents.add(Message.obtain(msg));
                return;
            }
            long fromAccount = msg.getData()
                    .getLong("fromAccount", 0);
            // Cases 10 and 11 finish the screen and cases 7 and 8 start audio and clear the mic
            // and sound flags; the other listed ids and unknown ids only log or do nothing.
            switch (msg.what) {
                case 10:
                    Log.d(TAG, fromAccount + "拒绝了视频请求！");
                    finish();
                    break;
                case 15:
                    Log.d(TAG, fromAccount + "关闭了视频通话！");
                    break;
                case 13:
                    Log.d(TAG, fromAccount + "暂停了视频！");
                    break;
                case 14:
                    Log.d(TAG, fromAccount + "已继续视频！");
                    break;
                case 7:
                    if (myController != null) {
                        audioStart();
                        myController.mMicphone = false;
                        myController.mSound = false;
                    } else {
                        Log.e(TAG, "》myController为Null？？");
                    }
                    break;
                case 11:
                    Log.d(TAG, fromAccount + "拒绝了语音请求！");
                    finish();
                    break;
                case 18:
                    Log.d(TAG, fromAccount + "关闭了语音通话！");
                    break;
                case 8:
                    audioStart();
                    myController.mMicphone = false;
                    myController.mSound = false;
                    break;
                case 29:
                    Log.d(TAG, fromAccount + "已切换到语音通话！");
                    break;
                case 30:
                    Log.d(TAG, fromAccount + "已切换到视频通话！");
                    break;
                case -2:
                    Log.d(TAG, "【VV】与对方连接建立失败，通话结束...");
                    break;
            }
        }
    };

    /**
     * Formats a string resource pattern with the given arguments, for example a title pattern with
     * the friend's nickname.
     */
    private String i18n(int messageFormatPatternResId, Object... arguments)
    {
        return ToolKits.i18n(this, messageFormatPatternResId, arguments);
    }
}
