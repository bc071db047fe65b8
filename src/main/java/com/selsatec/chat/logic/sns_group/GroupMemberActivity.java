/*
 * Shows a selectable list of group members or friends and submits one of four group actions,
 * chosen by the mode passed in the intent. The actions are creating a group from friends, viewing
 * members or (as owner) removing them, inviting friends not yet in the group, and handing
 * ownership to one member. initDataFromIntent reads the mode, group id, owner flag and a
 * preselected uid, and initViews then fixes the title, the OK button and the checkbox and
 * single-selection flags. queryData loads rows and refreshToView shapes them into staticListData,
 * the list the adapter shares. Taps flip each entity's selected flag, and every adapter refresh
 * recounts the selection to relabel and enable the OK button. The OK button starts a background
 * task whose result updates the cached group, adds local system messages and sets the activity
 * result before finishing.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.QueryFriendInfo;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.GroupMemberEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 群成员列表界面.
 */
public class GroupMemberActivity extends DataLoadableActivity
{
	private static final String TAG = GroupMemberActivity.class.getSimpleName();

	/** 建群 */
	public final static int USED_FOR_CREATE_GROUP = 0;
	/** 查看或管理群成员(当为普通群成员时为查看，为群主时为管理界面) */
	public final static int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;
	/** 群成员邀请 */
	public final static int USED_FOR_INVITE_MEMBERS = 2;
	/** 群成员转让群主 */
	public final static int USED_FOR_TRANSFER = 3;

	/**
	 * Placeholder layout shown instead of the list whenever the list is empty.
	 */
	private ViewGroup addGroupLL = null;
	private ListView groupListView;
	private GroupMemberListAdapter groupListAdapter;
	private Button btnOK = null;

	/**
	 * Backing list shared with the adapter through createListData; refreshToView replaces it per
	 * mode, and each entity's selected flag is the only record of what the user picked.
	 */
	private ArrayList<GroupMemberEntity> staticListData = null;

	// 本Activity打开时所"必须要携带"的值
	/** 本Activity的用处 */
	private int usedForForInit = -1;
	/**
	 * Group the screen works on; in create mode it is also stamped onto every row built from the
	 * roster.
	 */
	private String gidForInit = null;
	/**
	 * Set to false after a successful ownership transfer.
	 */
	private boolean isGroupOwnerForInit = false;
	/**
	 * In create mode, the friend with this uid starts selected and locked.
	 */
	private String defaultSelectedUidForInit = null;

	/** 页面是否显示checkbox */
	private boolean showCheckBox = true;
	/** 是否为单选模式（只能选择其中一个人，而不能选择多个人） */
	private boolean singleSelection = false;

	/**
	 * Reads four values by fixed position from the list IntentFactory builds: mode, gid, owner
	 * flag, then preselected uid. The casts fail if that order changes.
	 */
	@Override
	protected void initDataFromIntent()
	{
		ArrayList<Object> intentDatas = IntentFactory
				.parseGroupMemberActivityIntent(this.getIntent());
		usedForForInit = (Integer) intentDatas.get(0);
		gidForInit = (String) intentDatas.get(1);
		isGroupOwnerForInit = (Boolean) intentDatas.get(2);
		defaultSelectedUidForInit = (String) intentDatas.get(3);

		Log.w(TAG, "【群成员查看】Intent传进来的参数：usedForForInit=" + usedForForInit
				+ ", gidForInit=" + gidForInit + ", isGroupOwnerForInit="
				+ isGroupOwnerForInit);
	}

