/*
 * Shows the logged-in user's profile and lets them edit it. The locally cached user entity fills
 * the text views, and each edit button opens a dialog whose save action starts a DataAsyncTask.
 * That task's first parameter chooses one server call, and the same value later decides how the
 * task updates the cached entity and redraws the screen. Photo and voice counts come from a
 * separate background query. They are refreshed from the result extras when the photo or voice
 * screens return, and every other activity result goes to the avatar-change wrapper.
 */
package com.selsatec.chat.logic.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.logic.more.avatar.AvatarHelper;
import com.selsatec.chat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.lang.reflect.Field;

public class UserActivity extends DataLoadableActivity
{
	private static final String TAG = UserActivity.class.getSimpleName();
	
	/**
	 * Action codes passed as the first DataAsyncTask parameter. They pick the server request in
	 * doInBackground and the cached-field update in onPostExecuteImpl, so both branches must stay
	 * in step.
	 */
	private static final int IS_CHANGE_BASE_INFO = 0;
	private static final int IS_CHANGE_PASSWORD = 1;
	private static final int IS_CHANGE_WHATSUP = 2;
	private static final int IS_CHANGE_OTHERCAPTION = 3;

	private TextView nameTextView;
	private TextView uidTextView;
	private TextView phoneTextView;
	private TextView emailTextView;
	private TextView sexTextView;
	private Button changePswBtn;
	private TextView whatsupTextView;
	private TextView othercaptionTextView;

	/** 用户相册数量显示控件 */
	private TextView viewPhotosCount;
	/** 用户语音（播客）数量显示控件 */
	private TextView viewPVoiceCount;

	/**
	 * Cached local user that every dialog reads and that successful edits change in place. It may
	 * be null when no local user info exists, and refreshDatas then leaves the views untouched.
	 */
	private UserEntity u;
	
	private ImageView viewAvatar = null;
	private Button btnNickName;
	private Button btnQrcode;
	private Button btnSex;
	private Button btnWhatsup;
	private Button btnOthercaption;
	private Button btnProfilePhoto;
	private Button btnProfileVoice;

	/**
	 * Created in initViews and used in onActivityResult for every request code that is not a photo
	 * or voice code, so it must exist before any result can arrive.
	 */
	private ProfileAvatarChangeWrapper profilePhotoWrapper = null;
	
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// The title bar id is set before setContentView, presumably so the base class can find the
		// custom title bar in the new layout.
		this.customeTitleBarResId = R.id.user_info_title_bar;
		setContentView(R.layout.user_info);
		
		AboutActivity.setTitleBarColorToContentGrayBg(this, getCustomeTitleBar());


		nameTextView = (TextView) findViewById(R.id.user_info_name_text);
		uidTextView = (TextView) findViewById(R.id.user_info_uid_text);
		phoneTextView = (TextView) findViewById(R.id.user_info_phone_text);
		emailTextView = (TextView) findViewById(R.id.user_info_email_text);
		sexTextView = (TextView) findViewById(R.id.user_info_sex_text);
		changePswBtn = (Button) findViewById(R.id.user_info_update_psw_btn);
		whatsupTextView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
		othercaptionTextView = (TextView) findViewById(R.id.user_info_update_othercaption_text);
		viewPhotosCount = (TextView)findViewById(R.id.user_info_photos_count);
		viewPVoiceCount = (TextView)findViewById(R.id.user_info_voices_count);

		viewAvatar = (ImageView)findViewById(R.id.main_more_settings_avatarView);
		
		btnNickName = (Button)findViewById(R.id.user_info_nick_nameBtn);
		btnQrcode = (Button)findViewById(R.id.user_info_other_qrcodeBtn);
		btnSex = (Button)findViewById(R.id.user_info_sexBtn);
		btnWhatsup = (Button)findViewById(R.id.user_info_what_s_up_btn);
		btnOthercaption = (Button)findViewById(R.id.user_info_other_captionBtn);
		btnProfilePhoto = (Button)findViewById(R.id.user_info_photosBtn);
		btnProfileVoice = (Button)findViewById(R.id.user_info_profilevoicesBtn);
		
		

