/*
 * Lets the user edit a friend's remark, mobile number and extra description, then saves them to
 * the server. The friend's uid comes from the launching intent. The friend's record is looked up
 * in the local friends list and used to fill the three edit fields. Every text change compares the
 * fields against that record again to enable or disable the title-bar save button. Save runs a
 * background submit; on a "1" reply it updates the in-memory record, the chat-list alarm title and
 * a remark-changed broadcast, then sets RESULT_OK and closes.
 */
package com.selsatec.chat.logic.sns_friend;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

public class FriendRemarkEditActivity extends DataLoadableActivity
{
	private final static String TAG = FriendReqProcessActivity.class.getSimpleName();

	private EditText editRemark = null;
	private EditText editMobileNum = null;
	private EditText editMoreDesc = null;
	private TextView viewRemarkLengthCount = null;
	private TextView viewMobileNumLengthCount = null;
	private TextView viewMoreDescLengthCount = null;
	private Button btnOK = null;
	
	
	/**
	 * 此Activity初始化时所用的好友uid。
	 */
	private String friendUidForInit = null;
	/**
	 * 此Activity初始化时所用的好友信息。
	 */
	private UserEntity friendInfo = null;
	
	
	@Override
	protected void initDataFromIntent()
	{
		// Takes element 0 of the parsed intent list as the friend's uid. This must run before
		// initViews, which looks the friend up by this value, and the submit task later sends it
		// as the target uid.
		this.friendUidForInit = (String)IntentFactory.parseFriendRemarkEditIntent(this.getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_friend_remark_edit_form_titleBar;
		this.setContentView(R.layout.sns_friend_remark_edit_form);

		editRemark = this.findViewById(R.id.sns_friend_remark_edit_form_remarkView);
		editMobileNum = this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView);
		editMoreDesc = this.findViewById(R.id.sns_friend_remark_edit_form_moreDescView);

		viewRemarkLengthCount = this.findViewById(R.id.sns_friend_remark_edit_form_remarkLengthCountView);
		viewMobileNumLengthCount = this.findViewById(R.id.sns_friend_remark_edit_form_mobileNumLengthCountView);
		viewMoreDescLengthCount = this.findViewById(R.id.sns_friend_remark_edit_form_moreDescLengthCountView);

		btnOK = this.getCustomeTitleBar().getRightGeneralButton();
		GroupMemberActivity.setTextButtonStyleForTitle(this, btnOK);
		// Save starts disabled and is enabled only once contentHasChanged reports a difference
		// from the stored record.
		_setOkButtonEnable(false);
		
		this.setTitle(R.string.sns_friend_remark_edit_title);
		
		// 禁用掉默认数据加载
		this.setLoadDataOnCreate(false);
		
		// If the uid is missing or the friend is not in the local list, friendInfo stays null: a
		// prompt is shown and the screen closes once it is confirmed.
		if(friendUidForInit != null)
			friendInfo = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendInfoByUid(friendUidForInit);
		if(friendInfo == null)
		{
			Log.w(TAG, "this.friendInfo == null！");
			new AlertDialog.Builder(self()).setTitle($$(R.string.general_prompt)).setMessage($$(R.string.sns_friend_remark_edit_hint_for_invalide_data))
					.setPositiveButton($$(R.string.general_ok), (dialog, which) -> finish()).setCancelable(false).show();
			return;
		}
		
		// 以便于数据的使用
		this.refreshToView(friendInfo);
	}

