/*
 * Sends the login request off the main thread, then handles the server's JSON reply on completion.
 * When `authed_info` is absent, it maps `authed_code` to a message, shows an alert and notifies
 * the HTTP-failure observer. Code -4 is different: it offers registration and returns early. When
 * `authed_info` is present, it saves the credentials to preferences. It then either shows the
 * update dialog or goes straight to `LoginHelper.doLoginIMServer`, which later fires the
 * IM-success observer. A failed task only notifies the HTTP-failure observer.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.AutoUpdateDaemon;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.selvanor.framework.dto.LoginInfo2;
import com.google.gson.Gson;

import java.util.Observer;

/**
 * 提交登陆请求并检查版本更新的异步类。
 * <p>
 * 服务端返回的JSON数据中，update_info为版本更新信息，authed_info为身份认证成功后的用户信息，
 * 认证失败时由authed_code给出错误码。
 */
public class Login$CheckUpdateAsyc extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
    public static final String TAG = Login$CheckUpdateAsyc.class.getSimpleName();

    /**
     * Credentials sent to the server; also reused to prefill registration and to build the saved
     * login record.
     */
    private LoginInfo2 loginInfo = null;

    // 当用户http登陆失败是触发的观察者
    private Observer afterLoginHttpServerFailObs = null;
    // 当用户http登陆成功并成功连接上IM服务器后触发的观察者
    private Observer afterLoginIMServerSucessObs = null;

    public Login$CheckUpdateAsyc(Activity parentActicity, LoginInfo2 loginInfo, Observer afterLoginHttpServerFailObs
            , Observer afterLoginIMServerSucessObs) {
        // The loading text is handed to the base task, which shows it while the request runs.
        super(parentActicity, parentActicity.getResources().getString(R.string.login_form_loading_login));

        this.loginInfo = loginInfo;
        this.afterLoginHttpServerFailObs = afterLoginHttpServerFailObs;
        this.afterLoginIMServerSucessObs = afterLoginIMServerSucessObs;

    }

    @Override
    protected DataFromServer doInBackground(Object... parems) {
        // Runs on the worker thread, so the blocking HTTP call must stay here and not in the
        // post-execute callbacks.
        return HttpRestHelper.submitLoginToServer(loginInfo);
    }

    @Override
    protected void onPostExecuteImpl(Object result) {
        // Any non-String result falls to the last `else`, which only logs; neither observer is
        // notified in that case.
        if (result instanceof String)
        {
            // 服务端返回了Json格式的登陆反馈信息
            JSONObject nwObj = JSONObject.parseObject((String) result);
            // `getString` yields null for a missing key, and a null `authed_info` is how this code
            // tells a rejected login from a successful one.
            String updateInfoJson = nwObj.getString("update_info");
            String userInfoJson = nwObj.getString("authed_info");
            System.out.println("服务端返回>>updateInfoJson=" + updateInfoJson + ", userInfoJson存在=" + (userInfoJson != null));

            final Activity parentActivity = getParentActivity();

            if (userInfoJson == null)
            {
                // 到此意味着登陆未成功，根据服务端返回的错误码提示用户

                String authedCode = nwObj.getString("authed_code");
                // Each known code from -1 to -6 picks a localized message; any other code, null
                // included, is formatted into the generic unknown-code text.
                String authedCodeDesc = null;
                // 如果appkey无效
                if ("-1".equals(authedCode))
                    authedCodeDesc = ss(R.string.login_form_invalid_return_appkey);
                    // 如果手机号无效
                else if ("-2".equals(authedCode))
                    authedCodeDesc = ss(R.string.login_form_invalid_return_phone_num);
                    // 如果用户输入的短信验证码不正确
                else if ("-3".equals(authedCode))
                    authedCodeDesc = ss(R.string.login_form_return_invalid_sms);
                // 如果用户登陆的“手机号”尚未注册过
                else if ("-4".equals(authedCode))
                {
                    // The login name is inserted into the message so the user sees which number is
                    // unregistered.
                    authedCodeDesc = ToolKits.i18n(parentActivity, R.string.login_form_return_phone_no_register, loginInfo.getLoginName());
                    // When the activity is alive, this branch shows its own confirm dialog and
                    // returns, so the error alert and the failure observer are both skipped. When
                    // it is finishing, execution falls through to the common guard below, which
                    // also shows nothing.
                    if (parentActivity != null && !parentActivity.isFinishing())
                    {
                        // 提示用户点击按钮去注册
                        WidgetUtils.areYouSure(parentActivity, authedCodeDesc
                                , parentActivity.getString(R.string.general_are_u_sure)
                                , new Action(ss(R.string.login_form_return_alert_title_go_register)) {
                                    // The register screen is started for a result with request
                                    // code 3, carrying the entered name and password.
                                    @Override
                                    public void actionPerformed(Object dataObj)
                                    {
                                        // 跳转到注册界面
                                        ActivityCompat.startActivityForResult(parentActivity, IntentFactory.createRegisterIntent(parentActivity, true, loginInfo.getLoginName(), loginInfo.getLoginPsw()), 3, null);
                                    }
                                }, new Action());
                        return;
                    }
                }
                // 邮件注册模式下，用户输入的邮箱格式不正确
                else if ("-5".equals(authedCode))
                    authedCodeDesc = ss(R.string.login_form_return_invalid_email);
                // 如果用户登陆的“账号”尚未注册过
                else if ("-6".equals(authedCode))
                    authedCodeDesc = ss(R.string.login_form_return_not_exists_account);
                else
                    authedCodeDesc = ToolKits.i18n(getParentActivity(), R.string.login_form_return_unknow_error_code, authedCode);

                // Dialogs are only shown on a live activity, and the failure observer is notified
                // only inside this guard. A finishing activity therefore gets neither a message
                // nor a callback.
                if (parentActivity != null && !parentActivity.isFinishing())
                {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.login_form_error_psw_tip)
                            .setMessage(authedCodeDesc)
                            .setPositiveButton(R.string.general_ok, null)
                            .show();

                    if (afterLoginHttpServerFailObs != null) {
                        // 失败观察者会关闭本界面（对话框随之消失），故另以Toast提示原因
                        WidgetUtils.showToastLong(context, authedCodeDesc, WidgetUtils.ToastType.WARN);
                        // The observer receives no arguments, so it cannot tell which error
                        // occurred.
                        afterLoginHttpServerFailObs.update(null, null);
                    }
                }


            } else {
                // 即authed_info不等于null的情况下反馈的数据到此意味着已可以正常登陆

                AutoUpdateInfoFromServer aui = new Gson().fromJson(updateInfoJson, AutoUpdateInfoFromServer.class);
                // The parsed user carries the uid, token and the forced-version fields used below.
                final UserEntity userAuthedInfo = HttpRestHelper.parseLoginFromServer(userInfoJson);

                // 用户身份认证成功了就应该将他/她的登录信息保存到SharedPreferences，以便再次启动时可以免登陆。
                if (loginInfo != null && userAuthedInfo != null) {
                    // The saved login name is the server uid, not what the user typed. The plain
                    // password is null for SMS login, and the encrypted password comes from the
                    // server.
                    LoginInfoToSave lis = new LoginInfoToSave(userAuthedInfo.getUser_uid()
                            // 手机短信登录时不保存密码
                            , loginInfo.isSMSLogin() ? null : loginInfo.getLoginPsw()
                            , userAuthedInfo.getUserPsw());
                    PreferencesToolkits.saveDefaultLoginName(context, lis);
                }

                // Only the update flag decides whether the IM login waits behind a dialog;
                // otherwise the `else` branch logs in at once.
                if (aui.isNeedUpdate()) {
                    Log.d(TAG, "isNeedUpdate?" + aui.isNeedUpdate()
                            + ",getLatestClientAPKVercionCode=" + aui.getLatestClientAPKVercionCode()
                            + ",getLatestClientAPKFileSize=" + aui.getLatestClientAPKFileSize()
                            + ",getLatestClientAPKURL" + aui.getLatestClientAPKURL());

                    // 有新版本需要更新
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle(ss(R.string.login_form_have_latest_version))
                            .setMessage(ss(R.string.login_form_have_latest_version_descrption)
                            )
                            .setPositiveButton(ss(R.string.login_form_have_latest_version_update_now), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //取得Activity的引用
                                    Activity parentActivity = getParentActivity();
                                    // The activity is fetched again at click time because it may
                                    // have gone away while the dialog was open.
                                    if (parentActivity != null) {
                                        // The daemon is given the version code, size and URL
                                        // reported by the server.
                                        AutoUpdateDaemon up = new AutoUpdateDaemon(parentActivity
                                                , aui.getLatestClientAPKVercionCode()
                                                , aui.getLatestClientAPKFileSize()
                                                , aui.getLatestClientAPKURL());
                                        try {
                                            // On a download error, a toast is shown and nothing
                                            // else happens: the IM login does not continue from
                                            // this button.
                                            up.doUpdate();
                                        } catch (Exception e) {
                                            WidgetUtils.showToast(context, ss(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                                            Log.d(TAG, "新版下载时遇到错误，" + e.getMessage(), e);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(ss(R.string.login_form_have_latest_version_ignore), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
									/*######服务端传回的最新强制升级的数据有值时就知道现在要强制升级到什么版本了######*/
                                    if (userAuthedInfo != null && userAuthedInfo.getMustVersion4A() != null) {
                                        // Example: with `mustVersion4A` "120" and an installed
                                        // versionCode of 110, 110 < 120, so the blocking dialog
                                        // appears and the method returns without logging in. With
                                        // an installed code of 120 or more, the login proceeds.
                                        int enforeUpdateToVersion = CommonUtils.getIntValue(userAuthedInfo.getMustVersion4A());
                                        String enforeUpdateToVersionDesc = userAuthedInfo.getMustVersionDesc4A();
                                        if (LoginHelper.getAPKVersionCode() < enforeUpdateToVersion) {
                                            //当前版本低于了最小要求的版本，提示用户并禁止其使用APP即可
                                            Activity parentActivity = getParentActivity();
                                            if (parentActivity != null) {
                                                new AlertDialog.Builder(parentActivity)
                                                        .setTitle(ss(R.string.login_form_return_you_must_update))
                                                        .setMessage(enforeUpdateToVersionDesc)
                                                        .setPositiveButton(ss(R.string.general_ok), null)
                                                        .show();
                                            }
                                            // Returning here leaves the user without an IM
                                            // session; only installing a newer build gets past
                                            // this check.
                                            return;
                                        }
                                    }

                                    // 忽略最新版本进行登陆操作
                                    MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                                    // The local user must be set before the IM login, because
                                    // `LoginHelper.afterLoginIMServerSucess` later reads the uid
                                    // from `getLocalUserInfo()`.
                                    LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
                                }
                            }).show();
                }
                else {
                    // Same two steps as the ignore-update path, in the same order, when no update
                    // is offered.
                    MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                    LoginHelper.doLoginIMServer(getParentActivity(), userAuthedInfo.getUser_uid(), userAuthedInfo.getToken(), afterLoginIMServerSucessObs);
                }
            }
        } else {
            // 未知情况
            Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + result);
        }
    }

    @Override
    protected void onPostExecuteFailImpl(Object result) {
        // Failure of the background task notifies the same observer as an authentication error,
        // again with no arguments.
        if (afterLoginHttpServerFailObs != null) {
            afterLoginHttpServerFailObs.update(null, null);
        }
    }
}
