/*
 * Contacts list title. loadTitle resets the bar and puts a more button on the right that opens a
 * float menu for inviting or finding friends. It also adds a left button that asks the
 * FriendListFragment to show its gifts popup. The menu is built once and reused on later loadTitle
 * calls.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.widget.Button;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.utils.IntentFactory;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;

import java.util.ArrayList;

public class FriendListFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private final int FLOAT_MENU_ID_INVITE_FRIEND = 1;
	private final int FLOAT_MENU_ID_ADD_USER = 2;

	/**
	 * Null until the first loadTitle builds it.
	 */
	private FloatMenu floatMenu = null;
		
	/** 标题栏右边按钮（更多按钮） */
	private Button btnMore = null; 
	/** 标题栏左边按钮（礼物相关按钮） */
	private Button btnPackage = null; 

	private FriendListFragment fragment = null;
	
	public FriendListFragmentTitleWrapper(ActivityRoot parentActivity, FriendListFragment fragment)
	{
		super(parentActivity);
		
		this.fragment = fragment;
	}
	
	@Override
	public void loadTitle()
	{
		this.resetTitle();
		
		if(this.floatMenu == null)
			this.initFloatMenu();
		
		this.btnMore = (Button) getTitleBar().getRightGeneralButton(R.drawable.roster_list_view_more_btn);		
		this.btnPackage = (Button) getTitleBar().getLeftGeneralButton(R.drawable.roster_list_view_package_btn);
		
		// 显示“添加”浮层菜单的按钮事件处理（弹出浮动菜单）
		this.btnMore.setOnClickListener(view -> {
			floatMenu.show();
		});
			
		// 显示“礼物相关”浮层菜单的按钮事件处理（弹出浮动菜单）
		this.btnPackage.setOnClickListener(view -> {
			// A wrapper constructed with a null fragment leaves this button doing nothing when
			// clicked.
			if(this.fragment != null)
				this.fragment.showGiftsToolsPopupWindow();
		});
		
		// Anchored after the button is fetched, because each loadTitle obtains the right button
		// again.
		this.floatMenu.setTargetView(btnMore);
	}
	
	
	private void initFloatMenu()
	{
		final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
		menuItemList.add(new MenuItem().setItem(parentActivity.$$(R.string.roster_list_view_invite)).setItemResId(R.drawable.roster_more_ivnvite_ico).setItemActionId(FLOAT_MENU_ID_INVITE_FRIEND));
		menuItemList.add(new MenuItem().setItem(parentActivity.$$(R.string.roster_list_view_search)).setItemResId(R.drawable.roster_more_adduser_ico).setItemActionId(FLOAT_MENU_ID_ADD_USER));
		
		floatMenu = new FloatMenu(this.parentActivity, null, 130);
		floatMenu.items(menuItemList);
		
		
		// The clicked position picks the item from the captured list, and its action id chooses
		// between the invite and find friend intents; any other id is ignored.
		floatMenu.setOnItemClickListener((view, menuItemPosition) -> {
			MenuItem mi = menuItemList.get(menuItemPosition);
			if (mi != null) {
				switch (mi.getItemActionId()) {
					case FLOAT_MENU_ID_INVITE_FRIEND: {
						parentActivity.startActivity(IntentFactory.createInviteFriendIntent(parentActivity));
						break;
					}
					case FLOAT_MENU_ID_ADD_USER: {
						parentActivity.startActivity(IntentFactory.createFindFriendIntent(parentActivity));
						break;
					}
				}
			}
		});
	}
}
