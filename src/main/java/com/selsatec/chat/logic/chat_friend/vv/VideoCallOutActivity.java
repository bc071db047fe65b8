/*
 * Places an outgoing video call invitation to the friend whose uid comes from the intent and waits
 * for the answer. initViews shows the avatar and nickname, registers a NewVVReceiveEventListener
 * with the P2P controller, starts a ringing prompt and sends the request in the background. The
 * answer arrives through an observer set while resumed: 0 shows a refusal, 1 starts the call
 * through VVP2PProvider.acceptRequest, and every answer closes the screen without an abort. The
 * end button goes through finish, which unregisters the listener, stops the timer and the prompt,
 * and sends an abort. The 30-second timer records a timed-out call and closes quietly.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;
import com.vc.sdk.iface.IReceiveEventListener;

import java.text.MessageFormat;
import java.util.Observable;

public class VideoCallOutActivity extends DataLoadableActivity
{
	private final static String TAG = VideoCallOutActivity.class.getSimpleName();

	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnEnd = null;
	private ImageView viewAvatar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		XToolKits.setStatusBarTranslucent(this, true);
		XToolKits.setNavigationBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume(){
		// The observer is set before super.onResume and cleared in onPause, so answers are handled
		// only while this screen is in front.
		imc().getTransDataListener().setVideoCallOutObserver(videoCallOutObserver);

		// The listener is null until initViews creates it. While the screen is paused,
		// setBack(true) makes it drop P2P events instead of posting them.
		if(newVVReceiveEventListener != null){
			newVVReceiveEventListener.setBack(false);
		}

		super.onResume();
	}

	@Override
	protected void onPause(){
		imc().getTransDataListener().setVideoCallOutObserver(null);
		if(newVVReceiveEventListener != null){
			newVVReceiveEventListener.setBack(true);
		}

		super.onPause();
	}

	@Override
	protected void configStatusBarTextColorDark() {
	}

	private MediaPlayer promtMp = null;
	private String friendUIDForInit = null;

	/**
	 * 结束界面，但不向对方发送取消请求。
	 */
	public void finishNotSendReject(){
		// Calls super.finish directly, because this.finish would run _finish again with false and
		// send an abort.
		this._finish(true);
		super.finish();
	}

	@Override
	public void finish(){
		// This is the end-button path, and it sends an abort to the friend.
		this._finish(false);
		super.finish();
	}

	public void _finish(boolean finishNotSendReject)
	{
		// The listener registered in initViews is removed on every exit, whichever finish path is
		// taken.
		VVP2PProvider.getInstance(this).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);

		//关闭延迟任务线程
		if (delayedHandler != null){
			delayedHandler.stop();
			delayedHandler = null;
		}
		
		try{
			if (promtMp != null) {
				promtMp.stop();
				promtMp.release();
				promtMp = null;
			}
		}
		catch (Exception e){
			Log.w(TAG, e);
		}

		// Only finish() sends the abort. The observer, the timeout and a failed send all close
		// through finishNotSendReject and skip it.
		if (!finishNotSendReject)
			fireEndCall();
	}

	/**
	 * 用于接收视频请求的返回结果
	 */
	private ObserverMain videoCallOutObserver = new ObserverMain()
	{
		@Override
		public void updateInMain(Observable observable, Object data)
		{
			//根据data执行不同操作
			int responseCode = (Integer) data;
			if (responseCode == 0)
			{
				// Passing true plays the end prompt as well as setting the hint.
				VideoCallOutActivity.this.showHint($$(R.string.video_call_out_invite_refused), true);
				WidgetUtils.showToast(VideoCallOutActivity.this, $$(R.string.video_call_out_invite_refused), WidgetUtils.ToastType.INFO);
			}
			else if (responseCode == 1)
			{
				Log.d(TAG, "好友同意了你的视频请求！");
				// The call is started with the numeric form of friendUIDForInit and the nickname
				// from the local friend list.
				VVP2PProvider.acceptRequest(VideoCallOutActivity.this, 2, Long.parseLong(friendUIDForInit)
						, imc().getFriendsListProvider().getFriendInfoByUid2(friendUIDForInit).getNickname());
			}
			else
			{
				// Any other code, for example 5, is formatted into the unknown-response message,
				// and the screen still closes below.
				WidgetUtils.showToast(VideoCallOutActivity.this.self(), MessageFormat.format($$(R.string.video_call_out_respone_unkown), responseCode));
			}
			VideoCallOutActivity.this.finishNotSendReject();
		}
	};

	@Override
	protected void initDataFromIntent(){
		this.friendUIDForInit = IntentFactory.parseVideoCallOutIntent(
				getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState){

		setContentView(R.layout.video_call_out_activity_v9);
		setTitle($$(R.string.video_call_out_inviting));

		viewFriendNickName = findViewById(R.id.video_call_out_friendNickNameView);
		viewHint = findViewById(R.id.video_call_out_hintView);

		btnEnd = findViewById(R.id.video_call_out_endBtn);

		viewAvatar  = findViewById(R.id.voipcall_avatarView);

		UserEntity friendInfo = imc().getFriendsListProvider()
				.getFriendInfoByUid2(this.friendUIDForInit);

		if (friendInfo != null)
		{
			//使用Glide加载图片（支持gif哦）
			ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfo.getUser_uid(), friendInfo.getUserAvatarFileName(),
					viewAvatar, 60, R.drawable.default_avatar_yuan_100_3x, true, false);

			viewFriendNickName.setText(friendInfo.getNickname());
		}

		// The listener is created and registered before sendRequest, so it is already in place
		// when the invitation goes out.
		newVVReceiveEventListener = new NewVVReceiveEventListener(this);
		VVP2PProvider.getInstance(this).getP2PController().registryRequestEventListener(newVVReceiveEventListener);
		promtMp = PromtHelper.callingPromt(this, this.friendUIDForInit);

		// sendRequest runs on every initViews, so each creation of this screen sends a new
		// invitation.
		sendRequest();

		setLoadDataOnCreate(false);
	}

	public void showHint(String text, boolean needAudioPrompt){
		if (needAudioPrompt)
		{
			PromtHelper.playendPromt(this);
		}
		viewHint.setText(text);
	}

	/**
	 * On code 0 it shows the waiting hint. Any other code shows a failure hint and toast, then
	 * closes without an abort because the request did not go through.
	 */
	private void sendRequest(){
		new AsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params) {

				UserEntity friendERR = imc().getFriendsListProvider()
						.getFriendInfoByUid2(
								friendUIDForInit);

				// The request is addressed to the friend's uid with the local user's uid as the
				// sender, and the returned code decides what onPostExecute shows.
				int code = MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(
						self(),
						friendERR.getUser_uid(),
						imc().getLocalUserInfo().getUser_uid());

				return code;
			}

			@Override
			protected void onPostExecute(Integer code){
				if (code == 0)
				{
					showHint($$(R.string.video_call_out_wait_respone), false);
				}
				else
				{
					showHint($$(R.string.video_call_out_send_invite_failure), false);

					WidgetUtils.showToast(VideoCallOutActivity.this.self(), $$(R.string.video_call_out_send_invite_failure), WidgetUtils.ToastType.WARN);
					VideoCallOutActivity.this.finishNotSendReject();
				}
			}
		}
				.execute();
	}

	/**
	 * 尝试向对方发送取消视频请求
	 */
	private void fireEndCall(){
		// On code 0 it shows the cancelled hint and stores a voip record message with
		// VoipRecordMeta(1, 0). Otherwise it logs and toasts the failure.
		new AsyncTask2<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params){

				UserEntity friendERR = imc().getFriendsListProvider()
						.getFriendInfoByUid2(
								friendUIDForInit);

				int code = MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(self(),
						friendERR.getUser_uid(),
						imc().getLocalUserInfo().getUser_uid());

				return code;
			}

			@Override
			protected void onPostExecute(Integer code){
				if (code == 0)
				{
					showHint($$(R.string.video_call_out_cancle_invite), false);
					//发送一条视频请求取消消息
					MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2(),
							0, friendUIDForInit, null, new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VIDEO, VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL), null);
				}
				else
				{
					Log.w(VideoCallOutActivity.class.getSimpleName()
							, $$(R.string.video_call_out_send_cancle_failure));

					WidgetUtils.showToast(VideoCallOutActivity.this
							, $$(R.string.video_call_out_send_cancle_failure)
							, WidgetUtils.ToastType.WARN);
				}
			}
		}.execute();
	}

	@Override
	protected void initListeners(){
		btnEnd.setOnClickListener(v -> finish());
	}

	@Override
	protected DataFromServer queryData(String... arg0){
		return null;
	}

	@Override
	protected void refreshToView(Object arg0){

	}

	/**
	 * After 30000 ms with no answer, it stores a voip record message with VoipRecordMeta(1, 2),
	 * shows the timeout toast and closes without an abort.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(VoiceCallOutDialog.DEFAULT_CALLING_TIMEOUT)
	{
		@Override
		protected void fireRun()
		{
			//超时无人接听时记录一条通话记录
			MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2(),
					0, friendUIDForInit, null, new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VIDEO, VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT), null);

			WidgetUtils.showToastLong(VideoCallOutActivity.this
					, $$(R.string.video_call_out_invite_time_out)
					, WidgetUtils.ToastType.WARN);

			VideoCallOutActivity.this.finishNotSendReject();
		}
	};

	/**
	 * Carries P2P controller events to a Handler: onReceiveEvent packs the event code, fromAccount
	 * and detail into a Message, and handleMessage only logs codes 20 and -2. The Handler uses the
	 * looper of the thread that builds the listener, which is the main thread when initViews
	 * creates it.
	 */
	public static class NewVVReceiveEventListener implements IReceiveEventListener{

		private boolean isBack = false;
		private Activity activity = null;
		private Handler handler = null;

		public NewVVReceiveEventListener(Activity v){
			activity = v;
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// The value falls back to 0 when the bundle has no fromAccount entry.
					long fromAccount = msg.getData().getLong("fromAccount", 0);

					switch (msg.what){
						// p2p连接成功
						case 20:
							Log.d(TAG, "DEBUG: 与对方p2p连接成功!");
							break;
						// p2p连接失败
						case -2:
							Log.d(TAG, "DEBUG: 与对方p2p连接失败!");
							break;
						default:
							break;
					}
				}
			};
		}

		@Override
		public void onReceiveEvent(int event, long fromAccount, byte[] detail){
			// Events that arrive while isBack is true are dropped, not queued for later.
			if (!isBack){
				Message msg = new Message();
				msg.what = event;
				Bundle data = new Bundle();
				data.putLong("fromAccount", fromAccount);
				data.putByteArray("detail", detail);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}

		public void setBack(boolean b){
			isBack = b;
		}
	}

	private NewVVReceiveEventListener newVVReceiveEventListener = null;

}
