/*
 * Lets the user pick a chat target from one of four sources (recent chats, friends, groups or
 * members of one group) and returns the choice to the caller. initDataFromIntent reads a bitmask
 * of allowed sources, optional per-source filters, an extra object and a group id. initViews then
 * builds the screen and loads the first allowed source. queryData turns that source's cached data,
 * or for group members a server reply, into TargetEntity rows, which refreshToView hands to the
 * adapter. Row clicks flip each entity's selected flag, and the OK button returns the first
 * selected row together with the extra object.
 */
package com.selsatec.chat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.network.http.async.QueryGroupInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 此界面特别支持选择“最近聊天人，好友列表，群聊”及“群成员”等作为“聊天目标”用途。 */
public class TargetChooseActivity extends DataLoadableActivity {
	private static final String TAG = TargetChooseActivity.class
			.getSimpleName();

	private RadioButton latestChattingRadio;
	private RadioButton friendRadio;
	private RadioButton groupRadio;
	private RadioButton groupMemberRadio;

	private RecyclerView groupListView;
	private RecyclerViewLinearAdapter groupListAdapter;

	private ViewGroup addGroupLL = null;
    private Button btnOK = null;

	/**
	 * Rows currently shown. The adapter takes it as its starting list through createListData, and
	 * refreshToView replaces it on every load.
	 */
	private ArrayList<TargetEntity> staticListData = new ArrayList<>();

	/**
	 * Bitmask of allowed sources read from the intent: 1 recent chats, 2 friends, 4 groups, 8
	 * group members. An exact single bit hides the radio buttons.
	 */
	private int supportedTargetSource = -1;
	/**
	 * Optional per-source filters. A null filter means queryData keeps every item of that source.
	 */
	private TargetSourceFilter4LatestChatting targetSourceFilter4LatestChatting = null;
	private TargetSourceFilter4Friend targetSourceFilter4Friend = null;
	private TargetSourceFilter4Group targetSourceFilter4Group = null;
	private TargetSourceFilter4GroupMember targetSourceFilter4GroupMembers = null;
	/**
	 * Caller-supplied object that the OK button puts back into the result intent as "extra_obj".
	 */
	private Serializable extraObjFromItent = null;
    private String gidFromItent = null;

	private boolean supportedLatestChattingTargetSource = false;
	private boolean supportedFriendTargetSource = false;
	private boolean supportedGroupTargetSource = false;
	private boolean supportedGroupMembersTargetSource = false;
    /**
     * Every branch in initViews sets both flags to true. showCheckBox controls each row's check
     * box, and singleSelection makes a row click clear all other rows.
     */
    private boolean showCheckBox = true;
    private boolean singleSelection = false;
	private ViewGroup radioButtonsContainer;

	@Override
	protected void initDataFromIntent() {
		// 解析最原始的intent
		ArrayList<Object> intentDatas = IntentFactory
				.parseTargetChooseActivityIntent(getIntent());
		// Index positions 0 to 6 follow the list built by
		// IntentFactory.parseTargetChooseActivityIntent. Index 0 must hold a non-null Integer, or
		// the unboxing cast throws.
		this.supportedTargetSource = (Integer) intentDatas.get(0);
		// Each source is enabled by its own bit. For example, a mask of 6 (0x2|0x4) allows friends
		// and groups but not recent chats or group members.
		this.supportedLatestChattingTargetSource = ((supportedTargetSource & 0x1 ) == 0x1);
		this.supportedFriendTargetSource = ((supportedTargetSource & 0x2 ) == 0x2);
		this.supportedGroupTargetSource = ((supportedTargetSource & 0x4 ) == 0x4);
		this.supportedGroupMembersTargetSource = ((supportedTargetSource & 0x8 ) == 0x8);

		Object targetSourceFilter4LatestChatting = intentDatas.get(1);
		Object targetSourceFilter4Friend = intentDatas.get(2);
		Object targetSourceFilter4Group = intentDatas.get(3);
		Object targetSourceFilter4GroupMembers = intentDatas.get(4);
		Object extraObj = intentDatas.get(5);
        Object gid = intentDatas.get(6);

		// Null entries leave the matching field null, which means no filtering. Non-null entries
		// must be of the matching filter type, or the cast throws.
		if(targetSourceFilter4LatestChatting != null)
			this.targetSourceFilter4LatestChatting = (TargetSourceFilter4LatestChatting)targetSourceFilter4LatestChatting;
		if(targetSourceFilter4Friend != null)
			this.targetSourceFilter4Friend = (TargetSourceFilter4Friend)targetSourceFilter4Friend;
		if(targetSourceFilter4Group != null)
			this.targetSourceFilter4Group = (TargetSourceFilter4Group)targetSourceFilter4Group;
		if(targetSourceFilter4GroupMembers != null)
			this.targetSourceFilter4GroupMembers = (TargetSourceFilter4GroupMember)targetSourceFilter4GroupMembers;
		if(extraObj != null) {
			this.extraObjFromItent = (Serializable)extraObj;
		}
        if(gid != null) {
            this.gidFromItent = (String)gid;
        }
	}

