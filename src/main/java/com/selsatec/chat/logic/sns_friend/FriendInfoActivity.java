/*
 * Shows the profile of another user whose UserEntity arrives in the starting Intent, and adapts
 * buttons and visible fields to whether that user is in the local friend roster.
 * initDataFromIntent stores the entity in friendInfoForInit, which every later step reads.
 * initViews binds the views, picks friend or non-friend labels, renders the entity through
 * refreshToView and starts PreviewPhotosAsyncTask. initListeners then wires clicks using the same
 * isFriend check. The profile itself is never fetched: queryData returns null and load-on-create
 * is off. Returning from the remark editor reloads the roster entry, and onResume reloads the
 * avatar.
 */
package com.selsatec.chat.logic.sns_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.FriendChattingActivity;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.more.avatar.AvatarHelper;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.logic.profile.photo.UploadPhotoHelper;
import com.selsatec.chat.logic.sns_friend.impl.SendFriendReqUIWrapper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.async.DeleteFriendAsync;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * 好友个人信息Form.
 */
public class FriendInfoActivity extends DataLoadableActivity{
	/**
	 * Tag for the warning logged when refreshToView receives something other than a UserEntity.
	 */
	private static String TAG = FriendInfoActivity.class.getSimpleName();

	/** 打开好友备注编辑form的请求code */
	public final int REQUEST_CODE_FOR_GO_TO_REMARK_EDIT = 1;

	//自定义顶部"更多"按钮（含删除好友功能）
	private Button btnMore = null;
	/**
	 * A new window is built on every showMenuWindow call; its item listener dismisses whichever
	 * instance is current.
	 */
	private MorePopWindow menuWindow = null;

	private ViewGroup layoutOfPhotos = null;
	private ViewGroup layoutOfPVoices = null;

	//显示照片数量的view
	private TextView viewPhotosCount = null;
	//显示私密语音数量的view
	private TextView viewPVoicesCount = null;

	private TextView viewNickname = null;
	private TextView viewOriginalNickname = null;
	private TextView viewUid = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;
	/** 最后一次登陆时间 */
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	private ImageView viewAvadar = null;
	/** 下方右侧按钮button */
	private Button btnBottomRight = null;
	/** 下方左侧按钮button */
	private Button btnBottomLeft = null;
	private  ViewGroup layoutRemark=null;

	//隐私名片相关view
	private ViewGroup layoutMobileNum = null;
	private ViewGroup layoutMoreDesc = null;
	//隐私名片相关分隔线view
	private View viewMobileNumHSeperator = null;
	private View viewMoreDescHSeperator = null;
	private Button btnRemark = null;
	private Button btnMobileNum = null;
	private Button btnMoreDesc = null;
	private TextView viewMobileNum = null;
	private TextView viewMoreDesc = null;

	/* 下面是一些中间变量数据 */
	private UserEntity friendInfoForInit = null;

	@Override
	protected void onResume(){
		super.onResume();
		// Runs each time the screen comes back, so an avatar changed elsewhere is reloaded; it
		// reads friendInfoForInit, which initDataFromIntent must already have set.
		this.refreshAvatarView();
	}

	//--------------------------------------------- override start

	@Override
	protected void initDataFromIntent() {
		// The Intent parser returns a list, and only its first element is used, cast to
		// UserEntity.
		this.friendInfoForInit = (UserEntity) IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// The title bar id is assigned before the layout is inflated and before
		// getCustomeTitleBar() is called a few lines below.
		this.customeTitleBarResId = R.id.sns_friend_info_form_titleBar;
		this.setContentView(R.layout.sns_friend_info);
		AboutActivity.setTitleBarColorToContentGrayBg(this,this.getCustomeTitleBar());

		viewNickname = (TextView) this.findViewById(R.id.sns_friend_info_form_nickNameView);
		viewOriginalNickname=(TextView)this.findViewById(R.id.sns_friend_list_form_item_originalNickNameView);
		viewUid = (TextView) this.findViewById(R.id.sns_friend_info_form_uidView);
		viewRegisterTime = (TextView) this.findViewById(R.id.sns_friend_info_form_registerTimeView);
		viewLatestLoginTime = (TextView) this.findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		viewGuestFlag = (TextView) this.findViewById(R.id.sns_friend_info_form_guestFlagView);
		btnBottomRight =  (Button)this.findViewById(R.id.sns_friend_info_form_addFriendBtn);
		btnBottomLeft =  (Button)this.findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		viewAvadar = (ImageView) this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView);

