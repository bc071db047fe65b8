/*
 * Records a short video with the legacy Camera API and MediaRecorder, then returns the file path
 * and duration to the calling screen as an activity result. The save directory arrives as an
 * intent extra. The surface callback opens the camera and starts the preview once the SurfaceView
 * exists, and the record button toggles between starting and completing. Starting unlocks the
 * camera, then configures and starts a fresh MediaRecorder. Completing or cancelling stops and
 * releases the recorder, relocks and releases the camera, and clears isRecording. The max-duration
 * info event ends recording on its own, and finish() asks for confirmation while a recording is
 * active.
 */
package com.selsatec.android.shortvideo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.StatusBarUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.epc.common.file.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 短视频录制界面.
 */
public class ShortVideoRecordActivity extends BaseActivity {
    private final static String TAG = ShortVideoRecordActivity.class.getSimpleName();

    /**
     * 短视频保存路径，是由别的界面通过intent带过来的。
     */
    private String saveDirFromIntent = null;
    /**
     * [视频录制摄像头]
     */
    private Camera mCamera;

    /**
     * [视频录制SurfaceView]
     */
    private SurfaceView surfaceView;
    /**
     * [视频录制SurfaceView控制]
     */
    private SurfaceHolder mSurfaceHolder;

    private ImageView mRecordControl;// 视频录制控制按钮
    private Chronometer mRecordTime;// 视频录制时长显示
    private TextView mMaxTimeHint;// 最大录制时长提示文字显示
    private ImageView mRecordingAnim;// 录制时的大红点动画背景

    /**
     * [视频录制器]
     */
    private MediaRecorder mediaRecorder;

    /**
     * Single state flag read by the button, finish() and cancelRecordingNoConfirm; it becomes true
     * only after startRecord succeeded and is cleared only in the cancel path.
     */
    private boolean isRecording = false;
    /**
     * Wall-clock start time in ms; completeRecording subtracts it from the current time when no
     * duration is passed, and it is reset to 0 when recording stops.
     */
    private long startRecordingTimestamp = 0;

    /**
     * [视频录制临时文件]
     */
    private String currentVideoFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the caller did not pass "__saveDir__"; the check below only shows a dialog,
        // and because the dialog is asynchronous the rest of onCreate still runs.
        saveDirFromIntent = this.getIntent().getStringExtra("__saveDir__");

        setContentView(R.layout.common_short_video_record_activity);

        // 设置StatusBar颜色
        StatusBarUtils.immersiveStatusBar(this, findViewById(R.id.toolbar), 0);
        XToolKits.avoidNavigationBars(findViewById(R.id.common_short_video_record_ac_record_control_root));

