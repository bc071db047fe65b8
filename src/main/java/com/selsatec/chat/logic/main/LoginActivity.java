/*
 * Login screen with two modes held in loginType: "0" for name and password, "1" for phone and SMS
 * code. The switch button flips the mode and shows only the matching input layout. init depends on
 * views bound in initViews. It creates the SMS-code helper and pre-fills the last saved name and
 * password. doLogin validates the fields for the current mode and builds a LoginInfo2. The login
 * is then handed to Login$CheckUpdateAsyc, and onDestroy cancels the SMS helper.
 */
package com.selsatec.chat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.GetSMSWrapper;
import com.selsatec.chat.logic.main.loginimpl.Login$CheckUpdateAsyc;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.framework.dto.LoginInfo2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observer;

/***
 * A login screen that offers login via user id/password or SMS code.
 */
public class LoginActivity extends ActivityRoot 
{
	public static final String TAG = LoginActivity.class.getSimpleName();
	
	/** 注册界面请求码 */
	public static final int REQUEST_CODE_FOR_REGISTER = 3;
	
	private EditText txtUid = null;
	private EditText txtLoginPsw = null;
	private CheckBox cbShowPass = null;
	private Button btnSubmit = null;
	private Button btnRegister = null;
	private Button btnForgot = null;
	private View loginBg;
	
	/**
	 * 登陆类型："0" 密码登陆，"1" 短信验证码登陆
	 */
	private String loginType = "0";
	
	/**
	 * layoutSms and layoutPsw are shown one at a time, as loginTypeChangeTo decides.
	 */
	private View layoutSms;
	private View layoutPsw;
	private EditText loginPhone;
	private EditText loginSMS;
	private Button btnGetSMS;
	private Button btnSwitchLoginType;
	private GetSMSWrapper getSMSWrapper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// true：表示设置状态栏为透明；
		// false：表示设置状态栏同activity_login界面背景一样颜色的透明色【默认值】
		XToolKits.setStatusBarTranslucent(this, true);
		
		// true：表示设置底部导航条为透明；
		// false：表示设置底部导航条为黑色【默认值】
		XToolKits.setNavigationBarTranslucent(this, true);

		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Left empty, so this activity applies no status-bar text color of its own.
	 */
	@Override
	protected void configStatusBarTextColorDark() {
	}

	@Override
	protected void onDestroy() 
	{
		// getSMSWrapper is assigned only in init, so it may still be null here.
		if(getSMSWrapper != null)
			getSMSWrapper.tryCancel();
		
		super.onDestroy();
	}
 
	@Override
	protected void init(Bundle savedInstanceState)
	{
		// initGetSMSWrapper reads btnGetSMS and initAutoLogin reads txtUid, so the views must
		// already be bound when this runs.
		super.init(savedInstanceState);
		
		// 初始化获取手机短信验证码助手类
		initGetSMSWrapper();

		initAutoLogin();
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.login_form_v9);

		this.layoutSms = findViewById(R.id.login_form_smsLayout);
		this.loginPhone = findViewById(R.id.login_form_phoneEdit);
		this.loginSMS = findViewById(R.id.login_form_smsEdit);
		this.btnGetSMS = findViewById(R.id.login_form_getSmsBtn);
		this.layoutPsw = findViewById(R.id.login_form_passwordLayout);
		
		// 登陆名
		txtUid=findViewById(R.id.login_form_uidEdit);
		// 登陆框的密码
		txtLoginPsw=findViewById(R.id.login_form_passwordEdit);
		// “显示密码”的Checkbox
		cbShowPass = findViewById(R.id.login_form_shoiwPassCheckBox);
		btnSwitchLoginType =findViewById(R.id.login_form_switchLoginTypeBtn);
		// 登陆按钮
		btnSubmit = findViewById(R.id.login_form_submigBtn);
		// 注册按钮
		btnRegister = findViewById(R.id.login_form_registerBtn);
		// 忘记密码按钮
		btnForgot = findViewById(R.id.login_form_forgotPswBtn);

