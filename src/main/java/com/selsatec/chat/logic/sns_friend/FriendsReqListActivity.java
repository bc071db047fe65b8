/*
 * "New friends": lists the friend requests other users sent to the local user (newest first, as
 * the server keeps them: requester's UserEntity with the request note in ex1 and the request time
 * in ex10). Opening the list marks all of them read: the latest request time is stored as read and
 * the unread count behind the "new friends" badges drops to 0. Tapping a request opens
 * FriendReqProcessActivity for result; a request that was accepted or rejected there leaves the
 * list.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.QueryOfflineFriendsReqAsync;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;
import java.util.List;

public class FriendsReqListActivity extends DataLoadableActivity
{
	private static final int REQUEST_CODE_PROCESS_REQ = 1;

	private View viewEmpty = null;
	private RecyclerView listView = null;
	private ReqListAdapter listAdapter = null;
	private ArrayList<UserEntity> reqList = new ArrayList<>();

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		this.customeTitleBarResId = R.id.sns_friend_req_list_titleBar;
		setContentView(R.layout.sns_friend_req_list);
		AboutActivity.setTitleBarColorToContentGrayBg(this, this.getCustomeTitleBar());
		setTitle(R.string.sns_friend_req_list_title);

		viewEmpty = findViewById(R.id.sns_friend_req_list_emptyView);
		listView = findViewById(R.id.sns_friend_req_list_listView);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listAdapter = new ReqListAdapter(this, position -> startActivityForResult(
				IntentFactory.createFriendReqProcessIntent(this, reqList.get(position)), REQUEST_CODE_PROCESS_REQ));
		listView.setAdapter(listAdapter);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return QueryOfflineFriendsReqAsync.queryOfflineBeAddFriendsReq(this);
	}

	@Override
	protected void noSucessOnPostExecuteImpl(Object result)
	{
		// The screen stays with an empty list instead of closing.
	}

	@Override
	protected void refreshToView(Object jsonOfResult)
	{
		ArrayList<UserEntity> reqs = (jsonOfResult instanceof String) ? HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)jsonOfResult) : null;
		reqList = (reqs != null ? reqs : new ArrayList<>());
		listAdapter.setListData(reqList);
		listAdapter.notifyDataSetChanged();

		// Everything listed is now seen: remember the newest request time (the list is newest
		// first) and clear the unread count.
		long latest = reqList.isEmpty() ? 0 : CommonUtils.getLongValue(reqList.get(0).getEx10(), 0);
		if(latest > 0)
			PreferencesToolkits.setHasReadLatestFriendReqTimestamp(this, latest);
		MyApplication.getInstance2().getIMClientManager().getFriendsReqProvider().setUnreadCount(0, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_PROCESS_REQ && resultCode == Activity.RESULT_OK && data != null)
		{
			String processedUid = data.getStringExtra(FriendReqProcessActivity.RESULT_EXTRA_IDENT_PROCESSED_UID);
			reqList.removeIf(u -> u.getUser_uid() != null && u.getUser_uid().equals(processedUid));
			listAdapter.notifyDataSetChanged();
		}
	}

	/** Rows: requester avatar, nickname, request note (or uid when there is none) and time. */
	private class ReqListAdapter extends ARecyclerViewAdapter<UserEntity>
	{
		ReqListAdapter(Activity context, OnItemClickListener onItemClickListener)
		{
			super(context, R.layout.sns_friend_req_list_item, onItemClickListener);
		}

		@Override
		protected List<UserEntity> createListData()
		{
			return reqList;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new ReqViewHolder(layoutInflater.inflate(itemResId, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
		{
			super.onBindViewHolder(viewHolder, position);
			ReqViewHolder holder = (ReqViewHolder)viewHolder;
			UserEntity req = this.listData.get(position);

			holder.viewNickname.setText(req.getNickname());
			holder.viewNote.setText(!CommonUtils.isStringEmpty(req.getEx1(), true) ? req.getEx1() : req.getUser_uid());
			long reqTime = CommonUtils.getLongValue(req.getEx10(), 0);
			holder.viewTime.setText(reqTime > 0 ? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(reqTime), false, false) : "");

			Glide.with(FriendsReqListActivity.this).clear(holder.viewAvatar);
			holder.viewAvatar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			ImageCacheLoader.loadAvatarImgWithGlide(FriendsReqListActivity.this, req.getUser_uid(), req.getUserAvatarFileName()
					, holder.viewAvatar, 25, R.drawable.default_avatar_yuan_50_3x, false, false);
		}

		@Override
		protected void dataSetChanged()
		{
			boolean empty = this.getItemCount() <= 0;
			viewEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
			listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		}

		class ReqViewHolder extends RecyclerView.ViewHolder
		{
			private final ImageView viewAvatar;
			private final TextView viewNickname;
			private final TextView viewNote;
			private final TextView viewTime;

			ReqViewHolder(View itemView)
			{
				super(itemView);
				viewAvatar = itemView.findViewById(R.id.sns_friend_req_list_item_avatarView);
				viewNickname = itemView.findViewById(R.id.sns_friend_req_list_item_nicknameView);
				viewNote = itemView.findViewById(R.id.sns_friend_req_list_item_noteView);
				viewTime = itemView.findViewById(R.id.sns_friend_req_list_item_timeView);
			}
		}
	}
}
