/*
 * Hosts the group list screen: reads an optional "go home on back" flag from the intent, fills the
 * content area with a GroupsFragment and attaches a title bar wrapper for that fragment. The
 * intent flag decides both whether going back returns to the main screen and whether the left back
 * button is shown.
 */
package com.selsatec.chat.logic.sns_group;

import android.os.Bundle;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.mainimpl.GroupsFragmentTitleWrapper;
import com.selsatec.chat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 群聊列表界面。
 */
public class GroupsActivity extends ActivityRoot
{
	// ********************************************************************************************
	// intent前置传递的数据
	// ********************************************************************************************
	/** 从intent传递进来的"是否回退时返回到主界面"标记 */
	// managed by initDataFromIntent ! Attention~
	private boolean goHomeOnBackPressedForIntent = true;

	/**
	 * Created in initViews and shared with the title wrapper, so both refer to the same list
	 * instance.
	 */
	private GroupsFragment fragment = null;
	private GroupsFragmentTitleWrapper fragmentTitleWrapper = null;


	/** 请注意：仅完成intent传递过来的数据初始化，请与view初始化等级分开 */
	@Override
	protected void initDataFromIntent()
	{
		// intent middle：goHomeOnBackPressed
		ArrayList intentDatas = IntentFactory.parseGroupsIntent(this.getIntent());
		// When the intent carries no data, the field keeps its default of true.
		if(intentDatas.size() > 0)
			goHomeOnBackPressedForIntent = (Boolean) intentDatas.get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Points the base class at this layout's title bar view.
		customeTitleBarResId =R.id.groupchat_groups_list_view_titleBar;

		setContentView(R.layout.groupchat_groups_activity);

		// The flag read from the intent decides the back behaviour. With true, the left back
		// button is hidden; with false, it is shown and leaves only this screen.
		setTitle("群聊");
		// 是否回退时返回"主"界面由intent的参数决定
		this.goHomeOnBackPressed = goHomeOnBackPressedForIntent;
		// 是主界面情况时，退出按钮为logo所代表的按钮；不是主界面情况时，退出按钮就为
		// 普通的左上角退出按钮（退出本聊天界面而已）
		getCustomeTitleBar().setLeftBackButtonVisible(!goHomeOnBackPressedForIntent);

		// 动态增加Fragment
 
		// 加入"群列表"fragment
		fragment = new GroupsFragment();
		// replace rather than add, so the content container holds just this one fragment.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contentLayout, fragment)
				.commit();

		// resetleftBackBtn does nothing here; the left button's visibility is already set from the
		// intent above.
		fragmentTitleWrapper = new GroupsFragmentTitleWrapper(this, fragment) {

			@Override
			protected void resetleftBackBtn() {

			}
		};
		fragmentTitleWrapper.loadTitle();
	}
}
