/*
 * Prepares a recorded short video for sending, then sends it as a chat message. doSend checks that
 * the file exists and may ask the user to confirm. doSendImpl runs beforeSend's checks, computes
 * the file's MD5 in a background task, renames the file to a name built from its duration and MD5,
 * stops if an upload with that MD5 is already running, saves a shrunken first-frame preview and
 * then calls doSendLogic. doSendLogic inserts the outgoing message record, then either uploads the
 * file and sends the message once the upload observer fires, or, when forwarding, sends at once.
 * The constructor sets the instance fields once, and the later steps only read them.
 */
package com.selsatec.chat.logic.chat_root.sendshortvideo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selsatec.android.BitmapHelper;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.ChatDataHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_group.utils.GChatDataHelper;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.network.http.bigfile.BigFileUploadManager;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;

import java.io.File;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * @describe 将【短视频消息发送前的前置处理】逻辑进行封装的工具类。
 *
 * @see SendShortVideoHelper
 */
public class SendShortVideoProcessor {
    private static final String TAG = SendShortVideoProcessor.class.getSimpleName();

    /**
     * Used for dialogs, toasts and the background task; doSendLogic later casts it to Activity, so
     * an Activity is expected here.
     */
    private Context context = null;
    private String toId = null;
    private String toName = null;
    /**
     * Chat type handed on to doSendLogic: 0 and 1 go through ChatDataHelper and 2 through
     * GChatDataHelper.
     */
    private int usedFor = -1;
    /** 本次要发送的短视频的本地地址 */
    private String originalPath = null;
    /** 本次要发送的短视频的时长（单位：毫秒） */
    private long originalDuration = 0;

    /** 是否达到短视频录制的最大允许时间，本属性用于UI上提示用户时用 */
    private boolean reachedMaxRecordTime = false;

    /** 本次发现是否需要提示用户确认，true表示需要，否则不需要确认，直接发送 */
    private boolean needConfirm = true;

    /**
     * Only stores the values; nothing is checked until doSend and beforeSend run.
     */
    public SendShortVideoProcessor(Context context, int usedFor, String toId, String toName, String originalPath, long originalDuration, boolean reachedMaxRecordTime, boolean needConfirm) {
        this.context = context;
        this.usedFor = usedFor;
        this.toId = toId;
        this.toName = toName;
        this.originalPath = originalPath;
        this.originalDuration = originalDuration;
        this.reachedMaxRecordTime = reachedMaxRecordTime;
        this.needConfirm = needConfirm;
    }

    /**
     * Same as the full constructor with needConfirm set to true, so a confirmation dialog is shown
     * before sending.
     */
    public SendShortVideoProcessor(Context context, int usedFor, String toId, String toName, String originalPath, long originalDuration, boolean reachedMaxRecordTime) {
        this(context, usedFor, toId, toName, originalPath, originalDuration, reachedMaxRecordTime, true);
    }

