/*
 * Shows an incoming friend request and lets the user accept or reject it. The requester's
 * UserEntity comes from the launching intent and fills the nickname, uid, note and avatar views.
 * Accept first checks whether the requester is already in the roster and whether the friend count
 * has reached the local user's limit, then sends an agree message in the background. Reject sends
 * a reject message the same way. On a return code of 0, either path puts the requester's uid in
 * the result intent, sets RESULT_OK and closes the page.
 */
package com.selsatec.chat.logic.sns_friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;

/**
 * 对好友请求进行处理（同意或拒绝）的页面。
 */
public class FriendReqProcessActivity extends DataLoadableActivity
{
	/**
	 * Extra key under which setResultImpl hands the processed requester's uid back to the calling
	 * screen.
	 */
	public static final String RESULT_EXTRA_IDENT_PROCESSED_UID = "__friendInfoForInit__";

	private static String TAG = FriendReqProcessActivity.class.getSimpleName();
	
	private TextView viewNickname = null;
	private TextView viewUid = null;
	private TextView viewBz = null;
	private ImageView viewFace = null;
	private Button btnAgree = null;
	private Button btnReject = null;
	private LinearLayout friendInfoLL=null; // 好友信息LinearLayout
	
	/**
	 * 此Activity初始化时所使用的数据，数据的id，页面的刷新都要使用它。
	 */
	private UserEntity friendInfoForInit = null;
	
