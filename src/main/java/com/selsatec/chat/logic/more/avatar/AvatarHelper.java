/*
 * User avatars on the server (binary download controller, action uavatar_d): the URL of a user's
 * current avatar, and opening an avatar full screen in the image viewer.
 */
package com.selsatec.chat.logic.more.avatar;

import android.app.Activity;

import com.selsatec.android.IntentFactory;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.ToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

public class AvatarHelper
{
	/**
	 * 某用户当前头像的下载地址（文件名留空：服务端返回该用户当前的头像）。
	 */
	public static String getUserAvatarDownloadURL2022(String uid)
	{
		return getUserAvatarDownloadURL(uid, "");
	}

	private static String getUserAvatarDownloadURL(String uid, String avatarFileName)
	{
		UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT
				+ "?action=uavatar_d"
				+ "&user_uid=" + (localUser != null ? localUser.getUser_uid() : "")
				+ "&avatar_uid=" + uid
				+ "&file_name=" + avatarFileName;
	}

	/**
	 * 全屏查看某用户的头像。
	 *
	 * @param avatarFileName 头像文件名
	 * @param saveDir 查看时图片的下载保存目录，null表示使用默认的图片缓存目录
	 */
	public static void showAvatarImage(Activity activity, String uid, String avatarFileName, String saveDir)
	{
		if (saveDir == null)
		{
			File cacheDir = ToolKits.getDefaultCacheDir();
			saveDir = (cacheDir != null ? cacheDir.getAbsolutePath() : activity.getCacheDir().getAbsolutePath())
					+ Config.DIR_KCHAT_IMG_RELATIVE_DIR;
		}
		activity.startActivity(IntentFactory.createImageViewActivityIntent_fromUrl(activity
				, getUserAvatarDownloadURL(uid, avatarFileName), saveDir, null, null));
	}
}
