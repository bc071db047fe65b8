/*
 * Registration form screen that collects nickname, email, password, sex and licence consent, plus
 * phone number and SMS code when the launching intent asks for phone registration. The phone flag
 * from the intent decides which field groups initGetSMSWrapper shows and which ones fireSave
 * checks. fireSave validates the fields in order and, if all pass, starts RegisterSubmitAsyncTask,
 * which builds a UserRegisterDTO from the form and submits it over HTTP. A positive uid from the
 * server opens the success screen with request code 3. When that screen returns OK, this activity
 * hands its result back to its own caller and closes.
 */
package com.selsatec.chat.logic.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.GetSMSWrapper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.ArrayList;

public class RegisterActivity extends DataLoadableActivity {
	// -- 以下控件主要为用户手机注册之用
	private boolean needSMS4Init;
	private View layoutPhone;
	private View layoutSMS;
	private EditText txtPhone;
	private EditText txtSms;
	private Button btnGetSMS;
	private GetSMSWrapper getSMSWrapper;
	private String phone4Init;
	private String sms4Init;
	
	// -- EVA通用控件
	private EditText txtNickname = null;
	private EditText txtEmail = null;
	private EditText txtPassword = null;
	private RadioButton cbMan = null;
	private RadioButton cbWomen = null;
	private CheckBox cbAgreeLisence = null;
	private TextView btnLookCaluse = null;
	private Button btnSubmit = null;

