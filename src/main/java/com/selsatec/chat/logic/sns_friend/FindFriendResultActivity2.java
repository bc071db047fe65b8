/*
 * Shows a list of randomly found users, filtered by the sex and online status passed in the
 * starting intent, and opens a user's detail screen when a row is tapped. The intent values are
 * read first and kept in two fields that queryData sends to the server with the local user's uid.
 * The server's JSON reply arrives in refreshToView, which parses it into friendInfoList and hands
 * that same list to the adapter. The adapter reads its rows from it, and the click handler indexes
 * into it. The title-bar refresh button asks for confirmation and then calls loadData again to
 * fetch a new random set.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

/**
 * 随机查找好友的结果列表界面。
 */
public class FindFriendResultActivity2 extends DataLoadableActivity {

	/**
	 * Filter values read once from the intent and reused on every refresh, so each refresh repeats
	 * the same search.
	 */
	private String maleForInit;
	private String onlineStatusForInit;

	private RecyclerView friendListView = null;
	private RecyclerViewLinearAdapter friendListViewAdapter = null;

	private LinearLayout llNoAlarms = null;

	/**
	 * The list shown by the adapter; it is replaced on each successful load, never edited in
	 * place.
	 */
	private ArrayList<UserEntity> friendInfoList = new ArrayList<UserEntity>();

	private Button btnRefresh = null;

	/**
	 * The parsed intent list must hold at least two entries: index 0 is the online status and
	 * index 1 is the sex. Fewer entries throw an IndexOutOfBoundsException here.
	 */
	@Override
	protected void initDataFromIntent() {
		ArrayList<String> intentDatas = IntentFactory.parseFriendInfoListIntent(getIntent());
		this.onlineStatusForInit = intentDatas.get(0);
		this.maleForInit = intentDatas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		this.customeTitleBarResId = R.id.sns_friend_list_form_titleBar;
		setContentView(R.layout.sns_friend_result_list2);
		setTitle(R.string.sns_friend_list_form_title);

		// The title bar's generic right button becomes the refresh button: its text is cleared and
		// a refresh icon is used as its background.
		this.btnRefresh = this.getCustomeTitleBar().getRightGeneralButton();
		this.btnRefresh.setVisibility(View.VISIBLE);
		this.btnRefresh.setText("");
		this.btnRefresh.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		this.llNoAlarms = this.findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		this.friendListView = this.findViewById(R.id.sns_friend_list_form_listView);

		//--------------------------------------------------------------------------------
		// 以下为RecyclerView的集成代码
		//--------------------------------------------------------------------------------
		_initRecyclerView();
	}

