/*
 * Shows one profile photo full screen (the image viewer loads it from its URL). Opened from the
 * photo album with the photo's resource id and file name; when the album is the local user's own
 * (scene "1"), a "Delete" button removes the photo from the server and closes with RESULT_OK so
 * the album reloads.
 */
package com.selsatec.chat.logic.profile.photo;

import android.os.Bundle;
import android.view.View;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.profile.ProfileHelper;

public class ViewPhotoActivity extends ImageViewActivity
{
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		setTitle(R.string.profile_photo_view_title);

		// mExData2是场景："1"表示可管理（自己的相册）
		boolean canMgr = "1".equals(mExData2);
		getFunctionBarLayout().setVisibility(canMgr ? View.VISIBLE : View.GONE);
		getFunctionButton1().setVisibility(canMgr ? View.VISIBLE : View.GONE);
		getFunctionButton1().setText(R.string.profile_binary_delete);
	}

	/**
	 * "删除"按钮：确认后删除本照片（mExData3为资源id，mExData4为文件名）。
	 */
	@Override
	protected void fireOpr()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.profile_binary_delete_confirm)
				.setPositiveButton(R.string.general_ok, (dialog, which) ->
						new ProfileHelper.DeleteProfileBinaryAsyncTask(this, mExData3, mExData4, "0")
						{
							@Override
							protected void onDeleted()
							{
								setResult(RESULT_OK);
								finish();
							}
						}.execute())
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}
}