		this.loginBg = findViewById(R.id.login_form_bg);
		
		TextView versionView = (TextView) findViewById(R.id.login_form_versionView);
		// The format string receives the APK version name as its first argument and the version
		// code as its second.
		versionView.setText(MessageFormat.format($$(R.string.login_form_version_info), LoginHelper.getAPKVersionName(), LoginHelper.getAPKVersionCode()));
		
		setTitle(getText(R.string.app_name2));
		
		// 开始背景动画特效
		startBgAnimation();
	}

	@Override
	protected void initListeners()
	{
		btnSubmit.setOnClickListener((view)-> {
			doLogin();
		});
		btnRegister.setOnClickListener((view)-> {
			ActivityCompat.startActivityForResult(self(),
					IntentFactory.createRegisterIntent(self(), true, null, null),
					LoginActivity.REQUEST_CODE_FOR_REGISTER, null);
		});
		btnForgot.setOnClickListener((view)-> {
			startActivity(IntentFactory.createForgetPassWordIntent(self()));
		});

		cbShowPass.setOnCheckedChangeListener((buttonView, isChecked) -> {
			
			// Checked shows the password as plain text; unchecked masks it again.
			txtLoginPsw.setTransformationMethod(isChecked
						? HideReturnsTransformationMethod.getInstance()
						: PasswordTransformationMethod.getInstance());
			
			// Moves the cursor back to the end of the password after the display change.
			txtLoginPsw.setSelection(txtLoginPsw.length());
		});
		
		btnSwitchLoginType.setOnClickListener( (view)-> {
			
			ToolKits.hideInputMethod(self());

			// 开始执行转换操作
			loginTypeChangeAuto();
		});
	}
	
	/**
	 * 初始化获取手机短信验证码助手类。
	 */
	private void initGetSMSWrapper()
	{
		// Business type "0" is sent with the SMS request. The phone number is read from loginPhone
		// each time it is asked for, so it always reflects the current input. After sending, focus
		// moves to the code field.
		this.getSMSWrapper = new GetSMSWrapper(this, this.btnGetSMS) {
			@Override
			public String getSmsBizType() {
				return "0";
			}
			@Override
			public String getPhoneNum() {
				return String.valueOf(loginPhone.getText());
			}
			@Override
			public void focusToInput() {
				loginSMS.requestFocus();
			}
		};
	}
	
	protected void initAutoLogin()
	{
		// --- 自动填曾经登陆过的用户名和密码
		if(txtUid.getText().length() <= 0) 
		{
			LoginInfoToSave lastLoginInfo = PreferencesToolkits.getDefaultLoginName(this);
			if(lastLoginInfo != null)
			{
				txtUid.setText(lastLoginInfo.getLoginName());

				// 此处理论上不需要是明文的密码哈 TODO
				// 登陆密码
				txtLoginPsw.setText(lastLoginInfo.getLoginPsw());
				
				// 【登陆密码】自动填完后自动将光标自动移到后面
				if(txtLoginPsw.length() > 0) {
					txtLoginPsw.requestFocus();
					txtLoginPsw.setSelection(txtLoginPsw.length());
				}
			}
		}
	}
	
	/**
	 * 登录按钮被点击时开始访问接口
	 */
	private void doLogin()
	{
		ToolKits.hideInputMethod(this);

		// In SMS mode the trimmed phone goes in as the login name and the untrimmed code as the
		// password, with no encrypted password.
		if(loginType.equals("1"))
		{
			String phone = String.valueOf(loginPhone.getText()).trim();
			String sms = String.valueOf(loginSMS.getText());
			
			if(CommonUtils.isStringEmpty(phone))
			{
				loginPhone.setError($$(R.string.register_form_phone_empty));
				return;
			}
			if (!ToolKits.verifyChineseMainlandPhone(phone)) 
			{
				loginPhone.setError($$(R.string.register_form_phone_valid));
				return;
			}
			if(CommonUtils.isStringEmpty(sms))
			{
				loginSMS.setError($$(R.string.register_form_sms_empty));
				return;
			}
			
			// 开始登陆验证操作
			doLoginAuthToHTTPServer(LoginHelper.constructLoginInfo(loginType, phone, sms, null));
		}
		else
		{
			// 登陆名
			if(String.valueOf(txtUid.getText()).trim().length() <= 0)
			{
				txtUid.setError($$(R.string.login_form_validate_login_name_empty));
				return;
			}
			// 密码
			else if (txtLoginPsw.getText().length() <= 0)
			{
				txtLoginPsw.setError($$(R.string.login_form_validate_login_psw_length_less_six));
				return;
			}

			// 为防止用户名或者密码输入前或输入后有多余的空格造成用户前台收到“用户名或密码错误”的错觉，此处相关的事件前后都去掉了空格。
			
			// 取登陆默认用户ID或手机号码/邮箱地址
			String uidOrMail = String.valueOf(txtUid.getText()).trim().toLowerCase();
			// 取登陆密码
			String loginPsw = String.valueOf(txtLoginPsw.getText()).trim();
			
			// 开始登陆验证操作
			doLoginAuthToHTTPServer(LoginHelper.constructLoginInfo(loginType, uidOrMail, loginPsw, null));
		}
	}
	
	/**
	 * 真正执行服务端验证执行提交。
	 * 
	 * @param li 登陆帐户信息
	 */
	private void doLoginAuthToHTTPServer(LoginInfo2 li)
	{
		Observer afterLoginIMServerSucessObs = (arg0, arg1) -> {
			LoginHelper.afterLoginIMServerSucess(self());
		};

		// The failure observer is null here, while the launch screen passes one that opens this
		// screen. Only success gets a callback from this activity.
		new Login$CheckUpdateAsyc(this, li, null, afterLoginIMServerSucessObs)
		.execute();
	}
	
	/**
	 * 开始进行背景动画效果。
	 */
	private void startBgAnimation() {
		Animation translateAnim = AnimationUtils.loadAnimation(self(), R.anim.login_bg_translate_anim);
		loginBg.startAnimation(translateAnim);
    }
	
	/**
	 * 登录类型转换。
	 * 
	 * @param toLoginType
	 */
	private void loginTypeChangeTo(String toLoginType)
	{
		// loginType is stored before the layout update, so doLogin uses the new mode even if the
		// value matches neither branch.
		this.loginType = toLoginType;

		if ("0".equals(toLoginType)) {
			btnSwitchLoginType.setText($$(R.string.login_form_type_sms));
			layoutSms.setVisibility(View.GONE);
			layoutPsw.setVisibility(View.VISIBLE);
		}

		else if ("1".equals(toLoginType)) {
			
			btnSwitchLoginType.setText($$(R.string.login_form_type_psw));
			layoutPsw.setVisibility(View.GONE);
			layoutSms.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 切换登陆方式。
	 */
	private void loginTypeChangeAuto() 
	{
		// Flips between "0" and "1"; any other value is left unchanged.
		if("0".equals(this.loginType))
		{
			loginTypeChangeTo("1");
		}
		else if("1".equals(this.loginType))
		{
			loginTypeChangeTo("0");
		}
	}
	
	@Override
	protected void doBackLogic() {
		// 执行注销操作
		LoginHelper.doLogout(self(), true, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_FOR_REGISTER:
			if(resultCode == RESULT_OK)
			{
				// Index 0 holds the login name and index 1 the password. The form switches to
				// password mode so the filled fields are visible.
				ArrayList<String> datas = IntentFactory.parseLoginFormIntent(data);
				txtUid.setText(datas.get(0));
				txtLoginPsw.setText(datas.get(1));
				
				loginTypeChangeTo("0");
			}
			break;
		default:
			break;
		}
	}
}