	// RBChat控件
	private View layoutConformPassword;
	private EditText txtConformPassword = null;
	private int lastScrollY = 0;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		// Reads needSMS4Init and the view fields, so it depends on initDataFromIntent and
		// initViews having filled them before this point.
		this.initGetSMSWrapper();
	}
	
	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		ArrayList intentDatas = IntentFactory.parseRegisterIntent(getIntent());
		// Positions 0 to 2 hold the phone flag, the preset phone and the preset SMS code. A null
		// at position 0 would fail when unboxed to boolean.
		needSMS4Init = (Boolean) intentDatas.get(0);
		phone4Init = (String) intentDatas.get(1);
		sms4Init = (String) intentDatas.get(2);
	}
	
	@Override
	protected void initViews(Bundle parems) {
		customeTitleBarResId = R.id.register_form_titleBar;
		this.setContentView(R.layout.register_form);
		this.setTitle(R.string.register_form_title);
		this.setLoadDataOnCreate(false);

		layoutPhone = (View) this.findViewById(R.id.register_form_phonenumLayout);// 手机号码的布局
		layoutSMS = (View) this.findViewById(R.id.register_form_smsLayout);// 手机验证码的布局
		txtPhone = (EditText) this.findViewById(R.id.resigter_form_phonenumEdit);// 手机号码输入框
		txtSms = (EditText) this.findViewById(R.id.resigter_form_smsEdit);// 手机验证码输入框
		btnGetSMS = (Button) this.findViewById(R.id.register_form_getSmsBtn);// 获取验证码按钮

		// 全部控件初始化
		txtNickname = (EditText) this.findViewById(R.id.resigter_form_nicknameEdit);
		txtEmail = (EditText) this.findViewById(R.id.register_form_emailEdit);
		txtPassword = (EditText) this.findViewById(R.id.register_form_passwordEdit);
		txtConformPassword = (EditText) this.findViewById(R.id.register_form_conformPswEdit);
		layoutConformPassword = findViewById(R.id.register_form_conformPswLayout);
		cbMan = (RadioButton) this.findViewById(R.id.register_form_manCb);
		cbWomen = (RadioButton) this.findViewById(R.id.register_form_womanCb);
		cbAgreeLisence = (CheckBox) this.findViewById(R.id.register_form_agreeLisenseCb);
		btnLookCaluse = (TextView) this.findViewById(R.id.register_form_to_clause);
		btnSubmit = (Button) this.findViewById(R.id.register_form_submitBtn);
	}

	@Override
	protected void initListeners() {
		btnLookCaluse.setOnClickListener(v -> {
			// Opens the Chinese agreement page when isChinese_SimplifiedChinese reports true,
			// otherwise the English page.
			RegisterActivity.this.startActivity(IntentFactory.createCommonWebActivity2Intent(RegisterActivity.this,
					ToolKits.isChinese_SimplifiedChinese() ?
							Config.RBCHAT_REGISTER_AGREEMENT_CN_URL
							:
							Config.RBCHAT_REGISTER_AGREEMENT_EN_URL
					, $$(R.string.register_form_view_look_caluse_simple), true));
		});
		btnSubmit.setOnClickListener((v)-> fireSave());
	}
	
	private void initGetSMSWrapper() {
		// The wrapper drives the get-code button. The overrides supply it with the business type,
		// the phone text read at the moment of the call, and the field to focus afterwards.
		getSMSWrapper = new GetSMSWrapper(RegisterActivity.this, btnGetSMS) {
			@Override
			public String getSmsBizType() {
				// 注册业务的验证码类型
				return "1";
			}
			
			@Override
			public String getPhoneNum() {
				return String.valueOf(txtPhone.getText());
			}
			
			@Override
			public void focusToInput() {
				// 自动焦点到输入框
				txtSms.requestFocus();
			}
		};

		// 有需要在初始化数据
		if (needSMS4Init) {
			txtPhone.setText(phone4Init);
			txtSms.setText(sms4Init);
			layoutPhone.setVisibility(View.VISIBLE);
			layoutSMS.setVisibility(View.VISIBLE);
			// Phone registration hides the confirm-password row, and fireSave likewise skips the
			// match check in this mode.
			layoutConformPassword.setVisibility(View.GONE);

			// Focus goes to the first preset field that is blank, checking phone, then SMS code,
			// and otherwise nickname.
			if (CommonUtils.isStringEmpty(phone4Init, true)) {
				txtPhone.requestFocus();
			} else if (CommonUtils.isStringEmpty(sms4Init, true)) {
				txtSms.requestFocus();
			} else {
				txtNickname.requestFocus();
			}
		} else {
			layoutPhone.setVisibility(View.GONE);
			layoutSMS.setVisibility(View.GONE);
			txtNickname.requestFocus();
		}
	}

	public UserRegisterDTO getFormData() {
		UserRegisterDTO u = new UserRegisterDTO();
		// Phone and SMS text are always copied, even when their rows are hidden; setNeadPhone
		// carries the mode alongside them.
		u.setNeadPhone(needSMS4Init);
		u.setPhoneNum(String.valueOf(txtPhone.getText()));
		u.setPhoneSms(String.valueOf(txtSms.getText()));
		
		u.setNickname(String.valueOf(txtNickname.getText()));
		// Email is stored lower-cased, so the success screen and the error messages show it in
		// that form.
		u.setUser_mail(String.valueOf(txtEmail.getText()).trim().toLowerCase());
		u.setUser_psw(String.valueOf(txtPassword.getText()));
		// Sex is "1" only when the man button is checked; the woman button or neither gives "0".
		u.setUser_sex(cbMan.isChecked() ? "1" : "0");
		return u;
	}
	
	private void fireSave() {
		com.selsatec.android.ToolKits.hideInputMethod(this);
		
		// Checks stop at the first failure, which is marked on its own field with setError. Later
		// fields are not examined until submit is pressed again.
		if (needSMS4Init) {
			// 验证手机号码
			if (String.valueOf(txtPhone.getText()).trim().isEmpty()) {
				txtPhone.setError($$(R.string.register_form_phone_empty));
				return;
			} else{
				if(!com.selsatec.android.ToolKits.verifyChineseMainlandPhone(String.valueOf(txtPhone.getText()))) {
					txtPhone.setError($$(R.string.register_form_phone_valid));
					return;
				}
			}

			// 验证手机验证码
			if (String.valueOf(txtSms.getText()).trim().isEmpty()) {
				txtSms.setError($$(R.string.register_form_sms_empty));
				return;
			}
		}
		
		// 验证昵称
		if (String.valueOf(txtNickname.getText()).trim().length() <= 0) {
			txtNickname.setError($$(R.string.register_form_valid_nick_name));
			return;
		}

		// 验证邮箱
		if (String.valueOf(txtEmail.getText()).trim().length() <= 0) {
			txtEmail.setError($$(R.string.register_form_valid_mail));
			return;
		} else {
			if (!com.selsatec.android.ToolKits.isEmail(String.valueOf(txtEmail.getText()).trim())) {
				txtEmail.setError($$(R.string.general_invild));
				return;
			}
		}


		// 验证密码
		if (String.valueOf(txtPassword.getText()).trim().length() <= 0) {
			txtPassword.setError($$(R.string.register_form_valid_psw));
			return;
		}
		// 密码确认
		String password = String.valueOf(txtPassword.getText());
		// Confirmation is compared only in non-phone mode, where its row is visible, and the
		// comparison uses the untrimmed texts.
		if (!needSMS4Init  
				&& password != null 
				&& !password.equals(String.valueOf(txtConformPassword.getText()))) {
			txtConformPassword.setError($$(R.string.register_form_valid_psw_not_same));
			return;
		}

		if (!cbAgreeLisence.isChecked()) {
			cbAgreeLisence.setError($$(R.string.register_form_valid_agree_role));
			return;
		}

		// Reached only when every check above has passed.
		new RegisterSubmitAsyncTask().execute();
	}
	
	private void showErrorAlertInfo(String errorInfo) {
		new AlertDialog.Builder(this).setTitle(R.string.register_success_fail)
				.setMessage(errorInfo)
				.setPositiveButton(R.string.general_ok, null).show();
	}

	@Override
	protected void refreshToView(Object data) {
		// do nothing here
	}

	/**
	 * Automatic loading is turned off in initViews, so this returns null and refreshToView does
	 * nothing.
	 */
	@Override
	protected DataFromServer queryData(String... parem) {
		return null;
	}
	
	protected class RegisterSubmitAsyncTask extends DataLoadingAsyncTask2<String, Integer, DataFromServer> {
		private UserRegisterDTO registerData = null;
		
		public RegisterSubmitAsyncTask() {
			super(RegisterActivity.this, RegisterActivity.this.$$(R.string.general_submitting));
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled while the request runs and re-enabled in onPostExecute whatever the
			// outcome, which blocks duplicate submissions.
			btnSubmit.setEnabled(false);
		}

		@Override
		protected DataFromServer doInBackground(String... parems) {
			// The DTO is kept in registerData so onPostExecuteImpl can fill in the uid and quote
			// the phone, SMS code or email in error messages.
			registerData = getFormData();
			return HttpRestHelper.submitRegisterToServer(registerData);
		}

		@Override
		protected void onPostExecute(DataFromServer result) {
			super.onPostExecute(result);
			btnSubmit.setEnabled(true);
		}

		@Override
		protected void onPostExecuteImpl(Object jsonOfResult) {
			if (jsonOfResult != null) {
				String uid = HttpRestHelper.parseRegisterFromServer((String) jsonOfResult);
				// Any positive number is taken as the new uid, while zero and negatives are error
				// codes. For example, "-3" shows the phone-exists message with the submitted
				// phone, and an unlisted code such as "-7" falls through to the unknown-code
				// message showing that number.
				int code = CommonUtils.getIntValue(uid);
				if (code > 0) {
					registerData.setUser_uid(uid);
					// 以下是注册成功后的处理：转到注册成功页面
					Intent intent = IntentFactory.createRegisterSuccessIntent(RegisterActivity.this, registerData);
					// Request code 3 is matched in onActivityResult.
					startActivityForResult(intent, 3);

				} else {
					if("-4".equals(uid)) {
						String info = MessageFormat.format($$(R.string.register_form_phone_not_valid), registerData.getPhoneNum());
						showErrorAlertInfo(info);
					}
					else if("-3".equals(uid)) {
						String info = MessageFormat.format($$(R.string.register_form_phone_exist), registerData.getPhoneNum());
						showErrorAlertInfo(info);
					}
					else if("-2".equals(uid)) {
						String info = MessageFormat.format($$(R.string.register_form_sms_not_valid), registerData.getPhoneSms());
						showErrorAlertInfo(info);
					}
					else if("-1".equals(uid)) {
						String info = MessageFormat.format($$(R.string.register_form_email_not_valid), registerData.getUser_mail());
						showErrorAlertInfo(info);
					}
					else if("0".equals(uid)) {
						String info = MessageFormat.format($$(R.string.register_form_email_exist), registerData.getUser_mail());
						showErrorAlertInfo(info);
					}
					else 
					{
						String info = MessageFormat.format($$(R.string.register_form_unknow_error_code), code);
						showErrorAlertInfo(info);
					}
				}
			} else {
				// A null payload gets a generic failure message.
				showErrorAlertInfo($$(R.string.register_form_error_message));
			}
		}
	}
	
	/**
	 * 用户界面打开新的activity后，在用户关闭内层activity后会调用该方法.
	 * 
	 * <br>
	 * @param requestCode
	 *            启动activity时传入的活动静态字段常量ID，用以区分目标activity
	 * @param resultCode
	 *            目标activity返回的结果，通常是成功还是失败之用
	 * @param data
	 *            目标activity返回过来的需要的离散key/value数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 3: {
			if (resultCode == RESULT_OK) {
				// Forwards the success screen's result intent, which holds the login data, to this
				// form's caller. Any other result code leaves the form open.
				this.setResult(RESULT_OK, data);
				finish();
			}
			break;
		}
		}
	}
}