	/**
	 * Refreshing on resume reruns the adapter's notifyDataSetChanged override, so the empty-state
	 * view and OK button are recomputed; this relies on initViews having already created the
	 * adapter.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		groupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// 设置自定义的标题栏
		this.customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;

		setContentView(R.layout.groupchat_groupmember_list);

		addGroupLL = (ViewGroup) this
				.findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		// The title bar's right button serves as OK. setTextButtonStyleForTitle also makes it
		// visible, which is why invite and transfer modes, which set no visibility below, still
		// show it.
		btnOK = this.getCustomeTitleBar().getRightGeneralButton();
		btnOK.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		GroupMemberActivity.setTextButtonStyleForTitle(this, btnOK);
		// Starts disabled with its base label; it becomes enabled only once something is selected.
		_setOkButtonEnable(false);

		groupListView = (ListView) this
				.findViewById(R.id.groupchat_groupmember_list_listView);
		// Guarantees the adapter has a non-null list before any data is loaded.
		if (staticListData == null)
			staticListData = new ArrayList<GroupMemberEntity>();
		groupListAdapter = new GroupMemberListAdapter(this);
		groupListView.setAdapter(groupListAdapter);

		// showCheckBox keeps its default of true unless set false below, so invite and transfer
		// modes also show checkboxes; only transfer restricts taps to a single selection.
		if (usedForForInit == USED_FOR_CREATE_GROUP)//建群
		{
			this.setTitle("创建群聊");
			this.btnOK.setVisibility(View.VISIBLE);
			this.showCheckBox = true;
		}
		else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)//查看或管理群成员
		{
			// 查看群成员（此时为普通群成员模式）
			if (!isGroupOwnerForInit)
			{
				this.setTitle("查看群员");
				this.btnOK.setVisibility(View.GONE);
				this.showCheckBox = false;
			}
			// 管理群成员（此时为群主模式）
			else
			{
				this.setTitle("管理群员");
				this.btnOK.setVisibility(View.VISIBLE);
				this.showCheckBox = true;
			}
		}
		else if (usedForForInit == USED_FOR_INVITE_MEMBERS)//邀请入群
		{
			this.setTitle("邀请入群");
		}
		else if (usedForForInit == USED_FOR_TRANSFER)//群主转让
		{
			this.setTitle("选择新群主");
			this.singleSelection = true;
		}
	}

	@Override
	protected void initListeners()
	{
		// The button is disabled while nothing is selected, so the invite and transfer branches
		// rely on that instead of checking the selection themselves. The first argument to
		// OperationsAsyncTask picks the action: 1 removes, 2 invites, 3 transfers.
		btnOK.setOnClickListener((view) ->
		{
			// 建群
			if (usedForForInit == USED_FOR_CREATE_GROUP)
			{
				if (getSelectedItems().size() > 0)
				{
					new SubmitCreateGroupAsyncTask().execute();
				}
				else
				{
					WidgetUtils.showToast(this, "请选择要加入群聊的好友！",
							WidgetUtils.ToastType.WARN);
				}
			}
			// 管理群员（踢人）
			else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
			{
				// Plain members have the button hidden, but the owner flag is still checked before
				// anyone is removed.
				if (isGroupOwnerForInit)
				{
					// 将所有选中项构造成一个二维列表（每个元素为一个ArrayList<String>）
					ArrayList<ArrayList> willBeDelete = getSelectedItemsSimple();
					if (willBeDelete != null && willBeDelete.size() > 0)
					{
						new OperationsAsyncTask().execute(1, willBeDelete);
					}
				}
			}
			// 管理群员（群邀请）
			else if (usedForForInit == USED_FOR_INVITE_MEMBERS)
			{
				ArrayList<ArrayList> willBeInvite = getSelectedItemsSimple();
				new OperationsAsyncTask().execute(2, willBeInvite);
			}
			// 管理群员（转让群主）
			else if (usedForForInit == USED_FOR_TRANSFER)
			{
				// Transfer passes no member list; the task reads the single selected member
				// itself.
				new OperationsAsyncTask().execute(3);
			}
		});
	}

	/**
	 * Returns the first selected entity, or null; with single selection on there is at most one.
	 */
	private GroupMemberEntity getSingleSelectedUser()
	{
		GroupMemberEntity retGme = null;
		for (GroupMemberEntity gme : this.groupListAdapter.getListData())
		{
			if (gme.isSelected())
			{
				retGme = gme;
				break;
			}
		}
		return retGme;
	}

	/**
	 * 以List<ArrayList>的格式，仅仅保存一部分用于远程提交服务端的有限字段格式返回数据选中的项.
	 * 此方法一般用于提交给服务端删除时的处理方法
	 * @see #OperationsAsyncTask
	 */
	private ArrayList<ArrayList> getSelectedItemsSimple()
	{
		// Each row holds exactly three strings in this order: group id, member uid, nickname. An
		// empty list is returned when nothing is selected.
		ArrayList<ArrayList> items = new ArrayList<ArrayList>();

		for (GroupMemberEntity gme : this.groupListAdapter.getListData())
		{
			if (gme.isSelected())
			{
				ArrayList<String> row = new ArrayList<String>();
				row.add(gme.getG_id());
				row.add(gme.getUser_uid());
				row.add(gme.getNickname());// 用户名

				items.add(row);
			}
		}
		return items;
	}

	/** 获得完整的选中项 */
	private ArrayList<GroupMemberEntity> getSelectedItems()
	{
		// Also used after a successful submit to learn which members were removed or invited, so
		// it depends on the selection still being in place at that point.
		ArrayList<GroupMemberEntity> items = new ArrayList<GroupMemberEntity>();

		for (GroupMemberEntity gme : this.groupListAdapter.getListData())
		{
			if (gme.isSelected())
			{
				items.add(gme);
			}
		}
		return items;
	}

