/*
 * Paths, names and transfers of chat images. Images (sent, received, their th_ thumbnails, and also
 * location previews and short-video thumbnails) live in the cache's image folder; a sent image is
 * named after the MD5 of its content. processImageUpload posts a sent image to the server's image
 * uploader and reports the outcome to the message's secondary send status.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.util.HashMap;

public class SendImageHelper
{
	private final static String TAG = SendImageHelper.class.getSimpleName();

	/**
	 * @return the image folder with a trailing "/", or null when no cache folder is available
	 */
	public static String getSendPicSavedDirHasSlash()
	{
		String dir = getSendPicSavedDir();
		return dir == null ? null : dir + "/";
	}

	/**
	 * @return the image folder (cache folder + Config.DIR_KCHAT_IMG_RELATIVE_DIR, not created
	 * here), or null when no cache folder is available
	 */
	public static String getSendPicSavedDir()
	{
		File cache = ToolKits.getDefaultCacheDir();
		if(cache != null && cache.exists())
			return cache.getAbsolutePath() + Config.DIR_KCHAT_IMG_RELATIVE_DIR;
		return null;
	}

	/** Name of a sent image: the MD5 of its (compressed) content plus ".jpg". */
	public static String constructImageFileName(String md5)
	{
		return md5 + ".jpg";
	}

	/**
	 * @param fileName image file name ("th_" + name for its thumbnail)
	 * @return the download URL of a chat image, or null when no user is logged in
	 */
	public static String getImageDownloadURL(Context context, String fileName, boolean needDump)
	{
		UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if(localUser == null)
			return null;
		return Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT
				+ "?action=image_d&user_uid=" + localUser.getUser_uid()
				+ "&file_name=" + fileName
				+ "&need_dump=" + (needDump ? "1" : "0");
	}

	/**
	 * Uploads an image of the image folder. result.processing() is called before this returns (so a
	 * list row bound again meanwhile does not start a second upload), then processOk() or
	 * processFaild() on the main thread.
	 *
	 * @param fileName name of the image in the image folder
	 * @param usedForUploadProfilePhoto true to upload it as a profile photo (photo uploader)
	 * instead of a chat image
	 */
	public static void processImageUpload(Context context, String fileName, final Message.SendStatusSecondaryResult result
			, boolean usedForUploadProfilePhoto)
	{
		if(result != null)
			result.processing();

		UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		String dir = getSendPicSavedDirHasSlash();
		if(fileName == null || localUser == null || dir == null)
		{
			Log.w(TAG, "【SendPic】cannot upload: fileName=" + fileName + ", user=" + localUser + ", dir=" + dir);
			if(result != null)
				result.processFaild();
			return;
		}

		final String filePath = dir + fileName;
		final String url = usedForUploadProfilePhoto ? Config.PHOTO_UPLOADER_CONTROLLER_URL_ROOT : Config.IMAGE_UPLOADER_CONTROLLER_URL_ROOT;
		final String userUid = localUser.getUser_uid();
		new DataLoadingAsyncTask<Object, Integer, Boolean>(context, false)
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				if(!new File(filePath).isFile())
				{
					Log.w(TAG, "【SendPic】image to upload is missing: " + filePath);
					return false;
				}
				HashMap<String, String> props = new HashMap<>();
				props.put("user_uid", userUid);
				props.put("file_name", fileName);
				return HttpFileUploadHelper.uploadFile(filePath, fileName, url, props);
			}

			@Override
			protected void onPostExecuteImpl(Object uploaded)
			{
				if(result == null)
					return;
				if(Boolean.TRUE.equals(uploaded))
					result.processOk();
				else
					result.processFaild();
			}
		}.execute();
	}
}
