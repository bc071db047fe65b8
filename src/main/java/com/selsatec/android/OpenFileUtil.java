/*
 * Opens a local file in another app (a viewer chosen by the system from the file's MIME type,
 * guessed from its extension). The file is shared through the app's FileProvider
 * (authority "<package>.fileprovider", paths in res/xml/core_file_provider_paths.xml).
 */
package com.selsatec.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.selsatec.epc.common.file.FileHelper;

import java.io.File;

public class OpenFileUtil
{
	private final static String TAG = OpenFileUtil.class.getSimpleName();

	/**
	 * 用系统中能处理该类型文件的应用打开文件。
	 *
	 * @return false表示文件不存在或没有能打开它的应用
	 */
	public static boolean openFile(Context context, String filePath)
	{
		if(filePath == null)
			return false;
		File file = new File(filePath);
		if(!file.exists())
			return false;

		String ext = FileHelper.getFileExName(file.getName()).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if(mime == null)
			mime = "*/*";

		Uri uri;
		try
		{
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		}
		catch (IllegalArgumentException e)
		{
			Log.w(TAG, "file " + filePath + " cannot be shared: " + e.getMessage());
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if(!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "no app can open " + filePath + " (" + mime + ")");
			return false;
		}
	}
}
