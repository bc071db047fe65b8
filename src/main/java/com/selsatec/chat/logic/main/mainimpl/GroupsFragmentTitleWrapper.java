/*
 * Groups tab title: after the reset, a single right button starts group creation through
 * GroupsFragment.gotoCreateGroup, using the fragment's activity.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.sns_group.GroupsFragment;

public class GroupsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private Button btnCreateGoup = null; 
	
	private GroupsFragment fragment = null;
	
	public GroupsFragmentTitleWrapper(ActivityRoot parentActivity, GroupsFragment fragment)
	{
		super(parentActivity);
		this.fragment = fragment;
	}
	
	@Override
	public void loadTitle()
	{
		this.resetTitle();
		
		this.btnCreateGoup = (Button) getTitleBar().getRightGeneralButton(R.drawable.groupchat_groups_list_creategroup_btn);		
		// fragment.getActivity() is evaluated at click time, so the fragment must be attached when
		// the button is pressed.
		this.btnCreateGoup.setOnClickListener(view -> GroupsFragment.gotoCreateGroup(fragment.getActivity(), null));
	}
}
