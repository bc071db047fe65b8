/*
 * Invites someone who is not a user yet by e-mail: the user types (or gets pre-filled from the
 * launching intent, e.g. after a search by mail found nobody) the receiver's mail address and
 * submits; the server sends the invitation mail in the local user's name (REST 1008-3-7, no reply
 * body). Success closes the screen with a toast.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

public class InviteFriendActivity extends ActivityRoot
{
	private String sendToMailFromIntent = null;

	private EditText editMail = null;
	private Button btnSubmit = null;

	@Override
	protected void initDataFromIntent()
	{
		this.sendToMailFromIntent = IntentFactory.parseInviteFriendIntent(getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_invite_friend_titleBar;
		setContentView(R.layout.sns_invite_friend);
		AboutActivity.setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());
		setTitle(R.string.sns_invite_friend_title);

		editMail = findViewById(R.id.sns_invite_friend_mailEdit);
		btnSubmit = findViewById(R.id.sns_invite_friend_submitBtn);
		if(sendToMailFromIntent != null)
			editMail.setText(sendToMailFromIntent);
	}

	@Override
	protected void initListeners()
	{
		btnSubmit.setOnClickListener(v -> {
			String mail = editMail.getText().toString().trim();
			if(!ToolKits.isEmail(mail))
			{
				editMail.setError($$(R.string.sns_find_firend_form_check_mail_format));
				return;
			}
			submitInvite(mail);
		});
	}

	private void submitInvite(final String receiverMail)
	{
		final UserEntity local = lu();
		new DataLoadingAsyncTask2<Object, Integer, DataFromServer>(this, $$(R.string.general_submitting))
		{
			@Override
			protected DataFromServer doInBackground(Object... params)
			{
				return HttpRestHelper.submitInviteFriendToServer(receiverMail, local.getNickname(), local.getUser_mail(), local.getUser_uid());
			}

			@Override
			protected void onPostExecuteImpl(Object result)
			{
				WidgetUtils.showToast(InviteFriendActivity.this, $$(R.string.sns_invite_friend_sent), WidgetUtils.ToastType.OK);
				finish();
			}

			@Override
			protected void onPostExecuteFailImpl(Object result)
			{
				WidgetUtils.showToast(InviteFriendActivity.this, $$(R.string.sns_invite_friend_failed), WidgetUtils.ToastType.WARN);
			}
		}.execute();
	}
}