        // The dialog's button calls super.finish() directly, so the recording confirmation in this
        // class's finish() is bypassed, which is harmless because nothing is recording yet.
        if (saveDirFromIntent == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage(getResources().getString(R.string.short_video_dir_not_prepared))
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> {
                        // 此处不作其它额外处理
                        super.finish();
                    }).show();
        }


        initView();
        initListeners();
    }

    /**
     * 页面UI初始化
     */
    private void initView() {
        surfaceView = (SurfaceView) findViewById(R.id.common_short_video_record_ac_record_surfaceView);
        mRecordControl = (ImageView) findViewById(R.id.common_short_video_record_ac_record_control);
        mRecordTime = (Chronometer) findViewById(R.id.common_short_video_record_ac_record_time);
        mMaxTimeHint = (TextView) findViewById(R.id.common_short_video_record_ac_record_maxtime);
        mRecordingAnim = (ImageView) findViewById(R.id.common_short_video_record_ac_record_anim);

        // Integer division gives whole seconds, e.g. a 15500 ms limit shows 15.
        mMaxTimeHint.setText("(最长" + (Config.SHORT_VIDEO_RECORD_MAX_TIME / 1000) + "秒)");
        mSurfaceHolder = surfaceView.getHolder();//获得句柄
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置Surface不维护自己的缓冲区，而是等待屏幕的渲染引擎将内容推送到用户面前
        // Fixes the surface buffer size at 320 by 280 regardless of the view's laid-out size.
        mSurfaceHolder.setFixedSize(320, 280);//设置固定尺寸
        mSurfaceHolder.setKeepScreenOn(true);// 保持屏幕常亮

        // The camera is opened only from surfaceCreated, so the preview always gets a surface that
        // already exists.
        mSurfaceHolder.addCallback(mSurfaceCallBack);
    }


    private void initListeners() {
        mRecordControl.setOnClickListener(view -> {
            if (view.getId() == R.id.common_short_video_record_ac_record_control) {
                // The first tap starts recording; the second completes it with
                // reachedMaxRecordTime false and duration -1, so the length is measured from
                // startRecordingTimestamp.
                if (!isRecording) {
                    startRecording();
                } else {
                    // 这里是停止了录制并将录制视频保存到本地
                    completeRecording(false, -1);
                }
            }
        });
    }

    /**
     * 初始化摄像头
     */
    private void initCamera() {
        try {
            // Any camera already held is released first, because Camera.open fails while the
            // device is still in use.
            if (mCamera != null) {
                releaseCamera();
            }
            // The no-argument open picks the first back-facing camera and returns null when there
            // is none, hence the null check.
            mCamera = Camera.open();
            if (mCamera == null) {
                Toast.makeText(this, "未能获取到相机！", Toast.LENGTH_SHORT).show();
                return;
            }
            mCamera.setPreviewDisplay(mSurfaceHolder);
            configCameraParams();

            //开启预览
            mCamera.startPreview();
        } catch (Exception e) {
            // Failures are only logged; a camera left null makes the later mCamera.unlock() throw
            // inside startRecord, which then reports failure.
            Log.w(TAG, "【视频录制】Error initCamera: " + e.getMessage(), e);
        }
    }

    /**
     * 配置摄像头参数
     */
    private void configCameraParams() {
        Camera.Parameters parameters = mCamera.getParameters();
        // Every orientation other than landscape is treated as portrait, rotating the preview 90
        // degrees so the back sensor's image appears upright.
        if (Configuration.ORIENTATION_LANDSCAPE != this.getResources().getConfiguration().orientation) {//视频预览是竖屏的
            parameters.set("orientation", "portrait");//
            mCamera.setDisplayOrientation(90);
        } else {
            parameters.set("orientation", "landscape");//
            mCamera.setDisplayOrientation(0);

        }

        // The continuous video focus mode is applied only when listed, since setParameters rejects
        // unsupported modes.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        parameters.setRecordingHint(true);
        //设置视频防抖
        configVideoStabilization(parameters);

        // Changes to the local Parameters object, including stabilization, take effect only here,
        // so all settings must be made before this call.
        mCamera.setParameters(parameters);

    }

    private void configVideoStabilization(Camera.Parameters _cameraParameters) {
        if (_cameraParameters.isVideoStabilizationSupported()) {
            _cameraParameters.setVideoStabilization(true);
        }
    }

    /**
     * !!!特别注意：视频录制参数的顺序是固定的，否则会报错！！！
     */
    private void configMediaRecorder() {
        // A new recorder is built for every recording because stopRecord releases the previous
        // one.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();

        // setCamera needs an unlocked camera, which startRecord provides before calling this
        // method.
        mediaRecorder.setCamera(mCamera);//设置要使用的相机
        mediaRecorder.setOnErrorListener(mMediaRecorderOnErrorListener);
        mediaRecorder.setOnInfoListener(mMediaRecorderOnInfoListener);// 录制进度监听器
        mediaRecorder.setMaxDuration(Config.SHORT_VIDEO_RECORD_MAX_TIME);
        mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());//预览

        // Sources must be set before the output format and encoders after it, as the MediaRecorder
        // state machine requires; this is the fixed order the method's note warns about.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//麦克风
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);//摄像头

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//语音编码
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码

        // 优先使用480P的预定义录制参数，不支持时退回到最低质量
        CamcorderProfile mProfile;
        try {
            // CamcorderProfile.get throws when the quality is unsupported, and that exception
            // triggers the fallback to QUALITY_LOW.
            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
        } catch (Exception e) {
            Log.w(TAG, "【视频录制】此手机不支持QUALITY_480P录制，为保兼容性将使用最低质量进行录制。", e);
            mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        }

        Log.i(TAG, "【视频录制】预定义录制参数中，mProfile.videoFrameWidth=" + mProfile.videoFrameWidth + ", mProfile.videoFrameHeight=" + mProfile.videoFrameHeight);

        mediaRecorder.setAudioEncodingBitRate(44100);
        // Profiles above 2097152 bps are capped at 2097152, and all others get 1048576; e.g.
        // 2500000 becomes 2097152, while 1500000 and 500000 both become 1048576.
        if (mProfile.videoBitRate > 2 * 1024 * 1024) {
            mediaRecorder.setVideoEncodingBitRate(2 * 1024 * 1024);
        } else {
            mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
        }

        mediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);
        // The file is tagged with the same rotation as the preview (90 in portrait, 0 in landscape).
        mediaRecorder.setOrientationHint(Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation ? 90 : 0);

        // 设置视频录制的分辨率。必须放在设置编码和格式的后面
        mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);

        //最后保存视频
        mediaRecorder.setOutputFile(currentVideoFilePath);

    }

    /**
     * 释放摄像头资源
     */
    private void releaseCamera() {
        // The null guard makes repeated calls harmless; surfaceDestroyed, initCamera and the
        // cancel path all call this.
        if (mCamera != null) {
            //清除预览回调
            mCamera.setPreviewCallback(null);
            //停止预览
            mCamera.stopPreview();
            //释放摄像头
            mCamera.release();
            // Clearing the field lets initCamera and the null checks tell that the camera is gone.
            mCamera = null;
        }
    }

    /**
     * 开始录制
     * 请注意，录制是在摄像头处于工作状态的情况下工作的
     *
     * @return true -start record
     */
    private boolean startRecord() {
        // The camera must be unlocked so MediaRecorder can drive it; exceptions from unlocking,
        // configuring, prepare or start all become false, which startRecording shows as an error
        // dialog.
        try {
            //解锁
            mCamera.unlock();
            //配置MediaRecorder
            configMediaRecorder();
            // prepare must follow the complete configuration and precede start.
            mediaRecorder.prepare();
            mediaRecorder.start();
            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (mCamera != null) {
                try {
                    mCamera.lock();
                } catch (Exception le) {
                    Log.w(TAG, le);
                }
            }
            return false;
        }
    }

    /**
     * 停止录制
     */
    private void stopRecord() {
        //设置后不会崩
        mediaRecorder.setOnErrorListener(null);
        // The error listener is removed before stop so that an error raised while stopping does
        // not run the listener's reset on this recorder.
        mediaRecorder.setPreviewDisplay(null);
        // stop throws a RuntimeException when no valid data was recorded, e.g. when stopped right
        // after starting; the caller catches it.
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    /**
     * 刷新视频录制控制的UI显示
     */
    private void refreshControlUI() {
        // Reads isRecording, so callers must update the flag before calling.
        if (isRecording) {
            // 开始录制
            mRecordTime.setBase(SystemClock.elapsedRealtime());
            mRecordTime.start();
            mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_stop);
            // 暂时禁用按钮1秒，防止误触立即停止录制
            mRecordControl.setEnabled(false);
            mRecordingAnim.setImageResource(R.drawable.common_short_video_recording_animation);
            ((AnimationDrawable) mRecordingAnim.getDrawable()).start();
            // The Handler is created on the main thread and re-enables the button after 1000 ms,
            // so a tap during the first second is ignored.
            new Handler().postDelayed(() -> mRecordControl.setEnabled(true), 1000);
        } else {
            // 停止录制
            mRecordTime.stop();
            // Restores the start icon and the idle animation image.
            mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_start);
            mRecordingAnim.setImageResource(R.drawable.common_short_video_recordvideo_start_amination_normal);
        }
    }


    /**
     * 开始短视频的录制，包括录制逻辑和UI更新。
     */
    public void startRecording() {
        // Plain concatenation, so the directory string must end with a separator; the name is
        // shortvideo_ plus a yyyyMMdd_HHmmss timestamp and .mp4.
        currentVideoFilePath = saveDirFromIntent + getTempVideoName();

        // 保证目录存在
        File dir = new File(this.saveDirFromIntent);
        if (!dir.exists()) {
            // mkdirs also creates missing parent directories.
            dir.mkdirs();
        }

        // 开始录制
        if (startRecord()) {
            // 录制状态
            isRecording = true;
            // 录制开始时间
            startRecordingTimestamp = System.currentTimeMillis();
            // 录制UI刷新：开始
            refreshControlUI();
        } else {
            // 提示：录制启动失败，确认后退出当前界面
            new AlertDialog.Builder(ShortVideoRecordActivity.this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频录制启动时出错了，请稍后再试！")
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> {
                        // 此处不作其它额外处理
                        super.finish();
                    }).show();
            return;
        }
    }

    /**
     * 完成视频录制：生成录制的视频文件并退出当前界面。
     *
     * @param reachedMaxRecordTime 是否为达到最大录制时长（由录制驱动）true表示达到最大录制时长。
     * @param _recordDuration      录制时长（毫秒），为-1时按开始录制的时间计算。
     */
    public void completeRecording(boolean reachedMaxRecordTime, long _recordDuration) {
        // A passed duration wins; with -1 it is measured, e.g. a stop tap 7300 ms after the start
        // gives 7300.
        long finalRecordDuration = -1;
        if (_recordDuration == -1) {
            finalRecordDuration = System.currentTimeMillis() - startRecordingTimestamp;
        } else {
            finalRecordDuration = _recordDuration;
        }
        // 先停止录制（不删除文件），再返回结果
        cancelRecordingNoConfirm(false);
        if (currentVideoFilePath == null) {
            setResult(RESULT_CANCELED);
            super.finish();
            return;
        }

        Log.i(TAG, "【视频录制】视频录制完成(时长:" + finalRecordDuration + "ms)，保存路径是：" + currentVideoFilePath);

        Intent data = new Intent();
        // The caller reads "path" as a String, "duration" as a long in ms and
        // "reachedMaxRecordTime" as a boolean.
        data.putExtra("path", currentVideoFilePath);
        data.putExtra("duration", finalRecordDuration);//视频长度
        data.putExtra("reachedMaxRecordTime", reachedMaxRecordTime);//是否是到达了最大可录制时长
        setResult(RESULT_OK, data);
        // Calls super.finish() directly so this class's confirming finish() is not entered.
        super.finish();
    }

    /**
     * 取消当前录制，直接返回。
     *
     * @param deleteFile true表示直接删除当前的录制视频文件，false否定。
     */
    public void cancelRecordingNoConfirm(boolean deleteFile) {
        // When not recording there is no recorder or unlocked camera to clean up, so the method
        // only logs.
        if (isRecording) {
            Log.d(TAG, "【视频录制】当前正在录制中，cancelRecording时需先停止录制相关逻辑。。。");

            try {
                // The recorder is stopped before lock() hands the camera back to this process and
                // before it is released; a failed stop discards the recorder and its file, and an
                // exception in a later step is logged and skips the remaining steps.
                try {
                    stopRecord();
                } catch (RuntimeException se) {
                    Log.w(TAG, "【视频录制】stop失败：" + se.getMessage(), se);
                    mediaRecorder.release();
                    mediaRecorder = null;
                    FileHelper.deleteFile(currentVideoFilePath);
                    currentVideoFilePath = null;
                }
                startRecordingTimestamp = 0;
                mCamera.lock();
                releaseCamera();
                isRecording = false;
                // UI刷新
                refreshControlUI();

                // 取消录制的同时，直接删除当前录制的视频临时文件，避免残留垃圾文件
                if (deleteFile && currentVideoFilePath != null) {
                    // Only the confirmed exit from finish() passes true; completeRecording passes
                    // false, so a completed video is kept.
                    FileHelper.deleteFile(currentVideoFilePath);
                }
            } catch (Exception ee) {
                Log.w(TAG, "【视频录制】cancelRecording时发生异常，原因：" + ee.getMessage(), ee);
            }
        } else {
            Log.d(TAG, "【视频录制】当前未在录制中，cancelRecording时直接通出当前界面即可。");
        }
    }

    @Override
    public void finish() {
        // While recording, the user must confirm; the negative button only dismisses the dialog
        // and recording continues.
        if (isRecording) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.general_prompt))
                    .setMessage("视频正在录制中，点击\"确认\"将取消本次录制并退出当前界面。")
                    .setPositiveButton(getResources().getString(R.string.general_ok), (dialog, which) -> {
                        // Stops the recording and deletes the partial file, then calls
                        // super.finish() so this override is not entered again.
                        cancelRecordingNoConfirm(true);
                        // 退出当前界面
                        super.finish();
                    })
                    .setNegativeButton(getResources().getString(R.string.general_cancel), null)
                    .show();
        } else {
            super.finish();
        }
    }

    /**
     * 生成视频临时文件名（不含目录）
     */
    private String getTempVideoName() {
        // The name has one-second resolution, so two recordings started in the same second get the
        // same path; it uses the device's default time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return "shortvideo_" + timeStamp + ".mp4";
    }

    /**
     * SurfaceView回调
     */
    private SurfaceHolder.Callback mSurfaceCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // Runs each time the surface is created, including when the screen becomes visible
            // again after surfaceDestroyed released the camera.
            initCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Returns early when there is no surface; size changes are otherwise not handled.
            if (mSurfaceHolder.getSurface() == null) {
                //preview surface does not exist
                return;
            }
        }

        // Releases the camera when the surface goes away, for example when leaving the screen;
        // surfaceCreated reopens it.
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            //surfacedestroyed时释放摄像头
            cancelRecordingNoConfirm(true);
            releaseCamera();
        }
    };

    private MediaRecorder.OnErrorListener mMediaRecorderOnErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
            // The parameter shadows the field, so the recorder that reported the error is reset to
            // idle; failures in reset are only logged.
            try {
                if (mediaRecorder != null) {
                    mediaRecorder.reset();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    };

    /**
     * 录制进度（实现最大录制时长的关键代码）
     */
    private MediaRecorder.OnInfoListener mMediaRecorderOnInfoListener = new MediaRecorder.OnInfoListener() {//录制时长控制
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            // Fires once the limit set by setMaxDuration has elapsed; the configured maximum is
            // passed as the duration instead of a measured time.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {//结束
                Log.v(TAG, "【视频录制】到达了最大录制时长（" + Config.SHORT_VIDEO_RECORD_MAX_TIME + "ms）");
                completeRecording(true, Config.SHORT_VIDEO_RECORD_MAX_TIME);
            }
        }
    };

    /**
     * 响应【返回】按钮的点击事件
     */
    public void onBackClick(View v) {
        // Goes through the overridden finish(), so an active recording asks for confirmation
        // first.
        finish();
    }
}