	private void _initRecyclerView()
	{
		this.friendListView.setHasFixedSize(true);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		this.friendListView.addItemDecoration(dividerItemDecoration);

		this.friendListView.setLayoutManager(new LinearLayoutManager(this));

		this.friendListViewAdapter = new RecyclerViewLinearAdapter(this, new ARecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// The position comes from the adapter, and it indexes the activity's list. This is
				// valid only while both refer to the same list object, which refreshToView keeps
				// true.
				UserEntity friendInfo = friendInfoList.get(position);
				if(friendInfo != null)
				{
					// 以下代码则：进入用户详细信息界面
					startActivity(IntentFactory.createFriendInfoIntent(FindFriendResultActivity2.this, friendInfo));
				}
			}
		});
		this.friendListView.setAdapter(this.friendListViewAdapter);
		// At this point the adapter holds only the initial empty list, so dataSetChanged can
		// switch to the empty view before any data arrives.
		this.friendListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initListeners() {
		this.btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh only runs after the user confirms; cancelling leaves the current
				// results on screen.
				new AlertDialog.Builder(FindFriendResultActivity2.this)
						.setTitle($$(R.string.general_prompt))
						.setMessage($$(R.string.find_result_refresh))
						.setPositiveButton($$(R.string.general_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadData();
							}
						})
						.setNegativeButton($$(R.string.general_cancel), null)
					.show();
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// The arguments go in the order uid, sex, online status, which is not the order in which
		// they were read from the intent.
		return HttpRestHelper.submitGetRandomFindFriendsToServer(
				MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid()
				, this.maleForInit
				, this.onlineStatusForInit);
	}

	@Override
	protected void refreshToView(Object jsonOfResultToView) {

		// A null result is treated as "nothing found". It only shows a prompt and keeps whatever
		// list is already displayed.
		if(jsonOfResultToView != null) {
			ArrayList<UserEntity> friendInfo = HttpRestHelper.parseGetRandomFindFriendsFromServer((String) jsonOfResultToView);
			// A null parse result becomes an empty list, so the adapter and the click handler
			// never see null. The new list is then given to the adapter, keeping both on the same
			// object.
			friendInfoList = friendInfo == null ? new ArrayList<UserEntity>() : friendInfo;
			this.friendListViewAdapter.setListData(friendInfoList);

			//刷新列表
			this.friendListViewAdapter.notifyDataSetChanged();
		}
		else {
			new AlertDialog.Builder(FindFriendResultActivity2.this)
					.setTitle(getResources().getString(R.string.general_prompt))
					.setMessage($$(R.string.fint_result_no_result))
					.setPositiveButton($$(R.string.general_ok), null)
					.show();
		}

	}

	/**
	 * Binds each UserEntity row from friendInfoList and toggles the empty-state view whenever the
	 * data set changes.
	 */
	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<UserEntity>
	{
		public RecyclerViewLinearAdapter(Activity context, OnItemClickListener onItemClickListener) {
			super(context, R.layout.sns_friend_result_list_item2, onItemClickListener);
		}

		@Override
		protected List<UserEntity> createListData() {
			// Returns the field's current list, which is the initial empty one when the adapter is
			// constructed.
			return friendInfoList;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new LinearViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			super.onBindViewHolder(viewHolder, position);
			LinearViewHolder holder = (LinearViewHolder)viewHolder;
			UserEntity rowData = this.listData.get(position);

			holder.viewNikcName.setText(rowData.getNickNameWithRemark());

			// A non-blank status text takes the place of the uid, and the uid label is hidden.
			// Otherwise the uid is shown after its label. For example, a blank status of "  "
			// counts as empty here, so the uid is shown.
			if(!CommonUtils.isStringEmpty(rowData.getWhatsUp(), true)) {
				holder.viewUserUidLabel.setVisibility(View.GONE);
				holder.viewUserUid.setText(rowData.getWhatsUp());
			} else {
				holder.viewUserUidLabel.setVisibility(View.VISIBLE);
				holder.viewUserUid.setText(rowData.getUser_uid());
			}

			holder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);

			// Exactly one sex flag is visible: when isMan() is false, the woman flag is shown even
			// if no sex was set.
			holder.viewSexManFlag.setVisibility(rowData.isMan()? View.VISIBLE : View.GONE);
			holder.viewSexWomanFlag.setVisibility(rowData.isMan()? View.GONE : View.VISIBLE);

			// Rows are recycled, so any pending Glide load for the previous user in this holder is
			// cancelled before the default avatar is set. Without this, a late load could put
			// another user's picture on this row.
			Glide.with((Context) context).clear(holder.viewAdavar);
			holder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// The network avatar is only requested when a file name exists. Otherwise the row
			// keeps the default image set just above.
			if(!CommonUtils.isStringEmpty(rowData.getUserAvatarFileName(), true)) {
				ImageCacheLoader.loadAvatarImgWithGlide(context, rowData.getUser_uid(), rowData.getUserAvatarFileName(), holder.viewAdavar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
			}
		}

		@Override
		protected void dataSetChanged() {
			// With zero items, the "no results" layout replaces the list; with one or more, the
			// list is shown and that layout is hidden.
			if(this.getItemCount() <= 0) {
				llNoAlarms.setVisibility(View.VISIBLE);
				friendListView.setVisibility(View.GONE);
			}
			else {
				llNoAlarms.setVisibility(View.GONE);
				friendListView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Caches the row's child views once per inflated item so binding does not repeat
		 * findViewById.
		 */
		class LinearViewHolder extends RecyclerView.ViewHolder
		{
			private TextView viewNikcName = null;
			private TextView viewUserUid = null;
			private ImageView viewAdavar = null;
			private TextView viewUserUidLabel = null;
			private TextView viewSexManFlag = null;
			private TextView viewSexWomanFlag = null;

			public LinearViewHolder(View itemView) {
				super(itemView);
				this.viewNikcName = itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				this.viewUserUid = itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				this.viewAdavar = itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				this.viewUserUidLabel = itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				this.viewSexManFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				this.viewSexWomanFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
			}
		}
	}
}
