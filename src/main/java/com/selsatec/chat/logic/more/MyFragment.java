/*
 * Drives the "My" settings page. onResume fills in the current user's nickname, ID, avatar and the
 * app version, so the data is current whenever the page returns to view. initViews inflates the
 * layout and loads the saved message-tone setting, then initListeners wires each row: opening the
 * user, About, help, payment demo and notification-permission screens, toggling the message tone,
 * confirming exit through a popup, and checking for a new version through VersionCheckAsyncTask.
 * The popup and the version task are inner classes that use this fragment's activity and its $$
 * string lookup.
 */
package com.selsatec.chat.logic.more;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.AutoUpdateDaemon;
import com.selsatec.android.widget.BaseFragment;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.logic.more.avatar.AvatarHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.common.dto.AutoUpdateInfoFromServer;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;

public class MyFragment extends BaseFragment
{
	/**
	 * Log tag for warnings from refreshDatas and the version check.
	 */
	private static final String TAG = MyFragment.class.getSimpleName();

	/**
	 * Passed to startActivityForResult for UserActivity and matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY = 1;

	private ViewGroup currentUserBtn;
	private CheckBox msgToneChkBox;
	private Button msgToneBtn;
	private Button notifyPermissionBtn;// 通知权限

	private Button aboutUsBtn = null;
	private Button exitBtn = null;
	/**
	 * A new popup is created on every exit click; the confirm handler reads this field to dismiss
	 * it.
	 */
	private ExitConfirmPopWindow exitMenuWindow = null;

	private Button helpBtn = null;
	private Button versionBtn = null;

	private ImageView viewlocalUserAvatar = null;

	@Override
	public void onResume()
	{
		// Refreshing here, not just once at creation, means nickname or avatar changes made in
		// UserActivity show up when the user comes back.
		super.onResume();
		//top part current user see
		refreshDatas();
	}

	@Override
	protected View initViews(LayoutInflater inflater, ViewGroup container)
	{
		// attachToRoot is false; the inflated view is returned to BaseFragment instead of being
		// added to container here.
		View view = inflater.inflate(R.layout.main_my_fragment, container, false);

		view.findViewById(R.id.main_more_payment_demo).setOnClickListener(
				v -> startActivity(new Intent(getContext(),
						PaymentDemoActivity.class)));
		
		currentUserBtn = view.findViewById(R.id.main_more_settings_currentUserBtn);
		
		msgToneChkBox =  view.findViewById(R.id.sms_block_info_switch);
		msgToneBtn =  view.findViewById(R.id.main_more_settings_recordLoginNameBtn);
		notifyPermissionBtn =  view.findViewById(R.id.main_more_settings_permissionBtn);

		exitBtn =  view.findViewById(R.id.main_more_settings_exitSystemBtn);
		aboutUsBtn =  view.findViewById(R.id.main_more_settings_aboutBtn);
		helpBtn =  view.findViewById(R.id.main_more_settings_helpBtn);

		viewlocalUserAvatar =  view.findViewById(R.id.main_more_settings_avatarView);
		versionBtn =  view.findViewById(R.id.main_more_settings_currentVersionBtn);
		
		//消息铃声开关配置与读取
		msgToneChkBox.setChecked(PreferencesToolkits.isAPPMsgToneOpen(getContext()));

		return view;
	}

