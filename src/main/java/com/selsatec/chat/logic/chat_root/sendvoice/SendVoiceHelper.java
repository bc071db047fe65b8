/*
 * Builds voice file names and directory paths, reads durations back from names, and uploads a
 * recorded voice file over HTTP. A stored name carries the duration in milliseconds before the
 * first underscore, and getDurationFromVoiceFileName parses it back. processVoiceUpload uses one
 * flag to choose between the chat and the profile directory, size limit and upload URL. It then
 * runs VoiceUploadAsync, whose abstract callbacks pass the outcome to a
 * Message.SendStatusSecondaryResult.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.profile.voice.UploadPVoiceHelper;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.util.HashMap;

public class SendVoiceHelper 
{
	private final static String TAG = SendVoiceHelper.class.getSimpleName();
	
	/** 录音最大时长60秒的限制 */
	public final static long MAX_DURATION_FOR_SEND = 60000;// 1 * 60 * 1000L;
	/** 录音最小时长1秒的限制 */
	public final static long MIN_DURATION_FOR_SEND = 1;
	/** 录音文件在本地保存的最大期限（1小时） */
	public final static long MAX_TIME_FOR_OLD_VOICE_FILE = 1*60*60*1000L;
	public final static String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";
	
	
	/**
	 * 用于录音时保存的临时文件名。
	 * 
	 * @param fileNameNoExt 不含后缀名的文件名
	 */
	public static String constructTempVoiceFileName(String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// Only .amr is appended, with no duration or directory, and a null base returns null
		// instead of throwing.
		return fileNameNoExt + ".amr";
	}
	
	/**
	 * 用于保存语音消息到本地时，文件名中自动包含语音留言的时长。
	 * 生成好的文件名示例：3657_8e15fe3a.amr 。
	 *
	 * @param fileNameNoExt 不含后缀名的文件名
	 */
	public static String constructVoiceFileName(long duration, String fileNameNoExt)
	{
		if(fileNameNoExt == null)
		{
			Log.w(TAG, "无效的参数：fileNameNoExt == null!");
			return null;
		}
		
		// Example: duration 3657 and base 8e15fe3a give 3657_8e15fe3a.amr, with the duration
		// written exactly as passed.
		return String.valueOf(duration)
				+"_"+ fileNameNoExt + ".amr";
	}
	
	/**
	 * 从语音留言信息的文件名中解析出语音留言时长（语音消息的时长直接保存在语音文件名的前半部分）。
	 * 
	 * @param voiceFileName 不含路径的纯语音文件名（该语音文件名中必须包含时长和文件后缀名信息）
	 */
	public static int getDurationFromVoiceFileName(String voiceFileName)
	{
		int duration = 0;
		if(voiceFileName != null && voiceFileName.contains("_"))
		{
			// Takes the text before the first underscore, so 3657_8e15fe3a.amr yields 3657.
			String durationStr = voiceFileName.substring(0, voiceFileName.indexOf("_"));
			try
			{
				// The result is whole seconds, truncated, so 3657 becomes 3. A non-numeric prefix,
				// a name without an underscore, or null all leave 0.
				duration = (int)(Long.parseLong(durationStr)/1000);
			}
			catch (Exception e)
			{}
		}
		return duration;
	}

	/**
	 * 返回语音消息文件在本地保存的工作目录（有/）。
	 * 因为语音文件在本地的存放位置可能会有调整，为了方便管理，建议使用本方法取得相关目录。
	 * 
	 * @param context 上下文对象
	 * @return 返回null表示缓存目录不可用
	 */
	public static String getSendVoiceSavedDirHasSlash(Context context)
	{
		String path = getSendVoiceSavedDir(context);
		// The separator is added only when the directory is known, so callers must check for null
		// before appending a file name.
		return path == null ? null : path + "/";
	}

	/**
	 * 返回语音消息文件在本地保存的工作目录（无/）。
	 * 因为语音文件在本地的存放位置可能会有调整，为了方便管理，建议使用本方法取得相关目录。
	 * 
	 * @param context 上下文对象
	 * @return 返回null表示缓存目录不可用
	 */
	public static String getSendVoiceSavedDir(Context context)
	{
		String path = null;

		File f = ToolKits.getDefaultCacheDir();
		// The cache root must already exist. The relative voice subdirectory is appended but is
		// not checked or created here.
		if (f != null && f.exists())
			path = f.getAbsolutePath() + Config.DIR_KCHAT_SENDVOICE_RELATIVE_DIR;

		return path;
	}

	/**
	 * 拼装从服务端下载语音文件的URL。
	 * 
	 * @param context 上下文对象
	 * @param file_name 要下载的文件名（不含路径）
	 * @param needDump true时URL中带need_dump=1，否则带need_dump=0
	 * @return 当前无登录用户信息时返回null
	 */
	public static String getVoiceDownloadURL(Context context, String file_name, boolean needDump)
	{
		String fileURL = null;
		// 必须有当前登录用户的信息哦
		if (MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
		{
			// The query combines the current user's uid, the file name as given, and need_dump as
			// 1 or 0.
			fileURL = Config.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT 
					+ "?action=voice_d&user_uid=" + MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
					+ "&file_name=" + file_name 
					+ "&need_dump=" + (needDump?"1":"0");
		}
		
		return fileURL;
	}

	/**
	 * 将本地保存的语音文件上传到服务端。
	 *
	 * @param context
	 * @param voiceFileName 音频文件存储的文件名（不含路径）
	 * @param result 处理结果二级信息对象
	 * @param usedForUploadProfilePVoice true表示此音频文件是用于个人语音留言的上传（从{@link UploadPVoiceHelper}的目录取文件并上传到个人语音地址，否则用聊天音频上传的方式）
	 */
	public static void processVoiceUpload(Context context, String voiceFileName, Message.SendStatusSecondaryResult result, boolean usedForUploadProfilePVoice)
	{
		// The result is marked as processing before any check. Each failure below then moves it to
		// processFaild.
		if(result != null)
			result.processing();

		if(voiceFileName == null)
		{
			Log.d(TAG, "【SendVoice】要上传的语音留言文件名居然是null!");
			if(result != null)
				result.processFaild();

			return;
		}
		
		// The chat and profile flows read from different directories, so the same file name can
		// point to different files depending on the flag.
		try
		{
			// 取出录制的语音文件
			File fileOfVoice = new File(
					(usedForUploadProfilePVoice ? UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context) : getSendVoiceSavedDirHasSlash(context))
					+ voiceFileName);

			// Profile and chat voices have separate byte limits. A missing file reports length 0
			// and passes this check.
			try
			{
				// 必须保证文件不能超过限定的最大长度（即在长度检查不过的情况下啥都不做了）
				if(fileOfVoice.length() > (usedForUploadProfilePVoice ? Config.LOCAL_PVOICE_FILE_DATA_MAX_LENGTH : Config.LOCAL_VOICE_FILE_DATA_MAX_LENGTH))
				{
					WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_so_big), WidgetUtils.ToastType.WARN);

					Log.e(TAG, "【SendVoice】要发送的语音留言大小大于"+(usedForUploadProfilePVoice ? Config.LOCAL_PVOICE_FILE_DATA_MAX_LENGTH : Config.LOCAL_VOICE_FILE_DATA_MAX_LENGTH)+"字节，上传（到服务端）没有继续！");
					if(result != null)
						result.processFaild();

					return;
				}
			}
			catch (Exception e)
			{
				// A failure during the length check is only logged, and the upload still goes
				// ahead.
				Log.e(TAG, "【SendVoice】尝试将音留言临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
			}
			
			UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
			Log.d(TAG, "【SendVoice】"+"========================filePath="
					+ fileOfVoice.getAbsolutePath());
			// With no logged-in user, no task starts and the result gets no further callback. The
			// context must be an Activity; a failed cast falls to the outer catch and marks the
			// result failed.
			if (localUser != null)
			{
				// 启动异步服务，将音频数据上传到服务器
				new VoiceUploadAsync((Activity)context)
				{
					@Override
					protected void afterSucess()
					{
						if(result != null)
							result.processOk();
					}
					
					@Override
					protected void afterFaild()
					{
						if(result != null)
							result.processFaild();
					}
				}.execute(
						// param1
						voiceFileName,
						// param2
						localUser.getUser_uid(),
						// param3
						fileOfVoice.getAbsolutePath(),
						// param4
						(usedForUploadProfilePVoice ? Config.MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT : Config.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT));
			}
		}
		catch (Exception e)
		{
			if(result != null)
				result.processFaild();

			Log.e(TAG, "【SendVoice】出错了。", e);
		}
	}
	
	/**
	 * 语音消息文件通过HTTP服务上传到服务端的异步任务。
	 * 
	 * 上传成功或失败时通过抽象的二级回调通知调用者。
	 *
	 */
	private static abstract class VoiceUploadAsync extends DataLoadingAsyncTask<Object, Integer, Boolean>
	{
		public VoiceUploadAsync(Activity parentActivity)
		{
			super(parentActivity, false);
		}

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Boolean r = false;
			// Exactly four arguments are required, and all must be non-null strings. Anything else
			// returns false, which onPostExecuteImpl reports through afterFaild.
			if(params != null && params.length == 4)
			{
				// These positions must match the order passed to execute: file name, user uid,
				// absolute path, upload URL.
				String fileName = (String)params[0];
				String localUserUid = (String)params[1];
				String filePath = (String)params[2];
				String serverURL = (String)params[3];
				if(fileName != null && localUserUid != null && filePath != null && serverURL != null)
				{
					// The uid and file name are sent as request properties together with the file
					// at filePath.
					HashMap<String, String> requestProperties = new HashMap<String, String>();
					requestProperties.put("user_uid", localUserUid);
					requestProperties.put("file_name", fileName);
					r = HttpFileUploadHelper.uploadFile(filePath, fileName, serverURL,
							requestProperties);
				}
				else
					Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数：fileName="+fileName+", localUserUid="+localUserUid+", filePath="+filePath+", serverURL="+serverURL);
			}
			else
				Log.e(VoiceUploadAsync.class.getSimpleName(), "无效的参数个数："+(params != null?params.length:0));

			return r;
		}

		@Override
		protected void onPostExecuteImpl(Object _result)
		{
			// A null result triggers neither callback, so the caller's result object is left as it
			// was.
			if(_result == null)
				return;

			Boolean result = (Boolean)_result;
			if(result)
			{
				afterSucess();
			}
			else
			{
				afterFaild();
			}
		}
		
		// 成功时的后续回调
		protected abstract void afterSucess();
		// 失败时的后续回调
		protected abstract void afterFaild();
	}
}
