/*
 * Records one voice message in the recording popup (chatting_list_view_voice_recording_popup):
 * start() begins recording AMR audio from the microphone into a temporary file of the voice
 * folder and shows the elapsed time; stop(true) ends it and sends it (SendVoiceProcessor checks,
 * renames and stores it) and closes the popup, stop(false) throws it away. Recording stops and
 * sends by itself at SendVoiceHelper.MAX_DURATION_FOR_SEND. Leftover temporary recordings older
 * than SendVoiceHelper.MAX_TIME_FOR_OLD_VOICE_FILE are deleted on each start.
 * Subclasses say where the popup's views are (findViewById) and how to close it (closeUI).
 */
package com.selsatec.chat.logic.chat_root.sendvoice;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.utils.PromtHelper;

import java.io.File;
import java.util.Locale;

public abstract class SendVoiceWrapper
{
	private final static String TAG = SendVoiceWrapper.class.getSimpleName();
	private final static long TICK_MS = 200;

	private final Activity parentActivity;
	private final String toId;
	private final int usedFor;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MediaRecorder recorder;
	private String tempVoicePath;
	private long startTime;
	private boolean recording = false;

	private TextView timeView;
	private ProgressBar elapsedBar;

	private final Runnable ticker = new Runnable()
	{
		@Override
		public void run()
		{
			if(!recording)
				return;
			long elapsed = System.currentTimeMillis() - startTime;
			showElapsed(elapsed);
			if(elapsed >= SendVoiceHelper.MAX_DURATION_FOR_SEND)
				stop(true);
			else
				handler.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * @param toId uid or gid the voice message goes to
	 * @param usedFor chat type (0 friend, 1 stranger, 2 group)
	 */
	public SendVoiceWrapper(Activity parentActivity, String toId, int usedFor)
	{
		this.parentActivity = parentActivity;
		this.toId = toId;
		this.usedFor = usedFor;
	}

	/** Finds a view of the recording popup. */
	protected abstract View findViewById(int id);

	/** Closes the recording popup. */
	public abstract void closeUI();

	/** Starts recording (no-op while recording). */
	public void start()
	{
		if(recording)
			return;
		bindViews();

		String dir = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity);
		if(dir == null || !(new File(dir).isDirectory() || new File(dir).mkdirs()))
		{
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.WARN);
			closeUI();
			return;
		}
		deleteOldTempRecordings(new File(dir));

		tempVoicePath = dir + SendVoiceHelper.constructTempVoiceFileName(SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX + System.currentTimeMillis());
		PromtHelper.voiceRecordingPromt(parentActivity);
		try
		{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(tempVoicePath);
			recorder.prepare();
			recorder.start();
		}
		catch (Exception e)
		{
			Log.w(TAG, "【SendVoice】recording could not start", e);
			releaseRecorder();
			new File(tempVoicePath).delete();
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendvoice_voice_send_faild), WidgetUtils.ToastType.WARN);
			closeUI();
			return;
		}

		recording = true;
		startTime = System.currentTimeMillis();
		showElapsed(0);
		handler.postDelayed(ticker, TICK_MS);
	}

	/**
	 * Ends the recording (no-op when not recording).
	 *
	 * @param send true to send it and close the popup, false to discard it
	 */
	public void stop(boolean send)
	{
		if(!recording)
			return;
		recording = false;
		handler.removeCallbacks(ticker);
		long duration = System.currentTimeMillis() - startTime;

		boolean fileComplete = true;
		try
		{
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			// Thrown when nothing was recorded yet (stopped right after starting).
			Log.w(TAG, "【SendVoice】recording stopped without data", e);
			fileComplete = false;
		}
		releaseRecorder();

		if(send && fileComplete)
		{
			new SendVoiceProcessor(parentActivity, usedFor, toId, tempVoicePath, duration).doSend();
			closeUI();
		}
		else
		{
			new File(tempVoicePath).delete();
			if(send)
				closeUI();
		}
	}

	private void bindViews()
	{
		if(timeView != null)
			return;
		timeView = (TextView) findViewById(R.id.chatting_list_view_voice_recording_popup_timeView);
		elapsedBar = (ProgressBar) findViewById(R.id.chatting_list_view_voice_recording_popup_elapsedBar);
		elapsedBar.setMax((int) (SendVoiceHelper.MAX_DURATION_FOR_SEND / 1000));
		findViewById(R.id.chatting_list_view_voice_recording_popup_sendBtn).setOnClickListener(v -> stop(true));
		findViewById(R.id.chatting_list_view_voice_recording_popup_cancelBtn).setOnClickListener(v -> closeUI());
	}

	private void showElapsed(long elapsedMs)
	{
		long s = elapsedMs / 1000, max = SendVoiceHelper.MAX_DURATION_FOR_SEND / 1000;
		timeView.setText(String.format(Locale.US, "%d:%02d / %d:%02d", s / 60, s % 60, max / 60, max % 60));
		elapsedBar.setProgress((int) s);
	}

	private void releaseRecorder()
	{
		if(recorder != null)
		{
			recorder.release();
			recorder = null;
		}
	}

	/** Removes temporary recordings left behind (e.g. by a crash) once they are old. */
	private static void deleteOldTempRecordings(File dir)
	{
		File[] old = dir.listFiles(f -> f.getName().startsWith(SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX)
				&& System.currentTimeMillis() - f.lastModified() > SendVoiceHelper.MAX_TIME_FOR_OLD_VOICE_FILE);
		if(old != null)
			for(File f : old)
				f.delete();
	}
}
