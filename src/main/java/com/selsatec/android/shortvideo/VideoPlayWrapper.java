/*
 * Plays a local video file inside views the host Activity already has in its layout: a
 * SurfaceView, a progress bar, current-time and duration labels, and a continue-play icon. The
 * constructor finds those views and creates a MediaPlayer. After that, taps on the surface or the
 * icon move a three-state status (NONE, PLAYING, PAUSED) through play, pause and resume. play
 * resets and prepares the player asynchronously. Its prepared, completion and error callbacks
 * start playback, end it through playComplete, and drive a Handler-posted runnable that refreshes
 * the progress bar. When the surface is destroyed, stop runs, which releases the player and sets
 * it to null.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.chat.R;

import java.io.File;

/**
 * 短视频播放器：使用宿主Activity布局中的SurfaceView、进度条等控件播放本地视频文件。
 */
public class VideoPlayWrapper
{
	private static final String TAG = VideoPlayWrapper.class.getSimpleName();
	/** 本类所在activity上下文 */
	private Activity parentActivity = null;
	/**
	 * Remembered by play so that a later tap in NONE, or resume from a non-paused state, restarts
	 * the same file. It is null until play is first called, so before then a tap in NONE only
	 * logs.
	 */
	private String videoFilePath = null;
	private SurfaceView sv;
	private MediaPlayer mediaPlayer;
	private ProgressBar progressBar;
	private ImageView viewContinuePlayIcon;
	private TextView viewCurrentPlayedTime;
	private TextView viewVideoDuration;
	private Handler progressRefreshHandler = null;
	private Runnable progressRefreshRunnable = null;
	private boolean progressRefreshExcuting = false;
	
	/**
     * 播放状态
     */
    enum PlayStatus 
    {
        NONE, PLAYING, PAUSED
    }
    /**
     * The click listener and regreshUI read only this field, never the MediaPlayer's own state, so
     * every transition has to update it explicitly.
     */
    private PlayStatus playStatus = PlayStatus.NONE;
    
	/**
	 * The Activity's content view must already be set, because initViews looks up its views by id.
	 * A missing view makes findViewById return null, which then fails at addCallback or
	 * setOnClickListener.
	 */
	public VideoPlayWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
		
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		mediaPlayer = new MediaPlayer();
		progressBar = (ProgressBar) parentActivity.findViewById(R.id.common_short_video_player_ac_progressView);
		sv = (SurfaceView) parentActivity.findViewById(R.id.common_short_video_player_ac_videoView);
		viewCurrentPlayedTime = (TextView)parentActivity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
		viewVideoDuration = (TextView)parentActivity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
		viewContinuePlayIcon = (ImageView)parentActivity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
		// Registering this callback is what lets surfaceDestroyed call stop when the surface goes
		// away.
		sv.getHolder().addCallback(callback);
		sv.getHolder().setKeepScreenOn(true);

		// 每次当视频媒体尺寸改变后，重新计算并重设它的宽高
		mediaPlayer.setOnVideoSizeChangedListener(createOnVideoSizeChangedListener());

