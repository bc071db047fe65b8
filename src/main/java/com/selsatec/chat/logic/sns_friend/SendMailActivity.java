/*
 * "Mail us" form reached from the About screen: the user writes a subject and a message, and Send
 * hands both (with the app name and version appended, for support) to the system mail app through
 * an ACTION_SENDTO mailto: intent, in which the user picks the receiver and sends. No server call.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.more.AboutActivity;

public class SendMailActivity extends ActivityRoot
{
	private EditText editSubject = null;
	private EditText editContent = null;
	private Button btnSend = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_send_mail_titleBar;
		setContentView(R.layout.sns_send_mail);
		AboutActivity.setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());
		setTitle(R.string.sns_send_mail_title);

		editSubject = findViewById(R.id.sns_send_mail_subjectEdit);
		editContent = findViewById(R.id.sns_send_mail_contentEdit);
		btnSend = findViewById(R.id.sns_send_mail_sendBtn);
	}

	@Override
	protected void initListeners()
	{
		btnSend.setOnClickListener(v -> {
			String content = editContent.getText().toString().trim();
			if(content.isEmpty())
			{
				editContent.setError($$(R.string.sns_send_mail_content_empty));
				return;
			}
			String body = content + "\n\n--\n" + ToolKits.getAppName(this)
					+ " " + LoginHelper.getAPKVersionName() + "(" + LoginHelper.getAPKVersionCode() + ")";

			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			mail.putExtra(Intent.EXTRA_SUBJECT, editSubject.getText().toString().trim());
			mail.putExtra(Intent.EXTRA_TEXT, body);
			try
			{
				startActivity(Intent.createChooser(mail, $$(R.string.sns_send_mail_choose_app)));
				finish();
			}
			catch (ActivityNotFoundException e)
			{
				WidgetUtils.showToast(this, $$(R.string.sns_send_mail_no_app), WidgetUtils.ToastType.WARN);
			}
		});
	}
}
