/*
 * Turns a finished recording into an outgoing voice message. doSend first runs beforeSend, which
 * checks the temporary file and its duration, renames the file to duration_md5.amr, and returns
 * the new name through an Observer. Only after that does doSendLogic create the message entity and
 * store it in the friend or group chat data; when forwarding, it also sends the message at once.
 * The renamed name reaches the second step through processedFileName.
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.utils.PromtHelper;
import com.selsatec.epc.common.file.FileHelper;

import java.io.File;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public class SendVoiceProcessor
{
    private final static String TAG = SendVoiceProcessor.class.getSimpleName();

    private Context context = null;
    private String tempVoicePath = null;
    private String friendUid = null;
    private int usedFor = -1;
    private long duration = 0;
    /**
     * Set only by the Observer passed to beforeSend, and stays null unless renaming succeeds.
     */
    private String processedFileName = null;

    public SendVoiceProcessor(Context context, int usedFor, String friendUid, String tempVoicePath, long duration)
    {
        this.context = context;
        this.usedFor = usedFor;
        this.friendUid = friendUid;
        this.tempVoicePath = tempVoicePath;
        this.duration = duration;
    }

    public void doSend()
    {
        boolean beforeSendOK = beforeSend(context
                , tempVoicePath
                , duration
                , SendVoiceHelper.MIN_DURATION_FOR_SEND
                , (observable, data) -> {
                    // The observer runs synchronously inside renameUseMD5. The name is therefore
                    // set before beforeSend returns, and before doSendLogic reads it.
                    processedFileName = (String)data;
                });

        if(beforeSendOK)
        {
            doSendLogic(context, friendUid, usedFor, processedFileName);
        }
    }

    public static void doSendLogic(Context context, String to, int usedFor, String processedFileName)
    {
        // Non-forward path: the message is only stored locally, with no recipient name and no
        // extra observer.
        doSendLogic(context, false, to, null, usedFor, processedFileName, null);
    }

    public static void doSendLogic(Context context, boolean forForward, String to, String toName, int usedFor, String processedFileName, Observer sucessObsExtra)
    {
        // 本地消息提醒
        PromtHelper.voiceSendPromt(context);

        // 添加到消息列表events中
        String fingerPring = Protocal.genFingerPrint();

        // The same fingerprint is given to the stored entity and to sendVoiceMessageAsync.
        Message m = MessageExt.createChatMsgEntity_OUTGO_VOICE(processedFileName, fingerPring);
        // Only forwarded messages get secondary send status 0. Others keep whatever
        // createChatMsgEntity_OUTGO_VOICE set.
        if(forForward)
            m.setSendStatusSecondary(Message.SendStatusSecondary.none);
        // usedFor 0 and 1 store through ChatDataHelper, and 2 through GChatDataHelper. Only 1
        // passes toName to the sender. Any other value stores nothing but still notifies the
        // observer below.
        if (usedFor == 0)
        {
            ChatDataHelper.addChatMessageData_outgoing(context, usedFor, to, m);

            if (forForward)
                MessageHelper.sendVoiceMessageAsync((Activity) context, usedFor, to, null, processedFileName, fingerPring, null);
        }
        else if (1 == usedFor)
        {
            ChatDataHelper.addChatMessageData_outgoing(context, usedFor, to, m);

            if (forForward)
                MessageHelper.sendVoiceMessageAsync((Activity) context, usedFor, to, toName, processedFileName, fingerPring, null);
        }
        else if (2 == usedFor)
        {
            GChatDataHelper.addChatMessageData_outgoing(context, usedFor, to, m);

            if (forForward)
                MessageHelper.sendVoiceMessageAsync((Activity) context, usedFor, to, null, processedFileName, fingerPring, null);
        }

        // 通知调用者新建的消息对象
        if (sucessObsExtra != null)
            sucessObsExtra.update(null, m);
    }

    /**
     * 语音消息发送前的一些处理。
     *
     * @param tempVoicePath 待处理的临时文件完整路径
     * @param duration 临时文件对应的音频所表示的时长（单位：毫秒）
     * @param minDurationForSend 允许发送的最小时长（单位：秒）
     * @param notifyObserverAfterSucess 处理后的文件名在成功时需要通过此Observer返回
     */
    public static boolean beforeSend(Context context, String tempVoicePath, long duration, long minDurationForSend
            , Observer notifyObserverAfterSucess)
    {
        boolean sucess = false;

        // 首先判断文件是否存在
        try
        {
            // A null path and a missing file are refused in the same way, with a toast and false.
            if (tempVoicePath == null || !new File(tempVoicePath).exists())
            {
                Log.w(TAG, "【SendVoice】要发送的声音文件"+tempVoicePath+"不存在，消息发送没有继续！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_file_not_exists), WidgetUtils.ToastType.INFO);
                return false;
            }
            
            // 判断语音时长是否太小
            if (duration/1000 < minDurationForSend)
            {
                // Reached when the whole seconds fall below the minimum. With a minimum of 1, 999
                // ms gives 0 and lands here, while 1000 ms passes.
                Log.w(TAG, "【SendVoice】要发送的声音文件"+tempVoicePath+"时长太短duration="+duration+"毫秒(MIN=1秒)，本地发送没有继续！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_is_small), WidgetUtils.ToastType.INFO);
                return false;
            }

            // 文件重命名
            boolean renameOk = renameUseMD5(new File(tempVoicePath), duration, notifyObserverAfterSucess);
            // On success the observer already holds the new name, and the original temporary path
            // no longer names the file.
            if(renameOk)
                Log.d(TAG, "【SendVoice】要发送的声音文件重命名完成.");
            else
            {
                Log.e(TAG, "【SendVoice】要发送的声音文件重命名失败！");
                WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_rename_faild), WidgetUtils.ToastType.INFO);
                return sucess;// default false;
            }

            sucess = true;
        }
        catch (Exception e)
        {
            // Any unexpected exception shows a generic failure toast and leaves the result false.
            Log.e(TAG, "【SendVoice】声音文件发送前处理的过程中出错了！", e);
            WidgetUtils.showToast(context, context.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.INFO);
        }

        return sucess;
    }

    /**
     * 将临时语音文件重命名为“时长_音频数据md5.amr”的形式。
     * 例如：3648_01ad8d8e6f8345917ecfaa91.amr（毫秒时长 + 留言音频数据的md5）
     *
     * @param tempFileSavedPath 待重命名的临时文件
     * @param durationOfVoice 单位：毫秒
     * @param notifyObserverAfterSucess 成功时通过此Observer返回重命名后的文件名
     */
    public static boolean renameUseMD5(File tempFileSavedPath, long durationOfVoice, Observer notifyObserverAfterSucess)
    {
        boolean sucess = false;
        try
        {
            // The whole recording is read into memory for hashing. An OutOfMemoryError is caught
            // below and gives false.
            byte[] fileData = FileHelper.readFileWithBytes(tempFileSavedPath);
            if (fileData != null)
            {
                // 1> 计算md5
                String fileMd5 = getTempFileMD5(fileData);
                if (fileMd5 == null)
                    return sucess;

                // 2> 重命名文件
                String fileNameUsedMd5 = SendVoiceHelper.constructVoiceFileName(durationOfVoice, fileMd5);
                File fileAfterRename = null;
                try
                {
                    // The file stays in the same directory. For example, 3648 ms and hash abc give
                    // 3648_abc.amr.
                    fileAfterRename = new File(tempFileSavedPath.getParent() + "/" + fileNameUsedMd5);
                    // After a successful rename the observer receives only the new file name,
                    // without its directory, and true is returned.
                    if(!tempFileSavedPath.renameTo(fileAfterRename))
                        return false;

                    // 注意后续处理要使用重命名后的文件名字哦
                    if(notifyObserverAfterSucess != null)
                        notifyObserverAfterSucess.update(null, fileAfterRename.getName());

                    return true;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "【SendVoice】将临时文件" + tempFileSavedPath + "重命名失败了，上传将不能继续！", e);
                }

                // 重命名失败时尝试清理目标文件，出错了就不清理了
                try
                {
                    // Reached only when the rename block threw. Any error while deleting the
                    // target is ignored.
                    fileAfterRename.delete();
                }
                catch (Exception e){}
            }
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "【SendVoice】将声音文件数据读取到内存时内存溢出了，上传没有继续！", e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "【SendVoice】尝试将声音临时文件数据读取出来时出错了，" + e.getMessage() + "，上传将不能继续！", e);
        }

        return sucess;
    }

    private static String getTempFileMD5(byte[] fileData)
    {
        try
        {
            // Any exception becomes null, which makes renameUseMD5 return false without renaming
            // the file.
            return FileHelper.getFileMD5(fileData);
        }
        catch (Exception e)
        {
            Log.w(TAG, "【SendVoice】计算MD5码时出错了，"+e.getMessage(), e);
        }
        return null;
    }
}
