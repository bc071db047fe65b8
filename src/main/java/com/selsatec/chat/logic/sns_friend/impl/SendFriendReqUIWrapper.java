/*
 * Shows a dialog where the user types an optional note for a friend request, then sends that
 * request to the server. The constructor builds the form's views at once, and show() wraps that
 * layout in an AlertDialog. The abstract sendRequest hook receives the typed note when the user
 * submits. The static helpers plug sendAddFriendRequest into that hook; it rejects invalid targets
 * with a toast or dialog before sending the message on a background task and reporting success or
 * failure by toast.
 */
package com.selsatec.chat.logic.sns_friend.impl;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.utils.ToolKits;

import java.text.MessageFormat;

/**
 * "发送好友请求表单"的全功能封装类。<br>
 * 此类负责请求表单界面和发起好友请求，使用者只需要new实现和然后重写
 * {@link #sendRequest(String)}方法并执行后续的服务器请求操作即可。
 */
public abstract class SendFriendReqUIWrapper {
	
	/**
	 * Context used to inflate the form, read strings and later host the dialog; fixed by the
	 * constructor.
	 */
	private Activity activity = null;
	/**
	 * Root view of the form, built once in initViews and reused as the dialog's content by show().
	 */
	private View layout = null;
	private EditText editSaySomething = null;
	
	/** 好友账户标识，可以是用户id或者用户昵称 */ 
	private String nickNameOfFriend = null;
	
	/**
	 * 请注意：内部默认已调用{@link #initViews()}方法了.
	 * @param activity
	 * @param nickNameOfFriend 要添加的好友账户标识，可以是用户id或者用户昵称
	 */
	public SendFriendReqUIWrapper(Activity activity, String nickNameOfFriend) {
		this.activity = activity;
		this.nickNameOfFriend = nickNameOfFriend;
		initViews();
	}
	
	/**
	 * Must run before show(), which puts this layout into the dialog; the constructor calls it, so
	 * subclasses never need to.
	 */
	private void initViews() {
		LayoutInflater inflater = activity.getLayoutInflater();
        layout = inflater.inflate(R.layout.sns_friend_request_send_form,
                (ViewGroup) activity.findViewById(R.id.sns_friend_request_send_form_LL));

        // The note field whose text is handed to sendRequest when the dialog's submit button is
        // pressed.
        editSaySomething = (EditText)layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing);
       
