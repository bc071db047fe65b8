/*
 * Full-screen player that plays either a local video file or one fetched from a URL, with an
 * optional forward button. The base activity drives the order: initDataFromIntent reads the type,
 * source, download directory and forward data, initViews builds the layout, player and placeholder
 * wrapper, initListeners wires the forward button, and refreshToView chooses the play path. Local
 * paths play at once, while URLs go through VideoDownloadAsyncTask, whose callbacks move the
 * placeholder's progress bar and then play the saved file. Every failure path ends in
 * shitHintForException, which swaps in the placeholder with an error icon and text.
 */
package com.selsatec.android.shortvideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.StatusBarUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.framework.dto.DataFromServer;

import java.util.ArrayList;

/**
 * 短视频播放界面。
 * <p>
 * 
 * 支持本地视频路径和视频文件的URL播放。
 */
public class ShortVideoPlayerActivity extends DataLoadableActivity
{
    private static final String TAG = ShortVideoPlayerActivity.class.getSimpleName();
    
    /**
     * Only these two values select a play path in refreshToView; any other value matches no case,
     * so nothing plays and no hint is shown.
     */
    public interface VideoDataType
    {
        int FILE_PATH = 0;
        int URL = 2;
    }

    /**
     * 传递过来的要播放视频的类型（本地文件和网络视频文件）.
     * <p>
     * {@link ShortVideoPlayerActivity.VideoDataType}类中的值。
     */
    protected int mVideoDataType = 0;
    /**
     * 本次要播放的视频数据(不同的类型，数据含义不同)。<br>
     * <period>
     * 		{@link ShortVideoPlayerActivity.VideoDataType#FILE_PATH}：
     * 		本次要播放的视频文件的全路径。<br>
     * 		{@link ShortVideoPlayerActivity.VideoDataType#URL}：
     * 		指向视频的url，需先下载到本地再播放。
     * </period>
     */
    protected String mVideoDataSrc = null;
    /**
     * 用于存放下载的视频的本地目录全路径。
     */
    protected String mSavedDir = null;
    /**
     * 视频的本地实际存放路径。
     */
    protected String mVideoFileSavedPath = null;
    /**
     * 视频播放功能的辅助封装对象。
     */
    private VideoPlayWrapper videoPlayWrapper = null;
    /**
     * 当视频数据有效可播放时包住{@link VideoPlayWrapper}的布局。
     */
    protected ViewGroup layoutVideoView = null;
    /**
     * 承载视频底控制的布局。
     */
    protected ViewGroup layoutVideoControlView = null;
    /**
     * 当没有视频可播放时的视图封装对象。
     */
    protected NoVideoWrapper noVideoWrapper = null;

    /**
     * 转发按钮（仅在传入了转发目标时显示）。
     */
    protected View mBtnForward = null;
    /**
     * 要转发到的目标ID（朋友uid或群ID）。
     */
    private String forwardToId = null;
    /**
     * 要转的消息对象本身。
     */
    private Message forwardMesage = null;
    
    /**
     * Stopping the player here means that both the system back action and onBackClick release the
     * player before the activity closes.
     */
    @Override
    public void finish()
    {
        // 回收播放组件资源
        videoPlayWrapper.stop();
        super.finish();
    }

    @Override
    protected void initDataFromIntent()
    {
        // The list is read by position (0 type, 1 source, 2 save directory, 3 forward target, 4
        // message), so the casts hold only while IntentFactory builds it in that same order.
        ArrayList intentDatas = IntentFactory.parseShortVideoPlayerActivityIntent(getIntent());
        this.mVideoDataType = (Integer)intentDatas.get(0);
        this.mVideoDataSrc = (String)intentDatas.get(1);
        this.mSavedDir = (String)intentDatas.get(2);
        // 可为null（不可转发）
        this.forwardToId = (String)intentDatas.get(3);
        // 转发功能用的消息对象
        Object forwardMesageObj = intentDatas.get(4);
        // When no message was passed the field stays null, and the forward click then falls
        // through to the warning toast.
        if(forwardMesageObj != null)
            this.forwardMesage = (Message)forwardMesageObj;
    }
    
    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        // 设置布局并使用沉浸式状态栏
        setContentView(R.layout.common_short_video_player_activity);
        StatusBarUtils.immersiveStatusBar(this, findViewById(R.id.toolbar),0f);
        layoutVideoView = findViewById(R.id.common_short_video_player_ac_viewVideoLL);
        layoutVideoControlView = findViewById(R.id.common_short_video_player_ac_controlVideoLL);
        // 转发按钮初始化
        mBtnForward = findViewById(R.id.ivForward);
        // Visibility depends only on the target id; the click handler still checks the message
        // separately.
        mBtnForward.setVisibility(forwardToId != null ? View.VISIBLE : View.GONE);
        // The anonymous subclass runs the default completion handling first, then adds the error
        // hint only when playback ended with an exception.
        videoPlayWrapper = new VideoPlayWrapper(this)
        {
            @Override
            protected void playComplete(boolean playingHasException)
            {
                super.playComplete(playingHasException);
                if(playingHasException)
                {
                    shitHintForException("视频播放出错，请稍后再试！");
                }
            }
        };

        // 提示信息的初始化
        noVideoWrapper = new NoVideoWrapper(this);
        
