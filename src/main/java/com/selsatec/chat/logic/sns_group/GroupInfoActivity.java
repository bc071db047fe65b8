/*
 * Shows and edits one group chat's details: name, owner, the user's nickname in the group, the
 * notice, the member count and per-group switches for message tone, pin-to-top and showing
 * nicknames. The group comes from the launching intent and is held in groupInfoForInit, which
 * every display and handler reads. Server edits run through BaseDataEditAsyncTask, which patches
 * groupInfoForInit on success, pushes it to the groups cache and redraws the screen. Member
 * screens opened for a result send back a new member count or a replaced group, and the screen is
 * redrawn from that.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.sns_friend.ChatInfoActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.ActivityResultCode;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The data comes from the launching intent, not from a query: queryData returns null and
 * load-on-create is turned off in initViews.
 */
public class GroupInfoActivity extends DataLoadableActivity
{
	private static String TAG = GroupInfoActivity.class.getSimpleName();

	private Button btnClickGroupName;
	private TextView viewGroupName;
	private Button btnClickQRCode;
	private Button btnClickOwner;
	private TextView viewOwnerName;
	private Button btnClickNickNameInGroup;
	private TextView viewNickNameInGroup;
	private Button btnClickMsgTone;
	private CheckBox msgToneChkBox;
	private Button btnClickAlwaysTop;
	private CheckBox alwaysTopChkBox;
	private Button btnClickShowNick;
	private CheckBox showNickChkBox;
	private ViewGroup layoutNotice;
	private TextView viewNotice;
	private Button btnClickMembers;
	private TextView viewMembers;
	private Button btnClickInviteToGroup;
	private ViewGroup layoutOwnerBtns;
	private ViewGroup layoutmemberBtns;
	private Button btnTransferGroup;
	private Button btnDismissGroup;
	private Button btnExitGroup;
	private Button btnSearchHistory;
	private Button btnClearHistory;
	
	/**
	 * The only copy of the group this screen shows. Results from member screens and successful
	 * server edits change it, so refreshToView must always be given this field.
	 */
	private GroupEntity groupInfoForInit = null;

