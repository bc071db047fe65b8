/*
 * Downloads one file over HTTP(S) in the background. The file is stored as
 * <saveDir>/<file_name query parameter of the URL> (the last path segment when there is none),
 * which is where the chat screens look for it later; the bytes go to a temporary file first, so an
 * interrupted download never looks complete. Progress is reported in percent on the main thread.
 */
package com.selsatec.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpFileDownloadHelper
{
	private final static String TAG = HttpFileDownloadHelper.class.getSimpleName();

	/**
	 * 下载URL指向的文件到saveDir中。
	 *
	 * @return 保存后的文件
	 * @throws Exception 下载失败时
	 */
	private static File download(String fileURL, String saveDir, ProgressListener progressListener) throws Exception
	{
		if(fileURL == null || saveDir == null)
			throw new IllegalArgumentException("invalid download: url=" + fileURL + ", saveDir=" + saveDir);

		// The file_name parameter wins over the path. For example, file_name "a/b.jpg" becomes
		// "b.jpg" after getName. Without that parameter, a path ending "/files/x.apk" gives
		// "x.apk".
		Uri uri = Uri.parse(fileURL);
		String name = uri.getQueryParameter("file_name");
		if(name == null || name.trim().isEmpty())
			name = uri.getLastPathSegment();
		// 只取最后一段，避免文件名中带目录
		name = name == null ? null : new File(name).getName();
		// "." or ".." would resolve to a directory rather than a file, so they are rejected
		// together with blank names.
		if(name == null || name.trim().isEmpty() || ".".equals(name) || "..".equals(name))
			throw new IllegalArgumentException("no file name in url " + fileURL);

		File dir = new File(saveDir);
		if(!dir.exists() && !dir.mkdirs())
			throw new IOException("directory " + saveDir + " cannot be created");
		File target = new File(dir, name);
		// Bytes go to "<name>.download" and reach the real name only after a complete transfer, so
		// a half-finished file never looks done.
		File temp = new File(dir, name + ".download");

		HttpURLConnection conn = HttpsUtils.getHttpURLConnectionAuto(fileURL);
		try
		{
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			// Only 200 is accepted, so any other status, for example 206 or 404, ends the download
			// with an IOException.
			int code = conn.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + fileURL);

			// total stays -1 when the header is missing or unparsable, which turns off both the
			// progress reports and the completeness check.
			long total = -1;
			String contentLength = conn.getHeaderField("Content-Length");
			if(contentLength != null)
			{
				try
				{
					total = Long.parseLong(contentLength.trim());
				}
				catch (NumberFormatException e)
				{
					Log.w(TAG, "invalid Content-Length " + contentLength + " for " + fileURL);
				}
			}
			long done = 0;
			int lastPercent = -1;
			try(InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buf = new byte[16 * 1024];
				int n;
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
					done += n;
					if(total > 0 && progressListener != null)
					{
						// Long arithmetic avoids overflow on large files. For example, 5,000 of
						// 20,000 bytes gives 25. Only changed values are reported, so there are at
						// most 101 calls.
						int percent = (int) (done * 100 / total);
						if(percent != lastPercent)
						{
							lastPercent = percent;
							progressListener.onProgress(percent);
						}
					}
				}
			}
			// Catches a connection that ended early: the loop stops at end of stream even when
			// fewer bytes came than announced.
			if(total > 0 && done != total)
				throw new IOException("download of " + fileURL + " incomplete: " + done + "/" + total + " bytes");

			// The old target is deleted first because File.renameTo may fail when the destination
			// already exists.
			if(target.exists())
				target.delete();
			if(!temp.renameTo(target))
				throw new IOException("cannot rename " + temp + " to " + target);
			return target;
		}
		finally
		{
			conn.disconnect();
			// After a successful rename the temp file is gone, so this only removes the leftovers
			// of a failed or short download.
			if(temp.exists())
				temp.delete();
		}
	}

	/**
	 * Called on the background thread. DownloadAsyncRoot passes publishProgress, which moves the
	 * value to the main thread.
	 */
	private interface ProgressListener
	{
		void onProgress(int percent);
	}

	/**
	 * 文件下载异步任务：子类覆盖各回调方法即可（均在主线程中执行）。
	 */
	public static class DownloadAsyncRoot extends AsyncTask2<Object, Integer, Object>
	{
		private final String fileURL;
		private final String saveDir;

		/**
		 * @param fileURL 文件的URL（带file_name参数）
		 * @param saveDir 保存目录（可不带末尾的"/"）
		 */
		public DownloadAsyncRoot(Context context, String fileURL, String saveDir)
		{
			this.fileURL = fileURL;
			this.saveDir = saveDir;
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				// The result is the saved path as a String on success, or the Exception itself on
				// failure; onPostExecute tells them apart by type.
				return download(fileURL, saveDir, this::publishProgress).getAbsolutePath();
			}
			catch (Exception e)
			{
				Log.w(TAG, "download of " + fileURL + " failed: " + e.getMessage());
				// The exception is returned rather than thrown, so it reaches
				// onPostExecute_onException instead of becoming AsyncTask2's null result.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A null result, which AsyncTask2 delivers when doInBackground throws something not
			// caught here such as an Error, is reported as a generic IOException.
			if(result instanceof String)
				onPostExecute_onSucess((String) result);
			else
				onPostExecute_onException(result instanceof Exception ? (Exception) result : new IOException("download failed"));
		}

		/**
		 * 下载成功。
		 *
		 * @param fileSavedPath 文件的保存路径
		 */
		protected void onPostExecute_onSucess(String fileSavedPath)
		{
			Log.d(TAG, "downloaded " + fileURL + " to " + fileSavedPath);
		}

		/**
		 * 下载失败。
		 */
		protected void onPostExecute_onException(Exception e)
		{
			Log.w(TAG, "download of " + fileURL + " failed", e);
		}
	}
}