	@Override
	protected void onResume() {
		// Rebinds every row when the screen returns to the front. Binding looks up friend info
		// from the friends cache, so names and avatars are re-read.
		super.onResume();

		// 直接刷新UI界面
		this.groupListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) {
		//## 4.1 定制本Activity
		this.customeTitleBarResId = R.id.target_choose_list_view_titleBar;
		setContentView(R.layout.target_choose_list);
		this.radioButtonsContainer = (ViewGroup)findViewById(R.id.target_choose_list_view_radioButonsContainer);
		this.latestChattingRadio = (RadioButton)findViewById(R.id.target_choose_list_view_latestChattingRb);
		this.friendRadio = (RadioButton)findViewById(R.id.target_choose_list_view_friendsRb);
		this.groupRadio = (RadioButton)findViewById(R.id.target_choose_list_view_groupsRb);
		this.groupMemberRadio = (RadioButton)findViewById(R.id.target_choose_list_view_groupMemberRb);

		this.addGroupLL = (ViewGroup)findViewById(R.id.target_choose_list_view_addGroupLL);
		// The OK button is the title bar's right-hand button. It starts disabled and only enables
		// once a row is selected.
		this.btnOK = getCustomeTitleBar().getRightGeneralButton();
		GroupMemberActivity.setTextButtonStyleForTitle(this, this.btnOK);
		_setOkButtonEnable(false);

		this.groupListView = (RecyclerView)findViewById(R.id.target_choose_list_listView);
		// The adapter must exist before loadData runs below, since refreshToView and onResume both
		// use groupListAdapter.
		_initRecyclerView();

		// If none of bits 1, 2, 4 or 8 is set (for example a mask of -1 or 16), a prompt is shown
		// and finish is called once the user confirms it.
		if(!this.supportedLatestChattingTargetSource
			&& !this.supportedFriendTargetSource
			&& !this.supportedGroupTargetSource
			&& !this.supportedGroupMembersTargetSource) {
			new AlertDialog.Builder(TargetChooseActivity.this)
					.setTitle($$(R.string.general_prompt))
					.setMessage(i18n(R.string.target_choose_activity_no_surpported_source_type, this.supportedTargetSource))
					.setCancelable(false)
					.setPositiveButton($$(R.string.general_ok), (dialog, which) -> finish())
					.show();
		}

		// 根据界面要求决定是否多选和单选时是否显示CheckBox
		if(this.supportedTargetSource == 1) {
			setTitle(i18n(R.string.target_choose_activity_selecte_some
					, this.latestChattingRadio.getText()));
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
			this.singleSelection = true;

			this.radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.supportedTargetSource == 2) {
			setTitle(i18n(R.string.target_choose_activity_selecte_some
					, this.friendRadio.getText()));;
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
			this.singleSelection = true;

			this.radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.supportedTargetSource == 4) {
			setTitle(i18n(R.string.target_choose_activity_selecte_some
					, this.groupRadio.getText()));;
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
			this.singleSelection = true;

			this.radioButtonsContainer.setVisibility(View.GONE);
		}
		else if(this.supportedTargetSource == 8) {
			setTitle(i18n(R.string.target_choose_activity_selecte_some
					, this.groupMemberRadio.getText()));;
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
			this.singleSelection = true;

			this.radioButtonsContainer.setVisibility(View.GONE);
		}
		else {
			setTitle($$(R.string.target_choose_activity_selecte_target));
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
			this.singleSelection = true;

			this.radioButtonsContainer.setVisibility(View.VISIBLE);
		}

    	// 界面控件初始化完成时，加载列表数据
    	setLoadDataOnCreate(false);
		if(this.supportedLatestChattingTargetSource) {
			this.latestChattingRadio.setChecked(true);

			loadData(String.valueOf(1));
		}
		else if(this.supportedFriendTargetSource) {
			this.friendRadio.setChecked(true);

			loadData(String.valueOf(2));
		}
		else if(this.supportedGroupTargetSource) {
			this.groupRadio.setChecked(true);

			loadData(String.valueOf(4));
		}
		else if(this.supportedGroupMembersTargetSource) {
			this.groupMemberRadio.setChecked(true);

			loadData(String.valueOf(8));
		}
	}

