/*
 * Checks a file chosen for sending, hashes it, and turns it into an outgoing file message for a
 * friend or a group chat. doSend runs beforeSend, computes the file's MD5 in a background task,
 * then calls doSendLogic. doSendLogic stores a local message record and builds an Observer that
 * sends the network message. For a new file, the Observer runs only after the upload finishes. For
 * a forward, no upload is needed and the Observer runs at once. Both the local record and the
 * network message use one fingerprint, so the two refer to the same message.
 */
package com.selsatec.chat.logic.chat_root.sendfile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;
import com.selsatec.epc.common.util.CommonUtils;

import java.io.File;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * “发送文件”消息时的前置处理（比如：MD5码计算、各种校验等）所要使用的帮助类。
 *
 */
public class SendFileProcessor
{
	private final static String TAG = SendFileProcessor.class.getSimpleName();
	/** 当前页面上下文 */
	private Context context = null;
	/** 要发送的文件路径 */
	private String filePath = null;
	/** 目标ID，好友时就是uid，群聊时就是gid */
	protected String toId = null;
	/** 目标名称，好友时就是nickname，群聊时就是空 */
	protected String toName = null;
	/** 本次聊天是用于：好友|群 */
	protected int usedFor = -1;

	public SendFileProcessor(Context context, int usedFor, String toId, String toName, String filePath)
	{
		this.context = context;
		this.usedFor = usedFor;
		this.toId = toId;
		this.toName = toName;
		this.filePath = filePath;
	}
	
