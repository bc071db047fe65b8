/*
 * Changes the local user's avatar from the profile screen. It wires the "change avatar" button
 * found in the screen's layout to a bottom menu: take a photo (camera) or choose one from the
 * album. The picture that comes back through the screen's onActivityResult is cropped to a centred
 * square, scaled down, saved as JPEG named after its MD5 and uploaded to the avatar controller
 * (which makes it the user's avatar); then the cached local user takes the new file name and the
 * profile screen shows it.
 */
package com.selsatec.chat.logic.more.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selsatec.android.PhotoHelper;
import com.selsatec.android.widget.ChoiceItemPopWindow;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.more.UserActivity;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.epc.common.file.FileHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Must be built after the screen's layout is set, because the constructor looks up the
 * change-avatar button in parentLayout. The screen must also pass its onActivityResult calls on to
 * onParantActivityResult.
 */
public class ProfileAvatarChangeWrapper
{
	private final static String TAG = ProfileAvatarChangeWrapper.class.getSimpleName();

	/** 拍照、从相册选图的请求码（不能与所在界面自己的请求码1、2相同） */
	private static final int REQUEST_CODE_TAKE_PHOTO = 1024;
	private static final int REQUEST_CODE_CHOOSE_PHOTO = 1025;
	/** 头像边长（像素） */
	private static final int AVATAR_SIZE = 320;

	private final Activity parentActivity;
	private final View parentLayout;
	/**
	 * Kept as a field so the menu's click handler can dismiss the window it belongs to; every tap
	 * on the button builds a new window.
	 */
	private AvatarChangePopWindow popWindow = null;

	/**
	 * @param parentLayout 所在界面的根布局（其中含"更换头像"按钮，菜单也在其上弹出）
	 */
	public ProfileAvatarChangeWrapper(Activity parentActivity, View parentLayout)
	{
		this.parentActivity = parentActivity;
		this.parentLayout = parentLayout;
		parentLayout.findViewById(R.id.user_info_avatarChangeBtn).setOnClickListener(v -> showChoiceMenu());
	}

