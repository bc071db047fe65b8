/*
 * Downloads one received big file at a time, resumably: the file is appended to
 * <fileDir>/<fileName> from the length already on disk, fetched from the server's big-file
 * downloader with skip_length = that length. The download can be paused (the partial file is
 * kept and a later startTask resumes it) or cancelled. The file viewer screen registers an
 * observer for start, progress, pause, cancel, success and error events, all delivered on the UI
 * thread; getFileStatus tells where the current task stands.
 */
package com.selsatec.chat.network.http.bigfile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.HttpsUtils;
import com.selsatec.chat.logic.chat_root.sendfile.ReceivedFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class BigFileDownloadManager
{
	private final static String TAG = BigFileDownloadManager.class.getSimpleName();

	/** Where the current (or last) task stands. */
	public enum FileStatus
	{
		/** Fully downloaded. */
		FILE_COMPLETE,
		/** Not (fully) downloaded and no download running: not started, failed or cancelled. */
		FILE_NOT_COMPLETE,
		/** Downloading now. */
		FILE_DOWNLOADING,
		/** Paused by the user; the partial file is kept. */
		FILE_DOWNLOAD_PAUSE
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BigFileDownloadObserver downloadObserver = null;

	private volatile String fileMd5 = null;
	private volatile String fileDir = null;
	private volatile String fileName = null;
	private volatile long fileLength = 0;
	private volatile FileStatus fileStatus = FileStatus.FILE_NOT_COMPLETE;

	/** The running download; it stops at its next read once it is no longer the current one. */
	private volatile DownloadRunner runner = null;

	public BigFileDownloadManager(Context context)
	{
		this.context = context;
	}

	public void setDownloadObserver(BigFileDownloadObserver downloadObserver)
	{
		this.downloadObserver = downloadObserver;
	}

	/**
	 * Starts (or resumes) downloading a file; a download of another file still running is
	 * cancelled first.
	 *
	 * @param md5 the file's md5 (its id on the server)
	 * @param currentLength bytes of it already on disk (the download continues from there)
	 * @param fileDir folder to save into
	 * @param fileName the file's name in that folder
	 * @param fileLength the file's full size
	 */
	public synchronized void startTask(String md5, long currentLength, String fileDir, String fileName, long fileLength)
	{
		if (runner != null && isCurrentFile(md5))
			return;
		if (runner != null)
			stopRunner(FileStatus.FILE_NOT_COMPLETE, true);

		this.fileMd5 = md5;
		this.fileDir = fileDir;
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.fileStatus = FileStatus.FILE_DOWNLOADING;

		DownloadRunner r = new DownloadRunner(md5, Math.max(0, currentLength), new File(fileDir, fileName), fileLength);
		this.runner = r;
		fire(o -> o.onPreExecute(md5));
		new Thread(r, "BigFileDownload-" + md5).start();
	}

	/** Pauses the current download; the partial file stays for a later startTask. */
	public synchronized void pauseTask()
	{
		if (fileStatus == FileStatus.FILE_DOWNLOADING)
			stopRunner(FileStatus.FILE_DOWNLOAD_PAUSE, false);
	}

	/**
	 * Stops the current download (the partial file stays on disk).
	 *
	 * @param notifyObserver true to tell the observer (onCancel)
	 */
	public synchronized void cancelTask(boolean notifyObserver)
	{
		if (fileStatus == FileStatus.FILE_DOWNLOADING || fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE)
			stopRunner(FileStatus.FILE_NOT_COMPLETE, notifyObserver);
	}

	/** Stops any download and forgets the current file (used on logout). */
	public synchronized void clear()
	{
		cancelTask(false);
		fileMd5 = null;
		fileDir = null;
		fileName = null;
		fileLength = 0;
		fileStatus = FileStatus.FILE_NOT_COMPLETE;
	}

	/**
	 * Detaches the running download (it stops at its next read) and sets the new status.
	 *
	 * @param newStatus the status to set, or null to leave it
	 * @param notifyCancel true to tell the observer the task was cancelled
	 */
	private void stopRunner(FileStatus newStatus, boolean notifyCancel)
	{
		final String md5 = fileMd5;
		runner = null;
		if (newStatus != null)
			fileStatus = newStatus;
		if (newStatus == FileStatus.FILE_DOWNLOAD_PAUSE)
			fire(o -> o.onPause(md5));
		else if (notifyCancel)
			fire(o -> o.onCancel(md5));
	}

	/** True when md5 is the file of the current (or last) task. */
	public boolean isCurrentFile(String md5)
	{
		return md5 != null && md5.equals(fileMd5);
	}

	public boolean isDownloading()
	{
		return fileStatus == FileStatus.FILE_DOWNLOADING;
	}

	public boolean isPause()
	{
		return fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE;
	}

	public FileStatus getFileStatus()
	{
		return fileStatus;
	}

	/** Name of the current (or last) task's file. */
	public String getFileName()
	{
		return fileName;
	}

	/** Logs the manager's state. */
	public void printDebug()
	{
		Log.d(TAG, "【大文件下载】当前任务：md5=" + fileMd5 + ", fileDir=" + fileDir + ", fileName=" + fileName
				+ ", fileLength=" + fileLength + ", fileStatus=" + fileStatus + ", running=" + (runner != null));
	}

	/** Runs a call on the observer on the UI thread (the observer in place at that time). */
	private void fire(ObserverCall call)
	{
		mainHandler.post(() -> {
			BigFileDownloadObserver o = downloadObserver;
			if (o != null)
				call.call(o);
		});
	}

	private interface ObserverCall
	{
		void call(BigFileDownloadObserver o);
	}

	/** Ends a runner's download: only the runner that is still current changes the state. */
	private synchronized void finish(DownloadRunner r, Exception error)
	{
		if (runner != r)
			return;
		runner = null;
		final String md5 = r.md5;
		if (error == null)
		{
			fileStatus = FileStatus.FILE_COMPLETE;
			final String path = r.target.getAbsolutePath();
			fire(o -> o.onPostExecute_onSucess(md5, path));
		}
		else
		{
			fileStatus = FileStatus.FILE_NOT_COMPLETE;
			fire(o -> o.onPostExecute_onException(md5, error));
		}
	}

	/** Fetches the file's remaining bytes and appends them to the target file. */
	private class DownloadRunner implements Runnable
	{
		private final String md5;
		private final long skipLength;
		private final File target;
		private final long totalLength;

		DownloadRunner(String md5, long skipLength, File target, long totalLength)
		{
			this.md5 = md5;
			this.skipLength = skipLength;
			this.target = target;
			this.totalLength = totalLength;
		}

		@Override
		public void run()
		{
			HttpURLConnection conn = null;
			try
			{
				String url = ReceivedFileHelper.getBigFileDownloadURL(context, md5, skipLength);
				if (url == null)
					throw new IllegalStateException("未登录，无法下载文件");

				File dir = target.getParentFile();
				if (dir != null && !dir.exists())
					dir.mkdirs();

				conn = HttpsUtils.getHttpURLConnectionAuto(url);
				conn.setConnectTimeout(15 * 1000);
				conn.setReadTimeout(30 * 1000);
				int httpCode = conn.getResponseCode();
				if (httpCode != HttpURLConnection.HTTP_OK)
					throw new java.io.IOException("服务端返回HTTP " + httpCode);

				long done = skipLength;
				int lastPercent = -1;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, skipLength > 0))
				{
					byte[] buf = new byte[16 * 1024];
					int n;
					while ((n = in.read(buf)) != -1)
					{
						// 已被暂停或取消（不再是当前任务）则停止
						if (runner != this)
							return;
						out.write(buf, 0, n);
						done += n;
						int percent = totalLength > 0 ? (int) Math.min(100, done * 100 / totalLength) : 0;
						if (percent != lastPercent)
						{
							lastPercent = percent;
							fire(o -> o.onProgressUpdate(md5, percent));
						}
					}
				}

				if (totalLength > 0 && done < totalLength)
					throw new java.io.IOException("文件未下载完整（" + done + "/" + totalLength + "）");
				finish(this, null);
			}
			catch (Exception e)
			{
				Log.w(TAG, "【大文件下载】" + md5 + "下载出错：" + e.getMessage(), e);
				finish(this, e);
			}
			finally
			{
				if (conn != null)
					conn.disconnect();
			}
		}
	}

	/**
	 * Receives the download events (on the UI thread). Each takes the md5 of the file the event is
	 * about, so a screen can ignore events of other files.
	 */
	public abstract static class BigFileDownloadObserver
	{
		/** A download started. */
		protected abstract void onPreExecute(String fileMd5);

		/** progress[0] = percent of the whole file now on disk. */
		protected abstract void onProgressUpdate(String fileMd5, Integer... progress);

		/** The download stopped with an error. */
		protected abstract void onPostExecute_onException(String fileMd5, Exception exception);

		/** The file is complete at fileSavedPath. */
		protected abstract void onPostExecute_onSucess(String fileMd5, String fileSavedPath);

		/** The download was cancelled. */
		protected abstract void onCancel(String fileMd5);

		/** The download was paused. */
		protected abstract void onPause(String fileMd5);
	}
}
