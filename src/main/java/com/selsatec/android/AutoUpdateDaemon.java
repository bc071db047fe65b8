/*
 * Updates the app to a newer version announced by the server: downloads the APK from the given URL
 * (into the app's cache, one folder per version code) behind a progress dialog, then hands it to
 * the system package installer (shared through the app's FileProvider).
 */
package com.selsatec.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Holds the parameters of one update. doUpdate runs onPreExecute, which shows the progress dialog,
 * on the calling thread, so it is meant to be called from the main thread.
 */
public class AutoUpdateDaemon
{
	private final static String TAG = AutoUpdateDaemon.class.getSimpleName();

	private final Activity activity;
	private final int versionCode;
	/**
	 * Used only after the download, to compare with the saved file's length and log a mismatch; a
	 * value of 0 or less turns that check off.
	 */
	private final long fileSize;
	private final String apkUrl;

	/**
	 * @param versionCode 新版本的版本号
	 * @param fileSize 新版本APK文件的字节数（服务端不告知下载长度时用于计算进度）
	 * @param apkUrl 新版本APK文件的下载地址
	 */
	public AutoUpdateDaemon(Activity activity, int versionCode, long fileSize, String apkUrl)
	{
		this.activity = activity;
		this.versionCode = versionCode;
		this.fileSize = fileSize;
		this.apkUrl = apkUrl;
	}

	/**
	 * 开始下载新版本，下载完成后打开系统安装界面。
	 *
	 * @throws Exception 下载地址无效或没有可用的缓存目录时
	 */
	public void doUpdate() throws Exception
	{
		// Only http and https URLs are accepted, and a null URL fails here before any directory is
		// touched.
		if(apkUrl == null || !(apkUrl.startsWith("http://") || apkUrl.startsWith("https://")))
			throw new IllegalArgumentException("invalid APK url: " + apkUrl);
		// The external cache is preferred, and the internal cache is the fallback when external
		// storage is unavailable.
		File cache = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
		if(cache == null)
			throw new IllegalStateException("no cache directory for the APK");
		// One folder per version, for example versionCode 57 gives <cache>/update/57; the
		// downloader creates the folder if it is missing.
		File dir = new File(cache, "update/" + versionCode);
		// 删除以前没有下载完或下载失败的文件
		File[] old = dir.listFiles();
		// listFiles returns null when the folder does not exist yet, as on the first attempt for a
		// version, so the loop is skipped.
		if(old != null)
		{
			for(File f : old)
				f.delete();
		}

		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A maximum of 100 matches the whole-percent values from 0 to 100 that the downloader
		// publishes.
		pd.setMax(100);
		// The download cannot be aborted, so the dialog stays until the success or failure
		// callback dismisses it.
		pd.setCancelable(false);
		pd.setMessage("Downloading the new version (" + versionCode + ")...");

		new HttpFileDownloadHelper.DownloadAsyncRoot(activity, apkUrl, dir.getAbsolutePath())
		{
			@Override
			protected void onPreExecute()
			{
				pd.show();
			}

			@Override
			protected void onProgressUpdate(Integer... percent)
			{
				// The downloader publishes one percent value at a time. Without a Content-Length
				// header it publishes none, and the bar stays at 0.
				pd.setProgress(percent[0]);
			}

			@Override
			protected void onPostExecute_onSucess(String fileSavedPath)
			{
				dismiss(pd);
				File apk = new File(fileSavedPath);
				// A size mismatch is only logged, and the install is still attempted.
				if(fileSize > 0 && apk.length() != fileSize)
					Log.w(TAG, "downloaded APK has " + apk.length() + " bytes, the server announced " + fileSize);
				install(apk);
			}

			@Override
			protected void onPostExecute_onException(Exception e)
			{
				dismiss(pd);
				Log.w(TAG, "APK download failed: " + e.getMessage(), e);
				if(!activity.isFinishing())
					Toast.makeText(activity, "The new version could not be downloaded.", Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/**
	 * Dismissing can throw once the activity's window is gone, so the failure is logged instead of
	 * crashing the callback.
	 */
	private void dismiss(ProgressDialog pd)
	{
		try
		{
			if(pd.isShowing())
				pd.dismiss();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 打开系统安装界面安装APK。
	 */
	private void install(File apk)
	{
		try
		{
			// The authority must equal the FileProvider declared as "<package>.fileprovider". A
			// file outside that provider's configured paths raises IllegalArgumentException, which
			// is caught below.
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// The read grant lets the installer open the content Uri, and NEW_TASK lets it start
			// in its own task.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException | IllegalArgumentException e)
		{
			Log.w(TAG, "APK " + apk + " cannot be installed: " + e.getMessage(), e);
			if(!activity.isFinishing())
				Toast.makeText(activity, "The new version could not be installed.", Toast.LENGTH_LONG).show();
		}
	}
}
