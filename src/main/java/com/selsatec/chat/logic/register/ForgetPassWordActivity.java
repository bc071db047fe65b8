/*
 * "Forgot password" (from the login screen): the user types the email of the account and the
 * server is asked to mail a password reset to it (REST 1008-3-9, no reply body). A confirmation
 * dialog then closes the screen.
 */
package com.selsatec.chat.logic.register;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selvanor.framework.dto.DataFromServer;

/**
 * Lets a user request a password reset by email. The submit button trims and lowercases the typed
 * address, checks its format locally and, if it passes, runs SubmitAsyncTask, which sends it to
 * the server in the background under a progress message. Success shows a non-cancelable dialog
 * naming the address, and its OK closes the screen. Failure shows a warning toast and leaves the
 * screen open for another try.
 */
public class ForgetPassWordActivity extends ActivityRoot
{
	private EditText txtMail = null;
	private Button btnSubmit = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.register_forget_password_titleBar;
		setContentView(R.layout.register_forget_password);
		setTitle(R.string.register_forget_password_title);

		txtMail = findViewById(R.id.register_forget_password_mailEdit);
		btnSubmit = findViewById(R.id.register_forget_password_submitBtn);
	}

	@Override
	protected void initListeners()
	{
		btnSubmit.setOnClickListener(v -> {
			ToolKits.hideInputMethod(this);
			String mail = String.valueOf(txtMail.getText()).trim().toLowerCase();
			if (!ToolKits.isEmail(mail))
			{
				// An invalid address only marks the field; no request is sent.
				txtMail.setError($$(R.string.register_forget_password_mail_invalid));
				return;
			}
			new SubmitAsyncTask().execute(mail);
		});
	}

	private class SubmitAsyncTask extends DataLoadingAsyncTask2<String, Integer, DataFromServer>
	{
		/**
		 * Kept from doInBackground so the success dialog can name the address the reset was sent
		 * to.
		 */
		private String mail = null;

		SubmitAsyncTask()
		{
			super(ForgetPassWordActivity.this, ForgetPassWordActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(String... params)
		{
			mail = params[0];
			return HttpRestHelper.submitForgotPasswordToServer(mail);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The dialog cannot be dismissed by back or by tapping outside, so the screen closes
			// only through OK.
			new AlertDialog.Builder(ForgetPassWordActivity.this)
					.setTitle(R.string.general_prompt)
					.setMessage(i18n(R.string.register_forget_password_sent, mail))
					.setCancelable(false)
					.setPositiveButton(R.string.general_ok, (dialog, which) -> finish())
					.show();
		}

		@Override
		protected void onPostExecuteFailImpl(Object result)
		{
			// The screen stays open with the typed address so the user can submit again.
			WidgetUtils.showToast(ForgetPassWordActivity.this, $$(R.string.register_forget_password_failure), WidgetUtils.ToastType.WARN);
		}
	}
}