    /**
     * A null path, a missing file or a directory ends with an info dialog and nothing is sent.
     * Otherwise a size text with two decimals is built, and the user is asked first or doSendImpl
     * runs at once, depending on needConfirm.
     */
    public void doSend() {
        if (originalPath != null) {
            File f = new File(originalPath);
            if (f.exists() && !f.isDirectory()) {
                String fsizeHuman = CommonUtils.getConvenientFileSize(f.length(), 2);

                String hint = null;
                // SHORT_VIDEO_RECORD_MAX_TIME is divided by 1000 to show the limit in whole
                // seconds; this wording is used only when the caller reported that the limit was
                // reached.
                if (reachedMaxRecordTime)
                    hint = "当前录制已达最大允许的" + (Config.SHORT_VIDEO_RECORD_MAX_TIME / 1000) + "秒时长（视频文件大小为："+fsizeHuman+"），是否发送该短视频消息？";
                else
                    hint = "视频文件大小为："+fsizeHuman+"，是否发送该短视频消息？";

                // The dialog can't be dismissed by back or outside taps, so the user must pick OK,
                // which sends, or cancel, which deletes the recorded file.
                if(needConfirm)
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.short_video_recording_complete_alert_title))
                            .setMessage(hint)
                            .setPositiveButton(context.getResources().getString(R.string.general_ok), (dialog, which) -> doSendImpl())
                            .setNeutralButton(context.getResources().getString(R.string.general_cancel), (dialog, which) -> {
                                //本地文件删除&取消发送
                                FileHelper.deleteFile(originalPath);
                            }).setCancelable(false).show();
                else
                    doSendImpl();
            } else {
                WidgetUtils.showWithDialog(context, "友情提示", "要发送的短视频不存在，请稍后再试！");
            }
        } else {
            WidgetUtils.showWithDialog(context, "友情提示", "无效的参数，短视频发送没有继续！");
        }
    }

    /**
     * Does nothing further when beforeSend rejects the file, since beforeSend has already shown
     * the reason.
     */
    private void doSendImpl() {
        if (beforeSend()) {
            // The MD5 is computed in doInBackground because it reads the whole file; the string it
            // returns, or null after an exception, is the result handed to onPostExecuteImpl.
            new DataLoadingAsyncTask<String, Integer, String>(context, "视频准备中..") {
                @Override
                protected String doInBackground(String... param) {
                    // 本地文件MD5
                    try {
                        return ToolKits.getFileMD5(originalPath);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecuteImpl(Object result) {
                    // A null result means hashing threw in doInBackground, which leads to the
                    // warning toast in the else branch.
                    if (result != null && result instanceof String) {

                        String fileMD5 = (String) result;

                        // 重新规定缓存文件的文件名（文件名中包括秒长、MD5等）
                        File fileAfterRename = renameUseMD5(new File(originalPath), fileMD5, originalDuration);

                        if (fileAfterRename == null) {
                            Log.e(TAG, "【SendShortVideo】要发送的短视频重命名失败！");
                            WidgetUtils.showToast(context, "短视频文件重命名失败，请检查SD卡，发送已被取消！", WidgetUtils.ToastType.INFO);
                            return;
                        } else
                            Log.d(TAG, "【SendShortVideo】要发送的短视频文件重命名完成.");

                        // 要发送的文件全名(含文件拓展名)
                        String fileName = fileAfterRename.getName();
                        // 文件总大小，单位：字节
                        long fileRealTotalSize = fileAfterRename.length();
                        // 要发送的完整文件路径
                        String filePath = fileAfterRename.getAbsolutePath();

                        /** 【1】判断该大文件是否已经存在于发送任务中 */
                        boolean isAlreadyUploading = false;
                        // Upload tasks are checked by the file's MD5, so a file with the same
                        // content is caught here even under a different path. If the manager is
                        // null the check is skipped and sending goes ahead.
                        BigFileUploadManager um = MyApplication.getInstance2().getIMClientManager().getBigFileUploadManager();
                        if(um != null) {
                            isAlreadyUploading = um.isUploading(fileMD5);
                        }
                        // If already in the file uploading sending queue,
                        // and has not been processed finish(SUCCESSS or ERROR)
                        if(isAlreadyUploading) {
                            Log.d(TAG, "【短视频上传】要上传的短视频："+filePath+"， 已存在相同的上传任务，本次任务没有继续！");
                            WidgetUtils.showToast(context, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
                            return;
                        }

                        /** 【2】首帧处理：将短视频的首帧图缩小后保存到本地 */
                        try {
                            // Failures in this preview block are only logged, including
                            // OutOfMemoryError; in every case the message is still sent
                            // afterwards.
                            Bitmap firstFrameTmp = ToolKits.getFirstFrameForVideo(filePath);
                            if(firstFrameTmp != null) {
                                // The target box is 160dp converted to pixels for both width and
                                // height.
                                int constPixel_small = WidgetUtils.dip2px(MyApplication.getInstance2(), 160f);
                                float decreaseToPercent = BitmapHelper.calculateBitmapDecreasePercent(firstFrameTmp, constPixel_small, constPixel_small);
                                // A factor of 1 or more means the frame is no larger than the box;
                                // 0.6 is used instead, so the stored preview is always scaled
                                // down.
                                if(decreaseToPercent >= 1) {
                                    // 首帧图不大于目标尺寸时，仍按固定比例缩小
                                    decreaseToPercent = 0.6f;
                                }
                                Log.d(TAG, "【短视频首帧图缩小比例计算完成】decreaseToPercent=> "+decreaseToPercent);

                                Bitmap firstFrameSmallSize = BitmapHelper.decreaseBitmapSize(firstFrameTmp, decreaseToPercent, true);
                                if(firstFrameSmallSize != null) {
                                    // The preview name is derived from the renamed video file name
                                    // and is saved in the received-video preview directory, whose
                                    // parent is created first if it is missing.
                                    String imgtLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
                                    File imgFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoPreviewSavedDirHasSlash() + imgtLocalSavedName);
                                    if(!imgFile.getParentFile().exists()) {
                                        imgFile.getParentFile().mkdirs();
                                    }

                                    // Saved at quality 75; a false result is simply not logged and
                                    // does not stop the send.
                                    boolean imgSaveSucess = BitmapHelper.saveBitmapToFile(firstFrameSmallSize, 75, imgFile);
                                    if(imgSaveSucess) {
                                        Log.i(TAG, "【短视频上传-首帧预览图生成】首帧保存文件成功【OK】（位置："+imgFile.getAbsolutePath()+"）");
                                    }
                                }
                                else {
                                    Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩失败了，结果为null，本次首帧处理提前结束！");
                                }
                            } else {
                                Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧预览图保存失败！");
                            }
                        } catch (OutOfMemoryError oom) {
                            Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧图片尺寸压缩时OOM了", oom);
                        } catch (Exception e) {
                            Log.w(TAG, "【短视频上传-首帧预览图生成】视频"+filePath+"的首帧生成过程中出错了，原因："+e.getMessage(), e);
                        }

                        /** 发送本次的短视频消息 */
                        doSendLogic(context, false, toId, toName, usedFor, filePath, fileMD5);
                    }
                    // == null 的情况：MD5计算失败
                    else {
                        WidgetUtils.showToast(context, "短视频的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                    }
                }
            }.execute();
        }
    }

    /**
     * Overload that passes no extra success observer.
     */
    public static void doSendLogic(Context context, boolean forForward, String toId, String toName, int usedFor, String filePath, String fileMD5) {
        doSendLogic(context, forForward, toId, toName, usedFor, filePath, fileMD5, 0, null);
    }

    /**
     * 显示短视频消息发送逻辑（此方法也供”消息转发“功能中调用）。
     *
     * @param context      此消息的发送Activity上下文引用
     * @param forForward   是否为单纯的转发消息
     * @param toId         接受者id
     * @param toName       接受者nickName
     * @param usedFor      要发送的消息的chat类型
     * @param filePath     要发送或要转发的文件的路径
     *                     【注意】：这里已经是被rename过的，文件名称中含有“时长、MD5”等信息
     * @param fileMD5      要发送或要转发的文件的MD5码
     * @param fileLenForForward the length to announce when the file is not on this device (a forwarded video never downloaded)
     * @param sucessObsExtra
     */
    public static void doSendLogic(Context context, boolean forForward, String toId, String toName, int usedFor, String filePath, String fileMD5, long fileLenForForward, Observer sucessObsExtra) {
        /** 消息发送前的信息构造和插库 */
        File f = new File(filePath);
        // 要发送的文件全名(含文件拓展名)
        String fileName = f.getName();
        // 文件总大小，单位：字节
        long fileRealTotalSize = f.length() > 0 ? f.length() : fileLenForForward;

        // Stays null when usedFor is not 0, 1 or 2; then no record is inserted and the observer
        // sends nothing.
        Message cme = null;
        // The same fingerprint goes into the stored record and into the later send call for this
        // message.
        final String fingerPring = Protocal.genFingerPrint();
        // This FileMeta keeps the full local path for the stored record; the one built inside the
        // observer passes null for the path.
        FileMeta fileMeta = new FileMeta(fileName, fileMD5, fileRealTotalSize, filePath);
        //* 单聊
        if(usedFor == 0) {
            // Types 0 and 1 insert the record the same way; they differ only in the observer,
            // where type 1 also passes toName.
            cme = ChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }
        else if(1 == usedFor) {
            cme = ChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }
        //* 群聊
        else if(2 == usedFor) {
            cme = GChatDataHelper.addChatMessageData_outgoing(context, usedFor, toId, MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fileMeta, fingerPring));
        }

        /**
         * 当短视频文件上传成功后的下一步操作：发送短视频聊天消息到接受方
         */
        Observer observerForFileUploadProcessOK = (o, arg) -> {
            // The observer ignores its arguments, so it works both when the upload helper calls it
            // and when it is called directly with nulls for forwarding. The context is cast to
            // Activity here.
            FileMeta fm = new FileMeta(fileName, fileMD5, fileRealTotalSize, null);
            if(usedFor == 0) {
                MessageHelper.sendShortVideoMessageAsync((Activity) context, usedFor, toId, null, fm, fingerPring, sucessObsExtra);
            } else if(1 == usedFor) {
                MessageHelper.sendShortVideoMessageAsync((Activity) context, usedFor, toId, toName, fm, fingerPring, sucessObsExtra);
            } else if(2 == usedFor) {
                MessageHelper.sendShortVideoMessageAsync((Activity) context, usedFor, toId, null, fm, fingerPring, sucessObsExtra);
            }
        };

        /** 非转发：先上传短视频文件，上传成功后再发送消息 */
        if(!forForward) {
            // The inserted record and the observer go to the upload helper, which is expected to
            // run the observer once the upload succeeds.
            SendShortVideoHelper.processShortVideoUpload(context, fileName, filePath, fileMD5, cme, observerForFileUploadProcessOK);
        }
        // 单纯地消息为转发
        else {
            // Forwarding skips the upload: the record is given secondary send status 3 and marked
            // as a forwarded outgoing message, then the send step runs immediately.
            cme.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
            cme.setForwardOutgoing(true);

            observerForFileUploadProcessOK.update(null, null);
        }
    }

    /**
     * Returns true only when all four checks pass. Each failed check shows its own message and
     * leaves the result false, and an exception during the checks also returns false, with a retry
     * toast.
     */
    public boolean beforeSend() {
        boolean sucess = false;
        try {
            File f = new File(originalPath);
            // 检查1
            boolean sourceFileInvalid = originalPath == null || (!f.exists());
            if (sourceFileInvalid) {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + originalPath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, "短视频文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
            }
            // 检查2
            else if(f.isDirectory()) {
                Log.w(TAG, "【SendShortVideo】要发送的"+originalPath+"不是文件，本地发送没有继续！");
                WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
            }
            // 检查3
            else if (f.length() > Config.SEND_SHORT_VIDEO_DATA_MAX_LENGTH || f.length() <= 0) {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + originalPath + "大小非法，(MAX=" + Config.SEND_SHORT_VIDEO_DATA_MAX_LENGTH + "字节)，本地发送没有继续！");
                WidgetUtils.showWithDialog(context, "文件超限提示", "文件过大，当前允许最大发送" + CommonUtils.getConvenientFileSize(Config.SEND_SHORT_VIDEO_DATA_MAX_LENGTH, 0) + "的短视频，本次发送已取消！");
            }
            // 检查4
            else if ((originalDuration / 1000) < 1) {
                Log.w(TAG, "【SendShortVideo】要发送的短视频文件" + originalPath + "时长太短duration="+originalDuration+"毫秒(MIN=1秒)，本地发送没有继续！");
                WidgetUtils.showToast(context, "视频时间太短，发送已被取消！", WidgetUtils.ToastType.INFO);
            }
            // 以上均通过
            else {
                sucess = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendShortVideo】短视频文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(context, "短视频文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
        }
        return sucess;
    }

    /**
     * 将短视频文件重命名为包含时长和MD5的文件名（与其同目录）。<br>
     * 重命名出错时，将尝试删除新旧两个文件。
     *
     * @param tempFileSavedPath 被rename前的文件
     * @param fileMd5  要用于新文件名中的md5
     * @param durationOfVideo 本次要发送的短视频的时长（单位：毫秒）
     * @return 以fileMd5作为文件名的新文件的引用对象
     */
    public static File renameUseMD5(File tempFileSavedPath, String fileMd5, long durationOfVideo) {
        // Returns null when fileMd5 is null, the name can't be built or the rename fails;
        // otherwise the returned File is the new name in the same directory.
        File fileAfterRename = null;
        if (fileMd5 != null) {
            try {
                String fileNameUsedMd5 = ReceivedShortVideoHelper.constructShortVideoFileName(durationOfVideo, fileMd5);

                /** 重命名：视频文件本身 */
                try {
                    // The new path is the old file's parent plus the constructed name, so the
                    // video stays in its original directory.
                    fileAfterRename = new File(tempFileSavedPath.getParent() + "/" + fileNameUsedMd5);
                    return tempFileSavedPath.renameTo(fileAfterRename) ? fileAfterRename : null;
                } catch (Exception e) {
                    Log.e(TAG, "【SendShortVideo】将临时文件" + tempFileSavedPath + "重命名失败了，上传将不能继续！", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "【SendShortVideo】重命名短视频文临时文件的逻辑中出错了，" + e.getMessage() + "，上传将不能继续！", e);
                return fileAfterRename;
            }
            // Reached only when the rename step threw: both the new and the old file are then
            // deleted, and errors while deleting are ignored.
            try {
                fileAfterRename.delete();
                tempFileSavedPath.delete();
            } catch (Exception e) {
            }
        }
        return fileAfterRename;
    }
}
