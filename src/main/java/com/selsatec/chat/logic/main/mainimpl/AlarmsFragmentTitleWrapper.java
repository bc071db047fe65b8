/*
 * Builds the alarms tab title bar. loadTitle resets the shared bar and adds an add button whose
 * lazily built float menu opens find friend, create group or QR scan. It also adds a search button
 * that opens SearchMainActivity and, optionally, an all-read button in the left back slot. The
 * all-read button opens a confirmation popup whose confirm button clears alarm, BBS and friend
 * request unread state through view models shared with the parent activity.
 */
package com.selsatec.chat.logic.main.mainimpl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.qrcode.QRCodeScanActivity;
import com.selsatec.chat.logic.search.SearchMainActivity;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;

import java.util.ArrayList;

public class AlarmsFragmentTitleWrapper extends AbstractFragmentTitleWrapper
{
	private static final String TAG = AlarmsFragmentTitleWrapper.class.getSimpleName();
	
	/**
	 * Action ids stored on each MenuItem and matched in the menu's click listener; they only need
	 * to be distinct from one another.
	 */
	private final int FLOAT_MENU_ID_ADD_USER_FOR_ADD_BUTTON = 1;
	private final int FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON = 2;
	private final int FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON = 3;

	/**
	 * Built once on the first loadTitle and reused afterwards; only its target view is updated on
	 * each call.
	 */
	private FloatMenu floatMenu_forAddButton = null;

	/** 标题栏右边按钮（添加菜单按钮） */
	private Button btnAdd = null;
	private Button btnAllRead = null;
	private Button btnSearch = null;

	private AllreadConfirmPopWindow allreadConfirmMenuWindow = null;

	private AlarmsViewModel viewModel4Alarms = null;

	private FriendsReqViewModel viewModel4FriendReq = null;
	
	/** 是否显示“全部已读”按钮 */
	private boolean showAllRead = true;
	
	public AlarmsFragmentTitleWrapper(ActivityRoot parentActivity, boolean showAllRead)
	{
		super(parentActivity);
		
		this.showAllRead = showAllRead;
		// A ViewModelProvider scoped to parentActivity returns the same AlarmsViewModel and
		// FriendsReqViewModel instances that other components using this activity as owner
		// receive, so clearing unread state here acts on the state those components see.
		this.viewModel4Alarms = new ViewModelProvider(parentActivity).get(AlarmsViewModel.class);
		this.viewModel4FriendReq = new ViewModelProvider(parentActivity).get(FriendsReqViewModel.class);
	}
	
	@Override
	public void loadTitle()
	{
		this.resetTitle();
		this.initAddButton();
		this.initSearchButton();
		if(this.showAllRead)
			this.initAllReadButton();
	}
	
	private void initAddButton()
	{
		if(this.floatMenu_forAddButton == null)
			this.initFLoatMenu_forAddButton();
		
		// 添加按钮
		this.btnAdd = (Button) getTitleBar().getRightGeneralButton(R.drawable.main_alarms_head_right_btn);
		// 添加按钮事件处理（弹出浮动菜单）
		this.btnAdd.setOnClickListener(view -> {
			floatMenu_forAddButton.show();
		});	
		// The button is fetched again on every call, so the menu's anchor must be reset to the
		// current reference.
		this.floatMenu_forAddButton.setTargetView(btnAdd);
	}
	
	private void initAllReadButton()
	{
		// Reuses the left back button slot. resetTitle later hides it and clears its text and
		// listeners, but the background, size, padding and icon set below stay on that button.
		this.btnAllRead = (Button) getTitleBar().getLeftBackButton();
		this.btnAllRead.setVisibility(View.VISIBLE);
		this.btnAllRead.setText(parentActivity.getString(R.string.main_alarms_clear_all_unread));
		this.btnAllRead.setBackgroundResource(R.drawable.main_alarms_allread_btn);

		// The cast assumes the button sits in a LinearLayout. The params object is edited in place
		// to wrap the width, fix the height at 26dp and add a 14dp left margin, each converted to
		// pixels by WidgetUtils.dip2px.
		LinearLayout.LayoutParams params_1 = (LinearLayout.LayoutParams) this.btnAllRead.getLayoutParams();
		params_1.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		params_1.height = WidgetUtils.dip2px(parentActivity, 26);
		params_1.leftMargin = WidgetUtils.dip2px(parentActivity, 14);

		this.btnAllRead.setTextSize(12);
		this.btnAllRead.setTextColor(this.parentActivity.getResources().getColor(R.color.gray_dark_for_contentbutton));
		this.btnAllRead.setTypeface(null, Typeface.NORMAL);//加粗或普通
		this.btnAllRead.setPadding(WidgetUtils.dip2px(parentActivity, 10), WidgetUtils.dip2px(parentActivity, 0),
				WidgetUtils.dip2px(parentActivity, 10), WidgetUtils.dip2px(parentActivity, 0));
		WidgetUtils.setDrawLeft(parentActivity, R.drawable.main_alarms_head_allread_btn_ico2_2, this.btnAllRead);
		this.btnAllRead.setCompoundDrawablePadding(WidgetUtils.dip2px(parentActivity, 4));
		
		this.btnAllRead.setOnClickListener(view -> {
			showAllreadConfirmMenuWindow();
		});	
	}
	
