/*
 * Tracks which chat message's voice clip is playing and drives a VoicePlayer for it, redrawing the
 * chat list whenever that state changes. A subclass stores the playing message through the two
 * abstract accessors. playVoice reads the file name from that stored message, so it must be set
 * first. A clip found in the local voice directory plays at once; otherwise it is downloaded
 * there, with progress written into the message's DownloadStatus, and played on success.
 * Finishing, failing and stopping all end in clearPlayingStatus(true), which drops the stored
 * message and refreshes the list.
 */
package com.selsatec.chat.logic.chat_root.impl;

import android.app.Activity;
import android.util.Log;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.VoicePlayer;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.AbstractChattingListAdapter;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selsatec.chat.utils.VoicePlayerEx;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

public abstract class VoicePlayerWrapper
{
	private static String TAG = VoicePlayerWrapper.class.getSimpleName();
	
	private Activity context = null;
	private AbstractChattingListAdapter theChattingListAdater = null;
	private VoicePlayer voicePlayer = null;
	
	public VoicePlayerWrapper(Activity context, AbstractChattingListAdapter chattingListAdapter)
	{
		super();
		this.context = context;
		this.theChattingListAdater = chattingListAdapter;
		this.voicePlayer = new VoicePlayerEx(context, true);
		// When playback ends by itself, the playing marker is cleared and the list redrawn, so the
		// item no longer shows as playing.
		this.voicePlayer.setOnCompletionObserver(new Observer(){
			@Override
			public void update(Observable observable, Object data)
			{
				clearPlayingStatus(true);
			}});
	}
	
	public void release()
	{
		this.voicePlayer.release();
	}

	public boolean isEntityVoicePlaying(Message entity)
	{
		// Compares by reference, so an equal but distinct Message object does not count as
		// playing.
		return (getCurrentVoicePlayingCME() != null && getCurrentVoicePlayingCME() == entity);
	}

	public void clearPlayingStatus(boolean refreshList)
	{
		setPlayingStatus(null, refreshList);
	}
	
	/**
	 * Passing false skips the list refresh, for callers that refresh the list themselves right
	 * after.
	 */
	public void setPlayingStatus(Message entity, boolean refreshList)
	{
		setCurrentVoicePlayingCME(entity);
		if (refreshList)
		{
			this.theChattingListAdater.notifyDataSetChangedNotSelectLastLine();
		}
	}
	

	public boolean playVoice(final Message entity, boolean needDump)
	{
		boolean sucess = false;
		
		// With no stored message, nothing is played and false is returned. The file name always
		// comes from the stored message, while entity only receives the download status updates.
		if (getCurrentVoicePlayingCME() != null)
		{
			String voiceFileName = getCurrentVoicePlayingCME().getText();
			
			if(voiceFileName != null)
			{
				String voiceFilePath = SendVoiceHelper.getSendVoiceSavedDirHasSlash(context) + voiceFileName;//本地缓存路径
				File voiceFile = new File(voiceFilePath);
				if(voiceFile.exists())
				{
					try
					{
						this.voicePlayer.play(voiceFilePath);
						// True only in the local-file case. The download branch returns false at
						// once, even though playback may start later.
						sucess = true;
					}
					catch (Exception e1)
					{
						WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
					}
				}
				else
				{
					// 本地缓存中没有该语音文件：先下载，下载完成后再播放
					new HttpFileDownloadHelper.DownloadAsyncRoot(context, SendVoiceHelper.getVoiceDownloadURL(context, voiceFileName, needDump),
							SendVoiceHelper.getSendVoiceSavedDir(context))
					{
						@Override
						protected void onPreExecute()
						{
							entity.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESSING);
							theChattingListAdater.notifyDataSetChangedNotSelectLastLine();
						}

						@Override
						protected void onProgressUpdate(Integer... values)
						{
							entity.getDownloadStatus().setProgress(values[0]);
							theChattingListAdater.notifyDataSetChangedNotSelectLastLine();
						}

						@Override
						protected void onPostExecute_onSucess(String fileSavedPath)
						{
							try
							{
								// 本地播放音频文件（本地缓存音频文件路径）
								voicePlayer.play(fileSavedPath);
								// Passes false to skip a refresh here, because the download status
								// is set next and followed by a single refresh.
								setPlayingStatus(entity, false);
								entity.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESS_OK);
								theChattingListAdater.notifyDataSetChangedNotSelectLastLine();
							}
							catch (Exception e)
							{
								WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);
								entity.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESS_OK);
								
								clearPlayingStatus(true);
							}
						}

						@Override
						protected void onPostExecute_onException(Exception e)
						{
							WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);
							entity.getDownloadStatus().setStatus(Message.DownloadStatus.PROCESS_FAILD);
							
							// A failed download clears the marker so the item does not stay shown
							// as playing.
							clearPlayingStatus(true);
						}
					}.execute();
				}
			}
		}
		
		return sucess;
	}
	
	/**
	 * 停止语音播放.
	 */
	public void stopVoice()
	{
		// Clearing comes before stop so the list is refreshed even if stop throws; such errors are
		// only logged.
		clearPlayingStatus(true);

		try
		{
			this.voicePlayer.stop();
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	protected abstract Message getCurrentVoicePlayingCME();
	
	protected abstract void setCurrentVoicePlayingCME(Message entity);
}
