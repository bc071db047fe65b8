/*
 * Where profile photos live on the server: the download URL of a photo (or, with the "th_" prefix,
 * its thumbnail) through the binary download controller, action photo_d.
 */
package com.selsatec.chat.logic.profile.photo;

import android.content.Context;

import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class UploadPhotoHelper
{
	/**
	 * 拼装从服务端下载个人相册照片的URL。
	 *
	 * @param fileName 照片文件名（缩略图为"th_"+文件名）
	 * @return 当前无登录用户信息时返回null
	 */
	public static String getPhotoDownloadURL(Context context, String fileName)
	{
		UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (localUser == null)
			return null;
		return Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT
				+ "?action=photo_d&user_uid=" + localUser.getUser_uid()
				+ "&file_name=" + fileName;
	}
}