	/** 初始化RecyclerView */
	private void _initRecyclerView() {
		// 让RecyclerView具备固定大小的功能（布局参数width＝match_parent, height=wrap_content;即在xml内设置）
		this.groupListView.setHasFixedSize(true);

		// 分隔线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this
				, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));
		this.groupListView.addItemDecoration(dividerItemDecoration);

		// 线性布局管理器
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.groupListView.setLayoutManager(layoutManager);

		// 初始化适配器
		this.groupListAdapter = new RecyclerViewLinearAdapter(this, null);
		this.groupListView.setAdapter(this.groupListAdapter);
		this.groupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initListeners() {
		// Each radio loads its own source when it becomes checked. The source code is passed as a
		// string and parsed back in queryData. Only the group-member radio passes true as the
		// first argument.
		this.latestChattingRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				loadData(false, String.valueOf(1));
			}
		});
		this.friendRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				loadData(false, String.valueOf(2));
			}
		});
		this.groupRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				loadData(false, String.valueOf(4));
			}
		});
		this.groupMemberRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked) {
				loadData(true, String.valueOf(8));
			}
		});

		// Returns the first selected row as "selected_user" with RESULT_OK and closes. With
		// nothing selected, a prompt is shown and the screen stays open.
		this.btnOK.setOnClickListener((v) -> {
			TargetEntity ue = getSingleSelectedUser();
			if(ue != null) {
				Log.i(TAG, "【目标选择】选择完成，id=" + ue.getTargetId()
						+ ", name=" + ue.getTargetName());
				Intent intent = new Intent();
				intent.putExtra("selected_user", ue);
				intent.putExtra("extra_obj", this.extraObjFromItent);

				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				WidgetUtils.showWithDialog(self(), $$(R.string.general_prompt)
						, $$(R.string.target_choose_activity_selecte_target_empty));
			}
		});
	}

	/**
	 * 从列表中查找出用于单选模式下被选中的目标对象。
	 * 由于Android的listview实现机制问题，这些用户未必全部在
	 * 当前屏幕上，所以本方法进行了专门的处理。
	 *
	 * @return null表示没有任何被选中的用户，否则返回的就是被选中的用户对象
	 */
	private TargetEntity getSingleSelectedUser() {
		// Scans the adapter's whole data list in order and returns the first selected entity. Any
		// later selected entities are ignored.
		TargetEntity retGme = null;

		for(TargetEntity gme : this.groupListAdapter.getListData()) {
			if(gme.isSelected()) {
				retGme = gme;
				break;
			}
		}
		return retGme;
	}

	/**
	 * Collects every selected entity in list order. Returns an empty list when none is selected.
	 */
	private ArrayList<TargetEntity> getSelectedItems() {
		ArrayList<TargetEntity> items = new ArrayList<TargetEntity>();
		for(TargetEntity gme : this.groupListAdapter.getListData()) {
			if(gme.isSelected()) {
				items.add(gme);
			}
		}
		return items;
	}

	/**
	 * 获取本界面上被选中的目标对象数量。
	 * 由于Android的listview实现机制问题，这些用户未必全部在
	 * 当前屏幕上，所以本方法进行了专门的处理。
	 *
	 * @return 被选中的目标对象数量
	 */
	public int getSelectedCount() {
		// dataSetChanged passes this count to setOkButtonForSelected to decide whether OK is
		// enabled.
		int cnt = 0;
		for(TargetEntity gme : this.groupListAdapter.getListData()) {
			if(gme.isSelected()) {
				cnt++;
			}
		}
		return cnt;
	}

	private void _resetOkButton() {
		// Disables the button and restores the plain OK text, dropping any "(n)" count suffix.
		GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, false);
		this.btnOK.setText($$(R.string.general_ok));
	}

	private void _setOkButtonEnable(boolean enabled) {
		// The disable path goes through _resetOkButton, so the text is reset along with the
		// enabled state.
		if(enabled) {
			GroupMemberActivity.setTextButtonEnableForTitle(this, this.btnOK, true);
		} else {
			_resetOkButton();
		}
	}

	private void setOkButtonForSelected(int selectedCount) {
		// With 3 rows selected in multi-selection mode the label becomes the OK text plus "(3)".
		// In single-selection mode the label stays plain. A count of 0 disables the button.
		if(selectedCount > 0){
			_setOkButtonEnable(true);
			if(!this.singleSelection)
				this.btnOK.setText($$(R.string.general_ok) + "(" + selectedCount + ")");
			else
				this.btnOK.setText($$(R.string.general_ok));
		} else {
			_setOkButtonEnable(false);
		}
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// Start time, used only for the duration log at the end.
		long t = System.currentTimeMillis();

		// params[0] is the source code passed by loadData. If getIntValue yields -1, loading is
		// skipped and an empty DataFromServer without a success flag is returned.
		int targetSource = CommonUtils.getIntValue(params[0], -1);

		DataFromServer dfs = new DataFromServer();
		if(targetSource != -1) {
			ArrayList<TargetEntity> memberList = new ArrayList<>();
			// Sources 1, 2 and 4 read local caches and always report success. A null or empty
			// cache yields an empty list.
			if(targetSource == 1) {
				ArrayListObservable<AlarmDto> alarmDatas = imc().getAlarmsProvider().getAlarmsData();

				if(alarmDatas != null && alarmDatas.getDataList().size() > 0) {
					for (AlarmDto ad : alarmDatas.getDataList()) {
						// 如果指定了过滤器，看看当前数据是否能通过过滤器，否则将被丢弃
						if(this.targetSourceFilter4LatestChatting != null
								&& !this.targetSourceFilter4LatestChatting.allow(ad)) {
							continue;
						}

						// A null alarm yields null here and is skipped, so only non-null rows
						// reach the list.
						TargetEntity m = constructFromLatestChatting(ad);
						if(m != null)
							memberList.add(m);
					}
				}

				dfs.setReturnValue(memberList);
				dfs.setSuccess(true);
			}
			else if(targetSource == 2) {
				ArrayListObservable<UserEntity> myRoster = imc().getFriendsListProvider().getFriendsData();

				if(myRoster != null && myRoster.getDataList().size() > 0) {
					for (UserEntity ree : myRoster.getDataList()) {
						// 如果指定了过滤器，看看当前数据是否能通过过滤器，否则将被丢弃
						if(this.targetSourceFilter4Friend != null
								&& !this.targetSourceFilter4Friend.allow(ree)) {
							continue;
						}

						TargetEntity m = constructFromRosterElement(ree);
						if(m != null)
							memberList.add(m);
					}
				}

				dfs.setReturnValue(memberList);
				dfs.setSuccess(true);
			}
			else if(targetSource == 4) {
				ArrayListObservable<GroupEntity> groupsData = imc().getGroupsProvider().getGroupsData();

				if(groupsData != null && groupsData.getDataList().size() > 0) {
					for (GroupEntity ge : groupsData.getDataList()) {
						// 如果指定了过滤器，看看当前数据是否能通过过滤器，否则将被丢弃
						if(this.targetSourceFilter4Group != null
								&& !this.targetSourceFilter4Group.allow(ge)) {
							continue;
						}

						TargetEntity m = constructFromGroupEntity(ge);
						if(m != null)
							memberList.add(m);
					}
				}

				dfs.setReturnValue(memberList);
				dfs.setSuccess(true);
			}
			else if(targetSource == 8) {
				// Group members come from the server, queried by gidFromItent. If the call fails,
				// its DataFromServer is returned as is.
				dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidFromItent);

				if(dfs.isSuccess()) {
					//## 解析服务器返回的数据
					ArrayList<GroupMemberEntity> members = HttpRestHelper.parseGetGroupMembersListFromServer((String)dfs.getReturnValue());
					if(members != null && members.size() > 0) {
						for (GroupMemberEntity ge : members) {
							// 如果指定了过滤器，看看当前数据是否能通过过滤器，否则将被丢弃
							if(this.targetSourceFilter4GroupMembers != null
									&& !this.targetSourceFilter4GroupMembers.allow(ge)) {
								continue;
							}

							TargetEntity m = constructFromGroupMember(ge);
							if(m != null)
								memberList.add(m);
						}
					}

					// 只有群主才能@全体成员
					if(GroupsProvider.isThisGroupOwner(this.gidFromItent))
						memberList.add(0, this.constructAtAll());
					dfs.setReturnValue(memberList);
				}
			}
		}

		Log.i(TAG, "数据加载完成，本次耗时：" + (System.currentTimeMillis() - t) + "毫秒。");

		return dfs;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void refreshToView(Object dataToView) {
		// Null data clears the list to an empty one, so getListData is never null afterwards.
		if(dataToView == null) {
			this.staticListData = new ArrayList<TargetEntity>();
		} else {
			this.staticListData = (ArrayList<TargetEntity>) dataToView;
		}

		// The adapter's list is replaced with the same object held in staticListData, so both
		// refer to one list.
		this.groupListAdapter.setListData(this.staticListData);
		this.groupListAdapter.notifyDataSetChanged();
	}

	private TargetEntity constructFromLatestChatting(AlarmDto ad) {
		if (ad != null) {
			// Alarm types 4, 8 and 9 map to chat types 0, 1 and 2. Any other alarm type leaves -1,
			// and the row is still added.
			int targetChatType = -1;
			switch (ad.getAlarmType()) {
				case 4:
					targetChatType = 0;
					break;
				case 8:
					targetChatType = 1;
					break;
				case 9:
					targetChatType = 2;
					break;
				default:
					break;
			}

			TargetEntity m = new TargetEntity();
			m.setTargetChatType(targetChatType);
			m.setTargetId(ad.getDataId());
			m.setTargetName(ad.getTitle());
			m.setTargetOtherInfo(ad.getAlarmContent());
			m.setUserAvatarFileName(ad.getExtraString1());// 头像文件名 存放在extra1中
			m.setSelected(false);

			return m;
		}
		return null;
	}

	private TargetEntity constructFromRosterElement(UserEntity ree) {
		if (ree != null) {
			TargetEntity m = new TargetEntity();
			// Friend rows are always chat type 0, and the secondary line is "ID：" followed by the
			// uid.
			m.setTargetChatType(0);
			m.setTargetId(ree.getUser_uid());
			m.setTargetName(ree.getNickname());
			m.setTargetOtherInfo("ID：" + ree.getUser_uid());
			m.setUserAvatarFileName(ree.getUserAvatarFileName());
			m.setSelected(false);

			return m;
		}
		return null;
	}

	private TargetEntity constructFromGroupEntity(GroupEntity ge) {
		if (ge != null) {
			TargetEntity m = new TargetEntity();
			// Group rows are chat type 2 and get no avatar file name. Binding loads the group
			// image by group id instead.
			m.setTargetChatType(2);
			m.setTargetId(ge.getG_id());
			m.setTargetName(ge.getG_name());
			m.setTargetOtherInfo(i18n(R.string.target_choose_activity_group_create_time, ge.getCreate_time()));
			m.setSelected(false);

			return m;
		}
		return null;
	}

	private TargetEntity constructFromGroupMember(GroupMemberEntity ge) {
		if (ge != null) {
			int targetChatType;
			// 对方是好友与不是好友（客人）时的聊天类型不同
			if(imc().getFriendsListProvider().isUserInRoster2(ge.getUser_uid())) {
				targetChatType = 0;
			} else {
				targetChatType = 1;// 客人（既不是好友又不是自己）
			}

			TargetEntity m = new TargetEntity();
			m.setTargetChatType(targetChatType);
			m.setTargetId(ge.getUser_uid());
			// The displayed name is chosen by GroupsProvider.getNickNameInGroup from the member's
			// nickname and in-group nickname.
			m.setTargetName(GroupsProvider.getNickNameInGroup(ge.getNickname(), ge.getNickname_ingroup()));
			m.setTargetOtherInfo("ID：" + ge.getUser_uid());
			m.setUserAvatarFileName(ge.getUserAvatarFileName());
			m.setSelected(false);

			return m;
		}
		return null;
	}

	/** 创建“@全体成员”选项所需的数据对象 */
	private TargetEntity constructAtAll() {
        // Chat type 991 marks this row. onBindViewHolder gives it a fixed icon and red info text,
        // and no avatar click handler. Its target id is "0".
        int targetChatType = 991;

		TargetEntity m = new TargetEntity();
		m.setTargetChatType(targetChatType);
		m.setTargetId("0");
		m.setTargetName($$(R.string.target_choose_activity_at_all));
		m.setTargetOtherInfo($$(R.string.target_choose_activity_group_owner_permision));
		m.setSelected(false);

        return m;
	}


	/** 自定义数据适配器：用于显示一个人 */
	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<TargetEntity> {
        /**
         * One listener of each kind is shared by all rows. Each row's click lambda sets that row's
         * data on the listener right before calling onClick, so the listener always acts on the
         * clicked row.
         */
        private RecyclerViewLinearAdapter.ContentOnClickListener contentOnClickListener = new RecyclerViewLinearAdapter.ContentOnClickListener();
        private RecyclerViewLinearAdapter.HeadIconOnClickListener headIconOnClickListener = new RecyclerViewLinearAdapter.HeadIconOnClickListener();

		public RecyclerViewLinearAdapter(Activity context, OnItemClickListener onItemClickListener){
			super(context, R.layout.target_choose_list_item, onItemClickListener);
		}

		@Override
		protected List<TargetEntity> createListData() {
			// The starting list is the activity's staticListData.
			return TargetChooseActivity.this.staticListData;
		}

		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerViewLinearAdapter.LinearViewHolder(layoutInflater.inflate(this.itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			LinearViewHolder holder = (LinearViewHolder) viewHolder;
			// listData真正保存了数据列表，其中一个元素代表一行数据
			TargetEntity rowData = listData.get(position);
			if(showCheckBox) {
				holder.cbSelect.setVisibility(View.VISIBLE);
			} else {
				holder.cbSelect.setVisibility(View.GONE);
			}

			//## 给界面控件加载和初始化
			holder.viewName.setText(rowData.getTargetName());
			holder.viewId.setText(rowData.getTargetOtherInfo());
			// Reused holders keep old state, so the check box is set from the entity's selected
			// flag on every bind.
			holder.cbSelect.setChecked(rowData.isSelected());

			// "最近聊天"模式下，内容中的表情需转换后显示
            if(latestChattingRadio.isChecked()) {
				// Non-blank info text is replaced by a span with emoticons drawn at 50x50. Empty
				// or blank text keeps the plain text set above.
				if(!CommonUtils.isStringEmpty(rowData.getTargetOtherInfo(), true)) {
					SpannableString ss = EmojiUtil.replaceEmoticons(self()
							, rowData.getTargetOtherInfo(), 50, 50, 0);
					holder.viewId.setText(ss);
				}
            }

			//先清除之前加载所用的资源，防止引用丢失出现OOM
			Glide.with((Context) this.context).clear(holder.viewAvatar);
			// Recent-chat mode shows the round mask, uses a corner radius of 7 instead of 25, and
			// uses a different default avatar.
			boolean isLatestChattingChecked = TargetChooseActivity.this.latestChattingRadio.isChecked();
			holder.viewRoundmask.setVisibility(isLatestChattingChecked ? View.VISIBLE:View.GONE);
			if(rowData.getTargetChatType() != 991) {
				holder.viewId.setTextColor(TargetChooseActivity.this.getResources().getColor(R.color.gray_dark_for_text));
				if(rowData.getTargetChatType() == 1) {
					int defaultAvatarResId = isLatestChattingChecked? R.drawable.default_avatar_for_contact_40dp_21pxround
							:R.drawable.default_avatar_yuan_50_3x;
					holder.viewAvatar.setImageResource(defaultAvatarResId);// 防止重用出问题
					// Type 1 rows load the avatar by target id and stored file name, passing true
					// for the argument that the type 0 path computes as dontDiskCache.
					if(rowData.getTargetId() != null) {
						int roundPX = isLatestChattingChecked? 7:25;
						ImageCacheLoader.loadAvatarImgWithGlide(getContext(), rowData.getTargetId(), rowData.getUserAvatarFileName()
								, holder.viewAvatar, roundPX, defaultAvatarResId, true, false);
					}
                }
				else if(rowData.getTargetChatType() == 0) {

					int defaultAvatarResId = isLatestChattingChecked? R.drawable.default_avatar_for_contact_40dp_21pxround
							:R.drawable.default_avatar_yuan_50_3x;
					holder.viewAvatar.setImageResource(defaultAvatarResId);// 防止重用出问题

					// Type 0 rows re-read the friend from the friends cache to get the current
					// avatar file name and remark name. If the uid is not found, the file name
					// stays null and disk caching is skipped.
					String friendUid = rowData.getTargetId();
					String fileNameForUserAvatar = null;
					if (friendUid != null) {
						// 对方是好友，用其"显示名(用好友对自己的备注名，如果不设置则是真实昵称)"
						UserEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(friendUid);
						if (friendRee != null) {
							fileNameForUserAvatar = friendRee.getUserAvatarFileName();
							// 如果不是群成员选择的话刷新nickNameWithRemark，群成员的要显示群昵称
                            if(!groupMemberRadio.isChecked())
                                holder.viewName.setText(friendRee.getNickNameWithRemark());
						}

						boolean dontDiskCache = false;
						if(CommonUtils.isStringEmpty(fileNameForUserAvatar, true)) {
							// 文件名为空时不需要缓存，因为缓存是服务器端文件名相关的
							dontDiskCache = true;
						}
						// 显示头像了
						int roundPX = isLatestChattingChecked? 7:25;
						ImageCacheLoader.loadAvatarImgWithGlide(getContext(), friendUid, fileNameForUserAvatar
								, holder.viewAvatar, roundPX, defaultAvatarResId, dontDiskCache, false);
					}
                }
                else if(rowData.getTargetChatType() == 2) {
                    //　判断是世界聊天室吗？
					boolean isWordChat = GroupEntity.isWorldChat(rowData.getTargetId());
					// 真的是世界聊天室时显示的头像与普通群不同，这里直接区分
					int groupDefaultAvatarResId = isWordChat ? R.drawable.main_alarms_bbschat_message_icon
							: R.drawable.groupchat_groups_icon_default_r21px;

					holder.viewAvatar.setImageResource(groupDefaultAvatarResId); // 防止重用出问题
					if(rowData.getTargetId() != null && !isWordChat) {
	                    // 显示头像了
		        		ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext()), rowData.getTargetId()
								, holder.viewAvatar, 7, false, R.drawable.groupchat_groups_icon_default_r21px);
	                }
                }
                else {
					// Any other type gets the default avatar, so a recycled row shows no stale one.
					holder.viewAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
				}

				// Tapping the avatar of any row except the @all row opens that target's info
				// screen.
				holder.viewAvatar.setOnClickListener((view) -> {
					TargetChooseActivity.RecyclerViewLinearAdapter.this.headIconOnClickListener.setContentData(rowData);
					TargetChooseActivity.RecyclerViewLinearAdapter.this.headIconOnClickListener.onClick(view);
				});
			} else {
				holder.viewId.setTextColor(TargetChooseActivity.this.getResources().getColor(R.color.common_list_light_red_for_text));
				// @全体成员显示特定图标，而不是下载什么服务器端的头像文件
				holder.viewAvatar.setImageResource(R.drawable.contact_list_header_my_groups_ico_45dp_y);
				holder.viewAvatar.setOnClickListener(null);
			}

			// Tapping the row body changes its selection through the shared
			// ContentOnClickListener.
			holder.layoutOfGotochat.setOnClickListener((view) -> {
				TargetChooseActivity.RecyclerViewLinearAdapter.this.contentOnClickListener.setContentData(rowData);
				TargetChooseActivity.RecyclerViewLinearAdapter.this.contentOnClickListener.onClick(view);
			});
		}

		@Override
		protected void dataSetChanged() {
            // An empty list hides the RecyclerView and shows addGroupLL instead.
            if(getItemCount() > 0){
                TargetChooseActivity.this.addGroupLL.setVisibility(View.GONE);
                TargetChooseActivity.this.groupListView.setVisibility(View.VISIBLE);
            } else {
                TargetChooseActivity.this.addGroupLL.setVisibility(View.VISIBLE);
                TargetChooseActivity.this.groupListView.setVisibility(View.GONE);
            }
            // Keeps the OK button state and count label in step with the current selection after
            // every data change.
            TargetChooseActivity.this.setOkButtonForSelected(TargetChooseActivity.this.getSelectedCount());
        }

        private void deSelectedAll() {
			// Clears the flag on every entity in the data list, not only the rows on screen.
			Iterator iterator = this.getListData().iterator();
			while (iterator.hasNext()) {
				TargetEntity entity = (TargetEntity) iterator.next();
				entity.setSelected(false);
			}
        }

		class LinearViewHolder extends RecyclerView.ViewHolder {
			private ViewGroup layoutOfGotochat = null;
			private TextView viewName = null;
			private TextView viewId = null;
			private CheckBox cbSelect = null;
			private ImageView viewAvatar = null;
			private ImageView viewRoundmask = null;

			public LinearViewHolder(View itemView) {
				super(itemView);
				layoutOfGotochat = (ViewGroup)itemView.findViewById(R.id.target_choose_list_item_contentLL);
				viewName = (TextView)itemView.findViewById(R.id.target_choose_list_item_nameView);
				viewId = (TextView)itemView.findViewById(R.id.target_choose_list_item_idView);
				cbSelect = (CheckBox)itemView.findViewById(R.id.target_choose_list_item_selectCb);
				viewAvatar = (ImageView)itemView.findViewById(R.id.target_choose_list_item_imageView);
				viewRoundmask = (ImageView)itemView.findViewById(R.id.target_choose_list_item_roudmaskView);
			}
		}

		/** 列表项头像被用户点击事件处理侦听器类 */
		private class HeadIconOnClickListener implements View.OnClickListener {
			private TargetEntity contentData = null;
			/** 当前行相关的数据 */
			public void setContentData(TargetEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v) {
				// Rows without an id do nothing. Type 2 opens group info, and every other type
				// opens user info.
				if (this.contentData != null) {
	                if(this.contentData.getTargetId() != null) {
						if(this.contentData.getTargetChatType() == 2) {
							QueryGroupInfo.gotoWatchGroupInfo(TargetChooseActivity.this.self(), this.contentData.getTargetId(), null);
						} else {
							QueryFriendInfo.gotoWatchUserInfo(TargetChooseActivity.this.self(), this.contentData.getTargetId(), null);
						}
	                }
				}
			}
		}

		/** 列表项被用户选中事件处理侦听器类 */
		private class ContentOnClickListener implements View.OnClickListener {
			private TargetEntity contentData = null;
			/** 当前行相关的数据 */
			public void setContentData(TargetEntity contentData) {
				this.contentData = contentData;
			}

	        @Override
	        public void onClick(View v) {
	            if (this.contentData != null) {
	                // 选择item就设为selected
	                if (!TargetChooseActivity.this.singleSelection) {
	                    this.contentData.setSelected(!this.contentData.isSelected());
	                } else {
	                    // 只能单选的话选择了一个就要取消上一个选择
	                    RecyclerViewLinearAdapter.this.deSelectedAll();
	                    this.contentData.setSelected(true);
	                }
	                // Rebinds all rows so every check box matches its entity's flag, which also
	                // refreshes the OK button through dataSetChanged.
	                RecyclerViewLinearAdapter.this.notifyDataSetChanged();
	            }
	        }
		}
	}
}
