/*
 * Where profile voice intros live: the local folder recordings are made in before upload (a
 * "pvoice" folder beside the chat voices; SendVoiceHelper uploads from it when it sends a profile
 * voice) and the download URL of an uploaded one (action pvoice_d).
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Context;

import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

public class UploadPVoiceHelper
{
	/**
	 * 返回个人语音介绍在本地录制、保存的目录（有/，目录不存在时创建之）。
	 *
	 * @return 缓存目录不可用时返回null
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String voiceDir = SendVoiceHelper.getSendVoiceSavedDir(context);
		if (voiceDir == null)
			return null;
		File dir = new File(voiceDir, "pvoice");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * 拼装从服务端下载个人语音介绍的URL。
	 *
	 * @return 当前无登录用户信息时返回null
	 */
	public static String getPVoiceDownloadURL(Context context, String fileName)
	{
		UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (localUser == null)
			return null;
		return Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT
				+ "?action=pvoice_d&user_uid=" + localUser.getUser_uid()
				+ "&file_name=" + fileName;
	}
}