	@Override
	protected void initDataFromIntent()
	{
		// Element 0 of the parsed intent list. The view setup, both button handlers and
		// setResultImpl all dereference it without a null check.
		this.friendInfoForInit = (UserEntity)IntentFactory.parseFriendReqProcessIntent(this.getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_friend_request_process_form_titleBar;
		this.setContentView(R.layout.sns_friend_request_process_form);
		
		AboutActivity.setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());

		viewNickname = this.findViewById(R.id.sns_friend_request_process_form_nicknameView);
		viewUid = this.findViewById(R.id.sns_friend_request_process_form_uidAndMailView);
		viewBz = this.findViewById(R.id.sns_friend_request_process_form_bzView);
		btnAgree = this.findViewById(R.id.sns_friend_request_process_form_agreeBtn);
		btnReject = this.findViewById(R.id.sns_friend_request_process_form_rejectBtn);
		viewFace = this.findViewById(R.id.sns_friend_request_process_form_faceView);
		friendInfoLL = this.findViewById(R.id.sns_friend_request_person_info_LL);
		
		this.setTitle(R.string.sns_friend_request_process_form_title);
		
		////// 禁用掉默认数据加载
		this.setLoadDataOnCreate(false);
		
		// 以便于数据的使用
		this.refreshToView(friendInfoForInit);
		
		// Loads the requester's avatar by uid and avatar file name, with the default round avatar
		// drawable as the fallback image.
		ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfoForInit.getUser_uid(), friendInfoForInit.getUserAvatarFileName()
				, viewFace, 30, R.drawable.default_avatar_yuan_60_3x, true, true);
	}
	
	/**
	 * 获得处理好友请求时所需相关信息的封装entity。
	 */
	private CMDBody4ProcessFriendRequest getProcessFriendRequestMeta()
	{
		// Built fresh for each send. The local uid and nickname identify the responder, and the
		// src uid identifies the requester.
		UserEntity local = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		CMDBody4ProcessFriendRequest pfrm = new CMDBody4ProcessFriendRequest();
		pfrm.setLocalUserUid(local.getUser_uid());
		pfrm.setSrcUserUid(this.friendInfoForInit.getUser_uid());
		pfrm.setLocalUserNickName(local.getNickname());
		return pfrm;
	}

	@Override
	protected void initListeners()
	{
		btnAgree.setOnClickListener(v ->
		{
			UserEntity local = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
			// The limit falls back to "1" when no local user is available. For example, a limit of
			// "50" with 50 friends already in the list blocks the accept below.
			int maxFriend = CommonUtils.getIntValue(local==null?"1":local.getMaxFriend(),1);
			// When the requester is already in the roster, only an info toast is shown and nothing
			// is sent.
			if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().isUserInRoster(this.friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(this , MessageFormat.format(
						$$(R.string.sns_friend_request_process_form_tip), this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.INFO);
				return;
			}
			else if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().size()>=maxFriend){
				// 好友数已达上限，提示后不再继续
				new AlertDialog.Builder(this)
						.setTitle(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_tip),maxFriend))
						.setMessage(MessageFormat.format($$(R.string.sns_friend_request_process_form_only_one_friend_message),maxFriend))
						.setPositiveButton(R.string.general_ok,null)
						.show();
				return;
			}
			
			// Sends the agree message off the UI thread. Code 0 means success; any other code
			// shows the failure toast and keeps the page open.
			new AsyncTask2<Object, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(Object... params)
				{
					final int code = MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(
							FriendReqProcessActivity.this,
							FriendReqProcessActivity.this.getProcessFriendRequestMeta());
					return code;
				}
				
				@Override
				protected void onPostExecute(Integer code)
				{
					if(code == 0)
					{
						setResultImpl();
						
						finish();
					}
					else
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, $$(R.string.sns_friend_request_process_form_send_request_failure_tip), ToastType.WARN);
				}
				
			}.execute();
			
		});
		
		btnReject.setOnClickListener((v)->
		{
			// Same in-roster notice as accept, but checked through isUserInRoster2; the reject
			// message is sent regardless of the outcome.
			if(MyApplication.getInstance(this).getIMClientManager().getFriendsListProvider().isUserInRoster2(this.friendInfoForInit.getUser_uid()))
			{
				WidgetUtils.showToastLong(this , MessageFormat.format(
						$$(R.string.sns_friend_request_process_form_tip), this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.INFO);
			}
			
			new AsyncTask2<Object, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(Object... params)
				{
					final int code = MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_REJECTMessage(
							FriendReqProcessActivity.this,
							FriendReqProcessActivity.this.getProcessFriendRequestMeta());
					return code;
				}
				
				@Override
				protected void onPostExecute(Integer code)
				{
					if(code == 0)
					{
						// The success and failure toasts are both formatted with the requester's
						// nickname and uid.
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request)
										, FriendReqProcessActivity.this.friendInfoForInit.getNickname()
										, FriendReqProcessActivity.this.friendInfoForInit.getUser_uid())
								, ToastType.OK);
						
						setResultImpl();
						
						finish();
					}
					else
						WidgetUtils.showToast(FriendReqProcessActivity.this
								, MessageFormat.format($$(R.string.sns_friend_request_process_form_refuse_friend_request_failure)
										, FriendReqProcessActivity.this.friendInfoForInit.getNickname()
										, FriendReqProcessActivity.this.friendInfoForInit.getUser_uid())
								, ToastType.WARN);
				}
			}.execute();
			
		});
		
		
		// Tapping the requester's info area opens their profile page for that uid.
		friendInfoLL.setOnClickListener((v)->
		{
			// 查看请求方的用户信息
			QueryFriendInfo.gotoWatchUserInfo(self(), this.friendInfoForInit.getUser_uid(), null);
		});
	}
	
	/**
	 * 调用此设置ActivityResult()。
	 */
	private void setResultImpl()
	{
		// Callers read the processed uid from this intent under RESULT_EXTRA_IDENT_PROCESSED_UID,
		// so they know which request was handled.
		Intent intent = new Intent();
		intent.putExtra(FriendReqProcessActivity.RESULT_EXTRA_IDENT_PROCESSED_UID, this.friendInfoForInit.getUser_uid());
		this.setResult(RESULT_OK, intent);
	}

	/**
	 * Returns null because automatic loading is turned off and all displayed data comes from the
	 * intent.
	 */
	@Override
	protected DataFromServer queryData(final String... qParams)
	{
		// 空实现
		return null;
	}
	
	@Override
	protected void refreshToView(Object dataToView)
	{
		// Null or non-UserEntity input only logs and shows a warning toast; the views keep their
		// layout defaults.
		if(dataToView == null || !(dataToView instanceof UserEntity))
		{
			Log.w(TAG, "dateToView="+dataToView);
			WidgetUtils.showToast(this, "dateToView="+dataToView, ToastType.WARN);
		}
		else
		{
			UserEntity friendInfo = (UserEntity)dataToView;
			viewNickname.setText(friendInfo.getNickname());
			viewUid.setText(friendInfo.getUser_uid());
			// The request note is read from friendInfoForInit's ex1, not from dataToView. The note
			// view is left unchanged when that text is empty.
			if(!CommonUtils.isStringEmpty(this.friendInfoForInit.getEx1()))
				// 添加好友备注显示
				viewBz.setText(this.friendInfoForInit.getEx1());
		}
	}
}
