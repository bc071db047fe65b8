/*
 * Singleton front end for a call screen that combines P2PController signalling, a VcCamera and
 * VcAudioManager audio. init must run before anything else: it stores the context, gets the
 * P2PController and creates the audio manager, and the camera only once. Camera open and close are
 * queued as jobs on the ThreadPool, while audio and signalling calls run on the caller's thread.
 * In the three public flags, true means paused or muted.
 */
package com.vc.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;

import com.vc.audio.VcAudioManager;
import com.vc.sdk.thread.FutureListener;
import com.vc.sdk.thread.ThreadPool;

public class VcController {

    private static String TAG = "VcController";

    //单例模式
    private static VcController mInstance = null;

    //--------------------------------------------------------------------------- VcController的组件队列
    private ThreadPool threadPool = new ThreadPool(1,1);
    private Context appContext;


    private P2PController p2pController;

    private VcCamera mVcCamera = null;
    private VcAudioManager mAudioManager = null;

    //--------------------------------------------------------------------------- 开关 静音 黑屏 静音开关
    //关闭摄像头 打开摄像头
    public boolean mPauseVideo = false;
    //打开扬声器 关闭扬声器
    public boolean mSound = false;
    //打开麦克风 关闭麦克风
    public boolean mMicphone = false;

    public void startCamera(SurfaceHolder holder){
        execute(new StartCameraRunnable(holder));
    }

    public void closeCamera(){
        execute(new CloseCameraRunnable());
    }

    /**
     * 摄像头打开
     */
    class  StartCameraRunnable implements Runnable{

        SurfaceHolder mSurfaceHolder;

        public  StartCameraRunnable(SurfaceHolder holder){
            mSurfaceHolder = holder;
        }

        @Override
        public void run() {
            // Raises the priority of the pool thread running the camera work that follows.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // mVcCamera is used without a null check, so this job must only be queued after init
            // has created the camera.
            boolean isOpen = mVcCamera.openCamera();
            if(isOpen){
                boolean isStart = mVcCamera.startCamera(mSurfaceHolder);
                if(!isStart){
                    Log.e(TAG, "【VV】SurfaceHolderListener|camera open fail,currThread=" +  Thread.currentThread());
                }
            }else{
                Log.e(TAG, "【VV】SurfaceHolderListener|camera open fail,currThread=" +  Thread.currentThread());
            }
        }
    }


    /**
     * 摄像头关闭
     */
    class  CloseCameraRunnable implements  Runnable{
        @Override
        public void run() {
            if(mVcCamera != null){
                mVcCamera.closeCamera();
            }
        }
    }


    //--------------------------------------------------------------------------- constructors
    private VcController() {}

    public static VcController getInstance(){
        if (mInstance == null){
            mInstance = new VcController();
            Log.d(TAG, "【VV】VcController.getInstance|new instance succ");
        }
        return mInstance;
    }

    public void init(Context ctx){
        Log.i(TAG, "【VV】initVcController start...");
        appContext = ctx;
        p2pController = P2PController.getInstance();
        mPauseVideo = false;
        mSound = false;
        mMicphone = false;

        // Each init replaces the audio manager with a new one, while the camera is created once
        // and reused across inits.
        mAudioManager = new VcAudioManager();

        if(mVcCamera == null){
            mVcCamera = new VcCamera(this);
        }
        Log.i(TAG, "【VV】initVcController end...");

    }

    /**
     * 界面退出后执行，关闭音频和摄像头
     */
    public void uninit(){
        // Marks everything muted and paused, stops audio at once on this thread, then queues the
        // camera close. The camera may still be open when this returns.
        mMicphone = true;
        mSound = true;
        mPauseVideo = true;
        stopAudio();
        closeCamera();
    }

    /**
     * 在线程池中执行任务
     * @param r
     */
    public void execute(final Runnable r) {
        threadPool.submit(new ThreadPool.Job<Boolean>() {
            @Override
            public Boolean run(ThreadPool.JobContext jc) {
                // The wrapper always reports true, and nothing from the runnable itself is
                // returned.
                r.run();
                return true;
            }
        });
    }

    public void execute(final Runnable r,FutureListener<Boolean> listener){
        threadPool.submit(new ThreadPool.Job<Boolean>() {
            @Override
            public Boolean run(ThreadPool.JobContext jc) {
                r.run();
                return true;
            }
        },listener);
    }


    public VcCamera getVcCamera(){
        return mVcCamera;
    }

    public Context getAppContext(){
        return appContext;
    }

    // 发视频到对方
    public int sendData(long myAccount, byte[] data, int format, int width, int height, int angle, long SPF, boolean bFront,int bitrate){

        // 先执行底层方法
        int result = p2pController.sendVideoData(myAccount, data, format, width, height, angle, SPF, bFront, getJNIFormat(format), bitrate, System.currentTimeMillis());
        return result;
    }

    /**
     * Maps the camera ImageFormat to the number the native sender takes: RGB_565 gives 7, YV12
     * gives 2, and NV21 and any other format give 3. sendData passes the raw format as colorType,
     * this number as the following argument, and the current time in milliseconds as the
     * timestamp.
     */
    private int getJNIFormat(int vcFormat){
        int jniFormat;
        //把摄像头的图像格式转换成jni使用的视频格式编号
        switch(vcFormat){
            case ImageFormat.RGB_565:
                jniFormat = 7;
                break;
            case ImageFormat.NV21:
                jniFormat = 3;
                break;
            case ImageFormat.YV12:
                jniFormat = 2;
                break;
            default:
                jniFormat = 3;
                break;

        }
        return jniFormat;
    }

    /**
     * 升级到视频通话
     * @param toAccount
     * @return
     */
    public int switchVideoChat(long toAccount){
        // The flags are set before the request is sent. The native result is discarded and 0 is
        // always returned.
        mPauseVideo = false;
        mSound = false;
        p2pController.switchVideoChat(toAccount);
        return 0;
    }

    /**
     * 视频切换到语音
     * @return
     */
    public int switchAudioChat(long toAccount){
        //关闭视频
        mPauseVideo = true;
        mSound = false;
        p2pController.switchAudioChat(toAccount);
        return 0;
    }

    /**
     * 关闭麦克风,开启，关闭
     * @param enable
     */
    public void setAudioInputMute(boolean enable){
        // The flag changes only when the audio manager exists, so before init neither the flag nor
        // the device changes.
        if(mAudioManager != null) {
            Log.i(TAG, "【VV】setAudioInputMute|enable=" + enable);
            mMicphone = enable;
            mAudioManager.setAudioInputMute(enable);
        }
    }

    /**
     * 关闭扬声器
     * @param enable
     */
    public void setAudioOutputMute(boolean enable){
        if(mAudioManager != null) {
            Log.i(TAG, "【VV】setAudioOutputMute|enable=" + enable);
            mSound = enable;
            mAudioManager.setAudioOutputMute(enable);
        }
    }

    /**
     * 音频初始化
     * 音频设备硬件通话模式初始化，扬声器，麦克风，打开，静音，关闭
     */
    public boolean initAudio(Context context,int audioMode){
        // There is no null check here, so init must have run first. startAudio has the same
        // requirement, while stopAudio logs and returns instead.
        return mAudioManager.initAudio(context,audioMode);
    }

    public void startAudio(){
        mAudioManager.startAudio();
    }

    public void stopAudio(){
        if(mAudioManager == null){
            Log.w(TAG, "【VV】stopAudio|mAudioManager is null");
            return;
        }
        mAudioManager.stopAudio();
    }


}
