/*
 * Sets up and tears down audio for a call. init looks up the AudioManager, gets the VcController
 * from VVP2PProvider and initialises it, then registers a receiver for headset plug events.
 * audioStart needs init to have run first, because it uses the controller, and it starts audio
 * only when initAudio succeeds. release undoes init in reverse order: it unregisters the receiver,
 * uninitialises the controller and leaves the speakerphone on.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.vc.core.VcController;

public class VoiceAloneProvider {

	private static final String TAG = VoiceAloneProvider.class.getSimpleName();
	protected Activity parentActivity = null;
	protected VcController myController;

	public VoiceAloneProvider(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
	}

	protected AudioManager mAudioManager = null;
	protected void init()
	{
		mAudioManager = (AudioManager) parentActivity.getSystemService(Context.AUDIO_SERVICE);
		myController = VVP2PProvider.getInstance(parentActivity).getVcController();
		myController.init(parentActivity.getApplicationContext());

		mBoardcaseHandler = new BroadcastsHandler();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		parentActivity.registerReceiver(mBoardcaseHandler, filter);
	}

	protected void release()
	{
		Log.i(TAG, "RealTimeVoiceProvider.release begin...");
		// The null check and reset let release run more than once without unregistering the
		// receiver twice.
		if (mBoardcaseHandler != null) {
			parentActivity.unregisterReceiver(mBoardcaseHandler);
			mBoardcaseHandler = null;
		}
		if (myController != null) {
			myController.uninit();
		}
		if (mAudioManager != null) {
			// The speakerphone is switched back on before the manager reference is dropped.
			mAudioManager.setSpeakerphoneOn(true);
			mAudioManager = null;
		}
		Log.i(TAG, "RealTimeVoiceProvider.release end...");
	}

	protected boolean audioStart() {
		boolean ret = false;
		if (myController != null) {
			ret = myController.initAudio(parentActivity.getApplicationContext()
					, 0);
			if (ret) {
				myController.startAudio();
			}
		} else {
			// If init has not run, the controller is null, and audioStart returns false without
			// starting anything.
			Log.e(TAG, "audioStart fail,myController is null");
		}
		return ret;
	}
	
	private BroadcastsHandler mBoardcaseHandler = null;
	private class BroadcastsHandler extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
			{
				// 耳机插入时关闭扬声器，拔出时打开
				int curState = intent.getIntExtra("state", 0);
				// A missing state extra reads as 0 and is treated like an unplug, so the
				// speakerphone is turned on.
				if (curState == 1)
				{
					Log.d(TAG, "broadcasts speakerphone off");
					mAudioManager.setSpeakerphoneOn(false);
				}
				else
				{
					Log.d(TAG, "broadcasts speakerphone on");
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
		}
	}
}
