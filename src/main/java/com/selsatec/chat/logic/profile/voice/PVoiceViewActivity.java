/*
 * A user's profile voice intros: a list loaded from the server (REST 1008-10-9, res_type 1), each
 * row with its length and date; tapping a row plays it from the server (tapping again stops). For
 * the local user's own intros (canMgr) a record button records one from the microphone (AMR, at
 * most 60 s; tap again to stop), which is renamed "<ms>_<md5>.amr" and uploaded as a profile voice;
 * a long press deletes one. On leaving, the screen hands the current count back under
 * "__current_count_".
 */
package com.selsatec.chat.logic.profile.voice;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceProcessor;
import com.selsatec.chat.logic.more.AboutActivity;
import com.selsatec.chat.logic.profile.ProfileHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.framework.dto.DataFromServer;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists a user's profile voice intros and, when the intent marks them manageable, records, uploads
 * and deletes them. The list comes from queryData with resource type 1, and refreshToView parses
 * it into pvoiceRows. Rows play one at a time through a single MediaPlayer, with playingPosition
 * marking the row drawn as playing. Recording uses one MediaRecorder; a non-null recorder means a
 * recording is running. Stopping passes the file through SendVoiceProcessor.beforeSend and
 * SendVoiceHelper.processVoiceUpload, and a successful upload or delete calls loadData again.
 * onPause drops playback and any unfinished recording, and finish reports the row count.
 */
public class PVoiceViewActivity extends DataLoadableActivity
{
	private final static String TAG = PVoiceViewActivity.class.getSimpleName();

	/** 语音介绍在服务端的资源类型 */
	private static final int RES_TYPE_PVOICE = 1;

	/**
	 * Owner of the voice intros, sent with the list query.
	 */
	private String pvoiceOfUid = null;
	/**
	 * Shows the record button and enables long-press delete on rows.
	 */
	private boolean canMgr = false;

	private View viewEmpty = null;
	private Button btnRecord = null;
	private PVoicesAdapter listAdapter = null;
	/**
	 * Each entry is one parsed server row read through the ProfileHelper.ROW_* indexes. The
	 * adapter also reads the duration from the row's file name.
	 */
	private final ArrayList<String[]> pvoiceRows = new ArrayList<>();
	/** 列表是否已成功加载过（加载过才回报数量） */
	private boolean loaded = false;

	/** 正在播放的行（-1表示没有在播放） */
	private int playingPosition = -1;
	/**
	 * The only player; stopPlaying releases it and sets it back to null.
	 */
	private MediaPlayer player = null;

	/**
	 * Non-null exactly while recording; the record button checks it to choose between start and
	 * stop.
	 */
	private MediaRecorder recorder = null;
	/**
	 * Path of the current or last recording; onPause deletes it when a recording is abandoned.
	 */
	private String recordingPath = null;
	/**
	 * Start time in ms, taken after start() succeeds and used to measure the recorded length at
	 * stop.
	 */
	private long recordStartTime = 0;

