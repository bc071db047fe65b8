/*
 * Sends a short video in three steps. It first asks the server how much of the file, keyed by its
 * MD5, is already stored, then either skips, resumes or starts a chunked upload through
 * BigFileUploadManager. Once the video is on the server it uploads the first-frame thumbnail. A
 * listener bound to the chat Message writes progress and status into that message, and pings the
 * manager's file-status observer so the list can redraw. Every early exit goes through the
 * listener's onError, and the caller's observer fires only after the video itself is reported
 * uploaded.
 */
package com.selsatec.chat.logic.chat_root.sendshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.network.http.HttpFileUploadHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;
import com.selsatec.chat.network.http.bigfile.BigFileUploadTask;
import com.selsatec.chat.network.http.bigfile.BigFileUploadTaskListener;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

/**
 * 短视频发送的辅助类。
 * 此类处理短视频发送功能的公共逻辑。
 */
public class SendShortVideoHelper
{
	public final static String TAG = SendShortVideoHelper.class.getSimpleName();
	
	/**
	 * 此UploadTaskListener的实现，通过sendStatus和sendStatusSecondary这两个状态
	 * 实时更新聊天消息的上传进度及状态，并通知界面刷新。
	 */
	private abstract static class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener
	{
		protected Context context = null;
		protected Message entityInChatListView = null;
		
		public ShortVideoUploadTaskListenerForChat(Context context, Message entityInChatListView)
		{
			this.context = context;
			this.entityInChatListView = entityInChatListView;
		}
		
		@Override
		public void onUploading(String fileName, String fileMd5, String fileFullPath, int percent, int chunck, int chuncks)
		{
			// Runs on every progress tick and notifies each time, so redraw frequency follows the
			// task's callback rate.
			Log.d(TAG, "【短视频上传-onUploading-[" + (chunck-1) +"/"+chuncks+"]-%"+percent+ "】" + fileName + ",上传进度：" + percent);
			
			// 2：正在上传
			entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processing);
			// 单位是：%。如果是100，说明文件上传完成了
			entityInChatListView.setSendStatusSecondaryProgress(percent);
			// 通知界面发送进度状态的变化
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}

		@Override
		public void onUploadSuccess(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
			// Leaves sendStatusSecondary unchanged; the subclass moves it to 3 once the thumbnail
			// step starts or is skipped. When reached through the server's "already exists" reply,
			// no onUploading preceded it.
			Log.i(TAG, "【短视频上传-onUploadSuccess】" + fileName + ", chunk/chunks="+(chunck-1)+"/"+chuncks);
			
			// 单位是：%。100说明文件上传完成了
			entityInChatListView.setSendStatusSecondaryProgress(100);
			
			// 通知界面发送进度状态的变化
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
			// 表明文件上传成功，通知“发送短视频消息”功能可以开始了
			notificateFileUploaedSucessObserver();
		}
	
		@Override
		public void onError(String fileName, String fileMd5, String fileFullPath, int errorCode, int chunck, int chuncks)
		{
			// With the direct error calls made by processShortVideoUpload, the log shows -1 for
			// errorCode and chunks and -2 for chunck.
			Log.w(TAG, "【短视频上传-onError】errorCode="+errorCode+",file=" + fileName + ", chunk/chunks="+(chunck-1)+"/"+chuncks);
			
			// 4：上传出错
			entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
			// 2：发送失败
			entityInChatListView.setSendStatus(Message.SendStatus.sendFaild);
			// 通知界面发送进度状态的变化
			notificateStatusChangedObserver(fileName, fileMd5, fileFullPath);
		}
	
		@Override
		public void onPause(String fileName, String fileMd5, String fileFullPath, int chunck, int chuncks)
		{
	        // Only logs; the message keeps its last status and progress.
	        Log.i(TAG, "【短视频上传-onPause】"+fileName+", chunk/chunks=" + (chunck-1) + "/" + chuncks);
		}