	/** 获取选中的总个数 */
	public int getSelectedCount()
	{
		// Called on every adapter refresh to drive the OK button's state and label.
		int cnt = 0;
		for (GroupMemberEntity gme : this.groupListAdapter.getListData())
		{
			if (gme.isSelected())
			{
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Disabled look plus the base label without a count: 删除 for an owner managing members, 确定
	 * otherwise.
	 */
	private void _resetOkButton()
	{
		GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, false);

		//== 是群主需要删除成员的场景
		if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS
				&& isGroupOwnerForInit)
			btnOK.setText("删除");
		else
			btnOK.setText("确定");
	}

	/**
	 * Enabling only restyles the button and leaves the label to the caller. Disabling goes through
	 * _resetOkButton so the count is dropped from the label.
	 */
	private void _setOkButtonEnable(boolean enabled)
	{
		if (enabled)
			GroupMemberActivity.setTextButtonEnableForTitle(this, btnOK, true);
		else
			_resetOkButton();
	}

	/**
	 * Example: an owner in manage mode with 3 ticked gets an enabled 删除(3). Transfer mode shows
	 * plain 确定, since only one member can be chosen. Other modes show 确定(3). With 0 selected the
	 * button falls back to the disabled base label.
	 */
	private void setOkButtonForSelected(int selectedCount)
	{
		if (selectedCount > 0)
		{
			_setOkButtonEnable(true);
			//== 是群主需要删除成员的场景
			if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS
					&& isGroupOwnerForInit)
				btnOK.setText("删除(" + selectedCount + ")");
			else if (usedForForInit == USED_FOR_TRANSFER)
				btnOK.setText("确定");
			else
				btnOK.setText("确定(" + selectedCount + ")");
		}
		else
			_setOkButtonEnable(false);
	}