	/**
	 * 文件正式发送前的处理。
	 */
	public void doSend()
	{
		//** 发送前的基本检查及处理
		boolean beforeSendOK = beforeSend();
		// Only when every check passes is the file hashed. The hash runs in doInBackground, so the
		// calling thread is not blocked, and onPostExecuteImpl continues the send with the digest.
		if(beforeSendOK)
		{
			File fileTempSave = new File(filePath);
			// 在后台计算文件的MD5码（MD5码就是文件的指纹，能够唯一确定本文件内容）
			new DataLoadingAsyncTask<String, Integer, String>(context, "文件准备中，请稍候..")
			{
				@Override
				protected String doInBackground(String... params)
				{
					String fileMD5 = null;
					try
					{
						// Any exception while hashing is only logged and leaves fileMD5 null,
						// which onPostExecuteImpl treats as a failed calculation and reports with
						// a toast.
						fileMD5 = ToolKits.getFileMD5(filePath);
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
					// 将结果返回
					return fileMD5;
				}
				
				@Override
				protected void onPostExecuteImpl(Object result)
				{
					// 取得指纹（此指纹用于确保文件传送的安全性、唯一性）
					if(result != null && result instanceof String)
					{
						// forForward is false here, so doSendLogic takes the upload path,
						// including its duplicate-upload check.
						String fileMD5 = (String)result;
						
						// 文件发送的具体逻辑
						doSendLogic(context, false, toId, toName, usedFor, filePath, fileMD5);
					}
					else
						WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", ToastType.WARN);
				}
			}.execute();
		}
	}

	/**
	 * 文件正式发送前的基本检查及处理等。
	 * 
	 * @return 这些工作是否有条件继续进行（通过MobileIMSDK进行网络发送）
	 */
	public  boolean beforeSend()
	{
		boolean sucess = false;
		try
		{
			// The checks run in order: existence, then directory, then size, and the first failing
			// one shows its own message and returns false.
			File f = new File(this.filePath);
			// 要发送的文件不存在
			if(this.filePath == null || !f.exists())
			{
				Log.w(TAG, "【SendFile】要发送的文件"+this.filePath+"不存在，本地发送没有继续！");
				WidgetUtils.showToast(context, "文件不存在，发送已被取消！", ToastType.WARN);
				return sucess;
			}

			// 要发送的文件不是文件（比如可以目录）
			if(f.isDirectory())
			{
				Log.w(TAG, "【SendFile】要发送的"+this.filePath+"不是文件，本地发送没有继续！");
				WidgetUtils.showToast(context, "不是文件，发送已被取消！", ToastType.WARN);
				return sucess;
			}

			// 要发送的文件太大了（或为空）
			if(f.length() > com.selsatec.chat.Config.SEND_FILE_DATA_MAX_LENGTH || f.length() <= 0)
			{
				Log.w(TAG, "【SendFile】要发送的文件"+this.filePath+"大小非法，(MAX="+com.selsatec.chat.Config.SEND_FILE_DATA_MAX_LENGTH+"字节)，本地发送没有继续！");
				WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送"+CommonUtils.getConvenientFileSize(com.selsatec.chat.Config.SEND_FILE_DATA_MAX_LENGTH, 0)+"的文件，本次发送已取消！");
				return sucess;
			}

			// Reached only after all three checks pass; any exception before this point leaves the
			// result false.
			sucess = true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
			WidgetUtils.showToast(context, "文件发送失败，请重试！", ToastType.INFO);
		}

		return sucess;
	}

	/**
	 * 本方法才应是本class的核心实质操作方法。
	 * @param context
	 * @param forForward 若是消息转发则本参数为true，否则为false
	 * @param toId
	 * @param toName
	 * @param usedFor
	 * @param filePath
	 * @param fileMD5
	 */
	public static void doSendLogic(Context context, boolean forForward
			, String toId, String toName, int usedFor, String filePath, String fileMD5)
	{
		// Passes fileLenForForward 0 and no extra observer, which fits a local file whose length
		// can be read directly.
		doSendLogic(context, forForward, toId, toName, usedFor, filePath, fileMD5, 0, null);
	}
	
	/**
	 * 本方法才应是本class的核心实质操作方法。
	 * 
	 * @param context
	 * @param forForward 若是消息转发则本参数为true，否则为false
	 * @param toId 目标id，对于好友时就是uid、对于群聊时就是gid
	 * @param toName 
	 * @param usedFor 本次聊天目标对象，
	 * @param filePath 文件的带完整路径的文件名
	 * @param fileMD5 要发送的文件文件MD5码。用此标识可确保文件在传送过程中的身份等同性
	 * @param fileLenForForward 若非消息转发则本参数无意义，可为0
	 * @param sucessObsExtra 消息发送处理完成后的回调观察者
	 */
	public static void doSendLogic(final Context context, boolean forForward
			, final String toId, final String toName, final int usedFor, final String filePath, final String fileMD5
			, long fileLenForForward, Observer sucessObsExtra)
	{
		File f = new File(filePath);
		final String fileName = f.getName();
		long fileLengthTemp = f.length();
		// A forwarded file may not exist locally, in which case File.length() returns 0 and the
		// supplied fileLenForForward is used instead. For example, a missing file with
		// fileLenForForward 2048 gives fileLength 2048.
		if(fileLengthTemp == 0)
			fileLengthTemp = fileLenForForward;
		final long fileLength = fileLengthTemp;

		// 非转发时，若相同文件已在上传中则不重复发送
		if(!forForward)
		{
			BigFileUploadManager um = MyApplication.getInstance(context).getIMClientManager().getBigFileUploadManager();
			// Duplicates are detected by MD5 rather than by path, so the same content chosen from
			// two different paths is still refused while one upload is running.
			if(um != null && um.isUploading(fileMD5))
			{
				Log.d(TAG, "【大文件上传】要上传的大文件："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
				WidgetUtils.showToast(context, "文件"+fileName+"已经在发送中，无需重复发送！", ToastType.INFO);
				return;
			}
		}

		Message cme = null;
		// 指纹码（所有相关消息公用一个指纹码）
		final String fingerPring = Protocal.genFingerPrint();
		// 记录下全路径的文件名，方便以后在List中显示或处理时使用
		FileMeta fileMeta = new FileMeta(fileName, fileMD5, fileLength, filePath);

		// 发送文件（专用消息）
		if(usedFor == 0)
		{
			// Values 0 and 1 both store the outgoing record through ChatDataHelper, and 2 stores
			// it through GChatDataHelper. The FileMeta here keeps the full local path for display
			// in the list.
			cme = ChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId
					, MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring)
			);
		}
		else if(1 == usedFor)
		{
			cme = ChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId
					, MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring)
			);
		}
		else if(2 == usedFor)
		{
			cme = GChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId
					, MessageExt.createChatMsgEntity_OUTGO_FILE(fileMeta, fingerPring)
			);
		}
		
		final boolean forwardOutgoing = true;
		// 文件上传完成（或转发时直接）调用本Observer，以正式发送文件消息
		final Observer observerForFileUploadProcessOK = (observable, data)->
		{
			// The FileMeta sent over the network has no local path, only name, MD5 and length. The
			// nickname toName is passed only when usedFor is 1.
			FileMeta fm = new FileMeta(fileName, fileMD5, fileLength, null);
			// 大文件上传完成后，将其数据发送给对方
			if(usedFor == 0)
			{
				MessageHelper.sendFileMessageAsync((Activity)context, usedFor, toId, null, fm, fingerPring, sucessObsExtra);
			}
			else if(1 == usedFor)
			{
				MessageHelper.sendFileMessageAsync((Activity)context, usedFor, toId, toName, fm, fingerPring, sucessObsExtra);
			}
			else if(2 == usedFor)
			{
				// 群聊
				MessageHelper.sendFileMessageAsync((Activity)context, usedFor, toId, null, fm, fingerPring, sucessObsExtra);
			}
		};

		// For a new file, SendFileHelper receives the record cme together with the observer, so
		// the network message is sent only after the upload finishes.
		if(!forForward)// 非消息转发，需要发送的新的消息
		{
			// 交给帮助类去进行具体的上传处理（具体的上传处理
			// 完成后，才会触发“正式的消息发送”）
			SendFileHelper.processBigFileUpload(context, fileName, filePath, fileMD5, cme, observerForFileUploadProcessOK);
		}
		else// 转发消息，不需要上传，直接发送
		{
			// A forward needs no upload, so the record is marked with secondary status 3 and as a
			// forwarded outgoing message. The observer is then called directly with null
			// arguments, which it does not read.
			cme.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
			cme.setForwardOutgoing(forwardOutgoing);
			observerForFileUploadProcessOK.update(null, null);
		}
	}

}
