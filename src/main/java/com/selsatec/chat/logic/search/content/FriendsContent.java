/*
 * Searchable module for the friend list. It scans the friends that the IM client's friends-list
 * provider holds in memory and matches the keyword, ignoring case, against each nickname and
 * nickname-with-remark. Hits are shown with FriendViewHolder. Tapping a hit opens a single chat
 * with that user; the "more" link opens SearchFriendsActivity with the current keyword, show-all
 * on and auto-focus off.
 */
package com.selsatec.chat.logic.search.content;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.search.SearchFriendsActivity;
import com.selsatec.chat.logic.search.viewholder.FriendViewHolder;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class FriendsContent extends SearchableContent<UserEntity, FriendViewHolder>
{
	/** 可搜索内容的分类唯一名称 */
	final static public String CATLOG = "好友";
	
	@Override
	public FriendViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_friend, parent, false);
		return new FriendViewHolder(fragment, itemView);
	}

	@Override
	public void onBind(Fragment fragment, FriendViewHolder holder, UserEntity userInfo, boolean showCatlog)
	{
		// currentKeyword is the value stored by the last doSearch call, and it is handed to the
		// holder together with the row's data.
		holder.onBind(this.currentKeyword, userInfo, showCatlog);
	}

	@Override
	public void doClickImpl(Fragment fragment, FriendViewHolder holder, View view, UserEntity userInfo)
	{
		AlarmsFragment.gotoSingleChattingActivity(fragment.getActivity(),
				userInfo.getUser_uid(), userInfo.getNickNameWithRemark(), null);
	}
	@Override
	public void doClickMoreImpl(Fragment fragment, View view)
	{
		Intent intent = new Intent(fragment.getActivity(), SearchFriendsActivity.class);
		intent.putExtra(SearchFriendsActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
		intent.putExtra(SearchFriendsActivity.INTENT_KEY_SHOWALLRESULT, true);
		intent.putExtra(SearchFriendsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
		fragment.startActivity(intent);
	}

	/**
	 * Ignores showAllResult and always returns every match. A null keyword yields an empty list,
	 * while an empty keyword matches every friend because contains("") is true.
	 */
	@Override
	public List<UserEntity> doSearchImpl(String currentKeyword, boolean showAllResult)
	{
		List<UserEntity> r = new ArrayList<>();
		
		if(currentKeyword != null)
		{
			ArrayListObservable<UserEntity> mFriendDS = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider().getFriendsData();
			if(mFriendDS != null && mFriendDS.getDataList() != null)
			{
				for(UserEntity f : mFriendDS.getDataList())
				{
					// Example: the keyword "ANN" matches the nickname "Joanna" because both sides
					// are lower-cased. A null entry is skipped rather than dereferenced.
					boolean isFriendNicknameHighLight = (f != null && f.getNickname() != null && f.getNickname().toLowerCase().contains(currentKeyword.toLowerCase()));
					boolean isFriendRemarkHighLight = (f != null && f.getNickNameWithRemark() != null && f.getNickNameWithRemark().toLowerCase().contains(currentKeyword.toLowerCase()));

					// A friend that matches on both fields is still added only once.
					if(isFriendNicknameHighLight || isFriendRemarkHighLight)
					{
						r.add(f);
					}
				}
			}
		}
		
		return r;
	}

	@Override
	public int getViewType()
	{
		return R.layout.search_result_item_friend;
	}

	@Override
	public String getCategory()
	{
		return CATLOG;
	}
}