	/**
	 * Only create mode builds its list locally, and it always reports success. The other three
	 * modes fetch the same server member list, and refreshToView decides per mode what to do with
	 * it.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		DataFromServer dfs = new DataFromServer();
		// 建群
		if (usedForForInit == USED_FOR_CREATE_GROUP)
		{
			dfs.setSuccess(true);

			ArrayList<GroupMemberEntity> memberList = new ArrayList<GroupMemberEntity>();
			// 从内存中获取最新的好友列表数据
			ArrayListObservable<UserEntity> myRoster = imc()
					.getFriendsListProvider().getFriendsData();
			// An empty or missing roster leaves memberList empty, which makes the adapter show the
			// empty-state view.
			if (myRoster != null && myRoster.getDataList().size() > 0)
			{
				for (UserEntity ree : myRoster.getDataList())
				{
					GroupMemberEntity m = this
							.constructFromRosterElement(ree);
					if (m != null)
					{
						// 默认选中的用户将被选上，且不允许编辑
						if (defaultSelectedUidForInit != null
								&& defaultSelectedUidForInit.equals(m
								.getUser_uid()))
						{
							// Locking the row makes ContentOnClickListener ignore taps and
							// disables the checkbox, so this friend cannot be dropped from the new
							// group.
							m.setSelected(true);
							m.setEditable(false);
						}

						memberList.add(m);
					}
				}
			}

			dfs.setReturnValue(memberList);
		}
		// 群成员查看或管理
		else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
		{
			dfs = HttpRestHelper
					.submitGetGroupMembersListFromServer(gidForInit);
		}
		// 群邀请
		else if (usedForForInit == USED_FOR_INVITE_MEMBERS)
		{
			dfs = HttpRestHelper
					.submitGetGroupMembersListFromServer(gidForInit);
		}
		// 群主转让
		else if (usedForForInit == USED_FOR_TRANSFER)
		{
			dfs = HttpRestHelper
					.submitGetGroupMembersListFromServer(gidForInit);
		}

		return dfs;
	}

	/**
	 * Receives the value from queryData: a ready list in create mode, otherwise a String that is
	 * parsed into members.
	 */
	@Override
	protected void refreshToView(Object dataToView)
	{
		// 建群
		if (usedForForInit == USED_FOR_CREATE_GROUP)
		{
			staticListData = (ArrayList<GroupMemberEntity>) dataToView;
		}
		// 群成员查看或管理
		else if (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS)
		{
			// A null response keeps the previous list.
			if (dataToView != null)
				staticListData = HttpRestHelper
						.parseGetGroupMembersListFromServer((String) dataToView);
		}
		// 群邀请
		else if (usedForForInit == USED_FOR_INVITE_MEMBERS)
		{
			// 邀请新成员入群的处理：群邀请的时候，本界面读取的本地好友列表，再遍历获得
			// 群成员的列表，与好友列表的{比较结果剩下的好友}就是可以用于邀请的人了
			ArrayList<GroupMemberEntity> willBeInvite = new ArrayList<GroupMemberEntity>();
			if (dataToView != null)
			{
				ArrayList<GroupMemberEntity> currentGroupMembers = HttpRestHelper
						.parseGetGroupMembersListFromServer((String) dataToView);
				ArrayListObservable<UserEntity> myRoster = MyApplication
						.getInstance(this).getIMClientManager()
						.getFriendsListProvider().getFriendsData();
				// A friend is kept only if the inner loop reaches the last member without a uid
				// match. Example: with friends A, B, C and members B, D, A reaches D unmatched and
				// is added, B breaks at i=0, and C is added, giving A and C.
				for (UserEntity friend : myRoster.getDataList())
				{
					for (int i = 0; i < currentGroupMembers.size(); i++)
					{
						GroupMemberEntity member = currentGroupMembers.get(i);
						boolean isMatched = friend.getUser_uid().equals(
								member.getUser_uid());
						if (isMatched)// 好友中有本群成员，则此成员不再列入可以邀请行列
						{
							Log.i(TAG, "[i=" + i + "]A正在匹配friend.getUser_uid()="
									+ friend.getUser_uid() + "，member.getUser_uid()="
											+ member.getUser_uid() + "， 匹配了吗？" + isMatched);
							break;
						}
						else
						{
							Log.i(TAG, "[i=" + i + "]B正在匹配friend.getUser_uid()="
									+ friend.getUser_uid() + "，member.getUser_uid()="
											+ member.getUser_uid() + "， 匹配了吗？" + isMatched);

							// 已经到了最后一条记录了（并且前面的执行都没有break说明前面都
							// 没有匹配上，此处意味着这个好友是可以邀请的）
							if (i == currentGroupMembers.size() - 1)
							{
								GroupMemberEntity m = this
										.constructFromRosterElement(friend);
								if (m != null)
									willBeInvite.add(m);
							}
						}
					}
				}
			}
			staticListData = willBeInvite;
		}
		// 群主转让
		else if (usedForForInit == USED_FOR_TRANSFER)
		{
			// Without local user info, or when the parsed list is empty, staticListData stays as
			// it was.
			UserEntity localUserInfo = MyApplication.getInstance(this)
					.getIMClientManager().getLocalUserInfo();
			if (localUserInfo != null)
			{
				ArrayList<GroupMemberEntity> groupMembers = HttpRestHelper
						.parseGetGroupMembersListFromServer((String) dataToView);
				if (groupMembers.size() > 0)
				{
					int indexOfMe = -1;// 记录自己的位置
					// Stops at the first matching uid, so at most one row is removed.
					for (int i = 0; i < groupMembers.size(); i++)
					{
						String localUid = localUserInfo.getUser_uid();
						String groupMembersUid = groupMembers.get(i)
								.getUser_uid();
						if (localUid.equals(groupMembersUid))
						{
							indexOfMe = i;
							break;
						}
					}
					// 自己的记录不要出现在转让面板上
					if (indexOfMe != -1)
						groupMembers.remove(indexOfMe);

					staticListData = groupMembers;
				}
			}
		}

		// Hands the new list to the adapter; notifyDataSetChanged then also resets the empty view
		// and the OK button.
		groupListAdapter.setListData(staticListData);
		groupListAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies uid, nickname and avatar from a roster entry, stamps gidForInit and starts the row
	 * unselected. It returns null for a null entry, which callers skip.
	 */
	private GroupMemberEntity constructFromRosterElement(
			UserEntity ree)
	{
		if(ree != null)
		{
			GroupMemberEntity m = new GroupMemberEntity();
			m.setG_id(gidForInit);
			m.setUser_uid(ree.getUser_uid());
			m.setNickname(ree.getNickname());
			m.setSelected(false);
			m.setUserAvatarFileName(ree.getUserAvatarFileName());
			return m;
		}
		return null;
	}

	/**
	 * Renders one row per entity. Row listeners are created once per inflated view and rebound to
	 * the current entity on every getView, since ListView recycles views.
	 */
	private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity>
	{
		public GroupMemberListAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);
		}

		@Override
		protected ArrayList<GroupMemberEntity> createListData()
		{
			return GroupMemberActivity.this.staticListData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final boolean needCreateItem = (convertView == null);
			GroupMemberEntity rowData = (GroupMemberEntity) this.listData.get(position);

			if (needCreateItem)
			{
				convertView = layoutInflater.inflate(this.itemResId, null);
			}

			ViewGroup layoutOfGotochat = (ViewGroup) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			TextView viewName = (TextView) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			TextView viewId = (TextView) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_idView);
			CheckBox cbSelect = (CheckBox) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
			ImageView viewAvatar = (ImageView) convertView.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView viewOwnerFlag = (TextView) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView viewMyselfFlag = (TextView) convertView
					.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

