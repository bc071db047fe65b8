/*
 * A progress dialog, with a 6-second timer, shown while logging in to the IM server. One instance
 * per activity is cached through a weak reference, so the show, hide and observer calls in
 * `LoginHelper` reach the same dialog.
 */
package com.selsatec.chat.logic.main.loginimpl;

import java.lang.ref.WeakReference;

import android.app.Activity;

import com.selsatec.android.widget.ProgressDialogTimmer;
import com.selsatec.chat.R;

public class OnLoginIMServerDialogProgress extends ProgressDialogTimmer
{
	// 登录等待超时时间（毫秒）
	public static final int RETRY_DELAY = 1000*6;
	
	private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();

	private static WeakReference<OnLoginIMServerDialogProgress> instance = null;

	/**
	 * The same activity gets the cached dialog back, whereas another activity, or a collected
	 * reference, replaces the cache with a new dialog. The old one is then no longer reachable
	 * from here.
	 */
	public static OnLoginIMServerDialogProgress getInstance(Activity parentActivity)
	{
		OnLoginIMServerDialogProgress dialog = (instance == null ? null : instance.get());
		if(dialog == null || dialog.parentActivity != parentActivity)
		{
			dialog = new OnLoginIMServerDialogProgress(parentActivity);
			instance = new WeakReference<OnLoginIMServerDialogProgress>(dialog);
		}
		return dialog;
	}
	
	private OnLoginIMServerDialogProgress(Activity parentActivity)
	{
		// `RETRY_DELAY` of 1000×6 gives 6000 ms as the timer passed to the base dialog.
		super(parentActivity, parentActivity.getString(R.string.login_form_connect_chat_server), RETRY_DELAY);
	}
}