	@Override
	protected void initDataFromIntent()
	{
		// Only the first element of the parsed intent list is used; the cast fails if that element
		// is not a GroupEntity.
		this.groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.groupchat_groupinfo_title_bar;
		setContentView(R.layout.groupchat_groupinfo);
		// Views are looked up right after setContentView; each later findViewById depends on that
		// layout being set first.
		AboutActivity.setTitleBarColorToContentGrayBg(this, getCustomeTitleBar());
		this.btnClickGroupName = findViewById(R.id.groupchat_groupinfo_groupNameBtn);
		this.viewGroupName = findViewById(R.id.groupchat_groupinfo_groupName_text);
		this.btnClickQRCode = findViewById(R.id.groupchat_groupinfo_qrcodeBtn);
		this.btnClickOwner = findViewById(R.id.groupchat_groupinfo_ownerBtn);
		this.viewOwnerName = findViewById(R.id.groupchat_groupinfo_ownerName_text);
		this.btnClickNickNameInGroup = findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn);
		this.viewNickNameInGroup = findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text);
		this.btnClickMsgTone = findViewById(R.id.groupchat_groupinfo_msgNoPromtBtn);
		this.msgToneChkBox = findViewById(R.id.groupchat_groupinfo_msgNoPromt_switch);
		this.btnClickAlwaysTop = findViewById(R.id.groupchat_groupinfo_topBtn);
		this.alwaysTopChkBox = findViewById(R.id.groupchat_groupinfo_top_switch);
		this.btnClickShowNick = findViewById(R.id.groupchat_groupinfo_showNickBtn);
		this.showNickChkBox = findViewById(R.id.groupchat_groupinfo_showNick_switch);
		this.layoutNotice = findViewById(R.id.groupchat_groupinfo_notice_LL);
		this.viewNotice = findViewById(R.id.groupchat_groupinfo_noticeView);
		this.btnClickMembers = findViewById(R.id.groupchat_groupinfo_membersBtn);
		this.viewMembers = findViewById(R.id.groupchat_groupinfo_members_count);
		this.btnClickInviteToGroup = findViewById(R.id.groupchat_groupinfo_inviteBtn);
		this.layoutOwnerBtns = findViewById(R.id.groupchat_groupinfo_ownerBtns_ll);
		this.layoutmemberBtns = findViewById(R.id.groupchat_groupinfo_memberBtns_ll);
		this.btnTransferGroup = findViewById(R.id.groupchat_groupinfo_invite_transferBtn);
		this.btnDismissGroup = findViewById(R.id.groupchat_groupinfo_invite_dismissBtn);
		this.btnExitGroup = findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn);
		this.btnSearchHistory = findViewById(R.id.groupchat_groupinfo_searhHistoryBtn);
		this.btnClearHistory = findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn);

		// 群主与普通成员显示不同的操作按钮
		if(this.groupInfoForInit != null)
			this.refreshButtonsVisible();
		
		setTitle("群聊信息");
		this.setLoadDataOnCreate(false);
		
		// Draws from the intent data straight away. If the intent held no GroupEntity,
		// refreshToView shows an error and finishes the activity.
		refreshToView(this.groupInfoForInit);
	}

	/**
	 * Shows exactly one of the two button groups, owner or member, based on the current owner uid.
	 * It is called again after a group transfer so the buttons follow the new owner.
	 */
	private void refreshButtonsVisible()
	{
		if(this.localUserIsGroupOwner())
		{
			this.layoutOwnerBtns.setVisibility(View.VISIBLE);
			this.layoutmemberBtns.setVisibility(View.GONE);
		}
		else
		{
			this.layoutOwnerBtns.setVisibility(View.GONE);
			this.layoutmemberBtns.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean localUserIsGroupOwner()
	{
		// Compares the group's owner uid with the local user, via GroupsProvider.
		return GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid());
	}

	private void doClearHistory()
	{
		// The delete runs only on the positive button. 9 is the same chat-type value passed to the
		// always-top calls below, so both target this group by its id.
		new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_are_u_sure))
				.setMessage("确定清空本群的聊天记录吗？")
				.setPositiveButton($$(R.string.general_clear), (dialog, which)
						-> ChatInfoActivity.clearHistory(self(), 9, groupInfoForInit.getG_id()))
				.setNegativeButton($$(R.string.general_cancel), null).show();
	}

	@Override
	protected void initListeners() {
		this.btnClickOwner.setOnClickListener(v -> {
			QueryFriendInfo.gotoWatchUserInfo(self(), groupInfoForInit.getG_owner_user_uid(), null);
		});

		this.btnClickQRCode.setOnClickListener(v -> startActivity(
				IntentFactory.createQRCodeGenerateGroupIntent(self(), groupInfoForInit.getG_id())));

		// Tapping the row only flips the checkbox. The checkbox listener is the single place that
		// saves the value, so tapping the row and tapping the box act the same.
		this.btnClickMsgTone.setOnClickListener(v ->
				msgToneChkBox.setChecked(!msgToneChkBox.isChecked()));

		// A checked box means no tone, so the stored value is the inverse. Example: checked=true
		// stores tone-open=false.
		this.msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// 勾选表示消息免打扰，因此与"提示音开启"取反
			PreferencesToolkits.setChatMsgToneOpen(this, !isChecked, this.groupInfoForInit.getG_id());
		});

		this.btnClickAlwaysTop.setOnClickListener(v -> alwaysTopChkBox.setChecked(!alwaysTopChkBox.isChecked()));
		// Pinning is stored under chat type 9 and keyed by group id. The group name is passed
		// along with it.
		this.alwaysTopChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AlarmsProvider.doSetAlwaysTopNow(self(), isChecked, 9, groupInfoForInit.getG_id(), groupInfoForInit.getG_name());
		});

		this.btnClickShowNick.setOnClickListener(v ->
				showNickChkBox.setChecked(!showNickChkBox.isChecked()));
		this.showNickChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			PreferencesToolkits.setGroupShowNick(this, isChecked, this.groupInfoForInit.getG_id());
		});

		this.btnClickGroupName.setOnClickListener(v -> doChangeGroupName());
		this.btnClickNickNameInGroup.setOnClickListener(v -> doChangeMyNickname());
		this.layoutNotice.setOnClickListener(v -> doEditGroupNotice());

		// The member screen is opened with request code 1008, the invite screen with 1009 and the
		// transfer screen with 1010. onActivityResult uses these codes to decide what the returned
		// data means, so each pair must match.
		this.btnClickMembers.setOnClickListener(v ->
				ActivityCompat.startActivityForResult(self(), IntentFactory.createGroupMemberActivityIntent(
						self(), GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS
						, this.groupInfoForInit.getG_id()
						, GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid())
						, null), 1008, null));

		this.btnClickInviteToGroup.setOnClickListener(v ->
			ActivityCompat.startActivityForResult(self(), IntentFactory.createGroupMemberActivityIntent(
					self(), GroupMemberActivity.USED_FOR_INVITE_MEMBERS
					, this.groupInfoForInit.getG_id()
					, GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid())
					, null), 1009, null));

		this.btnExitGroup.setOnClickListener(v -> doExitGroup());
		this.btnDismissGroup.setOnClickListener(v -> doDismissGroup());

		// Transfer passes mode 3 and expects a full GroupEntity back under 1010. The group is
		// replaced with it, not just the member count.
		this.btnTransferGroup.setOnClickListener(v ->
				ActivityCompat.startActivityForResult(self(), IntentFactory.createGroupMemberActivityIntent(
						self(), GroupMemberActivity.USED_FOR_TRANSFER
						, this.groupInfoForInit.getG_id()
						, GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid())
						, null), 1010, null));
		this.btnClearHistory.setOnClickListener(v -> doClearHistory());
		this.btnSearchHistory.setOnClickListener(v ->
				ChatInfoActivity.searhHistory(self(), 1, this.groupInfoForInit.getG_id()));
	}

	/**
	 * Never used for loading here; all data comes from the intent.
	 */
	@Override
	protected DataFromServer queryData(String... params
	) {
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView) {
		// Any non-GroupEntity or null input is treated as invalid: an alert is shown and the
		// screen closes.
		if(dataToView != null && dataToView instanceof GroupEntity)
		{
			GroupEntity groupInfo = (GroupEntity) dataToView;
			this.viewGroupName.setText(groupInfo.getG_name());
			this.viewOwnerName.setText(groupInfo.getG_owner_name());
			// The displayed nickname is worked out by GroupsProvider from the stored in-group
			// nickname, so it may differ from the raw field.
			this.viewNickNameInGroup.setText(GroupsProvider.getMyNickNameInGroup(this, groupInfo.getNickname_ingroup()));
			this.msgToneChkBox.setChecked(!PreferencesToolkits.isChatMsgToneOpen(this, groupInfo.getG_id()));//注意：这里需要取反，因为逻辑要相反
			// CompoundButton only calls its listener when the checked state really changes.
			// Setting the same value while redrawing does not save it again.
			this.alwaysTopChkBox.setChecked(imc().getAlarmsProvider().isAlwaysTop(9, groupInfo.getG_id()));
			this.showNickChkBox.setChecked(PreferencesToolkits.isGroupShowNick(this, groupInfo.getG_id()));
			// A notice of only whitespace counts as empty here (the second argument is true), so
			// the placeholder text is shown.
			boolean noticeIsEmpty = CommonUtils.isStringEmpty(groupInfo.getG_notice(), true);
			this.viewNotice.setText(noticeIsEmpty?"还没有设置公告，群主可点击进行设置！":groupInfo.getG_notice());
			// The member count is shown as stored plus a unit suffix, so a count string such as
			// "12" shows as "12人".
			this.viewMembers.setText(groupInfo.getG_member_count() + "人");
			// The label depends on ownership, so after a transfer refreshDatas must run for it to
			// change.
			this.btnClickMembers.setText(this.localUserIsGroupOwner()?"管理群员":"查看群员");

		}
		else
		{
			new AlertDialog.Builder(this)
					.setTitle($$(R.string.general_error))
					.setMessage($$(R.string.general_invalid_data))
					.setPositiveButton($$(R.string.general_ok), (dialog, which) -> finish()).setCancelable(false).show();
		}

	}

	/**
	 * 根据最新的数据刷新界面。
	 */
	private void refreshDatas()
	{
		// Buttons are reset before data is drawn, because a transfer can change who the owner is.
		this.refreshButtonsVisible();
		this.refreshToView(this.groupInfoForInit);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK is checked before data is read; other result codes leave the screen unchanged.
		switch (requestCode)
		{
			case 1008:
				if (resultCode == Activity.RESULT_OK)
				{
					// The new count comes back as a String extra and is stored unchanged as the
					// member count.
					String currentGroupMemberCount = data.getStringExtra("__currentGroupMemberCount__");
					//本地群详情数据修改
					this.groupInfoForInit.setG_member_count(
							currentGroupMemberCount);
					//重刷界面
					this.refreshDatas();
				}
				break;
			case 1009:
				if (resultCode == Activity.RESULT_OK)
				{
					String currentGroupMemberCount = data.getStringExtra("__currentGroupMemberCount__");
					//本地群详情数据修改
					this.groupInfoForInit.setG_member_count(currentGroupMemberCount);
					//重刷界面
					this.refreshDatas();
				}
				break;
			case 1010:
				if (resultCode == Activity.RESULT_OK)
				{
					// The replaced group is applied only if it is not null. Otherwise the current
					// data stays as it is.
					GroupEntity updatedGe = (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
					if(updatedGe != null)
					{
						//本地群详情数据修改
						this.groupInfoForInit = updatedGe;
						//重刷界面
						this.refreshDatas();
					}
				}
				break;
			// Unknown request codes are only logged.
			default:
				Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
				break;
		}
	}

//=============================================================================================

	//--群聊内相关逻辑

	private static final int IS_CHANGE_GROUP_NAME = 0;
	/**
	 * Action codes, from IS_CHANGE_GROUP_NAME (0) to OPR_DISMISS_GROUP (4). Each is passed as the
	 * first execute argument of BaseDataEditAsyncTask, and the rest of the argument layout depends
	 * on it.
	 */
	private static final int IS_CHANGE_MY_NICKNAME_IN_GROUP = 1;
	private static final int IS_CHANGE_GROUP_NOTICE = 2;
	private static final int OPR_QUIT_GROUP = 3;
	private static final int OPR_DISMISS_GROUP = 4;

	private void doChangeGroupName(){
		// Ownership is checked in the UI before the dialog opens. The server result decides the
		// outcome in the end.
		if(! GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid()))
		{
			WidgetUtils.showToast(this, "只有群主可以修改群名称!", WidgetUtils.ToastType.WARN);
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.groupchat_groupinfo_edit_gname,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_gname_LL));
		final EditText groupNameView = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_gnameView);
		groupNameView.setText(this.groupInfoForInit.getG_name());
		
		//---------构建对话框对象并显示---
		new AlertDialog.Builder(this).setTitle("群聊名称")
		.setView(layout)
		.setPositiveButton($$(R.string.general_save), (dialog, which)
				-> { /*--点击了确定按钮时要执行的代码在此处写--*/
					// Emptiness is checked on the trimmed text, the comparison trims it too, and the
					// untrimmed text is what gets submitted. Example: entering the same name with
					// a trailing space submits nothing.
					if (!CommonUtils.isStringEmpty(groupNameView.getText().toString(), true)) {
						if (!groupInfoForInit.getG_name().equals(groupNameView.getText().toString().trim())) {
							// Arguments: code, new name, group id, user uid, then the user's
							// in-group nickname. doInBackground reads them by these positions.
							new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NAME
									, groupNameView.getText().toString()
									, groupInfoForInit.getG_id()
									, lu().getUser_uid()
									, GroupsProvider.getMyNickNameInGroupEx(this, groupInfoForInit.getG_id()));
						}
					} else {
						Toast.makeText(this, "群名称不能为空!", Toast.LENGTH_LONG).show();
					}
				})
		.setNegativeButton($$(R.string.general_cancel), null)
		.show();
	}
	
	private void doChangeMyNickname(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.groupchat_groupinfo_edit_nickname_in_group,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_nickname_in_group_LL));
		final EditText nicknameView = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView);
		nicknameView.setText(this.groupInfoForInit.getNickname_ingroup());
		
		//---------构建对话框对象并显示---
		new AlertDialog.Builder(this).setTitle("\"我\"的群昵称")
		.setView(layout)
		.setPositiveButton($$(R.string.general_save), (dialog, which)
				-> { /*--点击了确定按钮时要执行的代码在此处写--*/
					UserEntity localUserInfo = imc().getLocalUserInfo();
					// Nothing is sent when the local user is unknown or when the trimmed text matches
					// the stored nickname (a first nickname, with none stored, is sent).
					if (localUserInfo != null && !nicknameView.getText().toString().trim().equals(groupInfoForInit.getNickname_ingroup())){
						// Arguments: code, nickname, group id, user uid.
						new BaseDataEditAsyncTask().execute(IS_CHANGE_MY_NICKNAME_IN_GROUP
								, nicknameView.getText().toString()
								, groupInfoForInit.getG_id()
								, localUserInfo.getUser_uid());
					}
				})
		.setNegativeButton($$(R.string.general_cancel), null)
		.show();
	}

	private void doEditGroupNotice(){
		// Non-owners are stopped only when there is no notice. If a notice exists they can still
		// open it and read it, but the edit field is disabled.
		if(! GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid())
				&& CommonUtils.isStringEmpty(this.groupInfoForInit.getG_notice()))
		{
			WidgetUtils.showToast(this, "只有群主可以编辑群公告!", WidgetUtils.ToastType.WARN);
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.groupchat_groupinfo_edit_notice,
				(ViewGroup) findViewById(R.id.groupchat_groupinfo_edit_notice_LL));

		ViewGroup updateUserInfoLayout = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_updateUserInfo_LL);
		ImageView updateUserAvatarView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditAvatarView);
		TextView updateUserNickView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditNameView);
		TextView updateTimeView = layout.findViewById(R.id.groupchat_groupinfo_edit_notice_lastEditTimeView);
		final EditText noticeEdit = (EditText) layout.findViewById(R.id.groupchat_groupinfo_edit_noticeView);

		boolean isGroupOwner = GroupsProvider.isGroupOwner(this.groupInfoForInit.getG_owner_user_uid());
		// The last-editor row is hidden when no editor uid is recorded. Otherwise the editor's
		// avatar is taken from the local user or from the friends list.
		if(CommonUtils.isStringEmpty(this.groupInfoForInit.getG_notice_updateuid()))
		{
			updateUserInfoLayout.setVisibility(View.GONE);
		}
		else
		{
			String avatarFileName = null;
			boolean isLocalUser = imc().isLocalUser(this.groupInfoForInit.getG_notice_updateuid());
			if(isLocalUser)
			{
				UserEntity localUser = imc().getLocalUserInfo();
				if(localUser != null)
					avatarFileName = localUser.getUserAvatarFileName();

			}
			else
			{
				// An editor who is neither the local user nor a friend leaves avatarFileName null.
				// The image loader is still given the uid and a default drawable.
				UserEntity friendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(this.groupInfoForInit.getG_notice_updateuid());
				if(friendInfo != null)
					avatarFileName = friendInfo.getUserAvatarFileName();
			}
			ImageCacheLoader.loadAvatarImgWithGlide(self(), this.groupInfoForInit.getG_notice_updateuid(), avatarFileName
					, updateUserAvatarView, 25, R.drawable.default_avatar_yuan_50_3x, false, false);

			updateUserNickView.setText(this.groupInfoForInit.getG_notice_updatenick());
			updateTimeView.setText(this.groupInfoForInit.getG_notice_updatetime());
		}

		// 群公告的修改操作改成只有群主才能操作
		noticeEdit.setEnabled(isGroupOwner);
		// The text is always filled in; the field was already disabled above for non-owners.
		noticeEdit.setText(this.groupInfoForInit.getG_notice());

		//---------构建对话框对象并显示---
		// 群主可编辑保存，其他成员只能查看
		if(isGroupOwner) {
			new AlertDialog.Builder(self())
					.setTitle("群公告")
					.setView(layout)
					.setPositiveButton($$(R.string.general_save), (dialog, which)
							-> { /*--点击了确定按钮时要执行的代码在此处写--*/
								// A first notice (none stored) is saved too. Argument order
								// here is code, notice, user uid, group id, which differs from the
								// name and nickname edits.
								if (lu() != null && !noticeEdit.getText().toString().trim().equals(groupInfoForInit.getG_notice())) {
									new BaseDataEditAsyncTask().execute(IS_CHANGE_GROUP_NOTICE
											, noticeEdit.getText().toString()
											, lu().getUser_uid()
											, groupInfoForInit.getG_id());
								}
							})
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		} else {
			// Read-only view for non-owners: only a cancel button, so no path can submit.
			new AlertDialog.Builder(self())
					.setTitle("群公告")
					.setView(layout)
					.setPositiveButton(null, null)
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		}
	}

	//--------------------------------------------------------------
	//----退出群聊（群主不能退群，只能解散群）
	private void doExitGroup(){
		new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_prompt))
				.setMessage("一旦退群，与此群有关的聊天记录都会被删除，确认退群吗？")
				.setPositiveButton($$(R.string.general_ok), (dialog, which)
						->{	if(!this.localUserIsGroupOwner()) {
								// Quit sends only the action code. doInBackground builds the rest
								// itself from groupInfoForInit and the user taken when the task
								// was built.
								new BaseDataEditAsyncTask().execute(OPR_QUIT_GROUP);
							} else {
								WidgetUtils.showToast(self(), "您是本群群主，请使用\"解散本群\"!", WidgetUtils.ToastType.WARN);
							}
						})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
	}
	
	private void doDismissGroup(){
        // An owner must dismiss the group rather than quit it, and only an owner may dismiss. Both
        // checks are made again in doInBackground before anything is sent.
        if(!this.localUserIsGroupOwner())
        {
            WidgetUtils.showToast(self(), "只有群主才能解散群!", WidgetUtils.ToastType.WARN);
            return;
        }

		if(this.lu() != null)
		{
			new AlertDialog.Builder(self())
					.setTitle($$(R.string.general_prompt))
					.setMessage("一旦解散群，所有与此群有关的记录都会被删除，确认解散吗？")
					.setPositiveButton($$(R.string.general_ok), (dialog, which)
							-> new BaseDataEditAsyncTask().execute(OPR_DISMISS_GROUP
							, lu().getUser_uid()
							, GroupsProvider.getMyNickNameInGroup(self(), groupInfoForInit.getNickname_ingroup())
							, groupInfoForInit.getG_id()))
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
		}
	}

	/**
	 * 后台异步处理类。
	 * <br>
	 */
	@SuppressWarnings("rawtypes")
	protected class BaseDataEditAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
		/*** 要处理的系统动作类型 */
		private int sysActionConst = 0;
		private Object[] params = null;
		/**
		 * Captured in the constructor, when the task is created, and used by the quit request and
		 * by the notice editor record.
		 */
		private UserEntity localUser = null;
		
		public BaseDataEditAsyncTask()
		{
			super(GroupInfoActivity.this, GroupInfoActivity.this.$$(R.string.general_submitting));
			this.localUser = imc().getLocalUserInfo();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected DataFromServer doInBackground(Object... params) 
		{
			// Kept so the success handler can read the submitted text at params[1].
			this.params = params;
			this.sysActionConst = (Integer)params[0];
			if(sysActionConst == IS_CHANGE_GROUP_NAME)
			{
				return HttpRestHelper.submitGroupNameModifiyToServer(
						(String)params[1]
						, (String)params[2]
						, (String)params[3]
						, (String)params[4]);
			}
			else if(sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP)
			{
				return HttpRestHelper.submitGroupNickNameModifiyToServer(
						(String)params[1]
						, (String)params[2]
						, (String)params[3]);
			}
			else if(sysActionConst == IS_CHANGE_GROUP_NOTICE)
			{
				return HttpRestHelper.submitGroupNoticeModifiyToServer(
						(String)params[1]
						, (String)params[2]
						, (String)params[3]);
			}
			else if(sysActionConst == OPR_QUIT_GROUP)
			{
				if(!localUserIsGroupOwner())
				{
					if(this.localUser != null)
					{
						// A single row of group id, user uid and in-group nickname, describing the
						// one member who is leaving.
						ArrayList<ArrayList> d = new ArrayList<ArrayList>();
						ArrayList row = new ArrayList();
						row.add(groupInfoForInit.getG_id());
						row.add(this.localUser.getUser_uid());
						row.add(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
						d.add(row);

						return HttpRestHelper.submitDeleteOrQuitGroupToServer(
								this.localUser.getUser_uid(),
								GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()),
								groupInfoForInit.getG_id(), d);
					}
				}
			}
			else if(sysActionConst == OPR_DISMISS_GROUP)
			{
				if(localUserIsGroupOwner())
					return HttpRestHelper.submitDismissGroupToServer(
							(String)params[1]
							, (String)params[2]
							, (String)params[3]);
			}

			// Reached when the ownership check has changed since the dialog, or no local user is
			// known. It returns an unsuccessful result without contacting the server.
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			return dfs;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is read as a String code: "1" means success. For the notice and dismiss
			// actions, "2" selects the message saying the user is no longer owner. Anything else
			// gives the generic failure toast.
			boolean updateSucess = "1".equals((String)result);
			String res = updateSucess?$$(R.string.user_info_update_success):$$(R.string.general_faild);

			// 以下操作只有在修改成功时才需要进行
			if(updateSucess)
			{
				if(this.sysActionConst == IS_CHANGE_GROUP_NAME)
				{
					// The stored name is the untrimmed submitted text. A local system message
					// about the new name is added to the group chat.
					groupInfoForInit.setG_name((String)this.params[1]);
					GChatDataHelper.addSystemInfo_groupNameChangedForLocalUser(GroupInfoActivity.this, groupInfoForInit.getG_id(), groupInfoForInit.getG_name());
				}
				else if(this.sysActionConst == IS_CHANGE_MY_NICKNAME_IN_GROUP)
				{
					groupInfoForInit.setNickname_ingroup((String)this.params[1]);
				}
				else if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE)
				{
					groupInfoForInit.setG_notice((String)this.params[1]);
					// The editor fields are filled in locally with the current user, their
					// nickname and the time as yyyy-MM-dd HH:mm, so the notice dialog shows them
					// without reloading.
					groupInfoForInit.setG_notice_updateuid(this.localUser.getUser_uid());
					groupInfoForInit.setG_notice_updatenick(GroupsProvider.getMyNickNameInGroupEx(this.context, groupInfoForInit.getG_id()));
					groupInfoForInit.setG_notice_updatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				}
				else if(this.sysActionConst == OPR_DISMISS_GROUP || this.sysActionConst == OPR_QUIT_GROUP)
				{
					IMClientManager immgr = imc();
					// 从消息提醒列表中清除之
					immgr.getAlarmsProvider().removeGroupChatMessageAlarm(groupInfoForInit.getG_id());
					// Removes the group's alarm entry and its entry in the groups list; both are
					// found by group id.
					immgr.getGroupsProvider().remove(immgr.getGroupsProvider().getIndex(groupInfoForInit.getG_id()), true);
				}

				// 以下操作是在以上的任何提交成功之后都要进行的
				{
					// Runs after every successful action, including dismiss and quit, before the
					// screen closes.
					GroupsProvider gp = imc().getGroupsProvider();
					// 同步本地群详情到内存
					gp.updateGroup(groupInfoForInit);
					// 刷新群详情界面及按钮状态
					refreshDatas();
				}

				if(sysActionConst == OPR_DISMISS_GROUP)
				{
					res = "此群已被您成功解散！";
					// 2001 (dismissed) and 2002 (quit) are returned to the caller so it can tell
					// which way the group was left.
					GroupInfoActivity.this.setResult(ActivityResultCode.RESULT_CODE_FOR_DISMISS_GROUP);
					activityFinish();
				}
				else if(sysActionConst == OPR_QUIT_GROUP)
				{
					res = "您已退出此群！";
					GroupInfoActivity.this.setResult(ActivityResultCode.RESULT_CODE_FOR_QUIT_GROUP);
					activityFinish();
				}
				// 群公告修改成功后询问是否通知群成员
				else if(sysActionConst == IS_CHANGE_GROUP_NOTICE)
				{
					String fullNoticeContent = (String)this.params[1];
					// Setting res to null hides the success toast, because the notify dialog takes
					// its place. A blank notice still shows the toast and asks nothing.
					if(!CommonUtils.isStringEmpty(fullNoticeContent, true))
					{
						res = null;
						new AlertDialog.Builder(GroupInfoActivity.this).setTitle("通知确认")
								.setMessage("该公告已修改成功，是否通知全部群成员？")
								.setPositiveButton("通知", (dialog1, which)
										-> { /*--点击了确定按钮时要执行的代码在此处写--*/
											// The notice is cut with truncString(..., 450) and put
											// after the @all and notice headers.
											String noticeUpdateMsg = "@所有人\n" +
													"【群公告】" +
													CommonUtils.truncString(fullNoticeContent
															, 450);
											// The screen finishes only from the send callback, so
											// declining the notify dialog leaves it open.
											MessageHelper.sendPlainTextMessageAsync(GroupInfoActivity.this, 2
													, groupInfoForInit.getG_id()
													, null, noticeUpdateMsg, null
													, Collections.singletonList("0")
													, (observable, data) -> activityFinish());
										})
								.setNegativeButton($$(R.string.general_no), null).show();
					}
				}
			}
			// 修改失败时的原因提示
			else
			{
				if(this.sysActionConst == IS_CHANGE_GROUP_NOTICE)
				{
					if("2".equals((String)result))
					{
						res = "您已不是群主，本次修改失败！";
					}
				}
				else if(this.sysActionConst == OPR_DISMISS_GROUP)
				{
					if("2".equals((String)result))
					{
						res = "您已不是群主，本次解散群失败！";
					}
				}
			}
			
			// Null only in the notice case where the notify dialog was shown instead of a toast.
			if(res != null)
            {
                WidgetUtils.showToast(GroupInfoActivity.this, res
                        , updateSucess?WidgetUtils.ToastType.OK:WidgetUtils.ToastType.WARN);
            }
		}

		/**
		 * Finishes the outer activity, not the task.
		 */
		private void activityFinish()
		{
			GroupInfoActivity.this.finish();
		}
	}
}
