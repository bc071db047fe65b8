/*
 * The main (portal) screen reached after login: one shared title bar, a content area and a bottom
 * bar of six tabs — Messages (AlarmsFragment), Contacts (FriendListFragment), Groups
 * (GroupsFragment), Discover (DiscoverFragment), Mall (MallFragment) and Me (MyFragment). Each tab
 * has a title wrapper that rebuilds the shared title bar when the tab is shown; the fragments are
 * added once and then shown or hidden. The Messages tab badge shows the unread messages, the
 * Contacts badge the unread friend requests. Results of screens the fragments start through this
 * activity (create group 1016, gifts 1003) are handed on to them; QR scan results (1018) are
 * handled by AbstractMainActivity.
 */
package com.selsatec.chat.logic.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.alarm.AlarmsFragment;
import com.selsatec.chat.logic.alarm.impl.AlarmsViewModel;
import com.selsatec.chat.logic.contact.FriendListFragment;
import com.selsatec.chat.logic.contact.viewmodel.FriendsReqViewModel;
import com.selsatec.chat.logic.discover.DiscoverFragment;
import com.selsatec.chat.logic.main.mainimpl.AbstractFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.AbstractMainActivity;
import com.selsatec.chat.logic.main.mainimpl.AlarmsFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.DiscoverFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.FriendListFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.MallFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.MyFragmentTitleWrapper;
import com.selsatec.chat.logic.main.mainimpl.NavigationBageViewWrapper;
import com.selsatec.chat.logic.more.MyFragment;
import com.selsatec.chat.logic.sns_group.GroupsFragment;
import com.selsatec.mall.MallFragment;

/**
 * Keeps the six tabs in parallel arrays indexed by the TAB_ constants: view ids, label ids,
 * fragments, title wrappers and labels. currentTab starts at -1, so the first switchTab call
 * always runs.
 */
public class MainActivity extends AbstractMainActivity
{
	/**
	 * These indexes must follow the order of TAB_VIEW_IDS and TAB_LABEL_IDS, because every array
	 * is read with the same index.
	 */
	private static final int TAB_ALARMS = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_GROUPS = 2;
	private static final int TAB_DISCOVER = 3;
	private static final int TAB_MALL = 4;
	private static final int TAB_MY = 5;
	/**
	 * The fragment of tab i is tagged with this prefix plus i, for example main_tab_3 for
	 * Discover, and initViews finds the restored fragments by that tag.
	 */
	private static final String FRAGMENT_TAG_PREFIX = "main_tab_";
	private static final String STATE_CURRENT_TAB = "current_tab";

	/** 各tab在底部导航栏中的按钮（与tab序号一一对应） */
	private static final int[] TAB_VIEW_IDS = {R.id.main_activity_tab_alarms, R.id.main_activity_tab_contacts
			, R.id.main_activity_tab_groups, R.id.main_activity_tab_discover, R.id.main_activity_tab_mall, R.id.main_activity_tab_my};
	private static final int[] TAB_LABEL_IDS = {R.id.main_activity_tab_alarms_label, R.id.main_activity_tab_contacts_label
			, R.id.main_activity_tab_groups_label, R.id.main_activity_tab_discover_label, R.id.main_activity_tab_mall_label, R.id.main_activity_tab_my_label};

	/**
	 * The array sizes come from TAB_VIEW_IDS, so a new tab means extending both id arrays and the
	 * constants together.
	 */
	private final Fragment[] fragments = new Fragment[TAB_VIEW_IDS.length];
	private final AbstractFragmentTitleWrapper[] titleWrappers = new AbstractFragmentTitleWrapper[TAB_VIEW_IDS.length];
	private final TextView[] tabLabels = new TextView[TAB_VIEW_IDS.length];
	/**
	 * Index of the tab on screen, or -1 before the first switch; onSaveInstanceState saves it.
	 */
	private int currentTab = -1;

	/** 底部“消息”、“通讯录”按钮上的未读数 */
	private NavigationBageViewWrapper alarmsBadge = null;
	private NavigationBageViewWrapper contactsBadge = null;

	private AlarmsViewModel viewModel4Alarms = null;
	private FriendsReqViewModel viewModel4FriendsReq = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.main_activity_titleBar;
		setContentView(R.layout.main_activity);
		// 按返回键时回到桌面
		goHomeOnBackPressed = true;

		// 界面重建时FragmentManager已恢复了各tab的fragment，按tag取回
		FragmentManager fm = getSupportFragmentManager();
		// A tab gets a new fragment only when none was restored, so recreation never puts a second
		// copy of a tab into the content area.
		for (int i = 0; i < fragments.length; i++)
			fragments[i] = fm.findFragmentByTag(FRAGMENT_TAG_PREFIX + i);
		if (fragments[TAB_ALARMS] == null)
			fragments[TAB_ALARMS] = new AlarmsFragment();
		if (fragments[TAB_CONTACTS] == null)
			fragments[TAB_CONTACTS] = new FriendListFragment().showLetterIndexBar(true);
		if (fragments[TAB_GROUPS] == null)
			fragments[TAB_GROUPS] = new GroupsFragment();
		if (fragments[TAB_DISCOVER] == null)
			fragments[TAB_DISCOVER] = new DiscoverFragment();
		if (fragments[TAB_MALL] == null)
			fragments[TAB_MALL] = new MallFragment();
		if (fragments[TAB_MY] == null)
			fragments[TAB_MY] = new MyFragment();