	@Override
	protected void initListeners()
	{
		// Each click starts a new submit task; the progress text shown while it runs is the
		// general submitting string passed to DataLoadingAsyncTask2.
		btnOK.setOnClickListener((v)->
		{
			new DataAsyncTask().execute();
		});

		// One shared watcher on all three fields, so an edit in any of them re-checks all three
		// against friendInfo.
		final TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				setOkButtonForChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s){}
		};
		editRemark.addTextChangedListener(tw);
		editMobileNum.addTextChangedListener(tw);
		editMoreDesc.addTextChangedListener(tw);
		
		WidgetUtils.setTextLengthCounter(editRemark, viewRemarkLengthCount);
		WidgetUtils.setTextLengthCounter(editMobileNum, viewMobileNumLengthCount);
		WidgetUtils.setTextLengthCounter(editMoreDesc, viewMoreDescLengthCount);
	}

	/**
	 * Returns null because loading on create is turned off in initViews; the data comes from the
	 * local friends list instead.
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
		// For null or a non-UserEntity it only logs and shows a warning toast, leaving the fields
		// as they are. In both branches the cursor is then moved to the end of the remark field.
		if(dataToView == null || !(dataToView instanceof UserEntity))
		{
			Log.w(TAG, "dateToView="+dataToView);
			WidgetUtils.showToast(this, "dateToView="+dataToView, ToastType.WARN);
		}
		else
		{
			UserEntity friendInfo = (UserEntity)dataToView;
			editRemark.setText(friendInfo.getFriendRemark());
			editMobileNum.setText(friendInfo.getFriendMobileNum());
			editMoreDesc.setText(friendInfo.getFriendMoreDesc());
		}
		
		WidgetUtils.setCursorToEnd(editRemark, true);
	}


	/**
	 * 提交备注修改到服务端的异步任务类. 此类为私有内部类，方便直接与dataLoading同步状态.
	 *
	 */
	private class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
	{
		public DataAsyncTask()
		{
			super(FriendRemarkEditActivity.this, FriendRemarkEditActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// The local user's uid is sent as the owner of the roster entry. A null local user
			// raises the fatal-error alert and falls through to a default failed result.
			final UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if (localUserInfo != null)
			{
				// Trimmed values are sent, matching the trimmed comparison in contentHasChanged.
				String remark = editRemark.getText().toString().trim();
				String mobileNum = editMobileNum.getText().toString().trim();
				String moreDesc = editMoreDesc.getText().toString().trim();

				// 提交修改备注到服务端
				return HttpRestHelper.submitRosterRemarkModifiyToServer(remark, mobileNum, moreDesc
						, localUserInfo.getUser_uid(), FriendRemarkEditActivity.this.friendUidForInit);
			}
			// 本地用户信息对象不可能为null，否则直接返回失败吧
			else
			{
				ToolKits.fetalErrorAlert(this.context);
			}
			
			return DataFromServer.createDefaultFailed();
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Only the exact string "1" counts as success. Anything else, including null, shows
			// the failure toast and keeps the screen open so the user can retry.
			boolean updateSucess = "1".equals((String) result);
			if(updateSucess)
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this, $$(R.string.general_update_successfully), ToastType.OK);
				
				// Copies the same trimmed values into friendInfo so that getNickNameWithRemark,
				// used just below, reflects the new remark.
				friendInfo.setFriendRemark(editRemark.getText().toString().trim());
				friendInfo.setFriendMobileNum(editMobileNum.getText().toString().trim());
				friendInfo.setFriendMoreDesc(editMoreDesc.getText().toString().trim());
				
				//////////// 【关键代码】更新UserAlarm（对应聊天列表中的一行item）中对应此用户的信息
				AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();
				if(ap != null)
				{
					// 使用备注后的名称（4为好友消息类型）
					ap.updateAlarmTitle(4
							, friendInfo.getUser_uid()
							, friendInfo.getNickNameWithRemark()
							, true);
				}
				//////////// begin 通知更新聊天对象的备注名称
				BroadcastToolKits.friendRemarkChanged_SEND(MyApplication.getInstance2(), friendInfo.getUser_uid(), friendInfo.getNickNameWithRemark());
				//////////// end 通知更新聊天对象的备注名称
				
				setResult(RESULT_OK);// 通知调用方此对象的数据已更新了
				finish();
			}
			else
			{
				WidgetUtils.showToast(FriendRemarkEditActivity.this, $$(R.string.general_update_fail), ToastType.ERROR);
			}
		}
	}
	
	/**
	 * 判断信息是否有变化。此判断是唯一标准。
	 * 
	 * @return true表示发生了变化，否则没有发生
	 */
	private boolean contentHasChanged()
	{
		// Without a loaded friend nothing counts as changed, which keeps save disabled.
		if(friendInfo == null) return false;
		
		String nRemark = editRemark.getText().toString().trim();
		String nMobileNum = editMobileNum.getText().toString().trim();
		String nMoreDesc = editMoreDesc.getText().toString().trim();
		
		String oRemark = this.friendInfo.getFriendRemark();
		String oMobileNum = this.friendInfo.getFriendMobileNum();
		String oMoreDesc = this.friendInfo.getFriendMoreDesc();
		
		// A stored null matches any empty input, while a stored value must match exactly. For
		// example, stored null with input "" is unchanged, but stored "Tom" with input "" is
		// changed.
		boolean remarkHasChanged = ((oRemark != null && !oRemark.equals(nRemark)) || (oRemark == null && !CommonUtils.isStringEmpty(nRemark)));
		boolean mobileNumHasChanged = ((oMobileNum != null && !oMobileNum.equals(nMobileNum)) || (oMobileNum == null && !CommonUtils.isStringEmpty(nMobileNum)));
		boolean moreDescHasChanged = ((oMoreDesc != null && !oMoreDesc.equals(nMoreDesc)) || (oMoreDesc == null && !CommonUtils.isStringEmpty(nMoreDesc)));
		
		return (remarkHasChanged || mobileNumHasChanged || moreDescHasChanged);
	}
	
	private void _resetOkButton()
	{
		// Disabling also restores the "save" label; the enable path leaves the button text
		// untouched.
		GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, false);
		btnOK.setText($$(R.string.general_save));
	}
	
	/**
	 * 确定按钮是否可用。
	 * 
	 * @param enabled
	 */
	private void _setOkButtonEnable(boolean enabled)
	{
		if(enabled)
		{
			GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, true);
		}
		else
		{
			_resetOkButton();
		}
	}
	
	/**
	 * 根据内容是否变化设置确定按钮的可用状态。
	 */
	private void setOkButtonForChanged()
	{
		_setOkButtonEnable(contentHasChanged());
	}
}