		//------------------------------------------
		// 初始化刷新progressBar专用handler
		progressRefreshHandler = new Handler();
		// The no-argument Handler above is bound to the constructing thread's Looper, so this
		// runnable updates the views on that thread. Position is in milliseconds: the label shows
		// whole seconds and the bar shows raw milliseconds, matching setMax(getDuration()). For
		// example, 12345 ms shows 12 s on the label and 12345 on the bar. Once the player is null
		// or not playing, the runnable does not repost, so the loop ends by itself.
		progressRefreshRunnable = () ->
		{
			if(mediaPlayer != null && mediaPlayer.isPlaying())
			{
				int current = mediaPlayer.getCurrentPosition();
				viewCurrentPlayedTime.setText(ToolKits.durationFormatToString(current / 1000));
				progressBar.setProgress(current);
				// 每隔500ms中更新一次slider控件
				if(!progressRefreshExcuting)
				{
					progressRefreshExcuting = false;
					progressRefreshHandler.postDelayed(progressRefreshRunnable, 500);
				}

			}
		};
	}
	
	private void initListeners()
	{
		// One listener is shared by the surface and the icon, so tapping either one toggles
		// playback according to playStatus.
		View.OnClickListener lis = (v)->
		{
			Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus="+playStatus);
			switch (playStatus)
			{
				// 如果当前是"未开始"状态
				case NONE:
					// NONE holds both before the first play and after completion, error or stop,
					// so a tap here restarts the file from the beginning.
					if(videoFilePath != null)
						play(videoFilePath);
					else
						Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
					break;
				// 如果当前是"暂停"状态
				case PAUSED:
					resume();					
					break;
				// 如果当前是"正在播放"状态
				case PLAYING:
					pause();
					break;
			}
		};
		
		sv.setOnClickListener(lis);
		viewContinuePlayIcon.setOnClickListener(lis);
	}
	
	// -----------------------------------------------------------------------------------
	private MediaPlayer.OnVideoSizeChangedListener createOnVideoSizeChangedListener()
	{
		MediaPlayer.OnVideoSizeChangedListener lis = new MediaPlayer.OnVideoSizeChangedListener()
				{
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
					{
						changeVideoSize();
					}
	
					/**
					 * 改变surfaceView的显示大小
					 */
					public void changeVideoSize()
					{
						try
						{
							// 根据视频尺寸和控件尺寸，计算videoView的显示大小
							int videoWidth = mediaPlayer.getVideoWidth();
							int videoHeight = mediaPlayer.getVideoHeight();
							int surfaceWidth = sv.getWidth();
							int surfaceHeight = sv.getHeight();

							float max;

							// 获取设备方向
							int orientation = parentActivity.getResources().getConfiguration().orientation;
							// max is the larger ratio of video size to surface size, and dividing
							// both video sides by it fits the video inside the surface while
							// keeping its aspect ratio. In portrait, a 1280x720 video on a
							// 1080x1920 surface gives ratios 1.185 and 0.375, so max is 1.185 and
							// the result is 1080x608. Landscape uses the same ratios, since the
							// surface size already reflects the orientation.
							if (orientation == Configuration.ORIENTATION_PORTRAIT)
							{
								// 竖屏
								max = Math.max((float) videoWidth / (float) surfaceWidth, (float) videoHeight
										/ (float) surfaceHeight);
							} else
							{
								// 横屏
								max = Math.max(((float) videoWidth / (float) surfaceWidth),
										(float) videoHeight / (float) surfaceHeight);
							}
							// 视频播放时自动计算视频显示大小
							videoWidth = (int) Math.ceil((float) videoWidth / max);
							videoHeight = (int) Math.ceil((float) videoHeight / max);

							Log.d(TAG, "【播放短视频时自动计算视频显示大小】 [videoWidth="+videoWidth+", videoHeight="+videoHeight+"]"
									+", [surfaceWidth="+surfaceWidth+", surfaceHeight="+surfaceHeight+"]"
									+", max="+max+", 计算结果=> [videoWidth="+videoWidth+", videoHeight="+videoHeight+"]");

							// 设置surfaceView的布局参数
							ViewGroup.LayoutParams lp = sv.getLayoutParams();
							// The computed size replaces the SurfaceView's layout size, and
							// setLayoutParams requests a new layout pass.
							lp.width = videoWidth;
							lp.height = videoHeight;
							sv.setLayoutParams(lp);
						}
						catch (Exception e)
						{
							Log.w(TAG, "【播放短视频时自动计算视频显示大小】发生了异常："+e.getMessage(), e);
						}
					}
				};
		return lis;
	}
	
	// -----------------------------------------------------------------------------------
	
	/**
	 * 根据当前播放状态重绘视频播放中的UI：未播放或暂停时显示继续播放图标，
	 * 正在播放时隐藏该图标。
	 */
	private void regreshUI()
	{
		// NONE and PAUSED both show the icon, so there is always something visible to tap to start
		// playback.
		switch (playStatus)
		{
			// 如果当前是"未开始/停止播放"状态
			case NONE:
			case PAUSED:
				viewContinuePlayIcon.setVisibility(View.VISIBLE);
				break;
			// 如果当前是"正在播放"状态
			case PLAYING:
				viewContinuePlayIcon.setVisibility(View.GONE);
				break;
		}
	}

	// --------------------------------------------------
	// 以下为监听Surface生命周期回调
	// --------------------------------------------------
	private SurfaceHolder.Callback callback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
			// 当Surface被销毁时，就中止视频播放
			stop();
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被创建【1】.");
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
		}
	};
	
	/**
     * 完全停止播放并释放播放器
     */
	public void stop()
    {
		// The refresh loop is stopped first so that no queued refresh touches the player while it
		// is being released.
		stop_progressRefresh();
		
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }

		if(mediaPlayer != null)
		{
			// 释放后供gc回收
			mediaPlayer.release();
			// Nulling the field after release is how play and the refresh runnable detect a
			// released player. play then creates a fresh one.
			mediaPlayer = null;
		}

		playStatus = PlayStatus.NONE;
        regreshUI();
    }
	
    /**
     * 暂停播放
     */
    public void pause()
    {
        // This only acts while the player is actually playing. In any other case, neither the
        // player nor playStatus changes.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            playStatus = PlayStatus.PAUSED;
			stop_progressRefresh();

            regreshUI();

    		Log.d(TAG, "【视频播放器】播放已被暂停。");
        }
    }
    
    /**
     * 恢复播放（非暂停状态时则重新开始播放）
     */
    public void resume()
    {
    	// From PAUSED, playback continues from the current position. Any other status restarts the
    	// stored file from the beginning through play.
    	if(playStatus == PlayStatus.PAUSED)
    	{
    		mediaPlayer.start();
    		playStatus = PlayStatus.PLAYING;
    		start_progressRefresh();

    		Log.d(TAG, "【视频播放器】播放已被恢复。。");
    	}
    	else
    	{
    		play(videoFilePath);
    		Log.d(TAG, "【视频播放器】播放已重新开始。。。");
    	}

		regreshUI();
    }
    
    /**
     * 从头开始播放指定的视频文件
     *
     * @param videoFilePath 要播放的视频文件所存放的全路径
     */
    public void play(String videoFilePath)
    {
        // The path is stored before the existence check, so a missing file still becomes the one
        // that later taps retry.
        this.videoFilePath = videoFilePath;

        try
        {
			final File file = new File(this.videoFilePath);
			if(!file.exists())
			{
			    Log.w(TAG, "【视频播放器】视频文件"+this.videoFilePath+"不存在!");
			    throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file="+file.getAbsolutePath()+")");
			}
			
			if(mediaPlayer == null)
			{
			    Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实例化好了吗？");
			    mediaPlayer = new MediaPlayer();
			    mediaPlayer.setOnVideoSizeChangedListener(createOnVideoSizeChangedListener());
			}
			else
			{
				
					// reset returns a reused player to the idle state, which MediaPlayer requires
					// before setDataSource can be called again.
					mediaPlayer.reset();
				
			}
			progressBar.setProgress(0);

			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(file.getAbsolutePath());

			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\""+file.getAbsolutePath()+"\"");
			mediaPlayer.prepareAsync();// 以异步方式后台装载mediaPlayer
			// 文件装载/准备完成，立即播放
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
			    @Override
			    public void onPrepared(MediaPlayer mp)
			    {
					try
					{
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""
								+file.getAbsolutePath()+"\" 完成.");

						// 设置好显示容器为surfaceView
						mediaPlayer.setDisplay(sv.getHolder());

						// The start position is fixed at 0, so seekTo after start always plays
						// from the beginning.
						int playFromWhere = 0;
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""
								+file.getAbsolutePath()+"\" 马上开始播放(起始位置"+playFromWhere+"ms)...");
						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						regreshUI();
						
						// 移动到指定位置开始播放（单位为毫秒）
						mediaPlayer.seekTo(playFromWhere);
						// The bar's maximum is in milliseconds, the same unit the refresh runnable
						// uses for progress.
						progressBar.setMax(mediaPlayer.getDuration());

						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()="+mediaPlayer.getDuration());
						// A non-positive duration is treated as an error. playComplete(true) ends
						// playback before the duration label is set or the refresh starts, leaving
						// the status at NONE with the icon shown.
						if(mediaPlayer.getDuration() <= 0)
						{
							Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()="+mediaPlayer.getDuration()+"！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
							playComplete(true);
							return;
						}
						
						viewVideoDuration.setText(ToolKits.durationFormatToString(mediaPlayer.getDuration() / 1000));
						start_progressRefresh();// 开始刷新播放进度
					}
					catch (Exception e)
					{
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						playComplete(true);
					}
			    }
			});
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
			    @Override
			    public void onCompletion(MediaPlayer mp)
			    {
					try
					{
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\""
								+file.getAbsolutePath()+"\" 播放完毕.");

						// On normal completion the player is stopped and playComplete(false) fills
						// the bar to its maximum.
						if(mediaPlayer != null)
							mediaPlayer.stop();

						playComplete(false);
					}
					catch (Exception e)
					{
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						playComplete(true);
					}
			    }
			});
			
			// 设置播放过程中，装载视频文件出错了
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
			    @Override
			    public boolean onError(MediaPlayer mp, int what, int extra)
			    {
			    	Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what="+what+",extra="+extra);
			    	playComplete(true);
			    	// Returning false tells MediaPlayer the error was not handled, which leads it
			    	// to also invoke the completion listener registered above.
			    	return false;
			    }
			});
        }
        catch (Exception e)
        {
        	Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，"+e.getMessage(), e);
			// Any failure before preparation, such as a missing file or a setDataSource error,
			// ends here with the status at NONE and the icon visible.
			playComplete(true);
        }
    }

    /**
     * 视频播放完毕后调用此方法恢复播放器状态.
	 * @param withError 是否有错误
     */
    protected void playComplete(boolean withError)
    {
		Log.d(TAG, "播放完成，到这里来了吗？？？withError="+withError);
		// Resetting to NONE makes the next tap call play again. Only on a normal end is the bar
		// set to its maximum, e.g. 8000 of 8000 ms.
		playStatus = PlayStatus.NONE;
		stop_progressRefresh();

		regreshUI();

		if (!withError)
			progressBar.setProgress(progressBar.getMax());
    }

	public void stop_progressRefresh()
	{
		// 停止前，先阻止重复提交
		progressRefreshHandler.removeCallbacks(progressRefreshRunnable);
		progressRefreshExcuting = false;
	}

	public void start_progressRefresh()
	{
		// 先要保证上次未完成的任务提交了也不让其生效
		stop_progressRefresh();

		// 再重新启动新的刷新任务
		progressRefreshHandler.postDelayed(progressRefreshRunnable, 0);
	}

}