		viewStatus = (TextView) this.findViewById(R.id.sns_friend_list_form_item_status);
		viewWhatsup = (TextView) this.findViewById(R.id.sns_friend_list_form_item_whatsupView);
		viewOtherCaption = (TextView) this.findViewById(R.id.sns_friend_list_form_item_othercaptionView);

		layoutOfPhotos = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_photos_LL);
		layoutOfPVoices = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		viewPhotosCount = (TextView) this.findViewById(R.id.sns_friend_list_form_item_photos_count);
		viewPVoicesCount = (TextView) this.findViewById(R.id.sns_friend_list_form_item_pvoices_count);
		layoutRemark= (ViewGroup) this.findViewById(R.id.sns_friend_list_form_layout_remark);

		// 隐私名片相关view初始化
		layoutMobileNum = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_mobileNumLayout);
		layoutMoreDesc = (ViewGroup) this.findViewById(R.id.sns_friend_list_form_item_moreDescLayout);
		viewMobileNumHSeperator = findViewById(R.id.sns_friend_list_form_item_mobileNumHSeperator);
		viewMoreDescHSeperator = findViewById(R.id.sns_friend_list_form_item_moreDescHSeperator);
		btnRemark = (Button) this.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn);
		btnMobileNum = (Button) this.findViewById(R.id.sns_friend_list_form_item_mobileNumBtn);
		btnMoreDesc = (Button) this.findViewById(R.id.sns_friend_list_form_item_moreDescBtn);
		viewMobileNum = (TextView) this.findViewById(R.id.sns_friend_list_form_item_mobileNum_text);
		viewMoreDesc = (TextView) this.findViewById(R.id.sns_friend_list_form_item_update_moreDesc_text);


		// 已添加为好友，则下方按钮显示为“视频聊天”和“聊天”
		if(isFriend()) {
			btnBottomRight.setText($$(R.string.sns_friend_info_form_info_friend_video_chat));
			//为“好友视频”按钮增加icon显示
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_video_ico, btnBottomRight);
			btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_friend_chat));

			// Friends get no guest label and do get the remark area. btnMore is assigned only in
			// this branch, which is why initListeners checks isFriend before touching it.
			this.viewGuestFlag.setVisibility(View.GONE);
			this.layoutRemark.setVisibility(View.VISIBLE);

			//已是好友，通过自定义title bar的右侧增加“更多”按钮（含删除好友功能）
			btnMore = this.getCustomeTitleBar().getRightGeneralButton(R.drawable.common_title_btn_more);
		}
		// 非好友，则“加为好友”按钮可见
		else {
			// Non-friends get "add friend" on the right and temporary chat on the left. The guest
			// label reads the admin text when the shown uid is a system admin, and the guest
			// string otherwise.
			btnBottomRight.setText($$(R.string.sns_friend_info_form_info_add_friend));
			WidgetUtils.setDrawLeft(this, R.drawable.sns_friend_info_form_add_ico, btnBottomRight);

			btnBottomLeft.setText($$(R.string.sns_friend_info_form_info_temporay_chat_ex));

			//非好友的，备注区域强制置为不可见
			this.layoutRemark.setVisibility(View.GONE);
			// 管理员则显示“管理员”字样
			this.viewGuestFlag.setText(ToolKits.isSystemAdmin(this.friendInfoForInit.getUser_uid())?"管理员":$$(R.string.sns_friend_info_form_info_guest_flag));
		}

		this.setTitle(R.string.sns_friend_info_form_title);
		// Load-on-create is switched off because the data is already in the Intent, so the entity
		// is pushed to the views directly on the next line instead of going through queryData.
		this.setLoadDataOnCreate(false);

		/* 加载来自Intent的传递过来的数据 */
		this.refreshToView(this.friendInfoForInit);

		//开启异步线程来加载照片预览
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initListeners() {
		if(this.isFriend()) {
			// isFriend is evaluated again here; it matches the initViews result unless the roster
			// changed in between, and only then is btnMore non-null.
			btnMore.setOnClickListener(v -> showMenuWindow());
		}

		btnBottomRight.setOnClickListener(v -> {
			// 自己跟自己不可进行此操作
			if (!this.checkValidForTempChat(true, false)) {
				return;
			}

			if(this.isFriend()) {
                FriendChattingActivity.gotoRealtimeVideoChatCall(this, this.friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname());
			}
			else {
				// With no local user info, the limit string falls back to "1" before being parsed
				// to an int and passed to the add-friend dialog.
				UserEntity local = imc().getLocalUserInfo();
				int maxFriend = CommonUtils.getIntValue(local == null ? "1" : local.getMaxFriend());
				// 执行真正的添加好友动作
				SendFriendReqUIWrapper.sendAddFriendRequestWidthDialog(this, this.friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname(), maxFriend);
			}
		});


		btnBottomLeft.setOnClickListener(v -> {
			// 自己跟自己不可发起会话
			if (!this.checkValidForTempChat(true, false)) {
				return;
			}

			if(this.isFriend()) {
				// A friend opens the normal chat by uid; a non-friend opens a temporary chat,
				// which also needs the nickname.
				startActivity(IntentFactory.createChatIntent(self(), this.friendInfoForInit.getUser_uid()));
			}else {
				startActivity(IntentFactory.createTempChatIntent(self(), this.friendInfoForInit.getUser_uid(), this.friendInfoForInit.getNickname()));
			}
		});

		//头像显示功能绑定
		FriendInfoActivity.this.findViewById(R.id.sns_friend_info_form_friendAdavarImageView).setOnClickListener((v) ->{
            // 是系统管理员，则给出提醒
            if(ToolKits.isSystemAdmin(this.friendInfoForInit.getUser_uid())) {
                // Admin accounts are rejected first. Otherwise the avatar is opened only when a
                // file name exists, and a warning toast is shown when it does not.
                WidgetUtils.showToastLong(self(), "系统账号，没有头像可看哦！", WidgetUtils.ToastType.WARN);
            }
            else if(!CommonUtils.isStringEmpty(friendInfoForInit.getUserAvatarFileName())) {
                AvatarHelper.showAvatarImage(self(), friendInfoForInit.getUser_uid(), friendInfoForInit.getUserAvatarFileName(), null);
            }else {
                WidgetUtils.showToastLong(self(), $$(R.string.user_info_avatar_image_not_exists), WidgetUtils.ToastType.WARN);
            }
        });

		this.layoutOfPhotos.setOnClickListener(view -> {
			// Guards against a missing entity before the photo and voice viewers are opened for
			// this uid.
			if(friendInfoForInit != null)
				startActivity(IntentFactory.createPhotosViewActivityIntent(self(), this.friendInfoForInit.getUser_uid(), false));
		});

		this.layoutOfPVoices.setOnClickListener(view -> {
			if(friendInfoForInit != null)
				startActivity(IntentFactory.createPVoiceViewActivityIntent(self(), this.friendInfoForInit.getUser_uid(), false));
		});

		//当前是好友，增加好友备注功能的监听器
		if(isFriend()) {
			// 跳转到好友备注信息编辑Form的通用监听器
			View.OnClickListener toRemarkEditFormLis = view -> startActivityForResult(
					IntentFactory.createFriendRemarkEditIntent(self(), this.friendInfoForInit.getUser_uid())
					, REQUEST_CODE_FOR_GO_TO_REMARK_EDIT);
			// All three buttons open the same remark editor with request code 1; its result is
			// handled in onActivityResult.
			btnRemark.setOnClickListener(toRemarkEditFormLis);
			btnMobileNum.setOnClickListener(toRemarkEditFormLis);
			btnMoreDesc.setOnClickListener(toRemarkEditFormLis);
		}
	}

	/**
	 * 做临时会话前的用户合理性检查。
	 *
	 * @param checkIfMeself 检查是进行临时会话的是否是自己
	 * @param checkIsFriend 是否检查对方是好友关系
	 * @return true表示这样的做临时会话是合理的，否则不合理
	 */
	private boolean checkValidForTempChat(boolean checkIfMeself, boolean checkIsFriend) {
		// case 1：自己跟自己；
		if(checkIfMeself && this.friendInfoForInit.getUser_uid().equals(lu() != null?lu().getUser_uid():null)) {
			// Compares the shown uid with the logged-in uid. When lu() is null, the comparison is
			// against null and yields false, so the check passes.
			WidgetUtils.showToastLong(self(), $$(R.string.sns_friend_info_form_tempchat_self_tip), WidgetUtils.ToastType.WARN);
			return false;
		}
			// case 2：已经是好友了；
		else if(checkIsFriend && this.isFriend()) {
			// Reached only when checkIsFriend is true. Every caller in this class passes false, so
			// this branch is unused here.
			WidgetUtils.showToastLong(self(),  com.selsatec.android.ToolKits.i18n(this, R.string.sns_friend_info_form_tempchat_hasadd_tip, this.friendInfoForInit.getNickname()), WidgetUtils.ToastType.WARN);
			return false;
		}
		return true;
	}

	/**
	 * 判断当前界面显示的用户是否已经是你的好友了。
	 */
	private boolean isFriend(){
		FriendsListProvider flp = imc().getFriendsListProvider();
		// Yields false when either the entity or the roster provider is missing. The roster is
		// queried on every call, so the answer reflects the roster at that moment.
		boolean result = (this.friendInfoForInit != null&& flp != null) && flp.isUserInRoster2(this.friendInfoForInit.getUser_uid());

		return result;
	}

	/**
	 * The base class's query step does nothing, because the profile came from the caller's Intent.
	 */
	@Override
	protected DataFromServer queryData(String... args) {
		//不需要执行网络请求的过程，因为数据从上一个callerIntent中已经传递过来了
		return null;
	}

	@Override
	protected void refreshToView(Object dateToView) {
		// Anything that is not a UserEntity, including null, skips rendering and goes to the
		// warning branch.
		if (dateToView != null && dateToView instanceof UserEntity) {
			UserEntity friendInfo = (UserEntity) dateToView;

			viewNickname.setText(friendInfo.getNickNameWithRemark());
			// 显示原始的昵称
			viewOriginalNickname.setText("昵称："+friendInfo.getNickname());
			viewUid.setText(friendInfo.getUser_uid());
			// Registration time is shown only to friends, or when the local user is a system
			// admin; everyone else sees the "friends only" placeholder.
			viewRegisterTime.setText((this.isFriend() || ToolKits.isSystemAdmin(ToolKits.getLocalUserUid()))?friendInfo.getRegister_time():"好友可见");
			// Under the same visibility rule, an empty login time shows "never logged in", and any
			// other value is converted by getLatestLoginTimeStr.
			viewLatestLoginTime.setText((this.isFriend() || ToolKits.isSystemAdmin(ToolKits.getLocalUserUid())) ? (CommonUtils.isStringEmpty(friendInfo.getLatest_login_time())?"从未登陆":getLatestLoginTimeStr(friendInfo.getLatest_login_time())):"好友可见");

			// An empty whatsup leaves the layout's default text in place, whereas an empty
			// description is replaced by the fallback sentence below.
			if (!CommonUtils.isStringEmpty(friendInfo.getWhatsUp(), true))
				viewWhatsup.setText(friendInfo.getWhatsUp());
			if (!CommonUtils.isStringEmpty(friendInfo.getUserDesc(), true))
				viewOtherCaption.setText(friendInfo.getUserDesc());
            else
                viewOtherCaption.setText("此人没有留下更多说明。");

			// 根据性别在右侧设置对应的图标
			int resId;
			if(friendInfo.isMan()) resId = R.drawable.sns_friend_list_form_item_male_img;
			else resId = R.drawable.sns_friend_list_form_item_female_img;

			// setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
			// its minimum size first, or the gender icon would not appear.
			Drawable sexImg = this.getResources().getDrawable(resId);
			sexImg.setBounds(0, 0, sexImg.getMinimumWidth(), sexImg.getMinimumHeight());
            viewStatus.setCompoundDrawables(null, null, sexImg, null);

			// Also rewrites the nickname view and, for friends only, the remark-dependent fields.
			this.refreshToViewForRemark(friendInfo);
		} else{
			// Logs and toasts the unexpected value, then falls through to the null check below.
			Log.w(TAG, "dateToView="+dateToView);
			WidgetUtils.showToast(this, "dateToView="+dateToView, WidgetUtils.ToastType.WARN);
		}

		// Without an entity there is no uid for the count query, so the alert is shown and the
		// method returns before the query starts.
		if (friendInfoForInit == null) {
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("APP出现了未知异常，请退出后再重新启动应用！")
					.setPositiveButton($$(R.string.general_ok), null).show();
			return;
		}

		//开启异步线程来加载照片和私密语音数量
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, friendInfoForInit.getUser_uid()) {

			@Override
			protected void onPostExecute_findPhotoCount(int count) {
				// A positive count reveals both the section and its badge. A zero count hides only
				// the badge and leaves the section's visibility unchanged.
				if(count > 0) {
					layoutOfPhotos.setVisibility(View.VISIBLE);
					viewPhotosCount.setVisibility(View.VISIBLE);
					viewPhotosCount.setText(String.valueOf(count));
				}else {
					viewPhotosCount.setVisibility(View.GONE);
				}
			}

			@Override
			protected void onPostExecute_findPVoiceCount(int count) {
				if(count > 0) {
					layoutOfPVoices.setVisibility(View.VISIBLE);
					viewPVoicesCount.setVisibility(View.VISIBLE);
					viewPVoicesCount.setText(String.valueOf(count));
				}else {
					viewPVoicesCount.setVisibility(View.GONE);
				}
			}

		}.execute();
	}

	//--------------------------------------------- override stop

	/**
	 * 加载并显示头像。
	 */
	private void refreshAvatarView(){
		// 如果有头像图片存在则加载、设置之
		if(!CommonUtils.isStringEmpty(this.friendInfoForInit.getUserAvatarFileName())) {
			// Skipped when there is no avatar file name; the view then keeps whatever image the
			// layout gives it.
			ImageCacheLoader.loadAvatarImgWithGlide(FriendInfoActivity.this, this.friendInfoForInit.getUser_uid()
                    ,this.friendInfoForInit.getUserAvatarFileName(), viewAvadar, 35, R.drawable.default_avatar_yuan_70_3x, false, false);
		}
	}

	/**
	 * 隐私名片显示与好友备注设置刷新逻辑.
	 * @param userEntity
	 */
	private void refreshToViewForRemark(UserEntity userEntity){
		this.viewNickname.setText(userEntity.getNickNameWithRemark());
		// 当前是好友，才刷新原始昵称与隐私名片相关view
		if(isFriend()) {
			// 仅当好友备注信息不为空时，才显示原始昵称文本view
			if(!CommonUtils.isStringEmpty(userEntity.getFriendRemark())){
				// The original-nickname line is shown only when a friend remark exists; otherwise
				// it is hidden.
				this.viewOriginalNickname.setVisibility(View.VISIBLE);
			}
			else {
				this.viewOriginalNickname.setVisibility(View.GONE);
			}

			// Texts are set before visibility is decided; an empty mobile number or description
			// hides both its row and its separator.
			this.viewMobileNum.setText(userEntity.getFriendMobileNum());
			this.viewMoreDesc.setText(userEntity.getFriendMoreDesc());

			// 手机号码如果有有效内容，则显示手机号的view，否则将其隐藏
			if(!CommonUtils.isStringEmpty(userEntity.getFriendMobileNum(), true)){
				layoutMobileNum.setVisibility(View.VISIBLE);
				viewMobileNumHSeperator.setVisibility(View.VISIBLE);
			}else{
				layoutMobileNum.setVisibility(View.GONE);
				viewMobileNumHSeperator.setVisibility(View.GONE);
			}

			// 更多描述如果有有效内容，则显示更多描述的view，否则将其隐藏
			if(!CommonUtils.isStringEmpty(userEntity.getFriendMoreDesc(), true)) {
				layoutMoreDesc.setVisibility(View.VISIBLE);
				viewMoreDescHSeperator.setVisibility(View.VISIBLE);
			}else{
				layoutMoreDesc.setVisibility(View.GONE);
				viewMoreDescHSeperator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示窗口.
	 */
	public void showMenuWindow() {
		View.OnClickListener itemsOnClick = (ptr_menuWindow) -> {
			// Every menu click dismisses the menu first; only the delete button goes on to a
			// confirmation dialog naming the friend.
			menuWindow.dismiss();
			// 删除好友
			if (ptr_menuWindow.getId() == R.id.sns_friend_info_popmenu_dialog_btn_delete) {
				new AlertDialog.Builder(self()).setTitle(R.string.roster_list_delete_title)
						.setMessage(MessageFormat.format($$(R.string.roster_list_delete_confirm_message), friendInfoForInit.getNickNameWithRemark()))
						.setPositiveButton(R.string.general_yes, (dialog, which) ->{
							// Deletion runs only after "yes" is tapped, and hands the whole entity
							// to DeleteFriendAsync.
							DeleteFriendAsync friendAsync=new DeleteFriendAsync(self());
							friendAsync.execute(friendInfoForInit);
						})
						.setNegativeButton(R.string.general_no, null).show();
			}
		};

		// 实例化MorePopWindow
		menuWindow = new MorePopWindow(this, itemsOnClick);
		// 显示窗口
		menuWindow.showAtLocationA15(findViewById(R.id.sns_friend_info_MainLL));
	}

	/**
	 * "更多"菜单弹出窗口。
	 */
	private class MorePopWindow extends ChoiceItemPopWindow
	{
		private Button btnDelete = null;
		private Button btnCancel = null;

		public MorePopWindow(Activity context, View.OnClickListener itemsOnClick)
		{
			// Passes the popup layout and the id of its inner pop layout to ChoiceItemPopWindow
			// along with the click listener.
			super(context, itemsOnClick, R.layout.sns_friend_info_popmenu_dialog, R.id.sns_friend_info_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView)
		{
			// 取得删除按钮并设置监听器
			btnDelete = (Button) mMenuView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_delete);
			// 取得取消按钮并设置监听器
			btnCancel = (Button) mMenuView.findViewById(R.id.sns_friend_info_popmenu_dialog_btn_cancel);
			// Cancel uses the base class's own listener, while delete gets mItemsOnClick, which is
			// the itemsOnClick built in showMenuWindow.
			btnCancel.setOnClickListener(this.createCancelClickListener());
			// 设置按钮监听
			btnDelete.setOnClickListener(mItemsOnClick);
		}
	}

	/**
	 * 启用其它Activity后，该Activity再展现时会回调此方法.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see com.selsatec.android.widget.DataLoadableActivity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 仅处理成功返回的结果
		if (resultCode != RESULT_OK)
			return;

		// 从好友备注编辑form返回时，自动刷新本页面的内容（防止空指针）
		if(requestCode == this.REQUEST_CODE_FOR_GO_TO_REMARK_EDIT && this.friendInfoForInit != null) {
			// The remark editor saves into the roster, so the fresh entry is read back from the
			// friends provider by uid rather than from friendInfoForInit.
			UserEntity latestRee = this.imc().getFriendsListProvider().getFriendInfoByUid2(this.friendInfoForInit.getUser_uid());

			// If the uid is no longer in the roster, the view is left unchanged.
			if (latestRee != null) {
				// 刷新前台界面
				this.refreshToViewForRemark(latestRee);
			}
		}

		// The superclass runs only for OK results, because non-OK results returned earlier.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将用户的最后登陆时间转换为更适合在离线显示的格式。
	 *
	 * @param timestampWithGMT 与格林尼治标准时间相差的毫秒数
	 * @return
	 */
	private static String getLatestLoginTimeStr(String timestampWithGMT) {
		// Converts the stored timestamp to the device's default time zone and formats it as
		// "yyyy-MM-dd HH:mm".
		return TimeToolKit.convertTimstampToDefaultTimeZone(timestampWithGMT, "yyyy-MM-dd HH:mm");
	}

	/**
	 * 照片列表加载异步线程.
	 */
	public class PreviewPhotosAsyncTask extends AsyncTask<Object,Integer, DataFromServer> {
		/**
		 * Used as the context for building download URLs and for Glide loading.
		 */
		private Context parentActivity = null;

		public PreviewPhotosAsyncTask(Context parentActivity){
			this.parentActivity = parentActivity;
		}

		@Override
		protected DataFromServer doInBackground(Object... params) {
			// Runs off the UI thread, reading the uid from the enclosing activity's
			// friendInfoForInit.
			return HttpRestHelper.queryPhotosPreviewListFromServer(
					FriendInfoActivity.this.friendInfoForInit.getUser_uid()
			);
		}

		@Override
		protected void onPostExecute(DataFromServer result) {
			if(result != null && result.isSuccess()) {
				try {
					// The return value is a JSON string holding a list of rows; the first element
					// of each row is a photo file name.
					Vector<Vector> rets = new Gson().fromJson((String)result.getReturnValue()
							, new TypeToken<Vector<Vector>>(){}.getType());

					// An empty list leaves the preview row hidden.
					if(rets.size() > 0){
						ViewGroup previewLayout = (ViewGroup) FriendInfoActivity.this.
								findViewById(R.id.sns_friend_list_form_item_photos_previewLL);

						// The four preview slots, filled in row order.
						ImageView[] views = new ImageView[]{
								(ImageView) FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview1View),
								(ImageView) FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview2View),
								(ImageView) FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview3View),
								(ImageView) FriendInfoActivity.this.findViewById(R.id.sns_friend_list_form_item_photos_preview4View)
						};

						previewLayout.setVisibility(View.VISIBLE);

						int i = 0;
						for(Vector row:rets){
							String res_file_name = (String)row.get(0);

							// Row 0 goes to slot 0, row 1 to slot 1, and so on.
							ImageView view = views[i++];
							view.setVisibility(View.VISIBLE);
							// The file name requested is the row's name with "th_" prepended; a
							// placeholder image is shown while loading.
							ImageCacheLoader.loadImgWithGlide(parentActivity, UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_"+res_file_name),
									null, view, 10, R.drawable.common_default_img_no_border_50dp_3x_r30px, -1, false, false);
						}
					}
				} catch (Exception e) {
					// A parse or view error is only logged, and the preview keeps whatever state
					// it had reached.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}
}
