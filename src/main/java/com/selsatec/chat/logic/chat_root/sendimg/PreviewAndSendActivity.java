/*
 * Shows a picture chosen for sending with a Send button, then compresses, renames and sends it.
 * When the button is pressed, the bitmap is written back over its source file at JPEG-style
 * quality 75. The file is then renamed to a name built from its MD5, and an Observer hands that
 * bare file name back into processedFileName. The static doSendLogic creates a local image message
 * with a new fingerprint and stores it in the friend or group data. It sends the message over the
 * network itself only for forwards. decreaseAndRenameSize and doSendLogic are static so they can
 * be called without this screen.
 */
package com.selsatec.chat.logic.chat_root.sendimg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.UriToFileHelper;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 图片预览 和 发送界面。
 * 
 */
public class PreviewAndSendActivity extends ImageViewActivity
{
	private final static String TAG = PreviewAndSendActivity.class.getSimpleName();

	/** 发送前压缩图片质量 */
	private final int COMPRESS_QUALITY = 75;
	
	/**
	 * Set by the observer inside fireOpr to the MD5-based file name, with no directory, once the
	 * rename succeeds. It is read right after decreaseAndRenameSize returns.
	 */
	private String processedFileName = null;

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		// Keeps the base viewer layout, then shows function button 1 as the Send button and hides
		// the save-to-gallery button.
		super.initViews(savedInstanceState);
        // 设置Activity title
        setTitle($$(R.string.chat_sendpic_preview_and_send_title));
		// 显示“发送”按钮，本界面不需要“保存到相册”按钮
        getFunctionBarLayout().setVisibility(View.VISIBLE);
        getFunctionButton1().setVisibility(View.VISIBLE);
        getFunctionButton1().setText(getString(R.string.chat_sendpic_image_view_sendpic));
		mBtnSavePicToGalery.setVisibility(View.GONE);
	}


	@Override
	protected void fireOpr()
	{
		//** 本界面上的“发送”被点后的进一步处理（压缩图片、重命名、发送等）
		
		// 用于将压缩好后的图片文件回传过来
		Observer notifyObserverAfterSucess = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				processedFileName = (String)arg;
			}
		};
		
		// Compression and renaming run synchronously, so processedFileName is already set whenever
		// this call returns true.
		boolean decreaseSizeOK = decreaseAndRenameSize(this
				, mImageDataType, mImageDataSrc, mBmOriginalForView
				, COMPRESS_QUALITY, notifyObserverAfterSucess);
		if(decreaseSizeOK)
		{
			String friendUid = mExData1;
			// mExData1 carries the target id and mExData2 the chat type as text. A value that
			// cannot be parsed gives -1, which matches no branch in doSendLogic, so no message is
			// stored.
			int usedFor = CommonUtils.getIntValue(mExData2, -1);
			
			doSendLogic(PreviewAndSendActivity.this, friendUid, usedFor, processedFileName);
		}
		else
			WidgetUtils.showToast(this, $$(R.string.chat_sendpic_preview_and_send_compressfailed), ToastType.WARN);
		
		// The screen closes whether the send went ahead or the compression failed.
		finish();
	}
	
	/**
	 * 即将发送的图片逻辑的实质地操作方法。
	 * 本方法才应是本class的核心实质操作方法。
	 * 
	 * @param context
	 * @param to
	 * @param chatType
	 * @param processedFileName
	 */
	public static void doSendLogic(Context context, String to, int chatType, String processedFileName)
	{
		// Not a forward, no nickname and no extra observer.
		doSendLogic(context, false, to, null, chatType, processedFileName, null);
	}
	
	/**
	 * 即将发送的图片逻辑的实质地操作方法。
	 * 本方法才应是本class的核心实质操作方法。
	 * 
	 * @param context
	 * @param to
	 * @param chatType
	 * @param processedFileName
	 */
	public static void doSendLogic(Context context, boolean forForward, String to, String toName, int chatType, String processedFileName, Observer sucessObsExtra)
	{
		//** 本地显示（一条新消息）
		//*** 单独显示一条“<图片>”消息

		// 【3.1】生成指纹
		String fingerPring = Protocal.genFingerPrint();

		// 【3.2】生成本地消息
		Message m = MessageExt.createChatMsgEntity_OUTGO_IMAGE(processedFileName, fingerPring);
		// A forward starts with secondary send status 0 because it is sent right away below.
		if(forForward)
			m.setSendStatusSecondary(Message.SendStatusSecondary.none);

		// Without forForward, each branch only stores the message locally and this method makes no
		// send call. With forForward, the branch also sends it, passing toName only for type 1.
		if(chatType == 0)
		{
			ChatDataHelper.addChatMessageData_outgoing(context, chatType, to
				, m);

			if(forForward) {
				// 【3.3】转发时直接发送消息
				MessageHelper.sendImageMessageAsync((Activity)context, chatType, to, null
						, processedFileName, fingerPring, null);
			}
		}
		else if(1 == chatType)
		{
			ChatDataHelper.addChatMessageData_outgoing(context, chatType, to
				, m);

			if(forForward) {
				// 【3.3】转发时直接发送消息
				MessageHelper.sendImageMessageAsync((Activity)context, chatType, to, toName
						, processedFileName, fingerPring, null);
			}
		}
		else if(2 == chatType)
		{
			GChatDataHelper.addChatMessageData_outgoing(context, chatType, to
					, m);

			if(forForward) {// 只有转发消息才发送
				// 【3.3】转发时直接发送消息
				MessageHelper.sendImageMessageAsync((Activity)context, chatType, to, null
						, processedFileName, fingerPring, null);
			}
		}

		// The extra observer receives the Message object that was created, even when chatType
		// matched no branch.
		if(sucessObsExtra != null)
			sucessObsExtra.update(null, m);
	}

	public static boolean decreaseAndRenameSize(Context context, int mImageDataType, String mImageDataSrc
			, Bitmap mBmOriginalForView, int COMPRESS_QUALITY, Observer notifyObserverAfterSucess)
	{
		boolean sucess = false;
		
		// 没有有效Bitmap，一律当出错处理
		if(mBmOriginalForView == null)
			return false;
		
		Bitmap decreasedBm = null;
		File savedPath = null;
		try
		{
			// Type 0 treats mImageDataSrc as a file path. Type 1 parses it as a Uri and resolves
			// it to a file. Any other type leaves savedPath null and the method returns false.
			if(mImageDataType == 0)
			{
				savedPath = new File(mImageDataSrc);
			}
			else if(mImageDataType == 1)
			{
				// 图片文件的Uri转文件路径
				savedPath = UriToFileHelper.uri2File(context, Uri.parse(mImageDataSrc));
			}
			else
			{
				Log.w(TAG, "无效的imageDataType="+mImageDataType);
			}
			
			if(savedPath != null)
			{
				// 【1】保存（这里是压缩后的）图片到临时文件
				boolean compressOk = BitmapHelper.saveBitmapToFile(
						decreasedBm == null?mBmOriginalForView:decreasedBm
						, COMPRESS_QUALITY
						, savedPath);
				
				if(compressOk)
		        {
					Log.d(TAG, "【SendPic】质量压缩完成，压缩质量为："+COMPRESS_QUALITY+", 临时文件保存路径是："+savedPath);
					//【2】对保存的（已压缩）临时文件进行重命名（目的是生成md5文件名）
					boolean renameOk = renameUseMD5(context, savedPath, notifyObserverAfterSucess);
					if(renameOk)
					{
						Log.d(TAG, "【SendPic】要发送的图片重命名完成.");
						sucess = true;
					}
					else
					{
						Log.e(TAG, "【SendPic】要发送的图片重命名失败！");
					}
		        }
				else
				{
					Log.w(TAG, "【SendPic】质量压缩失败！！！压缩质量为："+COMPRESS_QUALITY+", 将要保存路径是："+savedPath);
				}
			}
			else
			{
				Log.e(TAG, "【SendPic】质量压缩时，压缩完成后将要保存的路径居然是null ？！savedPath="+savedPath);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "【SendPic】降低图片质量的过程中出错了！", e);
		}
		
		return sucess;
	}
	
	private static boolean renameUseMD5(Context context, File tempFileSavedPath, Observer notifyObserverAfterSucess)
	{
		boolean sucess = false;
		File fileAfterRename = null;
		try
        {
    		//** 得到当前tempSavePath指向的（质量优先调制后的）文件内容的MD5码
    		String fileMd5 = null;
    		// 图片发送后保存的图片文件名，根据MD5生成规则得到，确保唯一性和后期使用时有唯一确定
    		String fileNameUsedMd5 = null;
    		try
    		{
    			// 将该文件内容读出来成为byte[]
    			byte[] fileData = FileHelper.readFileWithBytes(tempFileSavedPath);
    			if(fileData == null)
    				// 读取失败则直接退出
    				return false;
    			// 对文件内容进行MD5运算，得到MD5码
    			fileMd5 = getTempFileMD5(fileData);
    			if(fileMd5 == null)
    				return sucess;
    			// The new name comes only from the MD5 of the compressed content, so identical
    			// images always map to the same file name.
    			fileNameUsedMd5 = SendImageHelper.constructImageFileName(fileMd5);
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "【SendPic】尝试将图片临时文件数据读取出来时出错了，"+e.getMessage()+"，上传将不能继续！", e);
    			return sucess;
    		}
    		
    		//** 如果运行到此，说明文件数据已经成功读出了（也就是所得到的MD5码可用）
            //对临时文件要重命名成的新文件名文件
            try
            {
            	// The renamed file stays in the same directory as the temporary file. The observer
            	// receives only getName(), so the caller gets the bare MD5-based name without the
            	// parent path.
            	fileAfterRename = new File(tempFileSavedPath.getParent()+"/"+fileNameUsedMd5);
		        // 文件名为已MD5值命名的新文件名
		        if(!tempFileSavedPath.renameTo(fileAfterRename))
		        	return false;
		        if(notifyObserverAfterSucess != null)
		        	notifyObserverAfterSucess.update(null, fileAfterRename.getName());
		        sucess = true;
            }
            catch(Exception e)
            {
            	Log.e(TAG, "【SendPic】将临时文件"+tempFileSavedPath+"重命名失败了，上传将不能继续！", e);
            	// 重命名失败时删除目标文件
            	try
		        {
					fileAfterRename.delete();
		        }
		        catch(Exception e2)
		        {}
            }
		}
		catch(OutOfMemoryError oom)
		{
			// This catch covers the whole method, including the read, and returns false after the
			// warning.
			WidgetUtils.showToast(context, context.getString(R.string.chat_sendpic_preview_and_send_oom), ToastType.WARN);
			Log.e(TAG, "【SendPic】将图片文件数据读取到内存时内存溢出了，上传没有继续！", oom);
		}

        return sucess;
	}
	
	/**
	 * 计算要发送图片文件（临时文件）的MD5码。
	 * 
	 * @param fileData
	 * @return MD5码，如果计算失败则返回null。
	 */
	private static String getTempFileMD5(byte[] fileData)
	{
		try
		{
			// Hashes the bytes already in memory. Any exception is logged and turned into null,
			// which renameUseMD5 treats as failure.
			return FileHelper.getFileMD5(fileData);
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendPic】计算MD5码时出错了，" +e.getMessage(), e);
			return null;
		}
	}

}