	private void showChoiceMenu()
	{
		popWindow = new AvatarChangePopWindow(v -> {
			popWindow.dismiss();
			if (v.getId() == R.id.user_info_avatar_change_popmenu_dialog_btn_takePhoto)
			{
				// The camera is started only from the permission callback. Its request code routes
				// the reply back to onParantActivityResult.
				PermissionManager.requestPermission_CARMERA(parentActivity, (o, arg) ->
						parentActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_TAKE_PHOTO), null);
			}
			else if (v.getId() == R.id.user_info_avatar_change_popmenu_dialog_btn_choosePhoto)
			{
				// The chosen picture's Uri comes back in data, and decodeUri reads it.
				PhotoHelper.choosePhoto3(parentActivity, REQUEST_CODE_CHOOSE_PHOTO);
			}
		});
		popWindow.showAtLocationA15(parentLayout);
	}

	/**
	 * 所在界面收到的Activity结果（只处理本类发起的请求）。
	 */
	public void onParantActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled replies, empty data and request codes of other screens return here without a
		// toast, so the wrapper can safely receive every result of its screen.
		if (resultCode != Activity.RESULT_OK || data == null
				|| (requestCode != REQUEST_CODE_TAKE_PHOTO && requestCode != REQUEST_CODE_CHOOSE_PHOTO))
			return;

		Bitmap picked = null;
		try
		{
			if (requestCode == REQUEST_CODE_TAKE_PHOTO)
				// 未指定输出文件时，相机把照片（缩略图）放在"data"中返回
				picked = data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
			else if (data.getData() != null)
				picked = decodeUri(data.getData());
		}
		catch (Exception e)
		{
			Log.w(TAG, "读取所选图片出错了", e);
		}

		// A read error leaves picked null and a save error returns null, so every failure ends in
		// the same failure toast.
		File avatarFile = picked == null ? null : saveAsAvatarFile(picked);
		if (avatarFile == null)
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_change_failure), WidgetUtils.ToastType.WARN);
			return;
		}
		new AvatarUploadAsync(avatarFile).execute();
	}

	/** 按不超过头像边长两倍的采样率解出Uri对应的图片 */
	private Bitmap decodeUri(Uri uri) throws Exception
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = parentActivity.getContentResolver().openInputStream(uri))
		{
			BitmapFactory.decodeStream(in, null, bounds);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Doubles the sample size while the shorter side divided by the doubled size would still
		// be at least 640. For a 4000x3000 image, 1500 and 750 pass and 375 fails, so inSampleSize
		// is 4 and the decoded picture is 1000x750. If the first pass read no size, the bounds are
		// negative and the size stays 1.
		while (Math.min(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= AVATAR_SIZE * 2)
			opts.inSampleSize *= 2;
		// The stream is opened a second time because the bounds pass used and closed the first
		// one.
		try (InputStream in = parentActivity.getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in, null, opts);
		}
	}

	/**
	 * 裁成居中的正方形并缩放，存为以其MD5命名的JPEG文件。
	 *
	 * @return 失败时返回null
	 */
	private File saveAsAvatarFile(Bitmap src)
	{
		try
		{
			int side = Math.min(src.getWidth(), src.getHeight());
			// Crops the centred square. For 1000x750 the side is 750 and the crop starts at x 125,
			// y 0.
			Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
			// Scaled to a 320-pixel square but never enlarged, so a 150-pixel square stays 150.
			Bitmap scaled = Bitmap.createScaledBitmap(square, Math.min(side, AVATAR_SIZE), Math.min(side, AVATAR_SIZE), true);

			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
			byte[] data = jpeg.toByteArray();

			File dir = new File(parentActivity.getCacheDir(), "avatar");
			dir.mkdirs();
			// The file is named by the MD5 of the JPEG bytes, so the same picture always gets the
			// same name and overwrites its earlier file in the avatar cache folder.
			File f = new File(dir, FileHelper.getFileMD5(data) + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(data);
			}
			return f;
		}
		catch (Exception e)
		{
			Log.w(TAG, "保存头像文件出错了", e);
			return null;
		}
	}

	/**
	 * 上传头像文件到服务端，成功后更新本地用户的头像文件名并刷新界面。
	 */
	private class AvatarUploadAsync extends DataLoadingAsyncTask2<Object, Integer, Boolean>
	{
		private final File avatarFile;

		AvatarUploadAsync(File avatarFile)
		{
			super(parentActivity, parentActivity.getString(R.string.user_info_avatar_change_uploading));
			this.avatarFile = avatarFile;
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			UserEntity localUser = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
			// Without a logged-in local user there is no uid to send, so the task reports failure.
			if (localUser == null)
				return false;
			HashMap<String, String> props = new HashMap<>();
			props.put("user_uid", localUser.getUser_uid());
			props.put("file_name", avatarFile.getName());
			// The file name is sent both as the uploaded file's name and in the form fields next
			// to the user's uid.
			return HttpFileUploadHelper.uploadFile(avatarFile.getAbsolutePath(), avatarFile.getName()
					, Config.AVATAR_UPLOADER_CONTROLLER_URL_ROOT, props);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			UserEntity localUser = MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo();
			// The local user is fetched again on the UI thread. Only a TRUE result while a user is
			// still present updates the cached avatar file name.
			if (Boolean.TRUE.equals(result) && localUser != null)
			{
				localUser.setUserAvatarFileName(avatarFile.getName());
				// Only UserActivity is refreshed directly; other host screens get the new name
				// through the cached user alone.
				if (parentActivity instanceof UserActivity)
					((UserActivity) parentActivity).loadAvatar();
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_change_success), WidgetUtils.ToastType.OK);
			}
			else
			{
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.user_info_avatar_change_failure), WidgetUtils.ToastType.WARN);
			}
		}
	}

	/**
	 * "拍照 / 从相册选择 / 取消"底部菜单。
	 */
	private class AvatarChangePopWindow extends ChoiceItemPopWindow
	{
		AvatarChangePopWindow(View.OnClickListener itemsOnClick)
		{
			super(parentActivity, itemsOnClick, R.layout.user_info_avatar_change_popmenu_dialog, R.id.user_info_avatar_change_popmenu_dialog_pop_layout);
		}

		/**
		 * Take photo and choose photo go to the handler that showChoiceMenu supplied, while cancel
		 * uses the base class's own listener.
		 */
		@Override
		protected void initContentViewComponents(View menuView)
		{
			((Button) menuView.findViewById(R.id.user_info_avatar_change_popmenu_dialog_btn_takePhoto)).setOnClickListener(mItemsOnClick);
			((Button) menuView.findViewById(R.id.user_info_avatar_change_popmenu_dialog_btn_choosePhoto)).setOnClickListener(mItemsOnClick);
			((Button) menuView.findViewById(R.id.user_info_avatar_change_popmenu_dialog_btn_cancel)).setOnClickListener(createCancelClickListener());
		}
	}
}
