/*
 * Runs the app's chunked uploads (BigFileUploadTask) on two worker threads and remembers which
 * files (by task id = md5) are being uploaded, so the same content is not sent twice at once. The
 * chat screen in front registers one observer that the upload listeners notify on each status
 * change of a file message.
 */
package com.selsatec.chat.network.http.bigfile;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BigFileUploadManager
{
	private final static String TAG = BigFileUploadManager.class.getSimpleName();

	private final Context context;

	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	/** Tasks queued or running, by id (the file's md5). */
	private final ConcurrentHashMap<String, BigFileUploadTask> uploadingTasks = new ConcurrentHashMap<>();

	/** Notified (by the upload listeners) when a file message's upload status changes; may be null. */
	private Observer fileStatusChangedObserver = null;

	public BigFileUploadManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Queues an upload. A task whose id is already queued or running is refused (its listener gets
	 * onError).
	 */
	public void addUploadTask(BigFileUploadTask task)
	{
		final String id = task.getId();
		if (id == null || uploadingTasks.putIfAbsent(id, task) != null)
		{
			Log.w(TAG, "【大文件上传】任务id=" + id + "无效或已在上传中，本次任务被忽略！");
			task.fireError(-1, -1, -1);
			return;
		}

		executor.execute(() -> {
			try
			{
				UserEntity u = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
				task.upload(u != null ? u.getUser_uid() : null);
			}
			finally
			{
				uploadingTasks.remove(id);
			}
		});
	}

	/** True while an upload of this md5 is queued or running. */
	public boolean isUploading(String md5)
	{
		return md5 != null && uploadingTasks.containsKey(md5);
	}

	public Observer getFileStatusChangedObserver()
	{
		return fileStatusChangedObserver;
	}

	public void setFileStatusChangedObserver(Observer fileStatusChangedObserver)
	{
		this.fileStatusChangedObserver = fileStatusChangedObserver;
	}
}
