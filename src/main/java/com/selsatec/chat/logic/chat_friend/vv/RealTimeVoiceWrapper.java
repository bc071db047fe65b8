/*
 * The voice call inside the friend chat screen. Its panel (chatting_list_view_realTimeVoiceLL in
 * chatting_list_view_friend, GONE until a call runs) shows who is on the line, a running timer and
 * an end button. start opens the call audio through VoiceAloneProvider and the P2P layer: the
 * friend who accepted makes the P2P request (audio starts when the caller answers it, event 8),
 * the caller answers it and starts audio at once. While the call runs this wrapper is the IM
 * layer's current call (IVideoActivity), so the friend's end command (typeu 35) ends it here, and
 * P2P events that end a voice call (11 rejected, 18 closed, -2 connection failed) end it too.
 * stopNoConfirm(true) tells the friend (typeu 35) and records the call (VoipRecordMeta 0,3,secs).
 * All state changes run on the main thread.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.TimerViewWrapper;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.vc.core.P2PController;
import com.vc.core.VcConstants;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.IReceiveEventListener;
import com.vc.sdk.util.NetworkUtil;

public class RealTimeVoiceWrapper extends VoiceAloneProvider implements IRealTimeVoiceWrapper, IVideoActivity, IReceiveEventListener
{
	private static final String TAG = RealTimeVoiceWrapper.class.getSimpleName();

	/** One voice call at a time in the whole app (checked before a video call is accepted). */
	private static boolean talking = false;

	private final ViewGroup layoutOfRealTimeVoiceOpr;
	private final TextView viewHint;
	private final TextView viewTimer;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private TimerViewWrapper timerViewWrapper = null;
	private String friendUid = null;
	private boolean audioStarted = false;

	public RealTimeVoiceWrapper(Activity parentActivity)
	{
		super(parentActivity);
		layoutOfRealTimeVoiceOpr = parentActivity.findViewById(R.id.chatting_list_view_realTimeVoiceLL);
		viewHint = parentActivity.findViewById(R.id.chatting_list_view_realTimeVoice_hintView);
		viewTimer = parentActivity.findViewById(R.id.chatting_list_view_realTimeVoice_timerView);
		// Hanging up asks first, like leaving the chat screen during a call.
		parentActivity.findViewById(R.id.chatting_list_view_realTimeVoice_endBtn).setOnClickListener(v ->
				new AlertDialog.Builder(parentActivity)
					.setTitle(R.string.general_prompt)
					.setMessage(parentActivity.getString(R.string.real_time_chat_end_chatting))
					.setPositiveButton(R.string.general_yes, (dialog, which) -> stopNoConfirm(true))
					.setNegativeButton(parentActivity.getString(R.string.general_no), null)
					.show());
	}

	public static boolean isTalkingImpl()
	{
		return talking;
	}

	@Override
	public boolean isTalking()
	{
		return talking;
	}

	@Override
	public ViewGroup getLayoutOfRealTimeVoiceOpr()
	{
		return layoutOfRealTimeVoiceOpr;
	}

	@Override
	public void start(final boolean receive, final String friendUid, int loginReq)
	{
		// The accept path calls this from a background thread.
		runOnMain(() -> startImpl(receive, friendUid));
	}

	private void startImpl(boolean receive, String uid)
	{
		if(talking)
			return;
		init();
		P2PController p2p = VVP2PProvider.getInstance(parentActivity).getP2PController();
		p2p.registryRequestEventListener(this);
		long peer = Long.parseLong(uid);
		int apn = NetworkUtil.getApn(parentActivity);
		int code = receive
				? p2p.receiveAction(AccountManager.myAccount, peer, apn, VcConstants.AUDIO, 0)
				: p2p.requestAction(AccountManager.myAccount, peer, apn, VcConstants.AUDIO);
		// The caller, answering, opens the audio at once.
		if(code == 0 && receive && !(audioStarted = audioStart()))
		{
			p2p.closeAction(AccountManager.myAccount, peer, VcConstants.AUDIO);
			code = -1;
		}
		if(code != 0)
		{
			Log.e(TAG, "voice call with " + uid + " could not start, code=" + code);
			p2p.unRegistryRequestEventListener(this);
			release();
			layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.real_time_chat_start_faild), WidgetUtils.ToastType.WARN);
			return;
		}

		talking = true;
		friendUid = uid;
		imc().setCurrentVideoChattingActivity(this);

		UserEntity friend = imc().getFriendsListProvider().getFriendInfoByUid2(uid);
		viewHint.setText(ToolKits.i18n(parentActivity, R.string.real_time_chat_talking_with
				, friend != null ? friend.getNickNameWithRemark() : uid));
		timerViewWrapper = new TimerViewWrapper(parentActivity)
		{
			@Override
			protected void timerChanged(String hh_mm_ssStr)
			{
				viewTimer.setText(hh_mm_ssStr);
			}
		};
		timerViewWrapper.start();
		layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopNoConfirm(boolean notifyPeer)
	{
		if(!talking)
			return;
		talking = false;

		P2PController p2p = VVP2PProvider.getInstance(parentActivity).getP2PController();
		p2p.unRegistryRequestEventListener(this);
		p2p.closeAction(AccountManager.myAccount, Long.parseLong(friendUid), VcConstants.AUDIO);
		release();
		audioStarted = false;

		timerViewWrapper.stop();
		final int seconds = timerViewWrapper.getTotoalSecond();
		layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
		if(imc().getCurrentVideoChattingActivity() == this)
			imc().setCurrentVideoChattingActivity(null);

		if(notifyPeer)
		{
			final String toUid = friendUid;
			final String localUid = imc().getLocalUserInfo().getUser_uid();
			final MyApplication app = MyApplication.getInstance2();
			// Sent off the main thread; the call record only once the friend has been told.
			new Thread(() -> {
				int code = RealTimeVoiceMessageHelper.sendVideoAndVoice$EndChatting_from$a(app, toUid, localUid);
				if(code == 0)
					mainHandler.post(() -> MessageHelper.sendVoipRecordMessageAsync(app, 0, toUid, null, new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VOICE, VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION, seconds), null));
				else
					Log.w(TAG, "end of the voice call could not be sent to " + toUid + ", code=" + code);
			}, "voice-call-end").start();
		}
	}

	// ----------------------------------------------------------- IVideoActivity (IM commands)

	@Override
	public void showHint(String hintText, boolean playAudioPrompt)
	{
		WidgetUtils.showToast(parentActivity, hintText, WidgetUtils.ToastType.INFO);
		if(playAudioPrompt)
			PromtHelper.playendPromt(parentActivity);
	}

	/** The friend ended the call: it stops here without telling him again. */
	@Override
	public void finish()
	{
		stopNoConfirm(false);
	}

	@Override
	public void switchToVoiceOnly(boolean ignoreCheckboxEvent)
	{
		Log.d(TAG, "already a voice-only call with " + friendUid);
	}

	@Override
	public void switchToVoiceAndVideo(boolean ignoreCheckboxEvent)
	{
		// The in-chat panel has no video: the friend can only start a video call anew.
		Log.d(TAG, "video asked for during the voice call with " + friendUid + ", not available here");
	}

	// ----------------------------------------------------------- P2P events

	@Override
	public void onReceiveEvent(final int eventId, final long fromAccount, byte[] detail)
	{
		runOnMain(() -> {
			if(!talking || fromAccount != Long.parseLong(friendUid))
				return;
			switch(eventId)
			{
				case VcConstants.TYPE_ACCEPT_AUDIO_BY_FRIEND:
					if(!audioStarted)
						audioStarted = audioStart();
					break;
				case VcConstants.TYPE_REJECT_AUDIO_BY_FRIEND:
				case VcConstants.TYPE_CLOSED_AUDIO_BY_FRIEND:
				case VcConstants.TYPE_CONNECT_P2P_FAILED:
					showHint(parentActivity.getString(R.string.real_time_chat_ended), true);
					stopNoConfirm(false);
					break;
				default:
					break;
			}
		});
	}

	private void runOnMain(Runnable r)
	{
		if(Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}

	private IMClientManager imc()
	{
		return MyApplication.getInstance(parentActivity).getIMClientManager();
	}
}
