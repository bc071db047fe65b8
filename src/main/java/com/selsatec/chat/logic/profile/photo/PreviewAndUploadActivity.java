/*
 * Previews a picture chosen for the local user's photo album with an "Upload" button. Upload
 * scales the picture down, saves it as JPEG named after its MD5 and posts it to the photo upload
 * controller (which adds it to the user's album and makes its "th_" thumbnail); on success the
 * screen closes with RESULT_OK so the album reloads.
 */
package com.selsatec.chat.logic.profile.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.file.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Previews the chosen picture in the shared image viewer. It hides the save-to-gallery button and
 * turns function button 1 into Upload. fireOpr turns the displayed bitmap into a JPEG file through
 * saveAsUploadFile and hands it to PhotoUploadAsync with the uid from mExData1. The task posts the
 * file with user_uid and file_name fields and toasts the outcome. On success it closes with
 * RESULT_OK, which the album screen answers by reloading.
 */
public class PreviewAndUploadActivity extends ImageViewActivity
{
	private final static String TAG = PreviewAndUploadActivity.class.getSimpleName();

	/** 上传前的压缩质量与最大边长 */
	private static final int COMPRESS_QUALITY = 75;
	/**
	 * Longest allowed side in pixels; the other side is scaled in proportion.
	 */
	private static final int MAX_SIDE = 1280;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		setTitle(R.string.profile_photo_upload_title);
		getFunctionBarLayout().setVisibility(View.VISIBLE);
		getFunctionButton1().setVisibility(View.VISIBLE);
		getFunctionButton1().setText(R.string.profile_photo_upload);
		mBtnSavePicToGalery.setVisibility(View.GONE);
	}

	/**
	 * "上传"按钮。
	 */
	@Override
	protected void fireOpr()
	{
		// With no bitmap shown yet, the upload is treated as a failure.
		File photoFile = mBmOriginalForView == null ? null : saveAsUploadFile(mBmOriginalForView);
		if (photoFile == null)
		{
			ToolKits.showCommonTosat(this, false, R.string.profile_photo_upload_failure, Toast.LENGTH_SHORT);
			return;
		}
		// mExData1为照片所属用户（本地用户）的uid
		new PhotoUploadAsync(photoFile).execute(mExData1);
	}

	/**
	 * 缩小并存为以其MD5命名的JPEG文件。
	 *
	 * @return 失败时返回null
	 */
	private File saveAsUploadFile(Bitmap src)
	{
		try
		{
			// Capped at 1 so small pictures are never enlarged. Example: 4000x3000 gives 1280/4000
			// = 0.32 and a 1280x960 result; 800x600 keeps scale 1.
			float scale = Math.min(1f, (float) MAX_SIDE / Math.max(src.getWidth(), src.getHeight()));
			// Without scaling the source bitmap is compressed as is.
			Bitmap bm = scale < 1f ? Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale), true) : src;

			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, jpeg);
			byte[] data = jpeg.toByteArray();

			File dir = new File(getCacheDir(), "photo");
			dir.mkdirs();
			// Named after the MD5 of the JPEG bytes, so the same picture always maps to the same
			// file and overwrites the earlier copy.
			File f = new File(dir, FileHelper.getFileMD5(data) + ".jpg");
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(data);
			}
			return f;
		}
		catch (Exception e)
		{
			// Any failure in scaling, compressing or writing ends in null, which fireOpr reports
			// as an upload failure.
			Log.w(TAG, "保存待上传照片出错了", e);
			return null;
		}
	}

	private class PhotoUploadAsync extends DataLoadingAsyncTask2<String, Integer, Boolean>
	{
		private final File photoFile;

		PhotoUploadAsync(File photoFile)
		{
			super(PreviewAndUploadActivity.this, PreviewAndUploadActivity.this.getString(R.string.profile_uploading));
			this.photoFile = photoFile;
		}

		@Override
		protected Boolean doInBackground(String... uid)
		{
			HashMap<String, String> props = new HashMap<>();
			// uid[0] is the mExData1 value passed to execute in fireOpr.
			props.put("user_uid", uid[0]);
			props.put("file_name", photoFile.getName());
			return HttpFileUploadHelper.uploadFile(photoFile.getAbsolutePath(), photoFile.getName()
					, Config.PHOTO_UPLOADER_CONTROLLER_URL_ROOT, props);
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// A null or non-Boolean result counts as failure.
			boolean ok = Boolean.TRUE.equals(result);
			ToolKits.showCommonTosat(PreviewAndUploadActivity.this, ok
					, ok ? R.string.profile_photo_upload_success : R.string.profile_photo_upload_failure, Toast.LENGTH_SHORT);
			// The screen stays open on failure so the user can press Upload again.
			if (ok)
			{
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