        // 设置编辑框的hint文本
        editSaySomething.setHint(MessageFormat.format(
        		activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint)
				, nickNameOfFriend));

        // Shows the note's current length, kept up to date by the counter wired to the note field
        // below.
        TextView editSaySomethingLengthCountView = (TextView)layout.findViewById(
        		R.id.sns_friend_request_send_form_moreDescLengthCountView);
        WidgetUtils.setTextLengthCounter(editSaySomething, editSaySomethingLengthCountView);
        // 初始时设置为比较美观的效果：即光标在最最后面
        WidgetUtils.setCursorToEnd(editSaySomething, true);
	}
	
	/**
	 * 展示界面，用户可以输入好友请求。
	 */
	public void show() {
		// Each call builds a new dialog around the single layout created in initViews.
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.sns_friend_request_send_form_title))
				.setView(layout)
				.setPositiveButton(activity.getString(R.string.sns_friend_request_send_form_submit_btn_txt), (dialog, which) -> {
					// 获得他对加好友的"说的话"
					String saySomeThing = String.valueOf(editSaySomething.getText());
					// Gives the note to the subclass hook; an empty field yields an empty string,
					// which sendAddFriendRequest accepts as an optional note.
					sendRequest(saySomeThing);
				})
				.setNegativeButton(activity.getString(R.string.general_cancel)
						, (dialog, which) -> {
							// Cancel only closes the dialog; no request is sent.
							dialog.dismiss();
						}).show();
	}
	
	/**
	 * 从指定的Activity弹出"好友请求表单"，用户提交后调用
	 * {@link #sendAddFriendRequest(Activity, String, String, int, String)}发出好友请求。
	 * 
	 * @param activity 执行上下文activity
	 * @param friendUserUid 好友的用户id
	 * @param friendUserNickName 好友的昵称
	 * @param maxFriend 好友数上限（大于0时才生效）
	 */
	public static void sendAddFriendRequestWidthDialog(Activity activity, final String friendUserUid, final String friendUserNickName, final int maxFriend)
	{
		// Binds the uid, nickname and limit into an anonymous subclass so the submit button
		// forwards to sendAddFriendRequest; the nickname also fills the form's hint text.
		new SendFriendReqUIWrapper(activity, friendUserNickName) {
			@Override
			protected void sendRequest(String saySomethingToHim) {
				SendFriendReqUIWrapper.sendAddFriendRequest(activity, friendUserUid, friendUserNickName, maxFriend, saySomethingToHim);
			}
		}.show();
	}

	/**
	 * 发送好友请求，这样你可以自由的去从各种渠道获得好友的用户id等信息后去调用即可。
	 * 请求结果将以提示的形式展示给用户。
	 *
	 * @param activity 执行上下文activity
	 * @param friendUserUid 好友的用户id
	 * @param friendUserNickName 好友的昵称
	 * @param maxFriend 好友数上限（大于0时才生效）
	 * @param saySomethingToHim 加好友时"说的话"（可不填）
	 */
	public static void sendAddFriendRequest(Activity activity, final String friendUserUid, final String friendUserNickName, int maxFriend, final String saySomethingToHim)
	{
		// Without a uid there is nothing to request, so the call returns silently with no message.
		if(friendUserUid == null)
			return;
		
		// 当被请求的用户id与自己同id时，直接给出提示并返回（自已不是自已的好友哦）
		if(friendUserUid.equals(MyApplication.getInstance(activity).getIMClientManager().getLocalUserInfo().getUser_uid()))
		{
			// A request to your own account is refused before any friend-list or server check.
			WidgetUtils.showToastLong(activity, activity.getString(R.string.sns_friend_info_form_add_self_tip), WidgetUtils.ToastType.WARN);
			return;
		}
		// 当此用户已在名册中列，给出已是好友的提示
		else if (MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().isUserInRoster2(friendUserUid))
		{
			// The nickname is inserted into the "already a friend" message format.
			WidgetUtils.showToastLong(activity, MessageFormat.format(activity.getString(R.string.sns_friend_info_form_has_friend_tip), friendUserNickName), WidgetUtils.ToastType.WARN);
			return;
		}
		// 如果好友数上限大于0，同时当前数目已经达到maxFriend，则给出提示并直接返回
		else if(maxFriend>0 && MyApplication.getInstance(activity).getIMClientManager().getFriendsListProvider().size() >= maxFriend)
		{
			// The friend limit applies only when maxFriend is above 0. For example, with maxFriend
			// = 5 and 5 friends in the list, 5 >= 5 shows this dialog and nothing is sent. A
			// maxFriend of 0 skips the check entirely.
			new AlertDialog.Builder(activity)
					.setTitle(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), maxFriend))
					.setMessage(MessageFormat.format(activity.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), maxFriend))
					.setPositiveButton(R.string.general_ok, null)
					.show();
			// Returns so that the server request below is never started when the limit is reached.
			return ;
		}
		
		
		// ok，开始发出好友请求
		new AsyncTask2<Object, Integer, Integer>()
		{
			// Runs off the UI thread; returns the result code from MessageHelper, where 0 means
			// success.
			@Override
			protected Integer doInBackground(Object... params)
			{
				// 将好友请求消息发出去
				return MessageHelper.sendAddFriendRequestToServerMessage(activity, friendUserUid, saySomethingToHim);
			}
			
			@Override
			protected void onPostExecute(Integer code)
			{
				// Runs back on the UI thread; any code other than 0 shows the failure toast.
				if(code == 0)
					ToolKits.showCommonTosat(activity, true, R.string.sns_friend_info_form_request_success, 0);
				else
					ToolKits.showCommonTosat(activity, false, R.string.sns_friend_info_form_request_fialure, 0);
			}
		}.execute();
	}

	/**
	 * 用户提交表单后发送好友请求。
	 * @param saySomethingToHim 	加好友时"说的话"
	 */
	protected abstract void sendRequest(String saySomethingToHim);
}