		/** 
		 * 通知界面发送进度状态的变化
		 *  
		 * @param fileName
		 * @param fileMd5
		 * @param fileFullPath 这些参数只是为了调用Observer接口，可以没有，不影响业务功能的
		 */ 
		protected void notificateStatusChangedObserver(String fileName, String fileMd5, String fileFullPath)
		{
			// The observer is looked up on each call, and update receives a null Observable plus
			// the array {fileName, fileMd5, fileFullPath}.
			BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
			Observer fileStatusChangedObserver = (um == null ? null : um.getFileStatusChangedObserver());
			if(fileStatusChangedObserver != null)
				fileStatusChangedObserver.update(null, new Object[]{fileName, fileMd5, fileFullPath});		
		}
		
		/**
		 * 用于通知外部短视频文件真实上传成功了。
		 */
		protected abstract void notificateFileUploaedSucessObserver();
	}
	
	
	/**
	 * 短视频功能发送的公共逻辑。主要包括：
	 * （1）首帧预览图的上传；
	 * （2）短视频文件的上传
	 * 
	 * @param context
	 * @param videoFileName 短视频的文件名（格式：时长_md5值.mp4）
	 * @param videoFilePath
	 * @param videoFileMd5
	 * @param cme 对应的聊天消息，用于实时更新上传状态
	 * @param observerForFileUploadProcessOK 短视频文件上传成功后的回调，可为null
	 */
	public static void processShortVideoUpload(Context context, String videoFileName, String videoFilePath, String videoFileMd5, Message cme, Observer observerForFileUploadProcessOK)
	{
		// Final copies let the anonymous listener and AsyncTasks capture these values.
		final String fileName = videoFileName;
		final String fileMd5 = videoFileMd5;
		
		final Observer uploadOkObserver = observerForFileUploadProcessOK;
		
		// 此构造参数中的cme是可以方便的实时更新进度（已经在父类中实现了）
		ShortVideoUploadTaskListenerForChat utl = new ShortVideoUploadTaskListenerForChat(context, cme)
		{
			@Override
			protected void notificateFileUploaedSucessObserver()
			{
				// ########## 在文件真实上传成功后，需要进一步将短视频首帧文件上传到服务器的逻辑 START  ##########
				boolean bQuickStopUploadShortVedioReturnToChat_ForError = true;
				try
				{
					// ## 实际的短视频上传成功了，那么下一步就是将短视频第一帧预览图上传了 START
					
					// 短视频第一帧预览图在服务器存储上的文件名是用了视频文件的MD5值
					final String imgtToServerName = ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(videoFileMd5);
					// 短视频第一帧预览图在本地的存储名用原视频名进行命名，这样接收方能从预览图的文件名中解析出短视频的真实文件名
					final String imgtLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(videoFileName);
					
					// Looks for the thumbnail under the preview dir by its local name; if it is
					// absent, the thumbnail upload is skipped and only the status update runs.
					final File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + imgtLocalSavedName);
					if(imgFile.exists())
					{
						Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（文件位置："+imgFile.getAbsolutePath() +"）");
						
						// Uses the context-free getInstance2 because the listener may run long
						// after the caller's context.
						UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
						if(localUser != null)
						{
							// 到这里，界面状态的刷新交给上传任务完成后去做
							bQuickStopUploadShortVedioReturnToChat_ForError = false;
							
							DataLoadingAsyncTask<Object, Integer, Boolean> uploadImgFileTask = 
									new DataLoadingAsyncTask<Object, Integer, Boolean>(MyApplication.getInstance2(), false)
									{
										@Override
										protected Boolean doInBackground(Object... params)
										{
											Boolean result = Boolean.FALSE;

											HashMap<String, String> requestProperties = new HashMap<String, String>();
											requestProperties.put("user_uid", localUser.getUser_uid());
											requestProperties.put("file_name", imgtToServerName);

											// Blocks in the background thread, posting the file
											// under its MD5-based server name with the uid and
											// name as request properties.
											result = HttpFileUploadHelper.uploadFile(imgFile.getAbsolutePath()
													, imgtToServerName
													, Config.SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT
													, requestProperties);

											return result;
										}

										@Override
										protected void onPostExecuteImpl(Object dataObj)
										{
											// If the task delivers null, neither branch runs and
											// the status stays unchanged.
											if (dataObj != null)
											{
												Boolean result = (Boolean) dataObj;
												if (result)
												{
													Log.i(TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（"+imgFile.getAbsolutePath()+"）");
												}
												else
												{
													Log.w(TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（"+imgFile.getAbsolutePath()+"）");
												}

												// 无论首帧上传成功与否，都更新界面上的发送状态（3）
												entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
												// 通知界面发送进度状态的变化
												notificateStatusChangedObserver(fileName, fileMd5, videoFilePath);
											}
										}
									};
							uploadImgFileTask.execute();
						}
						else
						{
							Log.w(TAG, "【短视频上传-上传首帧预览图】localUser==null，本次上传没有继续【NO】!");
						}
					}
					else
					{
						Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有继续【NO】!");
					}
					// ## 实际的短视频上传成功了，那么下一步就是将短视频第一帧预览图上传了 END

				}
				catch (Exception e)
				{
					// Errors here are only logged; the caller's observer below still fires because
					// the video itself is uploaded.
					Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因："+e.getMessage(), e);
				}
				finally
				{
					// 没有发起首帧上传任务时，在这里直接更新界面上的发送状态（3）
					if(bQuickStopUploadShortVedioReturnToChat_ForError)
					{
						entityInChatListView.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
						notificateStatusChangedObserver(fileName, fileMd5, videoFilePath);
					}
				}
				// ########## 在文件真实上传成功后，需要进一步将短视频首帧文件上传到服务器的逻辑 END  ##########

				
	            // ## 通知外部：真实的短视频文件上传成功了！
				if(uploadOkObserver != null)
					uploadOkObserver.update(null, null);
			}
		};
		
		// With no manager, nothing is attempted: the message is marked failed and a restart hint
		// is shown.
		BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
		if(um != null)
		{
			// Deduplication is by MD5, so a second send of identical content fails this message
			// while the running task continues.
			if(um.isUploading(fileMd5))
			{
				Log.w(TAG, "【短视频上传】要上传大文件：" + videoFilePath + "， 已存在相同的上传任务，本次任务没有继续！");
				
				// 做个出错回调吧
				utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
			}
			else
			{
				if(videoFilePath != null && fileName != null && fileMd5 != null)
				{
					UserEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
					if(localUser != null)
					{
						BigFileUploadManager uploadManager = um;
						// 实际的准备文件上传的逻辑，在此异步实现（主要就是因为涉及到与服务器通讯获取些参数，不能阻塞当前线程）
						new AsyncTask<String, Integer, DataFromServer>()    
						{  
							  
						    @Override    
						    protected DataFromServer doInBackground(String... params)
						    {
						    	// Asks the server for the stored state of this MD5 for the local
						    	// user.
						    	return HttpRestHelper.queryBigFileInfoFromServer(fileMd5, localUser.getUser_uid(), 1);
						    }    
						  
						    @Override    
						    protected void onPostExecute(DataFromServer dfs)
						    {
						    	if(dfs == null || !dfs.isSuccess())
						    	{
									Log.w(TAG, "【短视频上传】从服务端查询该文件的信息失败了，原因是：" + (dfs!=null?dfs.getReturnValue():null)+ "，本次任务没有继续！（videoFilePath="+videoFilePath+", videoFileName="+fileName+", videoFileMd5="+fileMd5+"）");
									
									// 做个出错回调吧
									utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
						    	}
						    	else
						    	{
						    		// 文件信息返回了，准备判断是否要从远端文件的断点续传用逻辑继续上传了
						    		if(dfs.getReturnValue() != null)
						    		{
						    			// In the parsed reply, retCode "1" means the file is
						    			// stored whole, "2" means it is partial and chunkCount
						    			// says how far it got, and anything else means start
						    			// fresh.
						    			JSONObject ret = HttpRestHelper.parseBigFileInfoFromServer((String)dfs.getReturnValue());
						    			String retCode = ret.getString("retCode");
						    			String chunkCountInServer = ret.getString("chunkCount");

										Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode="+retCode+", chunkCountInServer="+chunkCountInServer+"（videoFilePath="+videoFilePath+", videoFileName="+fileName+", videoFileMd5="+fileMd5+"）");
						    			
						    			// 默认为从第一快开始
                                        int startChunck = 1;

			                            // 文件已存在于服务器
			                            if ("1".equals(retCode))
			                            {
				    						Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "已经存在于服务器，本次不需要重复上传文件了！【END】");
				    						
				    						// 直接回调上传成功
				    						utl.onUploadSuccess(fileName, fileMd5, videoFilePath, -1, -1);
				    						return;
			                            }
			                            // 文件存在断点
	                                    else if ("2".equals(retCode))
	                                    {
	                                    	// startChunck takes the server's count directly. "3"
	                                    	// builds the task with chunk 3, and a non-numeric
	                                    	// count falls back to 1.
	                                    	startChunck = CommonUtils.getIntValue(chunkCountInServer, 1);
	                            			
				    						Log.i(TAG, "【短视频上传】大文件：" + videoFilePath + "的第" + chunkCountInServer + "块已经上传，本次将从第"+startChunck+"块续传。。。");
	                                    }
	                                    // 文件从未上传过
	                                    else
	                                    {
				    						Log.d(TAG, "【短视频上传】大文件：" + videoFilePath + "从未上传过，本次将从第"+startChunck+"块开始从头上传。。。。。。");
	                                    }
			                            
			                            // 开始正式的文件上传到服务器操作
										if(uploadManager != null)
										{
											Log.i(TAG, "【短视频上传】要上传的大文件路径是：" + videoFilePath+"， 上传马上开始.......");
											// The task is keyed by MD5, which is what isUploading
											// checks above, and it sends chunks from startChunck
											// to the video upload URL.
											BigFileUploadTask.Builder ub = new BigFileUploadTask.Builder();
											ub.setFileName(fileName);
											ub.setId(fileMd5); // 使用文件md5作为上传唯一标识的id（这样，无论用户选择什么名称上传，只要文件内容相同，
											// 他会被认为是同一个文件）
											ub.setUrl(Config.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT);
											
											ub.setFilePath(videoFilePath);
											// 已经上传的块数就不没必要再重复上传了
											ub.setChunck(startChunck);
											ub.setFileMd5(fileMd5);
											ub.setListener(utl);
											// 关键地方：创建文件任务线程
											uploadManager.addUploadTask(ub.build());
										}
										else
										{
											Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
											
											// 做个出错回调吧
											utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
										}
						    		}
						    		else
						    		{
										Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（videoFilePath="+videoFilePath+", videoFileName="+fileName+", videoFileMd5="+fileMd5+"）");
										
										// 做个出错回调吧
										utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
						    		}
						    	}
						    }    
						}.execute();
					}
					else
					{
						Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
						
						// 做个出错回调吧
						utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
					}
				}
				else
				{
					Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath="+videoFilePath+", videoFileName="+fileName+", videoFileMd5="+fileMd5+"）!");
					
					// 做个出错回调吧
					utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
				}
			}
		}
		else
		{
			// 做个出错回调吧
			utl.onError(fileName, fileMd5, videoFilePath, -1, -1, -1);
			
			// 试着显示下错误提示信息
			WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
		}
	}
}
