/*
 * Lets the user pick a file in chat, copies or resolves it to a local path, and routes it by
 * extension to a video sender, an image preview screen or a generic file sender. Call order:
 * openFileChooser starts the picker, then the activity's result callback must pass the result into
 * onParantActivityResult. That method handles two result shapes: a content Uri (the "used" extra
 * equals "1") copied off the UI thread, or a list of plain paths. processBigFileUpload asks the
 * server about a file by its MD5, then either treats it as already uploaded, resumes from a chunk,
 * or starts at chunk 1 through BigFileUploadManager. The inner listener mirrors upload progress
 * onto the chat Message and notifies observers, while the extension helpers classify files and
 * pick list icons.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.AndriodVersion;
import com.selsatec.android.FileHelperQ;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask2;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageWrapper;
import com.selsatec.chat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.selsatec.chat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;
import com.selsatec.chat.network.http.bigfile.BigFileUploadTask;
import com.selsatec.chat.network.http.bigfile.BigFileUploadTaskListener;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.util.List;
import java.util.Observer;

/**
 * 发送文件消息时使用的一些公共的helper方法即工具类封装。
 */
public class SendFileHelper
{
	/**
	 * Shared by every log call in this class and its inner listener, so all upload and picker logs
	 * carry the same tag plus the AndriodVersion.QFlag() suffix.
	 */
	public final static String TAG = SendFileHelper.class.getSimpleName() + AndriodVersion.QFlag();
	
	/**
	 * 打开（软件内置的）文件选择器。
	 * 
	 * @param ac
	 */
	public static void openFileChooser(Activity ac)
	{
		// 单选模式，默认打开接收文件的保存目录
		new LFilePicker()
	    .withActivity(ac)
	    .withRequestCode(1004)
	    .withMutilyMode(false)
	    .withMyDefualtDir(ReceivedFileHelper.getReceivedFileSavedDir())
	    .start();
	}
	
