/*
 * Supplies the local save directory for received files and the download URL used to fetch a large
 * file from the server. The directory lives under the default cache directory. The URL carries the
 * user uid, file md5 and skip length as query parameters.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.content.Context;

import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.ToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

/**
 * 接收到文件的辅助方法工具类.
 * 
 */
public class ReceivedFileHelper
{
	/**
	 * 接收到的附件文件的保存目录以斜线结束的方式返回给调用者.
	 * 
	 * @return 如果保存文件的目录可用则返回目录字串，否则返回null
	 * @see #getReceivedFileSavedDir()
	 */
	public static String getReceivedFileSavedDirHasSlash()
	{
		String dir = getReceivedFileSavedDir();
		// A null directory stays null instead of becoming the string "null/".
		return (dir == null ? null: dir+"/");
	}

	/**
	 * 接收到的附件文件的保存目录.
	 * 
	 * @return 如果默认缓存目录可用则返回目录字串，否则返回null
	 */
    public static String getReceivedFileSavedDir()
    {
    	String tmpDir = null;
		File cacheDir = ToolKits.getDefaultCacheDir();
    	// Returns null when the cache directory is missing, so callers must check before building
    	// paths.
    	if(cacheDir != null && cacheDir.exists())
    	{
			tmpDir = cacheDir.getAbsolutePath() + Config.DIR_KCHAT_FILE_RELATIVE_DIR;
    	}
    	return tmpDir;
    }
    
    /**
     * 大文件下载器所需的URL.
     * <p>
     * 本URL可用于下载服务端的大文件资源.
     * @param context
     * @param mutualFileMd5
     * @param skipLength
     * @return 用户未登录时返回null
     */
    public static String getBigFileDownloadURL(Context context, String mutualFileMd5, long skipLength)
    {
    	String fileURL = null;
    	
    	UserEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
    	// 仅当用户已登录情况下才生成URL
		if(localUserInfo != null)
			fileURL=Config.BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT
			+"?user_uid="+localUserInfo.getUser_uid()
			+"&file_md5="+mutualFileMd5
			+"&skip_length="+skipLength;
		return fileURL;
    }
}