		this.setTitle(R.string.user_info_title);

		// Automatic loading is off because the data comes from the local user cache instead; this
		// is why queryData and refreshToView below do nothing.
		this.setLoadDataOnCreate(false);

		// The views must be bound above before refreshDatas writes into them.
		u = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		refreshDatas();

		profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.user_info_MainLL));
		loadAvatar();
	}
	
	@Override
	protected void initListeners()
	{
		// The lambda's own u may be null, and then nothing happens; an empty avatar file name
		// shows a warning toast instead of the viewer.
		viewAvatar.setOnClickListener(v -> {
			UserEntity u = lu();
			
			if (u != null) {
				if(!CommonUtils.isStringEmpty(u.getUserAvatarFileName())) {
					AvatarHelper.showAvatarImage(self(), u.getUser_uid(), u.getUserAvatarFileName(), null);
				}
				else {
					WidgetUtils.showToastLong(self(), $$(R.string.general_noset_avatar), WidgetUtils.ToastType.WARN);
				}
			}
		});
		
		btnQrcode.setOnClickListener(v -> {
			final Intent i = IntentFactory.createQRCodeGenerateMyIntent(self());
			
			if(i != null)
				startActivity(i);
		});
		
		
		// Save sends a request only for a non-empty name that differs from the cached one once
		// trimmed. For example, cached "Amy" and input "Amy " compare equal after trim, so nothing
		// is sent. The untrimmed text is the value submitted, and the current sex value is sent
		// with it.
		btnNickName.setOnClickListener(v -> {
			//打开对话框修改昵称
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.user_info_update_user_nickname,(ViewGroup) findViewById(R.id.user_info_update_user_nickname_LL));
			final EditText nicknameView = (EditText) layout.findViewById(R.id.user_info_update_user_nicknameView);
			nicknameView.setText(u == null ? "": u.getNickname());
			
			WidgetUtils.setCursorToEnd(nicknameView, true);
			
			new AlertDialog.Builder(this)
				.setTitle($$(R.string.user_info_update_nick_name_title))
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dialog, which) -> {
					if(!CommonUtils.isStringEmpty(nicknameView.getText().toString())) {
						if(u != null && !u.getNickname().equals(nicknameView.getText().toString().trim())) {
							// Parameter order is action, nickname, sex, uid, which matches both
							// the base-info server call and the params[1]/params[2] writes in
							// onPostExecuteImpl.
							new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, nicknameView.getText().toString(), u.getUser_sex(), u.getUser_uid());
						}
					}
					else {
						Toast.makeText(UserActivity.this, R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
					}	
				})
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
		});
		
		
		btnWhatsup.setOnClickListener(v -> {
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.user_info_update_whatsup,(ViewGroup) findViewById(R.id.user_info_update_what_s_up_LL));
			final EditText whatsupview=(EditText) layout.findViewById(R.id.user_info_update_whatsupView);
			TextView whatsupLengthCountView = (TextView) layout.findViewById(R.id.user_info_other_whatsup_form_moreDescLengthCountView);
			WidgetUtils.setTextLengthCounter(whatsupview, whatsupLengthCountView);
			whatsupview.setText(u == null ? "" : u.getWhatsUp());
			WidgetUtils.setCursorToEnd(whatsupview, true);
			whatsupview.requestFocus();
			
			new AlertDialog.Builder(this)
			.setTitle($$(R.string.user_info_what_s_up))
			.setView(layout)
			.setIcon(R.drawable.user_info_edit_icon_whatsup)
			.setPositiveButton($$(R.string.general_save), (dialog, which) -> {
				// A request is sent only when the trimmed input differs from the cached status text
				// (a status never set counts as empty).
				if (u != null && !whatsupview.getText().toString().trim().equals(u.getWhatsUp() == null ? "" : u.getWhatsUp()))
					new DataAsyncTask().execute(IS_CHANGE_WHATSUP, whatsupview.getText().toString(), u.getUser_uid());
			})
			.setNegativeButton($$(R.string.general_cancel), null)
			.show();	
		});
		
		btnOthercaption.setOnClickListener(v -> {
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.user_info_update_othercaption,(ViewGroup) findViewById(R.id.user_info_update_othercaption_LL));
			final EditText othercaptionview=(EditText) layout.findViewById(R.id.user_info_update_othercaptionView);
			TextView othercaptionLengthCountView = (TextView) layout.findViewById(R.id.user_info_other_caption_form_moreDescLengthCountView);
			WidgetUtils.setTextLengthCounter(othercaptionview, othercaptionLengthCountView);
			othercaptionview.setText(u == null ? "" : u.getUserDesc());
			WidgetUtils.setCursorToEnd(othercaptionview, true);
			
			new AlertDialog.Builder(this)
			.setTitle($$(R.string.user_info_other_caption))
			.setIcon(R.drawable.user_info_edit_icon_othercaption)
			.setView(layout)
			.setPositiveButton($$(R.string.general_save), (dialog, which) -> {
				// Same rule as the status dialog: the trimmed input must differ from the cached
				// description before anything is submitted.
				if (u != null && !othercaptionview.getText().toString().trim().equals(u.getUserDesc() == null ? "" : u.getUserDesc()))
					new DataAsyncTask().execute(IS_CHANGE_OTHERCAPTION, othercaptionview.getText().toString(), u.getUser_uid());
			})
			.setNegativeButton($$(R.string.general_cancel), null)
			.show();
		});
		
		
		btnSex.setOnClickListener(v -> {
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.user_info_update_gender,(RadioGroup) findViewById(R.id.user_info_update_gender_radio_group));
			final RadioButton maleBtn = (RadioButton) layout.findViewById(R.id.user_info_update_gender_male);
			final RadioButton femaleBtn = (RadioButton) layout.findViewById(R.id.user_info_update_gender_female);
			
			// A null user or a non-male user preselects the female button.
			if(u != null && u.isMan()){
				maleBtn.setChecked(true);
			}
			else {
				femaleBtn.setChecked(true);
			}
			
			new AlertDialog.Builder(this)
				.setTitle($$(R.string.user_info_update_gender_title))
				.setIcon(R.drawable.user_info_edit_icon_sex)
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dialog, which) -> {
                        // Submits only when the checked sex differs from the cached one. Sex is sent
                        // as "1" for male and "0" for female, with the cached nickname kept unchanged.
                        if (u != null && u.isMan() != maleBtn.isChecked())
                              new DataAsyncTask().execute(IS_CHANGE_BASE_INFO, u.getNickname(), maleBtn.isChecked() ? "1" : "0", u.getUser_uid());
                })
				.setNegativeButton($$(R.string.general_cancel), null)
				.show();
		});
		
		
		changePswBtn.setOnClickListener(v -> {
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.user_info_update_user_psw,(ViewGroup) findViewById(R.id.user_info_update_user_psw_LL));
			final EditText oldPswView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_old_psw);
			final EditText newPswView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_new_psw);
			final EditText reNewPswView = (EditText) layout.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

			// The three fields are cleared on each open, so no earlier input appears in the new
			// dialog.
			oldPswView.setText("");
			newPswView.setText("");
			reNewPswView.setText("");
			
			new AlertDialog.Builder(this)
				.setTitle($$(R.string.user_info_update_psw_title))
				.setView(layout)
				.setPositiveButton($$(R.string.general_save), (dialog, which) -> {
                        // On a failed check the dialog is marked not showing so the click leaves
                        // it open with the field errors in view. On success it is marked showing
                        // again so it can close.
                        if (checkPasswordValide(oldPswView, newPswView, reNewPswView)) {
                            String newPsw = String.valueOf(newPswView.getText());
                            String oldPsw = String.valueOf(oldPswView.getText());
                            new DataAsyncTask().execute(IS_CHANGE_PASSWORD, oldPsw, newPsw, u.getUser_uid());
                            allowCloseDialog(dialog, true);
                        } else {
                            allowCloseDialog(dialog, false);
                        }
                })
				.setNegativeButton($$(R.string.general_cancel), (dialog, id) -> allowCloseDialog(dialog, true))
				.show();
		});
		
		
		/** 相册显示界面打开事件处理 --> start */
		btnProfilePhoto.setOnClickListener(v -> {
			// The request codes let onActivityResult tell these two screens apart from avatar
			// results.
			if(u != null)
				startActivityForResult(IntentFactory.createPhotosViewActivityIntent(UserActivity.this, u.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PHOTOS);
		});
		
		btnProfileVoice.setOnClickListener(v -> {
			if(u != null)
				startActivityForResult(IntentFactory.createPVoiceViewActivityIntent(UserActivity.this, u.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PVOICES);
		});
		/** 相册显示界面打开事件处理 <-- end */
		
		super.initListeners();
	}

	/**
	 * Redraws every profile field from u. Empty status and description texts show hint strings
	 * instead, and a missing phone number shows a "not set" string. Each call also starts a new
	 * background count query, so every successful edit refetches photo and voice counts.
	 */
	private void refreshDatas() 
	{
		Log.e(TAG, "----> u="+u);
		if (u != null)
		{
			Log.e(TAG, "----> u is not null");
			nameTextView.setText(u.getNickname());
			uidTextView.setText(u.getUser_uid());
			phoneTextView.setText(CommonUtils.isStringEmpty(u.getPhoneNum()) ?  $$(R.string.user_info_phone_noset) : u.getPhoneNum());
			emailTextView.setText(u.getUser_mail());
			sexTextView.setText($$(u.isMan() ? R.string.user_info_sex_male : R.string.user_info_sex_female ));
			//显示用户的msg
			if(!CommonUtils.isStringEmpty(u.getWhatsUp(), true)){
				whatsupTextView.setText(u.getWhatsUp());
			}
			else{
				whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
			}
			//显示用户的othercaption
			if(!CommonUtils.isStringEmpty(u.getUserDesc(), true)){
				othercaptionTextView.setText(u.getUserDesc());
			}
			else{
				othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));
			}
			
			Log.e(TAG, "----> u.getUserAvatarFileName="+u.getUserAvatarFileName() + ", isNull?"+(u.getUserAvatarFileName() == null));
			if(CommonUtils.isStringEmpty(u.getUserAvatarFileName())) {
				Log.e(TAG, "----> u.isMan?"+u.isMan());
			}
			

			//载入相册和语音（播客）媒体数量信息
			loadPhotosAndVoicesCount();
		}
	}
	
	/**
	 * 设置照片显示量
	 * @param count 要显示的照片数量
	 */
	private void refreshPhotoCountShow(int count)
	{
		// A count of zero or below hides the badge rather than showing "0".
		if(count > 0)
		{
			viewPhotosCount.setVisibility(View.VISIBLE);
			viewPhotosCount.setText(String.valueOf(count));
		}
		else
		{
			viewPhotosCount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 刷新语音（播客）数量显示量。
	 * @param count 要显示数量，传入<=0表示隐藏该显示控件
	 */
	private void refreshPVoiceCount(int count)
	{
		if(count > 0)
		{
			viewPVoiceCount.setVisibility(View.VISIBLE);
			viewPVoiceCount.setText(String.valueOf(count));
		}
		else
		{
			viewPVoiceCount.setVisibility(View.GONE);
		}
	}
	
	/**
     * 异步请求修改用户登陆密码或者基本信息
     * 
     */
    protected class DataAsyncTask extends DataLoadingAsyncTask2<Object, Integer, DataFromServer>
    {
    	/**
    	 * Set in doInBackground and read later in onPostExecuteImpl. The field starts as the
    	 * base-info code until the task runs.
    	 */
    	private int sysActionConst = IS_CHANGE_BASE_INFO;
		/**
		 * Keeps the execute arguments so onPostExecuteImpl can copy the submitted values into the
		 * cached user.
		 */
		private Object[] params = null;

		public DataAsyncTask()
		{
			super(UserActivity.this, $$(R.string.general_submitting));
		}
		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			this.params = params;
			// params[0] must be an Integer action code and the rest Strings; a wrong type fails on
			// the casts here.
			sysActionConst = (Integer)params[0];

			if(sysActionConst == IS_CHANGE_PASSWORD)
			{
				// Password parameters arrive as old password, new password, uid.
				return HttpRestHelper.submitUserPasswordModifiyToServer((String) params[1], (String) params[2],
						(String) params[3]);
			}
			else if(sysActionConst == IS_CHANGE_BASE_INFO)
			{
				return HttpRestHelper.submitUserBaseInfoModifiyToServer((String) params[1], (String) params[2],
						(String) params[3]);
			}
			else if(sysActionConst == IS_CHANGE_WHATSUP)
			{
				return HttpRestHelper.submitUserWhatsUpModifiyToServer((String) params[1], (String) params[2]);
			}
			else if(sysActionConst == IS_CHANGE_OTHERCAPTION)
			{
				return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String) params[1], (String) params[2]);
			}
			else if(sysActionConst == IS_CHANGE_BASE_INFO)
			{
				DataFromServer dfs = new DataFromServer();
				dfs.setSuccess(false);
				return dfs;
			}

			// An unknown action code returns null, which onPostExecuteImpl treats as a failure.
			return null;
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// 是否修改成功
			boolean updateSucess = "1".equals((String) result);
			// 提示消息的res id
			int resId = updateSucess ? R.string.user_info_update_success : R.string.general_error;


			if (sysActionConst == IS_CHANGE_PASSWORD)
			{
				// 原密码错误
				if ("2".equals((String) result))
				{
					resId = R.string.user_info_update_user_psw_old_psw_false;
				}
				// 新密码存入本地登录信息，以便下次自动登录
				else if (updateSucess)
					PreferencesToolkits.saveDefaultLoginName(UserActivity.this, new LoginInfoToSave(u.getUser_uid(), (String) params[2], null));
			}
			else if (sysActionConst == IS_CHANGE_BASE_INFO)
			{
				if (updateSucess)
				{
					// Copies nickname and sex into the cached user only after the server reports
					// success, so a failure leaves the screen showing the old values.
					u.setNickname((String) params[1]);
					u.setUser_sex((String) params[2]);

					refreshDatas();// 更新UI显示
					resId = R.string.user_info_update_success;
				}
				else
				{
					resId = R.string.user_info_update_failure;
				}
			}
			else if (sysActionConst == IS_CHANGE_WHATSUP)
			{
				if (updateSucess)
				{
					// Status and description update the cache and redraw only on success; on
					// failure only the toast appears.
					u.setWhatsUp((String) params[1]);

					refreshDatas();
				}
			}
			else if (sysActionConst == IS_CHANGE_OTHERCAPTION)
			{
				if (updateSucess)
				{
					u.setUserDesc((String) params[1]);

					refreshDatas();
				}
			}


			// 显示提示消息Toast
			ToolKits.showCommonTosat(UserActivity.this, updateSucess, resId, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// Returns nothing because automatic loading is turned off in initViews.
		return null;
	}

	@Override
	protected void refreshToView(Object data)
	{
		
	}

	public void loadAvatar() {
        if (u != null) {
        	// Uses the avatar file name of the cached user; a null user loads nothing and keeps
        	// whatever the view already shows.
        	ImageCacheLoader.loadAvatarImgWithGlide(this, u.getUser_uid(), u.getUserAvatarFileName(), (ImageView)findViewById(R.id.main_more_settings_avatarView), 30, R.drawable.default_avatar_yuan_60_3x, false, false);
        }
	}
	
	/** 载入相册和语音（播客）媒体数量信息 */
	private void loadPhotosAndVoicesCount()
	{
		// The anonymous subclass sends each returned count to the matching badge refresher. u must
		// be non-null here, which refreshDatas ensures before it calls this.
		new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, u.getUser_uid())
		{
			@Override
			protected void onPostExecute_findPhotoCount(int count)
			{
				refreshPhotoCountShow(count);
			}
			
			@Override
			protected void onPostExecute_findPVoiceCount(int count)
			{
				refreshPVoiceCount(count);
			}
		}.execute();
	}
	
	/** 上传用户照片界面打开标识 */
	public static final int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
	/** 上传用户播客（语音）界面打开标识 */
	public static final int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//上传照片的返回
		if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS
				|| requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
		{
			if(resultCode == RESULT_OK)
			{
				Bundle bd = data.getExtras();
				if(bd != null)
				{
					// The returned screens report their current item count under this key. A
					// missing key reads as 0, which hides the badge.
					int currentCount = bd.getInt("__current_count_");
					//上传照片的返回
					if(requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS)
					{
						viewPhotosCount.setText(String.valueOf(currentCount));
						refreshPhotoCountShow(currentCount);
					}
					//上传语音（播客）的返回
					else if(requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES)
					{
						viewPVoiceCount.setText(String.valueOf(currentCount));
						refreshPVoiceCount(currentCount);
					}
				}
			}
		}
		else {
			profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void finish()
	{
		// Always reports RESULT_OK to the caller, whether or not anything was edited.
		setResult(RESULT_OK);
		super.finish();
	}


	/**
	 * Sets the private mShowing field looked up on the dialog's superclass to the given value. Any
	 * failure, such as a missing field or refused access, is only logged, and then the dialog's
	 * close behaviour is left unchanged.
	 */
	private void allowCloseDialog(final DialogInterface dialog, boolean allow) {
		try {
			Field field = dialog.getClass()
					.getSuperclass().getDeclaredField(
							"mShowing");
			field.setAccessible(true);
			// 设置mShowing值，欺骗android系统
			field.set(dialog, allow);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which sets an error on one field, or on
	 * both new-password fields when they differ. For example, a matching new password "abc12" has
	 * 5 characters and fails the 6-character minimum. A new password equal to the old one is also
	 * rejected.
	 */
	private boolean checkPasswordValide(TextView viewOldPsw, TextView viewNewPsw, TextView viewReNewPsw) {
		boolean r = false;

		String oldPsw = String.valueOf(viewOldPsw.getText());
		String newPsw = String.valueOf(viewNewPsw.getText());
		String reNewPsw = String.valueOf(viewReNewPsw.getText());

		if (CommonUtils.isStringEmpty(oldPsw)) {
			viewOldPsw.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
		} else if (CommonUtils.isStringEmpty(newPsw)) {
			viewNewPsw.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
		} else if (CommonUtils.isStringEmpty(reNewPsw)) {
			viewReNewPsw.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
		} else if (!newPsw.equals(reNewPsw)) {
			viewNewPsw.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
			viewReNewPsw.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
		} else if (newPsw.length() < 6) {
			viewNewPsw.setError($$(R.string.user_info_update_user_psw_length));
		} else if (oldPsw.equals(newPsw)) {
			viewNewPsw.setError($$(R.string.user_info_update_user_psw_old_equal_new));
		} else {
			r = true;
		}

		return r;
	}
}