        // 避免底部虚拟功能键遮挡控制栏
        XToolKits.avoidNavigationBars(this.layoutVideoControlView);
    }
    
    @Override
    protected void initListeners()
    {
        // Forwarding needs both the target id and the message; if either is missing, the toast
        // prints both values so the missing one can be seen.
        mBtnForward.setOnClickListener(v -> {
            if(forwardToId != null && forwardMesage != null)
            {
                AbstractChattingActivity.doForward(self(), forwardToId, forwardMesage);
            }
            else
            {
                WidgetUtils.showToastLong(self(), "视频转发失败，无效的参数（forwardToId="+forwardToId+", forwardMesage="+forwardMesage+"）！", WidgetUtils.ToastType.WARN);
            }
        });
    }

    @Override
    protected DataFromServer queryData(String... params)
    {
        // Returns null because nothing is loaded from the server here; a URL video is downloaded
        // from refreshToView instead.
        return null;
    }
    
    @Override
    protected void refreshToView(Object data)
    {
        if(this.mVideoDataSrc == null)
        {
            // 没传递参数，直接提示
            shitHintForException("参数错误，无法播放！");
            return;
        }

        try
        {
            // For FILE_PATH the source already is the playable path, so it is copied into
            // mVideoFileSavedPath. For URL the task saves the file under mSavedDir, and playback
            // starts later from onPostExecute_onSucess.
            switch(this.mVideoDataType)
            {
                case VideoDataType.FILE_PATH:
                    this.mVideoFileSavedPath = this.mVideoDataSrc;
                    // 直接播放原路径文件
                    playVideoFromFile();
                    break;
                case VideoDataType.URL:
                    // 先从网络下载视频文件，下载完成后再播放
                    VideoDownloadAsyncTask downloadLoadTask = new VideoDownloadAsyncTask(this, this.mVideoDataSrc, this.mSavedDir);
                    downloadLoadTask.execute();
                    break;
            }
        }
        catch (OutOfMemoryError error)
        {
        	Log.e(TAG, error.getMessage(), error);
            shitHintForException("内存不足，请重启程序后再试。");
        }
        
        catch (Exception e)
        {
        	Log.e(TAG, e.getMessage(), e);
        	// 给出错误提示
            shitHintForException("需要打开的视频数据不正确，请关闭后再试！");
        }
    }
    
    /**
     * 播放本地视频。
     */
    private void playVideoFromFile()
    {
        // The video layout is made visible explicitly because noVideoWrapper.setVisible(false)
        // only hides the placeholder and never restores this layout.
        layoutVideoView.setVisibility(View.VISIBLE);
        noVideoWrapper.setVisible(false);
        // 开始播放吧
        videoPlayWrapper.play(this.mVideoFileSavedPath);
    }
    
    /**
     * 这个方法被调用说明视频的播放出现了意外或未成功需要被告知，
     * 会显示错误图标和友好的文字提示。
     * 
     * @param hintText 要提示的文字
     */
    protected void shitHintForException(String hintText)
    {
        // The download progress bar is hidden, because an error hint replaces any loading state
        // that may still be on screen.
        noVideoWrapper.setVisible(true, false)
               .setIcon(R.drawable.common_short_video_player_error_icon)
               .setText(hintText);
    }
    
    /**
     * 执行返回事件。
     * 
     * @param v 被点击的视图
     */
    public void onBackClick(View v)
    {
        finish();
    }
    
    /*************************************************************** 以下是视频下载逻辑实现相关代码  START */
    /**
     * 视频下载（根据url下载）的异步任务实现。
     */
    private class VideoDownloadAsyncTask extends HttpFileDownloadHelper.DownloadAsyncRoot
    {
        public VideoDownloadAsyncTask(Context activity, String fileURL, String saveDir)
        {
            super(activity, fileURL, saveDir);
        }

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "【查看视频界面】马上开始从网络加载视频"+mVideoDataSrc+"。。。。");
            // Runs before the download starts and shows the placeholder with its progress bar, a
            // blank icon and loading text, so later progress updates have a visible bar to move.
            noVideoWrapper.setVisible(true, true)
               .setIcon(R.drawable.null_pic)
               .setText("视频加载中 ...");
        }

        @Override
        protected void onProgressUpdate(Integer... percent)
        {
            // Only the first reported value is used; it is applied as the bar's percentage.
            noVideoWrapper.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute_onSucess(String fileSavedPath)
        {
            Log.i(TAG, "【查看视频界面】从网络加载视频"+mVideoDataSrc+"成功完成！【OK】");
            try
            {
                // 收到下载成功的消息后就播放视频吧
                mVideoFileSavedPath = fileSavedPath;
                // The path was stored in the field first because playVideoFromFile plays
                // mVideoFileSavedPath rather than taking an argument.
                playVideoFromFile();
            }
            catch(Exception e)
            {
            	Log.e(TAG, "【查看视频界面】从网络加载视频时失败：videoDataSrc="+mVideoDataSrc+", mSavedDir="+mSavedDir+"：", e);
                shitHintForException("视频已失效或被移除，载入失败");
            }
        }
        @Override
        protected void onPostExecute_onException(Exception e)
        {
        	// The exception is only logged as a warning; the user sees the same hint as when
        	// playing the downloaded file fails.
        	Log.w(TAG, "【查看视频界面】从网络加载视频"+mVideoDataSrc+"发生了异常，原因："+e.getMessage(), e);
        	shitHintForException("视频已失效或被移除，载入失败");
        }

    }
    /*************************************************************** 以上是视频下载逻辑实现相关代码   END */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for this request code go, together with the returned data, to the
        // forward-completion handler; other codes reach only the base class.
        if (requestCode == 1012)
        {
            AbstractChattingActivity.onActivityResult_forwardTargetSelectedComplete(this, data, true);
        }
    }
}
