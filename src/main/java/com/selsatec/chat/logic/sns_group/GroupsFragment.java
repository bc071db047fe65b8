/*
 * Shows the user's groups in a RecyclerView, with rows fed from a GroupsViewModel shared at
 * activity scope. onResume and becoming visible ask the view model to reload, and the LiveData
 * observer pushes each result into the adapter and reveals the content. The adapter's
 * dataSetChanged switches between the list and a "create group" button when the list is empty.
 * Tapping a row opens that group's chat; tapping the button starts member selection to create a
 * group. A static helper builds a group avatar download URL from the local user's uid.
 */
package com.selsatec.chat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableFragment;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.sns_group.viewmodel.GroupsViewModel;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selvanor.chat.http.logic.dto.GroupEntity;

/**
 * 群列表界面
 *
 */
public class GroupsFragment extends DataLoadableFragment 
{
	private final static String TAG = GroupsFragment.class.getSimpleName();
	
	private GroupsListAdapter groupListAdapter;
	private RecyclerView groupListView;

	/**
	 * Taken from the activity's ViewModelProvider, so it is shared with other fragments of the
	 * same activity that ask for GroupsViewModel.
	 */
	private GroupsViewModel viewModel4Groups;
	
	/** 没有群时显示的"创建群"按钮容器view */
	private ViewGroup addGroupLL = null;

	/**
	 * Kept so onActivityResult can pass it to notifyVisibleDataSetChanged.
	 */
	private LinearLayoutManager layoutManager =null;
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The adapter check skips reloading before initViews has created the list.
		super.setUserVisibleHint(isVisibleToUser);
		
        if( groupListAdapter != null && isVisibleToUser)
        {
			Log.i(TAG, "@@@@2 AA-setUserVisibleHint已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
			viewModel4Groups.loadGroupsData();
        }
	}	
	
	/*****************************************************************/
	/*                       初始化负责方法                           */
	/*****************************************************************/

