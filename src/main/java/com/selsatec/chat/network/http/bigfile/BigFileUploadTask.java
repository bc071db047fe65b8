/*
 * One chunked upload of a local file (big file or short video), built with BigFileUploadTask.Builder
 * and run by BigFileUploadManager. The file is cut into 512 KiB chunks; starting at the given
 * 1-based chunk (the server reports where an earlier upload stopped), each chunk is POSTed to the
 * task's URL with the headers user_uid, file_md5, file_name (URL-encoded), chunk and chunks, and
 * the server answers "1" per stored chunk. Progress, success and errors reach the listener on the
 * UI thread.
 */
package com.selsatec.chat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.HttpsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class BigFileUploadTask
{
	private final static String TAG = BigFileUploadTask.class.getSimpleName();

	/** Size of one chunk in bytes (the server assembles chunks of this size). */
	private static final int CHUNK_SIZE = 512 * 1024;

	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private final String id;
	private final String fileName;
	private final String url;
	private final String filePath;
	private final String fileMd5;
	private final int startChunck;
	private final BigFileUploadTaskListener listener;

	private BigFileUploadTask(Builder b)
	{
		this.id = b.id;
		this.fileName = b.fileName;
		this.url = b.url;
		this.filePath = b.filePath;
		this.fileMd5 = b.fileMd5;
		this.startChunck = b.chunck;
		this.listener = b.listener;
	}

	/** The task's id (the file's md5): one upload per id at a time. */
	String getId()
	{
		return id;
	}

	/**
	 * Sends the chunks from the start chunk on. Blocking; runs on the manager's worker thread.
	 *
	 * @param userUid the uploading user's uid, or null when nobody is logged in (→ error)
	 */
	void upload(String userUid)
	{
		File file = (filePath == null ? null : new File(filePath));
		long length = (file == null ? 0 : file.length());
		int chuncks = (int) Math.max(1, (length + CHUNK_SIZE - 1) / CHUNK_SIZE);
		int chunck = Math.max(1, startChunck);

		if (file == null || !file.isFile() || url == null || userUid == null)
		{
			Log.w(TAG, "【大文件上传】无法上传：filePath=" + filePath + ", url=" + url + ", userUid=" + userUid);
			fireError(-1, chunck, chuncks);
			return;
		}

		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			for (; chunck <= chuncks; chunck++)
			{
				long offset = (long) (chunck - 1) * CHUNK_SIZE;
				byte[] data = new byte[(int) Math.max(0, Math.min(CHUNK_SIZE, length - offset))];
				raf.seek(offset);
				raf.readFully(data);

				int code = postChunk(userUid, chunck, chuncks, data);
				// 一次失败时再试一次
				if (code != HttpURLConnection.HTTP_OK)
					code = postChunk(userUid, chunck, chuncks, data);
				if (code != HttpURLConnection.HTTP_OK)
				{
					Log.w(TAG, "【大文件上传】" + fileName + "的第" + chunck + "/" + chuncks + "块上传失败，code=" + code);
					fireError(code, chunck, chuncks);
					return;
				}

				final int percent = (int) (chunck * 100L / chuncks);
				final int next = chunck + 1;
				MAIN_HANDLER.post(() -> listener.onUploading(fileName, fileMd5, filePath, percent, next, chuncks));
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "【大文件上传】" + fileName + "上传出错：" + e.getMessage(), e);
			fireError(-1, chunck, chuncks);
			return;
		}

		final int last = chunck;
		MAIN_HANDLER.post(() -> listener.onUploadSuccess(fileName, fileMd5, filePath, last, chuncks));
	}

	/** Reports an error to the listener on the UI thread. */
	void fireError(int errorCode, int chunck, int chuncks)
	{
		if (listener != null)
			MAIN_HANDLER.post(() -> listener.onError(fileName, fileMd5, filePath, errorCode, chunck, chuncks));
	}

	/**
	 * POSTs one chunk.
	 *
	 * @return 200 when the server stored it; another HTTP status, -2 for an unexpected reply, or
	 * -1 for an IO error
	 */
	private int postChunk(String userUid, int chunck, int chuncks, byte[] data)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = HttpsUtils.getHttpURLConnectionAuto(url);
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("user_uid", URLEncoder.encode(userUid, "UTF-8"));
			conn.setRequestProperty("file_md5", URLEncoder.encode(String.valueOf(fileMd5), "UTF-8"));
			conn.setRequestProperty("file_name", URLEncoder.encode(String.valueOf(fileName), "UTF-8"));
			conn.setRequestProperty("chunk", String.valueOf(chunck));
			conn.setRequestProperty("chunks", String.valueOf(chuncks));
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(data);
			}

			int httpCode = conn.getResponseCode();
			if (httpCode != HttpURLConnection.HTTP_OK)
				return httpCode;
			try (InputStream is = conn.getInputStream())
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[256];
				int n;
				while ((n = is.read(buf)) != -1)
					bos.write(buf, 0, n);
				return "1".equals(bos.toString("UTF-8").trim()) ? HttpURLConnection.HTTP_OK : -2;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "【大文件上传】第" + chunck + "块发送出错：" + e.getMessage());
			return -1;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Collects a task's settings; all are required except the start chunk (default 1).
	 */
	public static class Builder
	{
		private String id;
		private String fileName;
		private String url;
		private String filePath;
		private String fileMd5;
		private int chunck = 1;
		private BigFileUploadTaskListener listener;

		public Builder setId(String id)
		{
			this.id = id;
			return this;
		}

		public Builder setFileName(String fileName)
		{
			this.fileName = fileName;
			return this;
		}

		public Builder setUrl(String url)
		{
			this.url = url;
			return this;
		}

		public Builder setFilePath(String filePath)
		{
			this.filePath = filePath;
			return this;
		}

		public Builder setFileMd5(String fileMd5)
		{
			this.fileMd5 = fileMd5;
			return this;
		}

		/** 1-based number of the first chunk to send. */
		public Builder setChunck(int chunck)
		{
			this.chunck = chunck;
			return this;
		}

		public Builder setListener(BigFileUploadTaskListener listener)
		{
			this.listener = listener;
			return this;
		}

		public BigFileUploadTask build()
		{
			return new BigFileUploadTask(this);
		}
	}
}