			// The checkbox is hidden in view-only mode, and on the owner's own row when removing,
			// since that row can never be chosen.
			if (!showCheckBox)
			{
				cbSelect.setVisibility(View.GONE);
			}
			// 群主不能删除自已，不显示其checkbox
			else if(isGroupOwnerCanNotDeleteHimself(rowData))
			{
				cbSelect.setVisibility(View.GONE);
			}
			else
			{
				cbSelect.setVisibility(View.VISIBLE);
			}

			// 是否可编辑
			cbSelect.setEnabled(rowData.isEditable());

			// 此群成员是群主
			GroupEntity ge = MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
			// The owner badge relies on the cached group's owner uid, so it stays hidden when the
			// group isn't cached.
			if(ge != null && rowData.getUser_uid().equals(ge.getG_owner_user_uid()))
			{
				viewOwnerFlag.setVisibility(View.VISIBLE);
			}
			else
			{
				viewOwnerFlag.setVisibility(View.GONE);
			}

			// 此群成员是自已
			viewMyselfFlag.setVisibility(isMyself(rowData)? View.VISIBLE : View.GONE);

			// The listener type depends on showCheckBox, which is fixed before any rows are drawn,
			// so the tag cast back below always matches what was stored here.
			if (needCreateItem)
			{
				// 设置事件监听器
				if(GroupMemberActivity.this.showCheckBox)
				{
					ContentOnClickListener playLIstener = new ContentOnClickListener();
					layoutOfGotochat.setOnClickListener(playLIstener);
					layoutOfGotochat.setTag(playLIstener);
				}
				else
				{
					HeadIconOnClickListener headLIstener = new HeadIconOnClickListener();
					layoutOfGotochat.setOnClickListener(headLIstener);
					layoutOfGotochat.setTag(headLIstener);
				}

				// The avatar always opens the user's profile, separately from the row's own
				// listener.
				HeadIconOnClickListener headLIstener = new HeadIconOnClickListener();
				viewAvatar.setOnClickListener(headLIstener);
				viewAvatar.setTag(headLIstener);

			}

			viewName.setText(GroupsProvider.getNickNameInGroup(rowData.getNickname(), rowData.getNickname_ingroup()));
			viewId.setText("ID：" + rowData.getUser_uid());
			cbSelect.setChecked(rowData.isSelected());

