/*
 * Reacts to the IM SDK's connection callbacks: login results, link loss and server kickouts. A
 * successful login notifies a one-shot launch observer and then starts loading alarms, friends,
 * groups, offline messages and offline friend requests. A failed login shows the error code; for a
 * token failure it also releases the SDK and sends the user back to the login screen. Every login
 * result and every link loss also notifies the network-status observer so the UI can redraw its
 * connection prompt. Both observers are plain fields set from outside, and either may be null.
 */
package com.selsatec.chat.network.im;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.async.QueryOfflineChatMsgAsync;
import com.selsatec.chat.network.http.async.QueryOfflineFriendsReqAsync;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 连接状态观察者的实现：负责登录/重连接状态的处理，即包括登录成功/失败，还有掉线的事件处理。
 */
public class ChatBaseEventListener implements ChatBaseEvent {
    private static final String TAG = ChatBaseEventListener.class.getSimpleName();
    private Context context;
    /** 登录成功通知观察者 */
    private Observer loginOkForLaunchObserver = null;
    /** 网络状态的UI显示观察者（当掉线、重连等情况下用来显示醒目的文本提示） */
    private Observer networkStatusObserver = null;

    public ChatBaseEventListener(Context context) {
        this.context = context;
    }


    /**
     * Called from onLoginResponse only for code 0, after the launch observer has been notified, so
     * every successful reconnect starts all five loads again.
     */
    private void afterLinkSucess() {
        IMClientManager imc = MyApplication.getInstance2().getIMClientManager();

        /** 登录成功后的一些同步等操作初始化 - 1.加载提醒数据 */
        imc.getAlarmsProvider().loadDatasOnceAsync(context);

        /** 登录成功后的一些同步等操作初始化 - 2.获取好友列表 */
        imc.getFriendsListProvider().refreshFriendsDataAsync(context);

        /** 登录成功后的一些同步等操作初始化 - 3.获取用户的群列表 */
        imc.getGroupsProvider().refreshGroupsAsync(context);

        /** 登录成功后的一些同步等操作初始化 - 4.获取离线消息 */
        new QueryOfflineChatMsgAsync(context).execute();

        /** 登录成功后的一些同步等操作初始化 - 5.获取离线的好友添加请求 */
        new QueryOfflineFriendsReqAsync(context).execute();
    }

    @Override
    public void onLinkClose(int errorCode) {
        // Both observer calls in this class pass null for both arguments, so the network-status
        // observer learns only that something changed, not what.
        Log.e(TAG, "服务器连接已断开，error：" + errorCode);

        // 掉线后，通知网络状态的UI显示观察者
        if(networkStatusObserver != null)
            networkStatusObserver.update(null, null);

        //刷新每一个好友的状态（SDK释放时好友列表已清空）
        if(MyApplication.getInstance2().getIMClientManager().getFriendsListProvider() != null)
            MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().offlineAll();
    }

    @Override
    public void onLoginResponse(int code) {
        // Zero is the only success code; every other value, including codes the server has not
        // defined, takes the failure branch.
        if (code == 0) {
            Log.i(TAG, "连接IM服务器成功！服务端响应码="+code);

            // 通知观察者登录成功啦
            if (loginOkForLaunchObserver != null) {
                loginOkForLaunchObserver.update(null, code);
                // Clearing the field makes the launch observer fire at most once per registration;
                // later reconnects skip it until setLoginOkForLaunchObserver is called again.
                loginOkForLaunchObserver = null;
            }

            /** 登录IM服务器成功后的正常初始化 */
            afterLinkSucess();
        } else {
            /** 登录IM服务器失败，提示错误码 */
            WidgetUtils.showToast(context,
                    MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), code), WidgetUtils.ToastType.ERROR);

            Log.e(TAG, "与IM服务器连接失败，错误代码：" + code);

            // token校验失败
            if(code == 1025){
                // Only 1025 leads to releasing the SDK; other failure codes get the toast and the
                // status update but keep the current SDK instance.
                Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");

                // 释放本地IM核心，以便于在登录界面重新登录
                ClientCoreSDK.getInstance().release();

                // 登陆信息无效（token有了变化）的提示并准备跳转到登陆界面
                LoginHelper.showAlertAndGotoLogin(context, context.getString(R.string.token_invalid_title)
                        , context.getString(R.string.token_invalid_content_for_socket));
            }
        }

        // 通知网络状态的UI显示观察者
        if(networkStatusObserver != null)
            networkStatusObserver.update(null, null);
    }

    @Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code："+kickoutInfo.getCode());

        // Codes 1 and 2 get fixed texts, and any other code puts the server-supplied reason into a
        // generic text, so an unknown code still produces an alert and the jump to login.
        String alertContent = null;
        // 您已在另一台相同设备上登录，您被迫下线！
        if(kickoutInfo.getCode() == 1) {
            alertContent = context.getString(R.string.kickout_prompt_comtent_duplicate_login);
        }
        // 管理员把你踢了~~
        else if(kickoutInfo.getCode() == 2) {
            alertContent = context.getString(R.string.kickout_prompt_comtent_for_admin);
        }
        // 其它原因被踢
        else {
            alertContent = MessageFormat.format(context.getString(R.string.kickout_prompt_comtent_others), kickoutInfo.getReason());
        }

        // 被踢的对话框提示和界面跳转
        LoginHelper.showAlertAndGotoLogin(context, context.getString(R.string.kickout_prompt_title)
                , alertContent);
    }

    /**
     * To be notified, the observer must be registered before the login response arrives; it is
     * dropped after the first success.
     */
    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }

    /**
     * The observer is kept until replaced, and it is notified on every login result and every link
     * loss.
     */
    public void setNetworkStatusObserver(Observer networkStatusObserver) {
        this.networkStatusObserver = networkStatusObserver;
    }
}