	@Override
	public void onCreateAfter() {
		// Assigned here because initDatas and the reload calls below all go through this view
		// model.
		viewModel4Groups = new ViewModelProvider(getActivity()).get(GroupsViewModel.class);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "@@@@2 AA-onResume已被调用，马上开始 loadGroupsData... " + System.currentTimeMillis());
		// Reloads on every resume, so the list reflects groups created or left while this screen
		// was hidden.
		viewModel4Groups.loadGroupsData();
	}

	@Override
	protected int contentLayout() {
		return R.layout.groupchat_groups_fragment;
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container) {
		// The base class inflates contentLayout(); the lookups below must run after that, and
		// initRecyclerView must run before initDatas because the observer writes into the adapter.
		View view = super.initViews(inflater, container);
		addGroupLL = (ViewGroup) view.findViewById(R.id.groupchat_groups_list_view_addGroupLL);
		initRecyclerView(view);
		initDatas();
		return view;
	}

	@Override
	protected void initListeners() {

		// Starts group creation with no member pre-selected, for a result delivered to this fragment.
		addGroupLL.setOnClickListener(v -> {
			startActivityForResult(IntentFactory.createGroupMemberActivityIntent(getActivity(), GroupMemberActivity.USED_FOR_CREATE_GROUP, null, true, null), 1016);
		});
	}

	private void initRecyclerView(View view) {
		groupListView = ((RecyclerView) view.findViewById(R.id.groupchat_groups_list_listView));
		// 提高RecyclerView的性能而设置项目的View的性能
		groupListView.setHasFixedSize(true);
		// 添加自定义的分割线
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(c(), DividerItemDecoration.VERTICAL);
		// Replaces the default divider drawable with this screen's own.
		Drawable drawable = ContextCompat.getDrawable(c(), R.drawable.groupchat_groups_listview_divider);
		dividerItemDecoration.setDrawable(drawable);
		groupListView.addItemDecoration(dividerItemDecoration);
		// 创建一个线性布局管理器
		groupListView.setLayoutManager(this.layoutManager = new LinearLayoutManager(c()));

		// 创建自定义适配器对象
		groupListAdapter = new GroupsListAdapter(a(), position -> {
			// The click gives only a position, so the row's group is read back from the adapter's
			// current list.
			GroupEntity contentData = (GroupEntity) groupListAdapter.getListData().get(position);
			if (contentData != null) {
				// Passes the group id and name from the tapped row to the chat screen.
				startActivity(IntentFactory.createGroupChatIntent(getActivity(), contentData.getG_id(), contentData.getG_name()));
			}
		});
		// 给RecyclerView设置适配器
		groupListView.setAdapter(groupListAdapter);
	}

	private void initDatas() {
		// Observes with the view as owner, so updates stop when the view is destroyed.
		viewModel4Groups.getGroupsLiveData().observe(getViewLifecycleOwner(), groupEntities -> {
			if (groupEntities != null) {
				// A null result (the groups changed) reloads them; the refresh and showContent
				// below still run.
				groupListAdapter.setListData(groupEntities);
			} else viewModel4Groups.loadGroupsData();
			// Redraws the rows; the adapter's dataSetChanged override also decides whether the
			// list or the create button is shown.
			groupListAdapter.notifyDataSetChanged();

			// 显示内容视图
			showContent();

			Log.i(TAG, "@@@@2【GroupsFragment】收到reload完成的postValue！");
		});
	}
	
	/*****************************************************************/
	/*                       Helper methods                          */
	/*****************************************************************/

	/**
	 * 打开成员选择界面以创建一个群。
	 * <p>
	 * 使用startActivityForResult打开，以便在界面关闭时刷新群列表。
	 *
	 * @param activity 执行上下文activity
	 * @param defaultSelectedUid 默认选中的用户id，可为null
	 */
	public static void gotoCreateGroup(Activity activity, String defaultSelectedUid) {
		// Opens the member picker in create mode, with defaultSelectedUid pre-selected when one is
		// given.
		Intent i = IntentFactory.createGroupMemberActivityIntent(activity
				, GroupMemberActivity.USED_FOR_CREATE_GROUP, null, true, defaultSelectedUid);

		// Request code 1016 is the same one onActivityResult compares against.
		activity.startActivityForResult(i, 1016);
	}

	/**
	 * "创建群聊"的activity关闭时的回调：创建成功时刷新列表数据。
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for request code 1016 are handled; all others are just logged.
		if (requestCode == 1016)
		{
			// 如果群已成功创建
			if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK from the member picker means a group was created, so the visible rows
				// are refreshed.
				notifyVisibleDataSetChanged(layoutManager, groupListAdapter);
			}
		} else {
			Log.d(TAG, "!!! onActivityResult-> requestCode=" + requestCode);
		}
	}
    
	/**
	 * 获得群头像下载地址。
	 * 
	 * @param gid 群id
	 * @return 群头像下载地址，本地用户信息不存在时返回null
	 */
	public static String getGroupAvatarDownloadURL(String gid)
	{
		// Stays null when there is no local user info, since the URL needs the user's uid.
		String fileURL = null;
		if(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() != null)
		{
			// Joins the configured root, the action and the local user's uid, and names the file
			// after the group id. For example, gid "g1" gives file_name=g1.jpg.
			fileURL = Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT
					+ "?action=gavartar_d"
					+ "&user_uid=" + MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid()
					+ "&file_name=" + gid +".jpg";
		}
		return fileURL;
	}

	/**
	 * 群列表中单行的ViewHolder。
	 */
	private class LinearViewHolder extends RecyclerView.ViewHolder {
		/**
		 * View references found once per row view and reused whenever the holder is bound again.
		 */
		ViewGroup layoutOfGotochat = null;
		TextView viewGroupName = null;
		TextView viewCreateTime = null;
		TextView viewMemberCount = null;
		ImageView viewGroupIcon = null;
		ImageView viewOwnerIcon = null;
		/** 免打扰提示图标 */
		ImageView viewSilentIcon = null;

		public LinearViewHolder(View itemView) {
			super(itemView);

			layoutOfGotochat = (ViewGroup)itemView.findViewById(R.id.groupchat_groups_list_item_contentLL);
			viewGroupName = (TextView)itemView.findViewById(R.id.groupchat_groups_list_item_nameView);
			viewMemberCount = (TextView)itemView.findViewById(R.id.groupchat_groups_list_item_membernumView);
			viewGroupIcon = (ImageView)itemView.findViewById(R.id.groupchat_groups_list_item_imageView);
			viewOwnerIcon = (ImageView)itemView.findViewById(R.id.groupchat_groups_list_item_ownerView);
			viewCreateTime = (TextView)itemView.findViewById(R.id.groupchat_groups_list_item_createTimeView);
			viewSilentIcon = (ImageView)itemView.findViewById(R.id.groupchat_groups_list_item_silentIconView);
		}
	}

	/**
	 * 群列表界面的Adapter。
	 * <p>
	 * 重写的{@link #dataSetChanged()}方法保证了列表若有数据就显示列表，否则
	 * 显示"添加群"按钮。
	 */
	private class GroupsListAdapter extends ARecyclerViewAdapter<GroupEntity> {

		/**
		 * Every row inflates the same item layout; row clicks go to the given listener.
		 */
		public GroupsListAdapter(Activity context, OnItemClickListener onItemClickListener2) {
			super(context, R.layout.groupchat_groups_fragment_list_item, onItemClickListener2);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates without attaching, leaving the RecyclerView to attach the row.
			return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// The super call comes first, so the base adapter's per-row setup runs before the
			// fields below are filled.
			super.onBindViewHolder(viewHolder, position);

			LinearViewHolder holder = (LinearViewHolder) viewHolder;
			GroupEntity rowData = listData.get(position);
			holder.viewGroupName.setText(rowData.getG_name());
			holder.viewMemberCount.setText("(" + rowData.getG_member_count() + "人)");
			// The crown icon stays INVISIBLE rather than GONE, so row layout is the same for
			// owners and members.
			holder.viewOwnerIcon.setVisibility(GroupsProvider.isGroupOwner(rowData.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
			holder.viewCreateTime.setText("创建于：" + rowData.getCreate_time());

			// 根据是否设置提醒群的标志位来控制图标的显示
			if(PreferencesToolkits.isChatMsgToneOpen(GroupsFragment.this.getActivity(), rowData.getG_id()))
				((ImageView)holder.viewSilentIcon).setVisibility(View.GONE);
			else
				((ImageView)holder.viewSilentIcon).setVisibility(View.VISIBLE);

			// 加载群头像
			Glide.with((Context) this.context).clear(holder.viewGroupIcon);
			// Any earlier Glide load on this recycled view is cleared and the default icon set, so
			// a row never keeps a previous group's avatar while its own loads.
			holder.viewGroupIcon.setImageResource(R.drawable.groupchat_groups_icon_default);

			// Without a group id there is no avatar to load, so the default icon stays.
			if (rowData.getG_id() != null) {
				ImageCacheLoader.loadGroupImgWithGlide(Glide.with(getContext())
						, rowData.getG_id()
						, holder.viewGroupIcon
						, 7
						, false
						, -1);
			}
		}

		/**
		 * Shows exactly one of the two views. An empty list makes the create button VISIBLE and
		 * the list GONE; one or more groups reverses that.
		 */
		@Override
		protected void dataSetChanged() {
			// 假如本adapter所控制的列表中没有内容，则
			// 1 隐藏掉此列表
			// 2 显示"添加群"界面
			boolean finBOK = getListData().size() > 0;
			GroupsFragment.this.addGroupLL.setVisibility(finBOK?View.GONE:View.VISIBLE);
			GroupsFragment.this.groupListView.setVisibility(finBOK?View.VISIBLE:View.GONE);
		}

	}
}