	/**
	 * 通过外部文件选择器返回选中的文件相关路径数据。
	 * 
	 * @param parentActivity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @param usedFor
	 * @param toId
	 * @param toName
	 */
	public static void onParantActivityResult(final Activity parentActivity, int requestCode, int resultCode, Intent data
			, final int usedFor, final String toId, final String toName)
	{
		// requestCode is only logged here and is never compared, so the caller must forward only
		// the picker's own request code; a cancelled or failed pick returns without sending
		// anything.
		if(resultCode != Activity.RESULT_OK)
		{
			Log.d(TAG, "【SendFile】requestCode = "+requestCode);
			Log.d(TAG, "【SendFile】resultCode = "+resultCode);
			Log.d(TAG, "【SendFile】data = "+data);
			
			return;
		}
		
		// 返回数据中的"used"为"1"时，表示选择结果是一个Uri（Android Q 及以上版本的方式）
		boolean usedForAnriodQ = false;
		// With null data the flag stays false and control reaches the path branch, which only logs
		// a warning.
		if(data != null)
		{
			usedForAnriodQ = "1".equals(data.getStringExtra("used"));
		}
        
		// #############################################################################
		// 【Android Q 及以上版本】选择结果是uri，需要通过其他方式才能访问到数据
		if(usedForAnriodQ)
		{
			// The Uri branch cannot go on without a Uri, so it returns silently with no dialog.
			if(data == null || data.getData() == null)
			{
				return;
			}
			
			Uri originalPhotoForChoose;
			// From KitKat on, a persistable grant is taken so the Uri stays readable after this
			// result callback; the mask keeps only the read and write grant bits that the returned
			// intent carried.
			if(AndriodVersion.isAndroidKitKat_greater$equal())
			{
				originalPhotoForChoose = data.getData();
				
				// step1: 获得持久的uri访问权限
				final int takeFlags = data.getFlags()
						& (Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// Both branches end up with the same Uri; only the permission call differs by
				// version.
				parentActivity.getContentResolver().takePersistableUriPermission(originalPhotoForChoose, takeFlags);
			}
			else
			{
				originalPhotoForChoose = data.getData();
			}
			
			// step2: 获取uri对应的文件信息（名称、大小等）
			FileHelperQ.FileInfo fi = FileHelperQ.getFileInfoByUri(parentActivity, originalPhotoForChoose);
			// A null info object skips every check and copy and only logs the warning in the else
			// branch below.
			if(fi != null)
			{
				Log.i(TAG, "通过Uri获取到了文件信息了，name="+fi.getName()+"、type="+fi.getType()+"、size="
					+fi.getSize()+"、lastModified="+fi.getLastModified());
				// A blank name or a size of zero or less is rejected before any copying; for
				// example, a provider that reports size 0 gets the error dialog.
				if(CommonUtils.isStringEmpty(fi.getName(), true) || fi.getSize() <= 0)
				{
					WidgetUtils.showWithDialog(parentActivity, parentActivity.getResources().getString(R.string.general_error)
							, "无效的文件名或大小，本次发送未能继续！");
					return;
				}
				// The cap is Config.SEND_FILE_DATA_MAX_LENGTH bytes, and the dialog shows it in
				// readable form through getConvenientFileSize.
				if(fi.getSize() > Config.SEND_FILE_DATA_MAX_LENGTH || fi.getSize() <= 0)
				{
					Log.w(TAG, "【SendFile】要发送的文件[" + originalPhotoForChoose + "]大小非法，(MAX=" 
							+ Config.SEND_FILE_DATA_MAX_LENGTH + "字节)，本地发送没有继续！");
					WidgetUtils.showWithDialog(parentActivity, "文件超限提示", "Uri指向的文件过大，当前允许最大发送" 
							+ CommonUtils.getConvenientFileSize(Config.SEND_FILE_DATA_MAX_LENGTH, 0) + "，本次发送已取消！");
					return;
				}
				
				// 异步将uri指向的数据复制到本地文件后再发送
				try
				{
					// The copy runs in the background behind a loading dialog; doInBackground
					// returns the local path or null, and onPostExecuteImpl turns that into a send
					// or a warning.
					new DataLoadingAsyncTask2<Uri, Integer, String>(parentActivity, "文件读取中，请稍候..")
					{
						@Override
						protected String doInBackground(Uri... params)
						{
							try
							{
								// 只取名称中的最后一段，不带任何目录部分
								String fileName = new File(fi.getName()).getName();
								// new File(name).getName() keeps only the last segment, so
								// "a/b/report.pdf" becomes "report.pdf"; empty, "." and ".." are
								// refused so the target always names a file inside the save
								// directory.
								if(CommonUtils.isStringEmpty(fileName, true) || ".".equals(fileName) || "..".equals(fileName))
								{
									Log.w(TAG, "Uri文件["+params[0]+"]的文件名无效："+fi.getName());
									return null;
								}
								// 默认复制到接收文件的保存目录
								String copyToPath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;
								
								// 图片则复制到图片消息的临时路径，以便走统一的图片消息处理流程
								boolean isImageFile = isImageFile(fileName);
								// Images are copied to a temporary image location so that
								// sendFileImpl later opens the image preview flow on that copy
								// instead of the received-files directory.
								if(isImageFile)
								{
									// 图片临时文件路径创建
									copyToPath = SendImageWrapper.createTempImageFileLocation();
								}
								
								// A null path means no storage location could be produced, so the
								// send ends with a warning toast.
								if(copyToPath == null)
								{
									// sd卡不存在导致（toast须在UI线程显示）
									parentActivity.runOnUiThread(() -> WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN));
									return null;
								}	
								
								File copyToFile = new File(copyToPath);
								
								// 目标文件不存在，或者与源文件大小不一致时，才需要复制
								boolean needCopy = (!copyToFile.isFile() || !copyToFile.exists()
										|| fi.getSize() != copyToFile.length());	
				
								// An existing copy is reused only when it is a regular file with
								// exactly the same byte length, for example 2048 against 2048;
								// contents are not compared, and lastModified only appears in the
								// log.
								Log.i(TAG, "Uri文件["+params[0]+"]的是否已存在于私有目录？【"+!needCopy+"】"
										+"，fileInfo.getSize()="+fi.getSize()+"/copyToFile.length()="+copyToFile.length()
										+"、fileInfo.getLastModified()="+fi.getLastModified()+"/copyToFile.lastModified()="+copyToFile.lastModified());
								
								// uri数据先复制一份到私有文件
								if(needCopy)
								{
									Log.i(TAG, "Uri文件["+params[0]+"]需要复制，复制马上开始。。。。");
									long t1 = System.currentTimeMillis();
									// FileHelperQ.copyFile reads the Uri's data into copyToFile; a
									// false result makes the task return null, which
									// onPostExecuteImpl reports as a read failure.
									boolean ok = FileHelperQ.copyFile(params[0], copyToFile);
									if(ok)
									{
										Log.i(TAG, "Uri文件["+params[0]+"]复制到私有目录完成【成功】，总耗时"+(System.currentTimeMillis()-t1)
											+"毫秒，复制后的位置是："+copyToPath);
										return copyToPath;
									}
									else
									{
										Log.i(TAG, "Uri文件["+params[0]+"]复制到私有目录完成【失败】!");
										return null;
									}
	
								}
								else
								{
									Log.i(TAG, "Uri文件["+params[0]+"]无需复制，直接进入发送流程！");
									// The existing same-size file is sent as it is, with no new
									// copy.
									return copyToPath;
								}
							}
							catch (Exception e)
							{
								// Any exception while preparing or copying also ends in a null
								// result and the same warning toast.
								Log.w(TAG, e);
							}
							return null;
						}
						@Override
						protected void onPostExecuteImpl(Object result)
						{
							if(parentActivity != null)
							{
								// Only a String result leads to a send, and every failure path
								// above returns null, so this single check covers all of them.
								if(result != null && result instanceof String)
								{
									String copyToPath = (String)result;
									// Runs after the copy finishes, so sendFileImpl always gets a
									// path that already exists locally.
									sendFileImpl(parentActivity, usedFor, toId, toName, copyToPath);
								}
								else
								{
									Log.w(TAG, "文件复制完成，但完成后的copyToPath==null，有可能是复制失败了！");
									WidgetUtils.showToast(context, "Uri文件数据读取失败，发送已被取消！", WidgetUtils.ToastType.WARN);
								}
							}
						}
					}.execute(originalPhotoForChoose);
				}
				catch (Exception e)
				{
					// This catch covers failures while creating or starting the task; errors
					// during the copy are handled inside doInBackground.
					Log.w(TAG, e);
					WidgetUtils.showWithDialog(parentActivity
							, parentActivity.getResources().getString(R.string.general_error), "Uri文件数据准备时出现异常，本次发送已取消！");
					return;
				}
			}
			else
			{
				Log.w(TAG, "通过Uri获取到的Uri信息为null，发送没有继续！");
			}
		}
		else
		{
			// #############################################################################
			// 选择结果是文件路径
			if(data != null)
			{
				// The picker returns paths under "paths"; even if it holds several, only the first
				// is sent.
				List<String> selectedPhotoPathsForChat = data.getStringArrayListExtra("paths");
				if(selectedPhotoPathsForChat != null && selectedPhotoPathsForChat.size() > 0)
				{
					// 可能有多个路径，但只取第一个
					String filePath = selectedPhotoPathsForChat.get(0);
					Log.i(TAG, "【文件选择(<Android Q)】选中了发送的文件"+filePath);
					
					// A blank first path gets an error dialog and nothing is sent.
					if(CommonUtils.isStringEmpty(filePath, true))
					{
						WidgetUtils.showWithDialog(parentActivity
								, parentActivity.getResources().getString(R.string.general_error), "无效的文件路径，本次发送未能继续！");
						return;
					}
					
					// Images are copied to a temporary image location first, so the preview flow
					// works on a copy and leaves the picked original untouched.
					boolean isImageFile = isImageFile(FileHelper.getFileName(filePath));
					if(isImageFile)
					{
						// 图片临时文件路径创建
						String tempImageLocation = SendImageWrapper.createTempImageFileLocation();
						if(tempImageLocation != null)
						{
							boolean copyOK = false;
							try
							{
								File originalPhotoForChooseCopySrc = new File(filePath);
								File originalPhotoForChooseCopyDest = new File(tempImageLocation);
								// copyOK stays false if the copy throws, which leads to the toast
								// tagged "[copy faild!]".
								copyOK = FileHelper.copyFile(originalPhotoForChooseCopySrc, originalPhotoForChooseCopyDest);
							}
							catch(Exception e)
							{
								Log.e(TAG, e.getMessage(), e);
							}
							
							if(copyOK)
							{
								Log.i(TAG, "【文件选择(<Android Q)】此次选择的文件是图片，它的原始路径是："+filePath+"，已成功复制到图片消息的临时处理路径："
										+tempImageLocation+"。即将进入图片消息的完整处理和发送逻辑。。。。");
								
								sendFileImpl(parentActivity, usedFor, toId, toName, tempImageLocation);
							}
							else
							{
								WidgetUtils.showToast(parentActivity, parentActivity.getString(
										R.string.chat_sendpic_image_sdcar_error)+"[copy faild!]", WidgetUtils.ToastType.WARN);
							}
						}
						else
						{
							// sd卡不存在导致
							WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendpic_image_sdcar_error), WidgetUtils.ToastType.WARN);
						}	
					}
					else
					{
						// Other files are sent from their original path with no copy; a video is
						// sent from a copy, because sending renames the file it is given.
						if(isVideoFile(FileHelper.getFileName(filePath)))
						{
							new DataLoadingAsyncTask2<String, Integer, String>(parentActivity, "文件读取中，请稍候..")
							{
								@Override
								protected String doInBackground(String... params)
								{
									return copyVideoForSending(parentActivity, params[0]);
								}
								@Override
								protected void onPostExecuteImpl(Object result)
								{
									sendFileImpl(parentActivity, usedFor, toId, toName, (String)result);
								}
							}.execute(filePath);
						}
						else
							sendFileImpl(parentActivity, usedFor, toId, toName, filePath);
					}
				}
			}
			else
			{
				// Reached when the path branch gets a null intent.
				Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
			}
		}
	}
	
	/**
	 * Copies a picked video into the short-video directory, so that sending (which renames the
	 * file) leaves the user's own file alone.
	 *
	 * @return the copy's path, or null (after a toast) when it could not be copied
	 */
	private static String copyVideoForSending(Activity parentActivity, String filePath)
	{
		File copy = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + FileHelper.getFileName(filePath));
		try
		{
			copy.getParentFile().mkdirs();
			if(FileHelper.copyFile(new File(filePath), copy))
				return copy.getAbsolutePath();
		}
		catch(Exception e)
		{
			Log.w(TAG, e);
		}
		parentActivity.runOnUiThread(() -> WidgetUtils.showToast(parentActivity, "The video could not be copied for sending.", WidgetUtils.ToastType.WARN));
		return null;
	}

	/**
	 * 视频、图片、文件类消息的发送逻辑（按文件类型分发）。
	 * 
	 * @param parentActivity
	 * @param usedFor
	 * @param toId
	 * @param toName
	 * @param filePath
	 */
	private static void sendFileImpl(final Activity parentActivity, int usedFor, String toId
			, String toName, String filePath)
	{
		// A null path only logs; no sender is created.
		if(filePath != null)
		{
			String fileName = FileHelper.getFileName(filePath);// 取得文件名称
			
			// 判断要发送的文件是哪种类型
			// 是视频文件
			if(isVideoFile(fileName))
			{
				// The duration is read from the file itself and passed into
				// SendShortVideoProcessor together with the path.
				long duration = ToolKits.getVideoDuration(filePath);
				
				// 视频消息发送逻辑处理
				SendShortVideoProcessor svp = new SendShortVideoProcessor(parentActivity, usedFor, toId, toName
						, filePath, duration, false, false);
				svp.doSend();
			}
			// 是图片
			else if(isImageFile(fileName))
			{
				// 打开预览并发送消息界面
				parentActivity.startActivity(IntentFactory.createPreviewAndSendActivityIntent(parentActivity
						, 0, filePath, toId, usedFor));	
			}
			// 是其它文件
			else
			{
				// 文件消息发送逻辑处理
				SendFileProcessor fp = new SendFileProcessor(parentActivity, usedFor, toId, toName, filePath);
				// Any extension that is neither video nor image, or a name with no extension, ends
				// up here as a generic file message.
				fp.doSend();
			}
		}
		else
		{
			Log.w(TAG, "无效的参数，filePath==null！");
		}
	}
	

	/**
	 * 大文件上传逻辑（服务端已存在则直接视为成功，否则从断点处续传或从头上传）。
	 * 
	 * @param context
	 * @param fileName
	 * @param filePath
	 * @param fileMd5
	 * @param cme
	 * @param observerForFileUploadProcessOK 文件上传成功后的Observer。该
	 * Observer的update方法的参数我们暂时无用（后面也给的是null）
	 */
	public static void processBigFileUpload(Context context, String fileName, 
			String filePath, String fileMd5, Message cme, final Observer observerForFileUploadProcessOK)
	{
		// 生成一个文件上传事件监听器
		BigFileUploadTaskListenerForChat utl = new BigFileUploadTaskListenerForChat(context, cme)
		{
			// Success is forwarded to the optional Observer with both update arguments null, so
			// the observer can use the call only as a signal.
			@Override
			protected void notificateFileUploadedSucessObserver()
			{
				// 通知观察者
				if(observerForFileUploadProcessOK != null)
				{
					observerForFileUploadProcessOK.update(null, null);
				}
			}
		};
		
		// 取得大文件上传管理器对象
		BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		// Without an upload manager nothing can be queued; the listener still receives onError so
		// the message is marked as failed and can be retried, and a dialog asks for a restart.
		if(um != null)
		{
			// Uploads are deduplicated by MD5: a second request for content that is already
			// uploading fails at once through onError, which marks this message failed and leaves
			// the running task alone.
			if(um.isUploading(fileMd5))
			{
				Log.w(TAG, "【大文件上传】要上传大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
				utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
				return;
			}
			
			// All three values are needed because the MD5 is both the server lookup key and the
			// task id checked by isUploading.
			if(filePath != null && fileName != null && fileMd5 != null)
			{
				// 首先查询服务端有没有该文件（以md5值作为唯一标识），有则不需要再上传，
				// 没有则从断点处续传或从头上传
				final UserEntity localUser = MyApplication.getInstance(context)
						.getIMClientManager().getLocalUserInfo();
				// The server lookup needs the local user's uid, so with no logged-in user the
				// upload is cancelled through onError.
				if(localUser != null)
				{
					// 执行查询
					new AsyncTask<String, Integer, DataFromServer>()
					{
						@Override
						protected DataFromServer doInBackground(String... strings)
						{
							// The server query runs off the UI thread; onPostExecute then decides
							// on the main thread whether to skip, resume or start the upload.
							return HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), 0);
						}

						@Override
						protected void onPostExecute(DataFromServer dfs)
						{
							// A null response or a failed response ends in onError, so the message
							// is always left in a final state.
							if(dfs != null && dfs.isSuccess())
							{
								if(dfs.getReturnValue() != null)
								{
									// 解析出retCode和chunkCount字段：retCode为1表示文件已存在于服务器，
									// 为2表示文件已部分上传（从chunkCount处续传），其它则从头上传
									JSONObject ret = HttpRestHelper.parseBigFileInfoFromServer((String)dfs.getReturnValue());
									String retCode = ret.getString("retCode");
									String chunkCountInServer = ret.getString("chunkCount");
									Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode="+retCode+", chunkCountInServer="+chunkCountInServer+
											"（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");
									if("1".equals(retCode))
									{
										Log.i(TAG, "【大文件上传】大文件："+filePath+"已经存在于服务器，本次不需要重复上传文件了！【END】");
										
										// 无需上传，直接视为上传成功
										utl.onUploadSuccess(fileName, fileMd5, filePath, -1, -1);
									}
									else
									{
										// 起始块从1开始~
										int startChunck = 1;
										
										// 从服务端记录的块开始续传
										if("2".equals(retCode))
										{
											// The index the server reports is used directly as the
											// start chunk: retCode "2" with chunkCount "7" gives
											// startChunck 7, and 1 is passed as the fallback for a
											// value that cannot be read.
											startChunck = CommonUtils.getIntValue(chunkCountInServer, 1);
											Log.i(TAG, "【大文件上传】大文件："+filePath+"的第"+chunkCountInServer
													+"块已经上传，本次将从第"+startChunck+"块续传。。。");
										}
										else
										{
											Log.d(TAG, "【大文件上传】大文件："+filePath+"从未上传过，本次将从第"+startChunck+"块开始从头上传。。。。。。");
										}
										
										if(um != null)
										{
											Log.i(TAG, "【大文件上传】要上传的大文件路径是："+filePath+"， 上传马上开始.......");
											
											BigFileUploadTask.Builder ub = new BigFileUploadTask.Builder();
											ub.setFileName(fileName);
											// 以文件md5值作为任务的唯一标识
											ub.setId(fileMd5);
											ub.setUrl(Config.BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT);
											ub.setFilePath(filePath);
											// 传送将开始的chunck索引
											ub.setChunck(startChunck);
											ub.setFileMd5(fileMd5);
											ub.setListener(utl);
											// From here on the manager drives the task, and all
											// progress, success and error reporting comes through
											// the listener.
											um.addUploadTask(ub.build());
										}
										else
										{
											Log.w(TAG, "【大文件上传】UploadManager不能是null，本次上传取消!");
											utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
										}
									}

								}
								else
								{
									Log.w(TAG, "【大文件上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！"
											+"（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");
									// A successful reply with no return value cannot be parsed, so
									// it is treated as an error.
									utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
								}
							}
							else
							{
								Log.w(TAG, "【大文件上传】从服务端查询该文件的信息失败了，原因是："+(dfs != null ? dfs.getReturnValue() : null)+"，本次任务没有继续！（" +
										"filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）");
								utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
							}
						}
					}.execute(  /* 不用传递参数了，直接使用内部类的呗~  */  );
					
				}
				else
				{
					Log.w(TAG, "【大文件上传】上传大文件时，localUser不应为null，本次上传取消!");
					utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
				}
			}
			else
			{
				Log.w(TAG, "【大文件上传】相关参数不能为空，本次上传取消"+
						"（filePath="+filePath+", fileName="+fileName+", fileMd5="+fileMd5+"）!");
				utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			}
		}
		else
		{
			// The listener is notified before the dialog so the message state is updated even if
			// the dialog is never seen.
			utl.onError(fileName, fileMd5, filePath, -1, -1, -1);
			WidgetUtils.showWithDialog(context, "提示", "文件上传失败，请重启APP后再试！");
		}
	}
	
	
	/**
	 * 通过文件名获取要显示到文件体图标相应的图资源。
	 * 
	 * @param fileName 文件名称
	 * @return
	 */
	public static int getFileIconDrawableId(String fileName)
	{
		// Names with no extension, or with an extension not listed below, keep the unknown-type
		// icon.
		int resId = R.drawable.file_type_unknow;
		String fileExtName = FileHelper.getFileExName(fileName);
		if(fileExtName != null)
		{
			// Lower-casing makes the match case-insensitive: "report.XLSX" becomes "xlsx" and gets
			// the Excel icon, while "movie.mkv" falls through to unknown.
			fileExtName = fileExtName.toLowerCase();// 转小写
			
			if("xls".equals(fileExtName) || "xlsx".equals(fileExtName))
			{
				resId= R.drawable.file_type_excel;
			}
			else if("gif".equals(fileExtName)){
				resId= R.drawable.file_type_gif;
			}
			else if("html".equals(fileExtName) || "htm".equals(fileExtName))
			{
				resId= R.drawable.file_type_html;
			}
			else if("jpg".equals(fileExtName) || "jpeg".equals(fileExtName)){
				resId= R.drawable.file_type_jpg;
			}
			else if("mp4".equals(fileExtName)){
				resId= R.drawable.file_type_mp4;
			}
			else if("pdf".equals(fileExtName)){
				resId= R.drawable.file_type_pdf;
			}
			else if("png".equals(fileExtName)){
				resId= R.drawable.file_type_png;
			}
			else if("ppt".equals(fileExtName) || "pptx".equals(fileExtName)){
				resId= R.drawable.file_type_ppt;
			}
			else if("rar".equals(fileExtName)){
				resId= R.drawable.file_type_rar;
			}
			else if("txt".equals(fileExtName)){
				resId= R.drawable.file_type_txt;
			}
			else if("apk".equals(fileExtName)){
				resId= R.drawable.file_type_apk;
			}
			else if("doc".equals(fileExtName) || "docx".equals(fileExtName)){
				resId= R.drawable.file_type_word;
			}
			else if("zip".equals(fileExtName) || "7z".equals(fileExtName) || "gz".equals(fileExtName)
					|| "tar".equals(fileExtName))
			{
				resId= R.drawable.file_type_zip;
			}
		}
		
		return resId;
	}
	
	/**
	 * 判断文件是不是图片。
	 * 主要通过用文件名后缀。
	 * 
	 * @param fileName
	 * @return true表示是图片类文件否则不是
	 */
	public static boolean isImageFile(String fileName)
	{
		// A null name or a name without extension returns false.
		boolean result = false;
		if(fileName != null && FileHelper.getFileExName(fileName) != null)
		{
			String fileExtName = FileHelper.getFileExName(fileName).toLowerCase();
			fileExtName = fileExtName.toLowerCase();
			
			// Only gif, jpg, jpeg and png count, so "Photo.JPG" is an image but "scan.bmp" is sent
			// as a plain file.
			if("gif".equals(fileExtName) || "jpg".equals(fileExtName)
					|| "jpeg".equals(fileExtName) || "png".equals(fileExtName)
					)
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 判断该文件是否是视频文件。
	 * 主要通过用文件名后缀。
	 * 
	 * @param fileName
	 * @return true表示是视频文件否则不是
	 */
	public static boolean isVideoFile(String fileName)
	{
		boolean result = false;
		if(fileName != null && FileHelper.getFileExName(fileName) != null)
		{
			// The match is on the lower-cased extension, so "clip.MP4" is a video; none of these
			// extensions is in the image set, so sendFileImpl's video-first check never hides an
			// image.
			String fileExtName = FileHelper.getFileExName(fileName).toLowerCase();// 文件扩展名称
			if("mpg".equals(fileExtName) || "mpeg".equals(fileExtName)
					|| "3gp".equals(fileExtName) || "mp4".equals(fileExtName) || "avi".equals(fileExtName)
					|| "mpe".equals(fileExtName)
					)
			{
				result = true;
			}
		}
		return result;
	}
	
	
	// ==========================用于聊天的大文件上传监听实现类==========================
	/**
	 * 用于聊天的大文件上传监听实现类。
	 */
	private static abstract class BigFileUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		/** context上下文对象。 */
		private Context context = null;
		
		/** 聊天列表中对应的消息对象，上传状态将同步更新到它上面。 */
		private Message entityInChatListView = null;
		
		/**
		 * 本类的生成方法。
		 * 
		 * @param context 上下文对象
		 * @param entityInChatListView 聊天列表中对应的消息对象
		 */
		public BigFileUploadTaskListenerForChat(Context context, Message entityInChatListView)
		{
			// The message object is updated in place by every callback, so it must be the same
			// instance the chat list shows.
			this.context = context;			
			this.entityInChatListView = entityInChatListView;
		}
		
		@Override
		public void onUploading(String fileName, String fileMd5, String fileFullPath, int percent, int chunck, int chuncks)
		{
			// The log shows chunck-1 as the chunk count; the status and percent set below drive
			// the list's progress display.
			Log.w(TAG, "【大文件上传-onUploading-["+(chunck-1)+"/"+chuncks+"]-%"+percent+"】"+fileName+",上传进度："+percent);
			// 进度更新（2：上传中）
			entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processing);
			entityInChatListView.setSendStatusSecondaryProgress(percent);
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}
		
		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			Log.w(TAG, "【大文件上传-onUploadSuccess】"+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
			// 标示为：已上传完成（3）
			entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
			entityInChatListView.setSendStatusSecondaryProgress(100);
			
			// 更新到列表
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
			// 通知上传成功的观察者
			notificateFileUploadedSucessObserver();
		}

		@Override
		public void onError(String fileName, String fileMd5, String fileFullPath, int errorCode, int chunck, int chuncks)
		{
			// An error sets the secondary status to 4 and the main send status to 2 but leaves the
			// progress value as it was.
			Log.w(TAG, "【大文件上传-onError】errorCode="+errorCode+",file="+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
			// 标示为等待重传状态（4）
			entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
			// 标示为：发送失败，可重试（2）
			entityInChatListView.setSendStatus(Message.SendStatus.sendFaild);
			
			// 更新到列表
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		/**
		 * 当处于上传状态中，暂停（动作，非文件本身）会引起的回调。
		 */
		@Override
		public void onPause(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
            // Pausing only logs, so the message keeps its last status and progress.
            Log.w(TAG, "【大文件上传-onPause】"+fileName+", chunk/chunks="+(chunck-1)+"/"+chuncks);
		}
		
		/**
		 * 当文件上传任务有一条“进展”（任务状态变更）时，通过本方法通知“订阅”了些消息的观察者进行更新。
		 *
		 * @param fileName 文件名
		 * @param fileMd5 文件md5值
		 * @param fileFullPath 文件完整路径
		 */
		private void notificateStatusChangedObserver(String fileName, String fileMd5, String fileFullPath)
		{
			// 通知观察者
			BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
			Observer o = (um == null ? null : um.getFileStatusChangedObserver());
			// The observer is fetched from the manager on every call, so one registered later
			// still gets later updates; it receives null as the Observable and an array of file
			// name, MD5 and full path.
			if(o != null)
			{
				Object[] objs = new Object[3];
				objs[0] = fileName;
				objs[1] = fileMd5;
				objs[2] = fileFullPath;
				o.update(null, objs);
			}
		}
		
		/**
		 * 当文件上传成功。
		 */
		protected abstract void notificateFileUploadedSucessObserver();
	}
}
