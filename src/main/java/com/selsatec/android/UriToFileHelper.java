/*
 * Turns an image Uri into a File the image-send flow may overwrite and rename: a file Uri is its
 * own file; content from a provider (gallery, camera, documents) is first copied into the app's
 * chat image directory, so the user's original is never changed.
 */
package com.selsatec.android;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selsatec.chat.Config;
import com.selsatec.chat.utils.ToolKits;

import java.io.File;

public class UriToFileHelper
{
	private final static String TAG = UriToFileHelper.class.getSimpleName();

	/**
	 * @return 对应的文件，无法取得时返回null
	 */
	public static File uri2File(Context context, Uri uri)
	{
		if(uri == null)
			return null;
		if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath() != null ? new File(uri.getPath()) : null;

		File cacheDir = ToolKits.getDefaultCacheDir(context);
		if(cacheDir == null)
			return null;
		File dest = new File(cacheDir.getAbsolutePath() + Config.DIR_KCHAT_IMG_RELATIVE_DIR
				, "uri_" + System.currentTimeMillis() + ".jpg");
		if(FileHelperQ.copyFile(uri, dest))
			return dest;
		Log.w(TAG, "Uri " + uri + " could not be copied to a file");
		return null;
	}
}
