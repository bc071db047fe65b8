/*
 * Static helpers for the login lifecycle. The APK version is read once in a static initializer and
 * reused by `constructLoginInfo` and the forced-update check. `doLoginIMServer` sends the IM login
 * asynchronously, showing the shared progress dialog with a retry observer and registering a
 * result observer. `afterLoginIMServerSucess` opens the portal and closes the login screen. Logout
 * runs `doLogout` (confirm), then `doLogoutNoConfirm`: tell the HTTP server, log out of or release
 * the IM SDK, then `systemExit` and the caller's observer. `showAlertAndGotoLogin` and
 * `exitAndGotoLogin` are the forced-logout path back to the login screen.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.AppManager;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.Config;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VVP2PProvider;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.NotificationPromptHelper;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.LoginInfo2;
import com.selvanor.framework.dto.LogoutInfo;

import java.util.Observer;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

public class LoginHelper
{
	public static final String TAG = LoginHelper.class.getSimpleName();

	// 存放程序的版本信息（仅在此处读取一次即可）
	private static int versionCode = 0;
	/**
	 * Both fields keep 0 and "" if no application context exists or the package lookup fails.
	 */
	private static String versionName = "";


	static {
		// Runs once on first use of the class; if the application instance is not available yet,
		// the version stays 0 for the life of the process.
		initProgrammVersion();
	}

	private static void initProgrammVersion() {
		try {
			Context context = MyApplication.getInstance2();
			if (context != null) {
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionCode = pi.versionCode;
				versionName = pi.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "读程序版本信息时出错," + e.getMessage(), e);
		}
	}

	public static int getAPKVersionCode() {
		return versionCode;
	}

	public static String getAPKVersionName() {
		return versionName;
	}
	
	
	
	public static void showAlertAndGotoLogin(final Context c, final String alertTitle, final String alertContent)
	{
		// Dialogs need the main thread, and callers of this method may be on a worker thread.
		MBThreadPoolExecutor.runOnMainThread(()->{
			try
			{
				Activity currentActivty = AppManager.currentActivity();
				// With no foreground activity only a toast is shown; auto-login is not cleared and
				// no logout runs in that case.
				if(currentActivty == null)
				{
					WidgetUtils.showToast(c, alertContent, WidgetUtils.ToastType.WARN); 
					return;
				}
							
				// 关闭自动登陆状态(下线后重登录才不会自动登录)
				PreferencesToolkits.setAutoLogin(c, false);
				
				// Auto-login is cleared before the dialog, so even if the button is never tapped
				// the next start will not log in automatically.
				AlertDialog al = new AlertDialog.Builder(currentActivty)
				.setTitle(alertTitle)
				.setMessage(alertContent)
				.setPositiveButton(c.getString(R.string.general_got_it)
						,(dialog, which)-> {
							// 退出并跳到登陆页面
							exitAndGotoLogin(c);
						})
				.show();
				// 不允许点击外围消失
				al.setCanceledOnTouchOutside(false);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		});
	}

	/**
	 * Logs out with `exitJVM` false, so activities are closed rather than the process. Only after
	 * the logout callback is the login screen started.
	 */
	public static void exitAndGotoLogin(final Context c)
	{
		// 执行本地清理和提Server下线的操作
		doLogoutNoConfirm(MyApplication.getInstance2(), false, (arg0, arg1) -> {
			//跳转到登陆界面
			PreferencesToolkits.setAutoLogin(c, false);
			// The application context is used because the calling activity has just been finished
			// by `systemExit`.
			Context ctx = MyApplication.getInstance2();
			Intent iLogin = IntentFactory.createLoginIntent(ctx);
			// 从非Activity的Context启动时需要新任务栈
			iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(iLogin);
		});
	}

	/**
	 * The initializer block runs inside the anonymous subclass's constructor, so the progress
	 * dialog and both observers are in place before `execute()` sends the login.
	 */
	public static void doLoginIMServer(final Activity parentActivity, final String loginUserId, final String loginToken, final Observer afterLoginIMServerSucessObs)
	{
		new LocalDataSender.SendLoginDataAsync(
				new PLoginInfo(loginUserId, loginToken))
		{
			private String getResString(int stringResId)
			{
				return parentActivity.getResources().getString(stringResId);
			}

			// 登录应答的回调须在登录指令发出之前设好（应答可能先于fireAfterSendLogin到达）
			{
				// Given to the progress dialog as its observer. Retry calls this method again with
				// the same arguments; cancel only hides the dialog.
				Observer retryObsrver = (observable, object)-> {
					new AlertDialog.Builder(parentActivity)
							.setCancelable(false)
							.setTitle(getResString(R.string.login_form_connect_to_chatserver_timeout_title))
							.setMessage(getResString(R.string.login_form_connect_to_chatserver_timeout_content))
							.setPositiveButton(getResString(R.string.login_form_connect_to_chatserver_timeout_retry)
									, (dialog, which)-> {
										LoginHelper.doLoginIMServer(parentActivity, loginUserId, loginToken, afterLoginIMServerSucessObs);
									})
							.setNegativeButton(getResString(R.string.general_cancel),
									(dialog, which)->{
										OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
									}).show();
				};
				Observer loginOkForLaunchObserver = (observable, object)->{
					OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
					// The observer value is an Integer result code, where 0 means the IM server
					// accepted the login.
					int nCode = ((Integer)object).intValue();
					if(nCode == 0)
					{
						if(afterLoginIMServerSucessObs != null)
							afterLoginIMServerSucessObs.update(null, null);
					}
					else
					{
						// A non-zero code only shows the error; the success observer is not called
						// and no retry is offered here.
						new AlertDialog.Builder(parentActivity)
								.setCancelable(false)
								.setTitle(R.string.general_error)
								.setMessage("Connected to chat server failure("+nCode+")")
								.setPositiveButton(R.string.general_ok, null)
								.show();
					}
				};

				// Show first, then attach the retry observer to the same cached dialog instance
				// for this activity.
				OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(true);
				OnLoginIMServerDialogProgress.getInstance(parentActivity).setObsrver(retryObsrver);
				//设置回调
				MyApplication.getInstance(parentActivity).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(loginOkForLaunchObserver);
			}

			@Override
			protected void fireAfterSendLogin(int code)
			{
				// Code 0 only means the login packet was sent; the real outcome arrives later
				// through `loginOkForLaunchObserver`.
				if(code == 0)
				{
					Log.d(LoginHelper.TAG, "登陆IM长连接服务器的指令已成功发出！");
				}
				else
				{
					Log.e(LoginHelper.TAG, "socket长连接失败，请检查您的网络（code="+code+"）！");
					WidgetUtils.showToast(parentActivity, "socket长连接失败，请检查您的网络！", WidgetUtils.ToastType.ERROR);
					OnLoginIMServerDialogProgress.getInstance(parentActivity).showProgressDialogForPairing(false);
					// The launch observer is cleared so a late reply from this failed attempt
					// cannot trigger the success flow.
					MyApplication.getInstance(parentActivity).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(null);
				}
			}
		}.execute();
	}

	/**
	 * The order is: start the portal, log in to VV P2P with the uid of the stored local user, then
	 * finish the login activity. A VV P2P failure is only logged, so navigation still completes.
	 */
	public static void afterLoginIMServerSucess(Activity parentActivity) {
		// 跳转到应用门户界面
		parentActivity.startActivity(IntentFactory.createPortalIntent(parentActivity));

		//登录vvp2p
		try {
			VVP2PProvider.getInstance(MyApplication.getInstance(parentActivity)).login(MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
		}
		catch(Exception e)
		{
			Log.w(TAG, "登录vvp2p时出错：" + e.getMessage(), e);
		}
		//关闭当前loginActivity
		 parentActivity.finish();
	}

	/**
	 * Example: if the version could not be read, the client version sent is "0".
	 */
	public static LoginInfo2 constructLoginInfo(String loginType
			, String loginName, String loginPsw, String loginPswCrypt)
	{
		LoginInfo2 ai = new LoginInfo2();
		ai.setLoginType(loginType);
		ai.setLoginName(loginName);
		ai.setLoginPsw(loginPsw);
		// 获得客户端当前apk的版本号
		ai.setClientVersion("" + getAPKVersionCode());
		// 获得客户端手机设置信息
		ai.setDeviceInfo("Android"+"设备");
		// 获得APPKey
		ai.setAppKey(Config.APPKey);

		ai.setLoginPswCrypt(loginPswCrypt);

		return ai;
	}
	
	/**
	 * 账号注销（注意非程序退出）。
	 * 
	 * @param activity
	 * @param dontExitJVM 作为exitJVM传入，true表示退出整个应用，否则仅关闭所有Activity
	 * @see {@link #doLogout(Activity, Action, boolean, Observer)}
	 * 
	 */
	public static void doLogout(Activity activity, final boolean dontExitJVM, final Observer obsAfterLogoutIMServer)
	{
		doLogout(activity, null, dontExitJVM, obsAfterLogoutIMServer);
	}
	
	/**
	 * 账号注销（注意非程序退出）。
	 * 
	 * @param activity
	 * @param cancelAction 当前未使用
	 * @param exitJVM true表示退出整个应用，否则仅关闭所有Activity
	 * @see {@link #doLogout(Activity, boolean, Observer)}
	 * 
	 */
	public static void doLogout(Activity activity, final Action cancelAction, final boolean exitJVM, final Observer obsAfterLogoutIMServer)
	{		
		// Cancel has no listener, so nothing happens; `cancelAction` is not used anywhere in this
		// method.
		new AlertDialog.Builder(activity)	
		.setTitle(activity.getResources().getString(R.string.general_are_u_sure))
		.setMessage(activity.getResources().getString(R.string.login_form_exit_app_tip))
		.setPositiveButton(activity.getResources().getString(R.string.general_ok)
				, (dialog, which)-> doLogoutNoConfirm(activity, exitJVM, obsAfterLogoutIMServer))
		.setNegativeButton(activity.getResources().getString(R.string.general_cancel),null)
		.show();
	}
	
	/**
	 * 执行退出登陆。此方法是注销功能的入口方法。
	 * 
	 * @param context
	 * @param exitJVM true表示退出整个应用，否则仅关闭所有Activity
	 * @param obsAfterLogoutIMServer 回调的Observer
	 */
	public static void doLogoutNoConfirm(Context context , boolean exitJVM,final Observer obsAfterLogoutIMServer)
	{
		// The HTTP logout is sent only while the IM SDK is connected. It is fire-and-forget: its
		// result is ignored and the local logout below does not wait for it.
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			// 异步通知http服务端下线
			new AsyncTask<Object, Integer, Object>() {
				@Override
				protected Object doInBackground(Object... objects) {
					// With no local user, nothing is sent to the HTTP server.
					UserEntity me = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
					if (me != null)
					{
						// 服务端下线
						LogoutInfo ao = new LogoutInfo();
						ao.setUid(me.getUser_uid());
						ao.setDeviceInfo("just in android!");
						HttpRestHelper.submitLogoutToServer(ao);
					}
					return null;
				}
			}.execute();

		}

		// Activities are closed (or the app exits) before the caller's observer runs, so that
		// observer must not rely on the current activity.
		Observer obsAfterDoLogoutIMServer = (observable, data) -> {
			// 系统退出
			systemExit(context, exitJVM);
			
			if(obsAfterLogoutIMServer != null)
			{
				obsAfterLogoutIMServer.update(null, null);
			}
		};

		// When connected, the exit callback waits for the IM logout; otherwise the SDK is released
		// and the callback runs immediately on this thread.
		if(ClientCoreSDK.getInstance().isConnectedToServer())
		{
			// 通知IM服务器下线
			IMClientManager.doLogoutIMServer(context, obsAfterDoLogoutIMServer);
		}
		else// 如果当前SDK没有连接上服务器，则直接反初始化SDK以释放资源
		{
			try
			{
				// A release error is logged and the exit still proceeds.
				MyApplication.getInstance2().getIMClientManager().releaseMobileIMSDK();
			}
			catch (Exception e)
			{
				Log.e(TAG, "错误发生于logoutMobileIMSDK:!isConnectedToServer:releaseMobileIMSDK()时："+e.getMessage(), e);
			}

			obsAfterDoLogoutIMServer.update(null, null);
		}

		//退出登录后直接清掉所有文件下载任务
		MyApplication.getInstance2().getIMClientManager().getBigFileDownloadManager().clear();
	}
	
	/**
	 * 在客户端登陆出错的情况下，也包括注销时，进行应用的退出。
	 * 
	 * @param context
	 * @param exitJVM true表示退出整个应用，否则仅关闭所有Activity
	 */
	public static void systemExit(Context context, final boolean exitJVM)
	{
		//** 退出时清除通知栏
		NotificationPromptHelper.cancalAllNotification(context); 
		// True exits the whole application; false only finishes activities, which is what
		// `exitAndGotoLogin` needs to reopen the login screen.
		if (exitJVM)
		{
			// 退出整个应用
			AppManager.getAppManager().AppExit(context);
		}
		else
		{
			// 关闭当前所有的activity
			try
			{
				AppManager.getAppManager().finishAllActivity();
			}catch(Exception e)
			{
				Log.w(TAG, e.getMessage(), e);
			}
		}
	}
}
