/*
 * Splash screen that fades its layout in over two seconds, then asks for storage and notification
 * permissions before leaving. Control runs from onCreate to the animation, its end listener, the
 * permission request, and then usuallyOpen. usuallyOpen reads the saved login info and either
 * starts a background login or opens the login screen and finishes. A denied permission ends in a
 * dialog whose only button closes the activity. The login type "0" passed here is the same
 * password mode that LoginActivity uses.
 */
package com.selsatec.chat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.Login$CheckUpdateAsyc;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.framework.dto.LoginInfo2;

import java.util.List;
import java.util.Observer;

/*** 
 * APP 启动屏幕界面
 *
 */
public class LaunchScreenActivity extends BaseActivity
{
	public static String SHAREDPREFERENCES_NAME = "first_pref";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 兼容 APP 二次启动时直接回到本活动
		if (!isTaskRoot())
		{
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)// intent的Category是Intent.CATEGORY_LAUNCHER
					&& intentAction != null&& intentAction.equals(Intent.ACTION_MAIN))// intent的Action是Intent.ACTION_MAIN
			{
				finish();
				super.onCreate(savedInstanceState);
				return;
			}
		}
		
		MyApplication.appHearthCheckFlag = 1;

		XToolKits.setStatusBarTranslucent(this, true);
		XToolKits.setNavigationBarTranslucent(this, true);

		super.onCreate(savedInstanceState);
		
		View mainView = View.inflate(this, R.layout.main_splash_activity_v9_light, null);
		setContentView(mainView);

		// 设置启动屏幕动画
		launchScreenAnimation(mainView);
	}

	/**
	 * 设置启动屏幕动画
	 * 
	 * @param view
	 */
	private void launchScreenAnimation(View view) {
		// Alpha goes from 0.2 to 1.0 over 2000 ms, so the screen starts at 20% opacity.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
		alphaAnimation.setDuration(2000);
		view.startAnimation(alphaAnimation);
		// The listener is attached after startAnimation on the same thread, before any frame is
		// drawn, so onAnimationEnd is still delivered.
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				launchScreenEnd();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
	/**
	 * 动画执行结束后对权限的校验
	 */
	private void launchScreenEnd()
	{
		// The first observer runs when the permissions are granted. The second runs on denial and
		// receives the list of denied permissions as its data argument.
		PermissionManager.requestPermission_STORAGE_$_POST_NOTIFICATIONS(this
				// 权限校验通过后的处理
				, (observable, data) -> {
					redirectTo();
				}, (observable, data) -> {
					
					// 权限校验未通过的处理
					@SuppressWarnings("unchecked")
					List<String>  list = ((List<String>)data);
					
					// The app name and the denied-permission list fill the localized message.
					String message = ToolKits.i18n(this, R.string.rb_permission_fail_to_exite, ToolKits.getAppName(this), list);
					
					// setCancelable(false) leaves the exit button as the only way out, and that
					// button finishes the activity.
					new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle($$(R.string.common_permission_alert))
						.setMessage(message)
						.setPositiveButton($$(R.string.general_exit_app), (dialog, which) -> {
							finish();
						})
						.show();
				}
				, false
		);
	}

	/**
	 * 跳转到下一个界面
	 */
	private void redirectTo() {
		usuallyOpen();
	}
	
	/**
	 * 有自动登陆信息时直接登陆，否则进入登陆界面
	 */
	private void usuallyOpen() 
	{
		// Auto-login needs a saved record, a login name, either a plain or an encrypted password,
		// and the auto-login flag. Example: name "abc", empty plain password, non-empty encrypted
		// password and autoLogin true start the background login. Any missing piece opens the
		// login screen.
		LoginInfoToSave lastLoginInfo = PreferencesToolkits.getDefaultLoginName(this);
        if(lastLoginInfo != null)
        {
       		String loginName = lastLoginInfo.getLoginName();
     		String loginPsw = lastLoginInfo.getLoginPsw();
     		String loginPsw_crypt = lastLoginInfo.getLoginPswCrypt();
			// 需要登陆名字，且（需要登陆密码或者登陆密码的密文），且允许自动登陆
       		if(CommonUtils.isStringEmpty(loginName)
       			|| ( CommonUtils.isStringEmpty(loginPsw) 
       					&& CommonUtils.isStringEmpty(loginPsw_crypt))
       			|| !lastLoginInfo.isAutoLogin()
       			)
       		{
       			
				// 跳转到登陆界面
				startActivity(IntentFactory.createLoginIntent(this));

				// 让自己关闭掉
				finish();
       		}
       		else
	        {
				// When the HTTP login fails, the user falls back to the manual login screen and
				// this splash closes.
				Observer afterLoginHttpServerFailObs = (arg0, arg1) -> {
					// 跳转到登陆界面
					startActivity(IntentFactory.createLoginIntent(this));

					// 让自己关闭掉
					finish();
				};
				
				// 定义好在server端验证通过后要执行的操作等
				Observer afterLoginIMServerSucessObs = (arg0, arg1) -> {
					LoginHelper.afterLoginIMServerSucess(this);
				};

				// 后台开始执行登陆验证操作
				LoginInfo2 loginInfo = LoginHelper.constructLoginInfo(
						"0"// 使用默认登陆认证方式：用户名
						, loginName
						, loginPsw
						, loginPsw_crypt);
				// Both observers are handed to the async task, which calls back the one for the
				// outcome.
				new Login$CheckUpdateAsyc(this, loginInfo, afterLoginHttpServerFailObs, afterLoginIMServerSucessObs)
					.execute();
	        }
        }
        else
        {
        	// 跳转到登陆界面
			startActivity(IntentFactory.createLoginIntent(this));

			// 让自己关闭掉
			finish(); 
        }
	}
}