			// Clearing any pending Glide load and showing the default first keeps a recycled row
			// from showing the previous member's avatar. A real image is requested only when the
			// file name is non-blank.
			Glide.with((Context) context).clear(viewAvatar);
			viewAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true)) {
				ImageCacheLoader.loadAvatarImgWithGlide(context, rowData.getUser_uid(), rowData.getUserAvatarFileName()
						, viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}

			// Rebinds the stored listeners to this row's entity each time the row is drawn.
			if(GroupMemberActivity.this.showCheckBox) {
				ContentOnClickListener playListener = (ContentOnClickListener) layoutOfGotochat.getTag();
				playListener.setContentData(rowData);
			}
			else {
				HeadIconOnClickListener headListener=(HeadIconOnClickListener) layoutOfGotochat.getTag();
				headListener.setContentData(rowData);
			}

			HeadIconOnClickListener headListener=(HeadIconOnClickListener) viewAvatar.getTag();
			headListener.setContentData(rowData);

			return convertView;
		}

		/**
		 * <p>
		 * 用户点击事件接口.
		 * <p>
		 * 接口的实现功能描述：点击用户头部图标后的事件监听器的实现
		 */
		private class HeadIconOnClickListener implements View.OnClickListener
		{
			/**
			 * Entity of the row this listener's view is currently bound to; replaced on each
			 * getView.
			 */
			private GroupMemberEntity contentData = null;

			public void setContentData(GroupMemberEntity contentData)
			{
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v)
			{
				// Opens the profile by uid; nothing happens before binding or when the uid is
				// null.
				if(contentData != null && contentData.getUser_uid() != null)
				{
					QueryFriendInfo.gotoWatchUserInfo(GroupMemberActivity.this.self(), contentData.getUser_uid(), null);
				}
			}
		}

		/**
		 * <p>
		 * 整个内容点击事件接口.
		 * <p>
		 * 接口的实现功能描述：点击整个内容后的事件监听器的实现
		 */
		private class ContentOnClickListener implements View.OnClickListener
		{
			private GroupMemberEntity contentData = null;

			public void setContentData(GroupMemberEntity contentData)
			{
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v)
			{
				if(contentData != null)
				{
					// Locked rows, such as the preselected friend when creating a group, and the
					// owner's own row in removal mode ignore taps.
					if(!contentData.isEditable())
						return;

					// 是否为群主不可移除自已模式（当执行删除时，是不能删除群主自已的）
					if(isGroupOwnerCanNotDeleteHimself(contentData))
						return;

					// 单选模式时需要把原有的选中项先取消哦
					if(!GroupMemberActivity.this.singleSelection)
					{
						// 多选已经选上了的话再点即是为反选
						contentData.setSelected(!contentData.isSelected());
					}
					else
					{
						// Single selection clears every flag first so at most one stays selected;
						// tapping the row that is already selected keeps it selected.
						deSelectedAll();
						contentData.setSelected(true);
					}

					// Refreshing redraws the checkboxes and, through the override below, updates
					// the OK button count.
					notifyDataSetChanged();
				}
			}
		}

		/** 是否为群主不可移除自已模式（当执行删除时，是不能删除群主自已的） */
		private boolean isGroupOwnerCanNotDeleteHimself(GroupMemberEntity currentRow)
		{
			// True only for the owner's own row while managing members.
			boolean s = (usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS
					&& isGroupOwnerForInit
					&& isMyself(currentRow));
			return s;
		}

		/** 是否为自已 */
		private boolean isMyself(GroupMemberEntity currentRow)
		{
			// False when local user info is missing or the row is null.
			boolean s = false;
			UserEntity localUserInfo = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
			if (localUserInfo != null)
			{
				// 此群成员是否是自已
				s = currentRow != null
						&& currentRow.getUser_uid().equals(localUserInfo.getUser_uid());
			}
			return s;
		}

		/**
		 * Every data change toggles between the list and the empty placeholder and re-derives the
		 * OK button from the selection count.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			if (getListData().size() > 0)
			{
				addGroupLL.setVisibility(View.GONE);
				groupListView.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupLL.setVisibility(View.VISIBLE);
				groupListView.setVisibility(View.GONE);
			}

			// 刷新确定按钮状态和显示文本
			setOkButtonForSelected(getSelectedCount());
		}

		private void deSelectedAll()
		{
			for (GroupMemberEntity entity : getListData())
			{
				entity.setSelected(false);
			}
		}
	}

	/** 建群任务 */
	private class SubmitCreateGroupAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
	{
		/**
		 * Read once when the task is built on the UI thread, then reused by doInBackground.
		 */
		private UserEntity localUser = null;
		public SubmitCreateGroupAsyncTask()
		{
			super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));
			localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(String... parems)
		{
			// Submits the selected friends plus the local user as the new group's members.
			return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid(),
					GroupsProvider.getMyNickNameInGroupEx(this.context, GroupMemberActivity.this.gidForInit),
					constructMembersForCreateGroup(true));
		}

		@Override
		protected void onPostExecuteImpl(Object jsonOfResult)
		{
			// A null response shows nothing; a response that does not parse into a group shows an
			// error dialog.
			if (jsonOfResult != null)
			{
				GroupEntity newGroup = HttpRestHelper.parseCreateGroupFromServer((String) jsonOfResult);
				// 建群失败
				if (newGroup == null)
				{
					new AlertDialog.Builder(GroupMemberActivity.this)
							.setTitle(R.string.general_error)
							.setMessage("建群失败，请稍后再试！")
							.setPositiveButton(R.string.general_ok, null)
							.setNegativeButton(R.string.general_cancel, null).show();
				}
				// 建群成功，直接跳到该群的群聊界面
				else
				{
					// Caches the new group before its chat screen is opened.
					MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().putGroup(newGroup);
					// The local notice that follows is built without the local user, so it lists
					// only the selected friends.
					WidgetUtils.showToast(GroupMemberActivity.this, "建群成功", WidgetUtils.ToastType.OK);

					// 本地系统提示
					GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, constructMembersForCreateGroup(false), newGroup.getG_id(), newGroup.getG_name());

					GroupMemberActivity.this.startActivity(IntentFactory.createGroupChatIntent(GroupMemberActivity.this, newGroup.getG_id(), newGroup.getG_name()));

					GroupMemberActivity.this.setResult(RESULT_OK);
					GroupMemberActivity.this.finish();
				}
			}
		}

		/**
		 * containMyself appends the local user, but only when local info exists and at least one
		 * friend is selected. Example: 2 friends selected gives 3 members for the server and 2 for
		 * the local notice.
		 */
		private ArrayList<GroupMemberEntity> constructMembersForCreateGroup(boolean containMyself)
		{
			ArrayList<GroupMemberEntity> members = getSelectedItems();
			// 如果是提交到服务器的场景，则需要将自已也添加进来
			if (containMyself)
			{
				if (localUser != null && members.size() > 0)
				{
					GroupMemberEntity myself = new GroupMemberEntity();
					myself.setNickname(
							GroupsProvider.getMyNickNameInGroupEx(
									this.context,
									GroupMemberActivity.this.gidForInit));
					myself.setUser_uid(localUser.getUser_uid());
					myself.setUserAvatarFileName(localUser.getUserAvatarFileName());
					members.add(myself);
				}
			}
			return members;
		}
	}

	/** 删除、邀请、或传递群主任务. */
	protected class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		// 1　删除群成员
		// 2　群邀请
		// 3  转让群主
		private int sysActionConst = 0;
		/**
		 * Arguments from execute: params[0] is the action code, and params[1] holds the member
		 * rows for actions 1 and 2.
		 */
		private Object[] params = null;
		private UserEntity localUser = null;

		public OperationsAsyncTask()
		{
			super(GroupMemberActivity.this, GroupMemberActivity.this.$$(R.string.general_submitting));
			localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			this.params = params;
			// Stored so that onPostExecuteImpl, which receives only the result, knows which action
			// ran.
			sysActionConst = (Integer) params[0];
			if (sysActionConst == 1)
			{
				if (localUser != null)
				{
					return HttpRestHelper.submitDeleteOrQuitGroupToServer(
							localUser.getUser_uid(),
							GroupsProvider.getMyNickNameInGroupEx(
									this.context,
									GroupMemberActivity.this.gidForInit),
							GroupMemberActivity.this.gidForInit,
							(ArrayList<ArrayList>) params[1]);
				}
			}
			else if (sysActionConst == 2)
			{
				if (localUser != null)
				{
					return HttpRestHelper.submitInviteToGroupToServer("0",
							localUser.getUser_uid(),
							GroupsProvider.getMyNickNameInGroupEx(
									this.context,
									GroupMemberActivity.this.gidForInit),
							GroupMemberActivity.this.gidForInit,
							(ArrayList<ArrayList>) params[1]);
				}
			}
			else if (sysActionConst == 3)
			{
				// Transfer needs the single selected member and the cached group; without either,
				// the fallback failure below is returned.
				GroupMemberEntity gme = getSingleSelectedUser();
				GroupEntity ge = MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
				Log.i(TAG, "【转让群主-DEBUG-A】gme=" + gme + ", ge=" + ge + ", GroupsProvider.sie="
					+ MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().size());
				if(gme != null && ge != null)
				{
					Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
					// 本地用户、新群主的uid、我（老群主）对新群主的备注、本群的gid
					return HttpRestHelper.submitTransferGroupToServer(
							localUser.getUser_uid(),
							gme.getUser_uid(),
							GroupsProvider.getNickNameInGroup(gme.getNickname(), gme.getNickname_ingroup()),
							GroupMemberActivity.this.gidForInit);
				}
			}

			// Reached when a precondition fails: no local user, or for a transfer no selection or
			// no cached group.
			DataFromServer dfs = new DataFromServer();
			dfs.setSuccess(false);
			return dfs;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// The result is read as a string code: "1" means success. For a transfer, "2" and "3"
			// pick specific failure messages, and any other value keeps the generic one.
			boolean updateSucess = "1".equals((String) result);
			String res = updateSucess ? $$(R.string.user_info_update_success) : $$(R.string.general_faild);
			Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess=" + updateSucess + "， result=" + result);

			if(updateSucess)
			{
				if (sysActionConst == 1)
				{
					// The removed members are read from the selection still held in the list.
					// Example: with 5 cached members and 2 removed, the count becomes 3.
					ArrayList<GroupMemberEntity> beRemovedMembers = getSelectedItems();
					// 更新当前群信息对象中的群成员数量
					updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, GroupMemberActivity.this.gidForInit, -beRemovedMembers.size());
					GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
					if(ge != null)
					{
						res = "删除成功";
						GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(GroupMemberActivity.this, beRemovedMembers, GroupMemberActivity.this.gidForInit, ge.getG_name());

						//== 本次群中有变更（删除了群成员），所以需要更新本群的群组头像
						MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
					}
				}
				else if (sysActionConst == 3)
				{
					GroupMemberEntity transferTo = getSingleSelectedUser();
					Log.e(TAG, "【转让群主-DEBUG-D】transferTo=" + transferTo);
					if(transferTo != null)
					{
						GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
						Log.e(TAG, "【转让群主-DEBUG-E】ge=" + ge);
						if(ge != null)
						{
							// 更新当前群信息对象中的群主信息
							ge.setG_owner_user_uid(transferTo.getUser_uid());
							ge.setG_owner_name(GroupsProvider.getNickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup()));
							// 我（原群主）的身份现在不是群主啦
							GroupMemberActivity.this.isGroupOwnerForInit = false;

							res ="转让成功";
							GChatDataHelper.addSystenInfo_transferSucessForLocalUser(GroupMemberActivity.this, ge.getG_owner_name(), GroupMemberActivity.this.gidForInit, ge.getG_name());
							// Returns the updated group object to the caller with the result.
							Intent intent = new Intent();
							intent.putExtra("__updatedGroupInfo__", ge);
							GroupMemberActivity.this.setResult(RESULT_OK, intent);
							activityFinish();
							Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
						}
					}
				}
				else if (sysActionConst == 2)// 群邀请
				{
					res = "邀请成功";
					// 更新当前群信息对象中的群成员数量
					ArrayList<GroupMemberEntity> beInvitedMembers = getSelectedItems();
					// The delta is positive here: inviting 3 into a group cached at 4 members
					// gives 7.
					updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this, GroupMemberActivity.this.gidForInit, beInvitedMembers.size());

					GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
					if(ge != null)
					{
						GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, beInvitedMembers, GroupMemberActivity.this.gidForInit, ge.getG_name());

						//== 本次群中有变更（增加了群成员），所以需要更新本群的群组头像
						MyApplication.getInstance(this.context).getIMClientManager().getGroupsProvider().refreshGroupImageUpdateTimestamp(ge);
					}
				}
            }
			// 转让群主失败时给出具体原因
			else if(sysActionConst == 3)
			{
				if("2".equals((String)result))
				{
					res = "您已不是群主，本次转让失败！";
				}
				else if("3".equals((String)result))
				{
					GroupMemberEntity transferTo = getSingleSelectedUser();
					if(transferTo != null)
					{
						res = GroupsProvider.getNickNameInGroup(transferTo.getNickname(), transferTo.getNickname_ingroup()) + "不在群内，本次转让失败！";
					}
				}
			}

			// Success shows a toast and closes the screen; failure warns and keeps the screen open
			// so the user can try again.
			if(updateSucess)
			{
				ToolKits.showCommonTosat(GroupMemberActivity.this.self(),
						true, res, Toast.LENGTH_SHORT);
				activityFinish();
			}
			else
			{
				WidgetUtils.showToast(GroupMemberActivity.this.self(), res, WidgetUtils.ToastType.WARN);
			}
		}

		private void activityFinish()
		{
			GroupMemberActivity.this.finish();
		}
	}

	/**
	 * 建群或邀请、删除成员成功后，按增减量更新本地缓存的群对象中的群成员数量（最少为1），
	 * 并把最新的群成员数量通过Intent作为RESULT_OK结果返回给调用方。
	 */
	public static void updateCurrentGroupMemberGroupAfterSubmit(Activity ac, String gid, int deltaCount)
	{
		// Works on the cached group; if the gid isn't cached, nothing changes, including the
		// activity result.
		GroupEntity ge = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
		if(ge != null)
		{
			// The count is stored as a string, with 1 passed as the fallback. Example: "2" with a
			// delta of -3 gives -1, which is clamped to "1".
			int currentMemberCount = CommonUtils.getIntValue(ge.getG_member_count(), 1);
			int newCount = (currentMemberCount + deltaCount);
			String currentGroupMemberCount = (""
					+ (newCount < 1 ? 1 : newCount));
			ge.setG_member_count(currentGroupMemberCount);

			// 将本群最新的群成员数量返回给调用方
			Intent intent = new Intent();
			intent.putExtra("__currentGroupMemberCount__", currentGroupMemberCount);
			ac.setResult(RESULT_OK, intent);
		}
	}

	/**
	 * Sets layout only: visible, 15dp right margin, 32dp height and 13dp side padding. A null
	 * button is ignored.
	 */
	public static void setTextButtonStyleForTitle(Context c, Button btn)
	{
		if (btn == null)
			return;

		btn.setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(btn, 0, 0, WidgetUtils.dip2px(c, 15), 0);
		WidgetUtils.setHeight(btn, WidgetUtils.dip2px(c, 32));
		btn.setPadding(WidgetUtils.dip2px(c, 13), 0, WidgetUtils.dip2px(c, 13), 0);
	}

	/**
	 * Enabled uses the solid red background with white text. Disabled uses the transparent variant
	 * with half-transparent text and stops clicks.
	 */
	public static void setTextButtonEnableForTitle(Context c, Button btn, boolean enabled)
	{
		if (btn == null)
			return;

		if (enabled)
		{
			btn.setBackgroundResource(R.drawable.common_btn_red_2018);
			btn.setTextColor(c.getResources().getColor(R.color.white));
			btn.setEnabled(true);

		}
		else
		{
			btn.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
			btn.setTextColor(c.getResources().getColor(R.color.white_50transparent));
			btn.setEnabled(false);
		}
	}
}
