/*
 * Searchable module for groups. It scans the group list that the IM client's groups provider holds
 * in memory, keeps groups whose name contains the keyword ignoring case, and wraps each one in a
 * GroupContentDTO for GroupViewHolder. Tapping a hit opens that group's chat; the "more" link
 * opens SearchGroupsActivity with the keyword, show-all on and auto-focus off.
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
import com.selsatec.chat.logic.search.SearchGroupsActivity;
import com.selsatec.chat.logic.search.model.GroupContentDTO;
import com.selsatec.chat.logic.search.viewholder.GroupViewHolder;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class GroupsContent extends SearchableContent<GroupContentDTO, GroupViewHolder>
{
	/** 可搜索内容的分类唯一名称 */
	final static public String CATLOG = "群组";
	
	@Override
	public GroupViewHolder onCreateViewHolder(Fragment fragment, ViewGroup parent, int viewType)
	{
		View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.search_result_item_group, parent, false);
		return new GroupViewHolder(fragment, itemView);
	}

	@Override
	public void onBind(Fragment fragment, GroupViewHolder holder, GroupContentDTO groupContentDTO, boolean showCatlog)
	{
		holder.onBind(this.currentKeyword, groupContentDTO, showCatlog);
	}

	@Override
	public void doClickImpl(Fragment fragment, GroupViewHolder holder, View view, GroupContentDTO groupContentDTO)
	{
		// The DTO carries the GroupEntity, which supplies both the group id and the entity itself
		// when opening the chat.
		GroupEntity g = groupContentDTO.getGroupInfo();
		AlarmsFragment.gotoGroupChattingActivity(fragment.getActivity(),
				g.getG_id(), g, null);
	}
	
	@Override
	public void doClickMoreImpl(Fragment fragment, View view)
	{
		Intent intent = new Intent(fragment.getActivity(), SearchGroupsActivity.class);
		intent.putExtra(SearchGroupsActivity.INTENT_KEY_KEYWORD, this.currentKeyword);
		intent.putExtra(SearchGroupsActivity.INTENT_KEY_SHOWALLRESULT, true);
		intent.putExtra(SearchGroupsActivity.INTENT_KEY_AUTOFOCUSSEARCHINPUTVIEW, false);
		fragment.startActivity(intent);
	}

	/**
	 * showAllResult is not consulted, so every match comes back; a null keyword gives an empty
	 * list.
	 */
	@Override
	public List<GroupContentDTO> doSearchImpl(String currentKeyword, boolean showAllResult)
	{
		ArrayList<GroupContentDTO> r = new ArrayList<>();

		if(currentKeyword != null)
		{
            ArrayListObservable<GroupEntity> mGroupDS = MyApplication.getInstance2().getIMClientManager().getGroupsProvider().getGroupsData();
            if(mGroupDS != null && mGroupDS.getDataList() != null)
            {
                for(GroupEntity g : mGroupDS.getDataList())
                {
                    // Tests only the group name, so null groups and groups without a name never
                    // match. Example: the keyword "team" matches "Dev TEAM".
                    boolean isFriendRemarkHighLight = (g != null && g.getG_name() != null && g.getG_name().toLowerCase().contains(currentKeyword.toLowerCase()));
                    if(isFriendRemarkHighLight)
                        r.add(new GroupContentDTO(g, 0));
                }
            }
		}

		return r;
	}

	@Override
	public int getViewType()
	{
		return R.layout.search_result_item_group;
	}

	@Override
	public String getCategory()
	{
		return CATLOG;
	}
}
