package com.selsatec.chat.logic.main.loginimpl;

import android.app.Activity;

import com.selsatec.android.widget.ProgressDialogTimmer;
import com.selsatec.chat.R;

public class OnLoginIMServerDialogProgress extends ProgressDialogTimmer
{
	// 登录等待超时时间（毫秒）
	public static final int RETRY_DELAY = 1000*6;
	
	private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();

	private static OnLoginIMServerDialogProgress instance = null;

	public static OnLoginIMServerDialogProgress getInstance(Activity parentActivity)
	{
		if(instance == null || instance.parentActivity != parentActivity)
			instance = new OnLoginIMServerDialogProgress(parentActivity);
		return instance;
	}
	
	private OnLoginIMServerDialogProgress(Activity parentActivity)
	{
		super(parentActivity, parentActivity.getString(R.string.login_form_connect_chat_server), RETRY_DELAY);
	}
}