	private void initSearchButton()
	{
		this.btnSearch = (Button) getTitleBar().getLeftGeneralButton(R.drawable.common_title_btn_search);
		this.btnSearch.setOnClickListener(view -> {
			Intent intent = new Intent(parentActivity, SearchMainActivity.class);
			parentActivity.startActivity(intent);
		});
	}

	/**
	 * 初始化“添加”按钮的浮层菜单.
	 */
	private void initFLoatMenu_forAddButton() {
		final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
		menuItemList.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_add_friend))
				.setItemResId(R.drawable.main_alarms_floatmenu_adduser).setItemActionId(FLOAT_MENU_ID_ADD_USER_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_create_group))
				.setItemResId(R.drawable.main_alarms_floatmenu_addgroup).setItemActionId(FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem(parentActivity.getString(R.string.main_alarms_more_menuitem_scan))
				.setItemResId(R.drawable.main_alarms_floatmenu_scan).setItemActionId(FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON));
		
		this.floatMenu_forAddButton = new FloatMenu(this.parentActivity, null, 140);
		this.floatMenu_forAddButton.items(menuItemList);
		// menuItemPosition indexes the captured menuItemList, and the item's action id, not its
		// position, selects the action, so reordering the items needs no change to the switch.
		this.floatMenu_forAddButton.setOnItemClickListener((view, menuItemPosition) -> {
			MenuItem mi = menuItemList.get(menuItemPosition);
			if (mi != null) {
				switch (mi.getItemActionId()) {
					case FLOAT_MENU_ID_ADD_USER_FOR_ADD_BUTTON:
						parentActivity.startActivity(IntentFactory.createFindFriendIntent(parentActivity));
						break;
					case FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON:
						parentActivity.startActivity(IntentFactory.createGroupMemberActivityIntent(parentActivity, GroupMemberActivity.USED_FOR_CREATE_GROUP, null, true, null));
						break;
					case FLOAT_MENU_ID_SCAN_FOR_ADD_BUTTON:
						QRCodeScanActivity.gotoQrCodeScan(parentActivity);
						break;
				}
			}
		});
	}
	
	/**
	 * 本方法仅用于全部已读操作真正提交时。
	 * <p>
	 * 本方法不用于点击全部已读按钮时。
	 * 
	 */
	private void doAllRead()
	{
		if(this.viewModel4Alarms != null) {
			// 清除未读数据
			viewModel4Alarms.clearAllAlarmsAndBBSUnread();
		}

		if(this.viewModel4FriendReq != null) {
			// 清除好友请求未读数据
			viewModel4FriendReq.clearUnreadCountData();
			// Stores the current time in preferences as the latest read friend request timestamp,
			// alongside clearing the view model's unread count.
			PreferencesToolkits.setHasReadLatestFriendReqTimestamp(MyApplication.getInstance2(), System.currentTimeMillis());
		}
	
	}

	/**
	 * Confirmation popup in which cancel uses the superclass's own cancel listener; in this method
	 * only the confirm button is wired to the listener passed in.
	 */
	private class AllreadConfirmPopWindow extends ChoiceItemPopWindow
	{
		private Button btnCancel;
		private Button btnConfirm;

		public AllreadConfirmPopWindow(Activity context, View.OnClickListener mItemsOnClick)
		{
			super(context, mItemsOnClick, R.layout.main_alarms_allread_popmenu_dialog, R.id.main_alarms_allread_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView)
		{
			btnConfirm = (Button) mMenuView.findViewById(R.id.main_alarms_allread_popmenu_dialog_btn_confirm);
			btnCancel = (Button) mMenuView.findViewById(R.id.main_alarms_allread_popmenu_dialog_btn_cancel);

			btnCancel.setOnClickListener(this.createCancelClickListener());
			btnConfirm.setOnClickListener(mItemsOnClick);
		}
	}

	/**
	 * Builds a new popup on each call and stores it in the field that the click listener
	 * dismisses.
	 */
	public void showAllreadConfirmMenuWindow()
	{
		// Dismisses the popup before acting and still checks the view id, so only the confirm
		// button triggers doAllRead.
		View.OnClickListener itemsOnClick = (View v) -> {
			allreadConfirmMenuWindow.dismiss();
			
			if(v.getId() == R.id.main_alarms_allread_popmenu_dialog_btn_confirm) {
				doAllRead();
			}
		};
		//初始化
		allreadConfirmMenuWindow = new AllreadConfirmPopWindow((Activity) parentActivity, itemsOnClick);
		// 显示窗口
		allreadConfirmMenuWindow.showAtLocationA15(parentActivity.getWindow().getDecorView());
	}
}
