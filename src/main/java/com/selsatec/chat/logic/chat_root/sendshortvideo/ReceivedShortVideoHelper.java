/*
 * Builds the file names, local directories and download URLs that both the sending and receiving
 * sides of short video use. The video's server name is "duration_md5.mp4", and the duration can be
 * read back out of that name. The thumbnail's server name comes from the video MD5, while its
 * local name comes from the video file name. The directory methods join the default cache dir with
 * a relative dir from Config, and the download URLs need a logged-in local user; each returns null
 * when its prerequisite is missing.
 */
package com.selsatec.chat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.file.FileHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;

/**
 * 短视频接收功能的辅助类。
 *
 */
public class ReceivedShortVideoHelper
{
	private final static String TAG = ReceivedShortVideoHelper.class.getSimpleName();
	
	/**
	 * 构造短视频第一帧预览图要上传到服务器上的文件名。
	 * 此命名规则包含了视频的md5，所以可以唯一。本地存储的文件名见constructShortVideoThumbName_localSaved()。
	 * 
	 * @param videoFileMd5
	 * @return
	 */
	public static String constructShortVideoThumbName_toServer(String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：videoFileMd5 == null!");
			return null;
		}
		
		// Depends only on content, so identical videos map to one server thumbnail: "abc123"
		// becomes "abc123.jpg".
		return videoFileMd5 + ".jpg";
	}
	
	/**
	 * 构造短视频第一帧预览图上传到服务器后下载到到本地的文件名。
	 * 
	 * 此命名包含了原文件名，所以可以唯一
	 * 
	 * @param videoFileName
	 * @return
	 */
	public static String constructShortVideoThumbName_localSaved(String videoFileName)
	{
		if(videoFileName == null)
		{
			Log.w(TAG, "无效的参数：videoFileName == null!");
			return null;
		}
		
		// Takes the name without extension from FileHelper and appends ".jpg", so the receiver can
		// tie the thumbnail back to its video name.
		return FileHelper.getFileNameWithoutExt(videoFileName) + ".jpg";
	}
	
	
	/**
	 * 构建短视频上传到服务器上的文件名。
	 * 此命名规则使时长 + 文件的md5以保证唯一性.
	 * 
	 * @param duration 视频时长：毫秒
	 * @param videoFileMd5
	 * @return
	 */
	public static String constructShortVideoFileName(long duration, String videoFileMd5)
	{
		if(videoFileMd5 == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// Example: duration 15000 ms and MD5 "abc" give "15000_abc.mp4";
		// getDurationFromShortVideoFileName reverses the duration part.
		return String.valueOf(duration) + "_" + videoFileMd5 + ".mp4";
	}

	/**
	 * 从短视频文件名（时长_md5.mp4）中解析出视频时长。
	 * 
	 * @param shortVideoFileName
	 * @return 视频时长（秒），无法解析时返回0
	 */
	public static int getDurationFromShortVideoFileName(String shortVideoFileName)
	{
		// A null name, or a name with no underscore, falls through to 0.
		if(shortVideoFileName != null)
		{
			if(shortVideoFileName.contains("_"))
			{
				String temp = shortVideoFileName.substring(0, shortVideoFileName.indexOf("_"));
				try
				{
					// Converts milliseconds to seconds with integer division: "15000_abc.mp4"
					// gives 15, and "1999_x.mp4" gives 1. A non-numeric prefix throws, the catch
					// swallows it, and the method returns 0.
					return (int)(Long.parseLong(temp)/1000);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * 获取短视频的接收存储目录。
	 * 注意：此目录的返回格式有反斜杠结尾，好处是调用上不用每次都去格式化成“path+"/"+filename”，是优化代码逻辑了。
	 * 
	 * @return
	 */
	public static String getReceivedShortVideoSavedDirHasSlash()
	{
		String temp = getReceivedShortVideoSavedDir();
		// Passes null through, so callers never get a "null/" path.
		return temp == null?null:temp + "/";
	}
	
	/**
	 * 获取短视频的接收存储目录。
	 * 注意：此目录的返回格式没有反斜杠结尾，好处是调用上更加灵活。
	 * @return
	 */
	public static String getReceivedShortVideoSavedDir()
	{
		String finalRelativeDir = null;

		File defaultCacheDir = ToolKits.getDefaultCacheDir();
		// Returns null when the cache dir is missing or absent on disk, so callers must handle
		// null.
		if(defaultCacheDir != null && defaultCacheDir.exists())
		{
			// The relative dir is appended as is; no separator is inserted here.
			String absFinalRelativeDir = defaultCacheDir.getAbsolutePath() + Config.DIR_KCHAT_SHORTVIDEO_RELATIVE_DIR;
			finalRelativeDir = absFinalRelativeDir;
		}
		
		return finalRelativeDir;
	}

	
	
	/**
	 * 获取短视频第一帧预览图的接收存储目录。
	 * 注意：这里dir有反斜杠结尾
	 * 
	 * @return
	 */
	public static String getReceivedShortVideoPreviewSavedDirHasSlash()
	{
		String temp = getReceivedShortVideoPreviewSavedDir();
		return temp == null?null:temp + "/";
	}
	
	/**
	 * Same logic as getReceivedShortVideoSavedDir but uses DIR_KCHAT_IMG_RELATIVE_DIR, so
	 * thumbnails go to that dir rather than the video dir.
	 */
	public static String getReceivedShortVideoPreviewSavedDir()
	{
		String finalRelativeDir = null;
    	
		File defaultCacheDir = ToolKits.getDefaultCacheDir();
		if(defaultCacheDir != null && defaultCacheDir.exists())
    	{
			String absFinalRelativeDir = defaultCacheDir.getAbsolutePath() + Config.DIR_KCHAT_IMG_RELATIVE_DIR;
			finalRelativeDir = absFinalRelativeDir;
    	}
		
		return finalRelativeDir;
	}

	
	
	/**
	 * 短视频文件的下载URL。
	 * 必须用默认的URL，也就是用Config类的值哦！
	 * 
	 * @param context
	 * @param shortvideoFileName
	 * @param fileMd5
	 * @return 本地用户未登录时返回null
	 */
	public static String getShortVideoDownloadURL(Context context, String shortvideoFileName, String fileMd5)
	{
		String result = null;
		
		MyApplication myApplication = MyApplication.getInstance(context);
		UserEntity curUser = myApplication.getIMClientManager().getLocalUserInfo();
		if(curUser != null)
		{
			// The query carries the local user's uid plus the given file name and MD5,
			// concatenated as is.
			result = Config.SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT 
					+ "?user_uid=" + curUser.getUser_uid() 
					+ "&file_name=" + shortvideoFileName + "&file_md5=" + fileMd5;
		}
		
        return result;
	}
	
	/**
	 * 短视频首帧预览图的下载URL。
	 * 必须用默认的URL，也就是用Config类的值哦！
	 * 
	 * @param context
	 * @param thumbImageFileName
	 * @param videofileMd5
	 * @return 本地用户未登录时返回null
	 */
	public static String getShortVideoThumbDownloadURL(Context context, String thumbImageFileName, String videofileMd5)
	{
		String result = null;
		
		MyApplication myApplication = MyApplication.getInstance(context);
		UserEntity curUser = myApplication.getIMClientManager().getLocalUserInfo();
		if(curUser != null)
		{
			// Uses a different root and different parameter names (thumb_image_file_name,
			// video_file_md5) from the video URL.
			result = Config.SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT 
					+ "?user_uid=" + curUser.getUser_uid() 
					+ "&thumb_image_file_name=" + thumbImageFileName + "&video_file_md5=" + videofileMd5;
		}
		
        return result;
	}
}