	@Override
	protected void initDataFromIntent()
	{
		// Positional list: index 0 is the owner uid and index 1 the Boolean manage flag.
		ArrayList datas = IntentFactory.parsePVoiceViewActivityIntent(getIntent());
		pvoiceOfUid = (String) datas.get(0);
		canMgr = (Boolean) datas.get(1);
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.profile_pvoices_view_titleBar;
		setContentView(R.layout.profile_pvoices_view);
		AboutActivity.setTitleBarColorToContentGrayBg(this, getCustomeTitleBar());
		setTitle(R.string.profile_pvoices_title);

		viewEmpty = findViewById(R.id.profile_pvoices_view_emptyView);
		RecyclerView listView = findViewById(R.id.profile_pvoices_view_listView);
		listView.setLayoutManager(new LinearLayoutManager(this));
		listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		listAdapter = new PVoicesAdapter();
		listView.setAdapter(listAdapter);

		btnRecord = findViewById(R.id.profile_pvoices_view_recordBtn);
		btnRecord.setVisibility(canMgr ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void initListeners()
	{
		btnRecord.setOnClickListener(v -> {
			// Starting needs the RECORD_AUDIO permission, so startRecording runs from the grant
			// callback. A second tap while recording stops and uploads.
			if (recorder == null)
				PermissionManager.requestPermission_RECORD_AUDIO(this, (o, arg) -> startRecording(), null);
			else
				stopRecordingAndUpload();
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// The photo album uses the same query with resource type 0.
		return HttpRestHelper.queryPhotosOrVoicesListFromServer(pvoiceOfUid, RES_TYPE_PVOICE);
	}

	@Override
	protected void noSucessOnPostExecuteImpl(Object result)
	{
		// 加载失败时留在本界面（列表为空）
	}

	@Override
	protected void refreshToView(Object jsonOfResult)
	{
		// Playback is stopped before the rows change, so playingPosition never points into the new
		// list.
		stopPlaying();
		pvoiceRows.clear();
		if (jsonOfResult instanceof String)
		{
			loaded = true;
			for (String[] row : ProfileHelper.parseProfileBinaryRows(jsonOfResult))
				pvoiceRows.add(row);
		}
		listAdapter.notifyDataSetChanged();
		viewEmpty.setVisibility(pvoiceRows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/*****************************************************************/
	/*                          播放                                  */
	/*****************************************************************/

	private void togglePlay(int position)
	{
		// Compared before stopPlaying resets playingPosition to -1. Example: if row 2 is playing,
		// tapping row 2 only stops it. Tapping row 4 stops row 2 and starts row 4.
		boolean wasPlaying = position == playingPosition;
		stopPlaying();
		if (wasPlaying)
			return;

		String url = UploadPVoiceHelper.getPVoiceDownloadURL(this, pvoiceRows.get(position)[ProfileHelper.ROW_FILE_NAME]);
		try
		{
			player = new MediaPlayer();
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
			player.setDataSource(url);
			// Playback starts only once asynchronous preparation of the network source finishes,
			// so the UI thread is never blocked.
			player.setOnPreparedListener(MediaPlayer::start);
			player.setOnCompletionListener(mp -> stopPlaying());
			// Returning true marks the error handled, so MediaPlayer does not also call the
			// completion listener.
			player.setOnErrorListener((mp, what, extra) -> {
				stopPlaying();
				ToolKits.showCommonTosat(this, false, R.string.profile_pvoice_play_failure, Toast.LENGTH_SHORT);
				return true;
			});
			player.prepareAsync();
			// Set right after prepareAsync, so the row shows as playing while the audio is still
			// buffering.
			playingPosition = position;
			listAdapter.notifyItemChanged(position);
		}
		catch (Exception e)
		{
			Log.w(TAG, "播放语音介绍出错了：" + url, e);
			// Releases a half-built player and clears any playing mark.
			stopPlaying();
			ToolKits.showCommonTosat(this, false, R.string.profile_pvoice_play_failure, Toast.LENGTH_SHORT);
		}
	}

	private void stopPlaying()
	{
		if (player != null)
		{
			try
			{
				player.release();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			player = null;
		}
		if (playingPosition >= 0)
		{
			// The old index is kept so its row can be redrawn as not playing after the reset.
			int old = playingPosition;
			playingPosition = -1;
			listAdapter.notifyItemChanged(old);
		}
	}

	/*****************************************************************/
	/*                          录音与上传                             */
	/*****************************************************************/

	private void startRecording()
	{
		stopPlaying();
		String dir = UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(this);
		// Null when no voice directory is available; nothing is recorded then.
		if (dir == null)
		{
			ToolKits.showCommonTosat(this, false, R.string.profile_pvoice_record_failure, Toast.LENGTH_SHORT);
			return;
		}
		// A temp name made from SendVoiceHelper's prefix and the current ms; beforeSend later
		// renames the file.
		recordingPath = dir + SendVoiceHelper.constructTempVoiceFileName(SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX + System.currentTimeMillis());
		try
		{
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordingPath);
			// setMaxDuration takes milliseconds as an int, so the shared send limit is narrowed
			// here.
			recorder.setMaxDuration((int) SendVoiceHelper.MAX_DURATION_FOR_SEND);
			// 达到最长时长时自动结束并上传
			recorder.setOnInfoListener((mr, what, extra) -> {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					stopRecordingAndUpload();
			});
			recorder.prepare();
			recorder.start();
			// Taken only after start() succeeds, so a failed start never leaves a timestamp
			// behind.
			recordStartTime = System.currentTimeMillis();
			btnRecord.setText(R.string.profile_pvoice_record_stop);
		}
		catch (Exception e)
		{
			Log.w(TAG, "开始录音出错了", e);
			// Clears the half-built recorder and resets the button so the next tap tries to start
			// again.
			releaseRecorder();
			ToolKits.showCommonTosat(this, false, R.string.profile_pvoice_record_failure, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * @return 录音是否正常结束
	 */
	private boolean releaseRecorder()
	{
		// True only if stop() returned normally; MediaRecorder.stop throws when no valid audio was
		// captured, for example right after start.
		boolean stopped = false;
		if (recorder != null)
		{
			try
			{
				recorder.stop();
				stopped = true;
			}
			catch (Exception e)
			{
				Log.w(TAG, "结束录音出错了", e);
			}
			// Released even when stop failed, so the microphone is freed either way.
			recorder.release();
			recorder = null;
		}
		// The button text is reset even when there was no recorder.
		btnRecord.setText(R.string.profile_pvoice_record_start);
		return stopped;
	}

	private void stopRecordingAndUpload()
	{
		// Measured before the recorder is released. Example: a start at 10,000 ms and a stop at
		// 13,500 ms give 3,500 ms, which beforeSend checks against MIN_DURATION_FOR_SEND.
		long duration = System.currentTimeMillis() - recordStartTime;
		if (!releaseRecorder())
		{
			// A recording that did not stop cleanly is neither checked nor uploaded.
			ToolKits.showCommonTosat(this, false, R.string.profile_pvoice_record_failure, Toast.LENGTH_SHORT);
			return;
		}

		// 检查时长、按"时长_md5.amr"重命名（仍在个人语音目录中），再作为个人语音上传
		String[] processedFileName = new String[1];
		if (SendVoiceProcessor.beforeSend(this, recordingPath, duration, SendVoiceHelper.MIN_DURATION_FOR_SEND
				, (o, fileName) -> processedFileName[0] = (String) fileName))
		{
			SendVoiceHelper.processVoiceUpload(this, processedFileName[0], new Message.SendStatusSecondaryResult()
			{
				@Override
				public void processing()
				{
				}

				@Override
				public void processOk()
				{
					ToolKits.showCommonTosat(PVoiceViewActivity.this, true, R.string.profile_pvoice_upload_success, Toast.LENGTH_SHORT);
					// After a successful upload the list is fetched again so the new intro
					// appears.
					loadData();
				}

				@Override
				public void processFaild()
				{
					ToolKits.showCommonTosat(PVoiceViewActivity.this, false, R.string.profile_pvoice_upload_failure, Toast.LENGTH_SHORT);
				}
			}, true);
		}
	}

	private void confirmDelete(String[] row)
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.profile_binary_delete_confirm)
				.setPositiveButton(R.string.general_ok, (dialog, which) ->
						new ProfileHelper.DeleteProfileBinaryAsyncTask(this, row[ProfileHelper.ROW_RESOURCE_ID], row[ProfileHelper.ROW_FILE_NAME], "1")
						{
							@Override
							protected void onDeleted()
							{
								// The list is reloaded so the removed row disappears.
								loadData();
							}
						}.execute())
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// No audio keeps playing once the screen is no longer in front.
		stopPlaying();
		// 离开界面时放弃未完成的录音
		if (recorder != null)
		{
			// A recording still running when the screen pauses is stopped and its file deleted
			// rather than uploaded.
			releaseRecorder();
			new File(recordingPath).delete();
		}
	}

	@Override
	public void finish()
	{
		// 告诉打开者当前的语音介绍数量
		if (loaded)
			setResult(RESULT_OK, new Intent().putExtra("__current_count_", pvoiceRows.size()));
		// The count is only reported once a list has been parsed, as in the photo album screen.
		super.finish();
	}

	private class PVoicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.profile_pvoices_view_item, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
		{
			String[] row = pvoiceRows.get(position);
			String fileName = row[ProfileHelper.ROW_FILE_NAME];
			// An unparsable or missing create time becomes 0, which leaves the time text empty.
			long createTime = CommonUtils.getLongValue(row[ProfileHelper.ROW_CREATE_TIME], 0);

			((TextView) holder.itemView.findViewById(R.id.profile_pvoices_view_item_nameView)).setText(
					i18n(position == playingPosition ? R.string.profile_pvoice_item_playing : R.string.profile_pvoice_item, position + 1));
			((TextView) holder.itemView.findViewById(R.id.profile_pvoices_view_item_durationView)).setText(
					TimeToolKit.getMMSSFromSS(SendVoiceHelper.getDurationFromVoiceFileName(fileName)));
			((TextView) holder.itemView.findViewById(R.id.profile_pvoices_view_item_timeView)).setText(
					createTime > 0 ? TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(createTime), false, false) : "");

			// The position is read at click time rather than captured at bind, so the click
			// targets the row's current place in the list.
			holder.itemView.setOnClickListener(v -> togglePlay(holder.getAdapterPosition()));
			// Only manageable lists get a long-press delete; null clears a listener left from an
			// earlier bind.
			holder.itemView.setOnLongClickListener(canMgr ? v -> {
				confirmDelete(row);
				return true;
			} : null);
		}

		@Override
		public int getItemCount()
		{
			return pvoiceRows.size();
		}
	}
}
