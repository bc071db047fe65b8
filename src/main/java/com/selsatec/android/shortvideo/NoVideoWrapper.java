/*
 * Wraps the placeholder panel that the player screen shows instead of the video: an icon, a hint
 * text and a download progress bar, all looked up in the activity's content view. The constructor
 * binds every view at once, so it can only be created after the activity has set its layout. Each
 * setter returns the wrapper itself, so callers chain visibility, icon, text and progress changes
 * in one expression. Showing the panel also hides the activity's video layout, but hiding the
 * panel leaves that layout as it is.
 */
package com.selsatec.android.shortvideo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.chat.R;

class NoVideoWrapper
{
	/**
	 *  当前界面的父容器activity对象。
	 */
	private ShortVideoPlayerActivity parentActivity = null;
	/**
	 * 当无视频可播放时显示的布局，用于提示用户没有视频可播放。
	 */
	private ViewGroup layoutOfNoVideo = null;
	/**
	 * 无视频状态时显示的提示图标。
	 */
	private ImageView viewIcon = null;
	/**
	 * 通过网络访问下载视频文件进度条。
	 */
	private ProgressBar progressForDownload = null;
	/**
	 * 用于界面上显示友好文字提示的视图TextView.
	 */
	private TextView viewHint = null;
	
	/**
	 * Depends on the activity having called setContentView already; the lookups in initViews read
	 * views from that layout.
	 */
	public NoVideoWrapper(ShortVideoPlayerActivity parentActivity)
	{
		this.parentActivity = parentActivity;
		initViews();
	}
	
	/**
	 * 初始化界面视图对象。
	 */
	private void initViews()
	{
		layoutOfNoVideo = parentActivity.findViewById(R.id.common_short_video_player_ac_noVideoLL);
		viewIcon = parentActivity.findViewById(R.id.common_short_video_player_ac_viewHintIco);
		progressForDownload = parentActivity.findViewById(R.id.common_short_video_player_ac_progressBar);
		viewHint = parentActivity.findViewById(R.id.common_short_video_player_ac_viewHintText);
	}
	
	/**
	 * 设置视图对象们是否可见。
	 * 
	 * @param visible true表示可见，否则不可见
	 */
	public NoVideoWrapper setVisible(boolean visible)
	{
		// Showing the placeholder hides the video layout so the two never appear together. Hiding
		// it does not restore the video layout; playVideoFromFile sets that layout visible itself
		// before calling here.
		if(visible)
		{
			parentActivity.layoutVideoView.setVisibility(View.GONE);
			layoutOfNoVideo.setVisibility(View.VISIBLE);
		}
		else
		{
			layoutOfNoVideo.setVisibility(View.GONE);
		}
		return this;
	}
	
	/**
	 * 设置视图对象们是否可见。
	 * 
	 * @param visible true表示可见，否则不可见
	 * @param showDownloadProgressBar true表示显示下载进度条，否则不显示
	 */
	public NoVideoWrapper setVisible(boolean visible, boolean showDownloadProgressBar)
	{
		// Panel visibility is applied first, then the progress bar is shown or removed according
		// to the second flag alone, whatever the first one was.
		setVisible(visible);
		if(showDownloadProgressBar)
			progressForDownload.setVisibility(View.VISIBLE);
		else
			progressForDownload.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * 设置下载进度条进度。
	 * 
	 * @param progressOf100 下载进度[0, 100]
	 */
	public NoVideoWrapper setProgress(int progressOf100)
	{
		// The value goes straight to the ProgressBar, so it matches the documented 0 to 100 range
		// only while the bar keeps a maximum of 100.
		this.progressForDownload.setProgress(progressOf100);
		return this;
	}
	
	/**
	 * 设置提示的文字。
	 * 
	 * @param text 要显示的提示文字
	 */
	public NoVideoWrapper setText(String text)
	{
		this.viewHint.setText(text);
		return this;
	}
	
	/**
	 * 设置提示的icon。
	 * 
	 * @param drawableID 图标的资源ID
	 */
	public NoVideoWrapper setIcon(int drawableID)
	{
		this.viewIcon.setImageResource(drawableID);
		return this;
	}
}