		// The wrappers are rebuilt on every creation. The Contacts and Groups wrappers receive
		// their fragment, cast from the array, so those two slots must hold those fragment types.
		titleWrappers[TAB_ALARMS] = new AlarmsFragmentTitleWrapper(this, true);
		titleWrappers[TAB_CONTACTS] = new FriendListFragmentTitleWrapper(this, (FriendListFragment) fragments[TAB_CONTACTS]);
		titleWrappers[TAB_GROUPS] = new GroupsFragmentTitleWrapper(this, (GroupsFragment) fragments[TAB_GROUPS]);
		titleWrappers[TAB_DISCOVER] = new DiscoverFragmentTitleWrapper(this);
		titleWrappers[TAB_MALL] = new MallFragmentTitleWrapper(this);
		titleWrappers[TAB_MY] = new MyFragmentTitleWrapper(this);

		for (int i = 0; i < TAB_VIEW_IDS.length; i++)
			tabLabels[i] = findViewById(TAB_LABEL_IDS[i]);

		alarmsBadge = addBadge(TAB_ALARMS);
		contactsBadge = addBadge(TAB_CONTACTS);

		// ViewModelProvider(this) returns the activity-scoped instances, so any fragment that asks
		// this activity for the same class gets these objects and their LiveData.
		viewModel4Alarms = new ViewModelProvider(this).get(AlarmsViewModel.class);
		viewModel4FriendsReq = new ViewModelProvider(this).get(FriendsReqViewModel.class);

		// After recreation the saved tab is shown again; on a fresh start, or when the key is
		// missing, Messages is shown.
		switchTab(savedInstanceState != null ? savedInstanceState.getInt(STATE_CURRENT_TAB, TAB_ALARMS) : TAB_ALARMS);
	}

	@Override
	protected void initListeners()
	{
		for (int i = 0; i < TAB_VIEW_IDS.length; i++)
		{
			final int tab = i;
			// The lambda cannot capture i because i changes, so the final copy binds each listener
			// to its own index.
			findViewById(TAB_VIEW_IDS[i]).setOnClickListener(v -> switchTab(tab));
		}

		// The badges change only through these observers, so the counts appear once the view
		// models post them, which onResume requests.
		viewModel4Alarms.getUnreadCountLiveData().observe(this, count -> alarmsBadge.setNumber(count));
		viewModel4FriendsReq.getUnreadCountChangedLiveData().observe(this, count -> contactsBadge.setNumber(count));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading on every resume keeps both badge counts current whenever the screen comes back
		// to the front.
		viewModel4Alarms.reloadAlarmsData();
		viewModel4FriendsReq.reloadUnreadCountData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CURRENT_TAB, currentTab);
	}

	/**
	 * 在某tab按钮的右上角放一个未读数标签。
	 */
	private NavigationBageViewWrapper addBadge(int tab)
	{
		// The tab button must be a ViewGroup because the badge layout is added to it as a child;
		// the badge starts at 0.
		ViewGroup tabView = findViewById(TAB_VIEW_IDS[tab]);
		NavigationBageViewWrapper badge = new NavigationBageViewWrapper(this, tabView);
		tabView.addView(badge.getBadgeLayoutView());
		badge.setNumber(0);
		return badge;
	}

	/**
	 * 切换到指定tab：显示其fragment、重建标题栏、高亮底部按钮。
	 */
	private void switchTab(int tab)
	{
		if (tab == currentTab)
			return;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++)
		{
			// Only fragments that are already added and visible are hidden; the fragments of tabs
			// never visited are not added yet.
			if (i != tab && fragments[i].isAdded() && !fragments[i].isHidden())
				ft.hide(fragments[i]);
		}
		// A tab's fragment is added the first time it is shown and tagged for lookup after
		// recreation; later visits only show it.
		boolean wasAdded = fragments[tab].isAdded();
		if (wasAdded)
			ft.show(fragments[tab]);
		else
			ft.add(R.id.main_activity_contentLayout, fragments[tab], FRAGMENT_TAG_PREFIX + tab);
		// commitNow runs the transaction at once, so isAdded and isHidden are up to date for the
		// next switch and the fragment is in place before the title is rebuilt.
		ft.commitNow();

		// 商城的购物车数量标签是加在共用标题栏上的，离开时要拿掉
		if (currentTab == TAB_MALL)
			((MallFragmentTitleWrapper) titleWrappers[TAB_MALL]).clearShopCarCountView();
		currentTab = tab;

		titleWrappers[tab].loadTitle();
		// The title text is the tab's own bottom label. The chosen label takes the primary colour
		// and the others turn gray.
		setTitle(tabLabels[tab].getText());
		for (int i = 0; i < tabLabels.length; i++)
			tabLabels[i].setTextColor(ContextCompat.getColor(this, i == tab ? R.color.colorPrimary : R.color.gray_dark_for_text));

		// 已显示过的fragment不会再走onResume，以此通知其刷新数据
		if (wasAdded)
			fragments[tab].setUserVisibleHint(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 这两个界面是fragment经由本activity打开的，其结果交回给fragment
		if (requestCode == 1016)
			fragments[TAB_GROUPS].onActivityResult(requestCode, resultCode, data);
		else if (requestCode == 1003)
			fragments[TAB_CONTACTS].onActivityResult(requestCode, resultCode, data);
	}
}