	@Override
	protected void initListeners()
	{
		// 显示本地用户头像
		viewlocalUserAvatar.setOnClickListener(v -> {
			// No local user means the click does nothing; a user without an avatar file name gets
			// a warning toast instead of the image viewer.
			UserEntity u = lu();
			if (u != null)
			{
				if (!CommonUtils.isStringEmpty(u.getUserAvatarFileName())) {
					AvatarHelper.showAvatarImage(getActivity(), u.getUser_uid(), u.getUserAvatarFileName(), null);
				} else {
					WidgetUtils.showToastLong(getActivity(), $$(R.string.general_noset_avatar), WidgetUtils.ToastType.WARN);
				}
			}
		});

		//点击用户信息块时
		currentUserBtn.setOnClickListener(v -> {
			Intent intent = new Intent(getContext(), UserActivity.class);
			startActivityForResult(intent, REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY);
		});

		exitBtn.setOnClickListener(v -> { showExitConfirmMenuWindow(); });
		aboutUsBtn.setOnClickListener(v -> {
			startActivity(new Intent(getContext(), AboutActivity.class));
		});

		// 开关状态更新
		msgToneBtn.setOnClickListener(v -> msgToneChkBox.setChecked(!msgToneChkBox.isChecked()));
		
		//消息铃声开关
		msgToneChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            //开关状态更新时，先保存到本地，保证下次启动能读到最新配置
            PreferencesToolkits.setAPPMsgToneOpen(getActivity(), isChecked);
            WidgetUtils.showToast(getActivity(),
                    $$(isChecked ? R.string.main_more_msg_tone_opend_hint:R.string.main_more_msg_tone_closed_hint), WidgetUtils.ToastType.OK);
        });

		//跳转到通知权限设置
        notifyPermissionBtn.setOnClickListener(view -> XXPermissions.startPermissionActivity(getActivity(), PermissionLists.getPostNotificationsPermission(), null));

		helpBtn.setOnClickListener(v -> {
			startActivity(IntentFactory.createHelpActivityIntent(getActivity(), 0, true));
		});

		versionBtn.setOnClickListener(v -> {
			// A fresh task on every click, since an AsyncTask instance can execute only once.
			new VersionCheckAsyncTask().execute();
		});
	}

	/**
	 * 显示退出确认菜单对话框。
	 */
	public void showExitConfirmMenuWindow()
	{
		// 实现弹出Menu中menu的功能
		View.OnClickListener itemsOnClick = v -> {
			// 隐藏弹出窗口
			exitMenuWindow.dismiss();

			if (v.getId() == R.id.main_my_exit_popmenu_dialog_btn_confirm)
			{
				// 执行退出操作
				LoginHelper.exitAndGotoLogin(getActivity());
			}
		};

		// 实例化主菜单
		exitMenuWindow = new ExitConfirmPopWindow(getActivity(), itemsOnClick);
		// 显示窗口
		exitMenuWindow.showAtLocationA15(getActivity().findViewById(R.id.main_my_MainLL));
	}

	/**
	 * Popup built from the exit layout. initContentViewComponents wires Cancel to the base class's
	 * cancel listener and Confirm to the handler given to the constructor.
	 */
	private class ExitConfirmPopWindow extends ChoiceItemPopWindow
	{
		// 退出按钮
		private Button btnCancel;
		private Button btnExitConfirm;

		public ExitConfirmPopWindow(Activity context, View.OnClickListener mItemsOnClick)
		{
			super(context, mItemsOnClick, R.layout.main_my_exit_popmenu_dialog, R.id.main_my_exit_popmenu_dialog_pop_layout);
		}

		@Override
		protected void initContentViewComponents(View mMenuView)
		{
			// 初始化控件
			btnExitConfirm = mMenuView.findViewById(R.id.main_my_exit_popmenu_dialog_btn_confirm);
			btnCancel = mMenuView.findViewById(R.id.main_my_exit_popmenu_dialog_btn_cancel);

			btnCancel.setOnClickListener(createCancelClickListener());
			// mItemsOnClick is the handler passed to the constructor, routed through
			// ChoiceItemPopWindow.
			btnExitConfirm.setOnClickListener(mItemsOnClick);
		}
	}

	private void refreshDatas() {
		// Fills in the header from the local user. For example, a user with uid 400070 shows "Chat
		// ID: 400070". The version label uses the same name(code) format as the About screen, and
		// the avatar is loaded through Glide with the round default drawable as the placeholder.
		// Any exception in these steps is logged as a warning and never reaches onResume.
		try {
			UserEntity u = lu();
			if (u != null) {
				((TextView) getView().findViewById(R.id.main_more_settings_currentUserInfoView))
						.setText(u.getNickname());
				// 显示UID
				((TextView) getView().findViewById(R.id.main_more_settings_kchatIdView))
						.setText("Chat ID: " + u.getUser_uid());
			}
			// 显示客户端版本信息
			((TextView) getView().findViewById(R.id.main_more_settings_currentVersionInfoView))
					.setText(LoginHelper.getAPKVersionName() + "(" + LoginHelper.getAPKVersionCode() + ")");

			// 显示本地用户头像
			if (u != null)
				ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(),
						viewlocalUserAvatar, 30, R.drawable.default_avatar_yuan_60_3x, false, false);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Shows a loading message while it asks the server whether a newer build exists, then shows
	 * either an update prompt or an "already latest" dialog.
	 */
	protected class VersionCheckAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer> {
		public VersionCheckAsyncTask() {
			super(MyFragment.this.getActivity(), MyFragment.this.$$(R.string.main_more_version_check_loading));
		}

		@Override
		protected DataFromServer doInBackground(Object... parems) {
			// The current version code goes out as a string, for example 23 becomes "23".
			return HttpRestHelper.submitCheckUpdateToServer("" + LoginHelper.getAPKVersionCode());
		}

		@Override
		protected void onPostExecuteImpl(Object jsonOfResult) {
			// The fragment may have been detached while the request ran; without an activity no
			// dialog can be shown, so the task only logs.
			if (getActivity() == null) {
				Log.w(TAG, "getActivity() == null，VersionCheckAsyncTask.onPostExecuteImpl(..)无法继续!");
			} else {
				// Only a String result is parsed; anything else is logged as an error and no
				// dialog appears.
				if (jsonOfResult instanceof String) {
					final AutoUpdateInfoFromServer aui = HttpRestHelper.parseCheckUpdateFromServer((String) jsonOfResult);
					if (aui.isNeedUpdate()) {
						Log.d("MoreActivity", "isNeedUpdate?" + aui.isNeedUpdate() + ",getLatestClientAPKVercionCode="
								+ aui.getLatestClientAPKVercionCode() + ",getLatestClientAPKFileSize="
								+ aui.getLatestClientAPKFileSize() + ",getLatestClientAPKURL"
								+ aui.getLatestClientAPKURL());

						// "Update now" hands the server's version code, file size and APK URL to
						// AutoUpdateDaemon; "Ignore" just closes the dialog.
						new AlertDialog.Builder(getActivity()).setTitle($$(R.string.login_form_have_latest_version))
								.setMessage($$(R.string.login_form_have_latest_version_descrption))
								.setPositiveButton($$(R.string.login_form_have_latest_version_update_now),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
																int whichButton) {
												AutoUpdateDaemon up = new AutoUpdateDaemon(getActivity(),
														aui.getLatestClientAPKVercionCode(),
														aui.getLatestClientAPKFileSize(),
														aui.getLatestClientAPKURL());
												try {
													up.doUpdate();
												} catch (Exception e) {
													// A failure while starting the update shows an error
													// toast and is logged, and the dialog's click
													// handler carries on.
													WidgetUtils.showToast(getActivity(),
															$$(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);

													Log.d("MoreActivity", "新版检查和下载时遇到错误，" + e.getMessage(), e);
												}
											}
										})
								.setNegativeButton($$(R.string.login_form_have_latest_version_ignore), null).show();
					} else {
						new AlertDialog.Builder(getActivity()).setTitle(R.string.general_prompt)
								.setMessage(R.string.main_more_version_check_is_latest)
								.setPositiveButton(R.string.general_ok, null).show();
					}
				} else {
					Log.e(TAG, "服务端返回了无效的登陆反馈信息，result=" + jsonOfResult);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK return at once, before super.onActivityResult.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
			case REQUEST_CODE_FOR_GO_TO_USER$ACTIVITY :
				// The header itself is redrawn by refreshDatas when onResume runs on return from
				// UserActivity.
				lu();
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
