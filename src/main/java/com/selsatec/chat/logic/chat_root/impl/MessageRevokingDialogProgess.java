/*
 * Shows a "revoking message" progress dialog tied to one message fp and closes it either by force
 * or only when a reply names the same fp. show arms a timeout observer that, after ACK_DELAY,
 * shows a failure dialog and force-hides. A non-forced hide with another message's fp leaves the
 * dialog open and returns false.
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.widget.ProgressDialogTimmer;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;

import java.util.Observable;
import java.util.Observer;

/**
 * 消息撤回的进度提示对话框（超时时会自动弹出失败提示信息）.
 * 
 */
public class MessageRevokingDialogProgess
		extends ProgressDialogTimmer
{
	// 进度提示框显示超时时间
	public static final int ACK_DELAY = 10 * 1000;
	private static final String TAG = MessageRevokingDialogProgess.class
			.getSimpleName();

	/**
	 * 消息的唯一fp标识.
	 */
	private String fpForMessage = null;

	public MessageRevokingDialogProgess(Activity parentActivity)
	{
		// ACK_DELAY is 10 × 1000 = 10000, passed as the timeout for the timer.
		super(parentActivity, "消息撤回中", ACK_DELAY);
	}

	public String getFpForMessage()
	{
		return this.fpForMessage;
	}

	/**
	 * 显示撤回消息的进度提示框.
	 * 
	 * @param fpForMessage
	 *            要撤回的消息的唯一fp标识
	 * @see #fpForMessage
	 */
	public void show(String fpForMessage)
	{
		// 如果进度提示框还在显示中（用户超级快速的有了第二次撤回请求，这是有可能的）
		// 就先隐藏之。
		if (isShowing())
		{
			// 强制隐藏进度框
			hide(true, null);
		}

		// The fp is stored only after any forced hide, because that hide clears the field.
		this.fpForMessage = fpForMessage;

		// 超时提示
		Observer obsForTimerProgress = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// Runs only when no matching hide arrived before the timeout.
				WidgetUtils.showWithDialog(parentActivity,
						parentActivity.getString(R.string.general_error),
						"消息撤回失败，请稍后重试！");

				// 超时时间到了也没什么结果，直接给用户以提示就行了
				// 强制隐藏进度框
				hide(true, null);
			}
		};
		// 进度框的超时时间观察者
		setObsrver(obsForTimerProgress);

		// 真正显示进度提示框
		showProgressDialogForPairing(true);
	}

	/**
	 * Returns true only when the dialog was actually closed; after closing, the stored fp is null,
	 * so later non-forced calls return false.
	 */
	public boolean hide(boolean enforce, String fpForMessage)
	{
		try
		{
			Log.i(TAG, "正在hide进度提示框（enforce=" + enforce + ", fpForMessage="
					+ fpForMessage + "）。。。");

			// 是否强制，强制模式下不需验证fpForMessage，直接隐藏
			if (enforce)
			{
				// 真正隐藏进度提示框
				showProgressDialogForPairing(false);
				// 提示框隐藏了，之前提示时记录的数据也就没必要保留了
				this.fpForMessage = null;
				return true;
			}

			// 非强制模式时需要先验证
			if (this.fpForMessage != null && this.fpForMessage.equals(fpForMessage))
			{
				// A matching fp means the reply belongs to the revoke currently shown.
				Log.i(TAG, "hide进度提示框成功（fpForMessage == this.fpForMessage == "
						+ fpForMessage + " ）。。。");
				// 真正隐藏进度提示框
				showProgressDialogForPairing(false);
				// 提示框隐藏了，之前提示时记录的数据也就没必要保留了
				this.fpForMessage = null;
				return true;
			}

			// Also reached when nothing is stored, for example after a timeout or an earlier hide.
			Log.i(TAG, "hide进度提示框失败，（fpForMessage != this.fpForMessage，fpForMessage=>"
					+ fpForMessage + "、this.fpForMessage=>" + this.fpForMessage + "）。。。");
			return false;
		}
		catch (Exception e)
		{
			// Any exception is logged and reported as a failed hide.
			Log.w(TAG, e);
			return false;
		}
	}
}
