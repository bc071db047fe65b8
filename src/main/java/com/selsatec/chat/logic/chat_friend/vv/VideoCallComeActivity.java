/*
 * Shows an incoming video call invitation from the friend whose uid comes from the intent, plays a
 * ringing prompt and waits for the user to accept or reject. initViews fills in the avatar and
 * nickname, starts the prompt and asks for camera and audio permission. Accepting stops the prompt,
 * tells the caller (typeu 19) and starts the call through VVP2PProvider. Rejecting goes through finish, which stops the timer
 * and the prompt and then sends a reject in the background. A caller cancel, seen through an
 * observer while resumed, and the 30-second timer both close the screen through
 * finishNotSendReject, as acceptance does, so those exits send no reject.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.framework.dto.DataFromServer;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoCallComeActivity extends DataLoadableActivity
{
	private final static String TAG = VideoCallComeActivity.class.getSimpleName();

	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnAccept = null;
	private View btnReject = null;
	private ImageView viewAvatar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		XToolKits.setStatusBarTranslucent(this, true);
		XToolKits.setNavigationBarTranslucent(this, true);
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onResume(){
        super.onResume();
        // The observer is set only while the screen is in front and is cleared in onPause, so a
        // cancel that arrives while paused is not handled here.
        imc().getTransDataListener().setVideoCallComeObserver(videoCallComeObserver);
    }

    @Override
    protected void onPause(){
        super.onPause();
        imc().getTransDataListener().setVideoCallComeObserver(null);
    }

	@Override
	protected void configStatusBarTextColorDark() {
	}

	private MediaPlayer promtMp = null;
	private String friendUIDForInit = null;

	/**
	 * 结束界面，但不向对方发送reject。
	 */
	public void finishNotSendReject(){
		// Cleanup runs with the reject suppressed. Calling this.finish() here would run _finish a
		// second time with false and send a reject.
		this._finish(true);
		super.finish();//不调用本的finish方法，而是直接父类的，因为这个finish还会使用发送reject回复给对方
	}

	/**
	 * 结束界面，并向对方发送reject。
	 */
	@Override
	public void finish(){
		// Every exit through finish() sends a reject to the caller, including the reject button
		// and the permission-denied path.
		this._finish(false);
		super.finish();
	}

	/**
	 * 当前登录用户取消视频请求时触发的动作
	 * 
	 * @param finishNotSendReject
	 *            是否要把"当前登录用户退出时需要向对方发送reject。"这个动作封装在本方法中：true就表示
	 *            finishNotSendReject，即不需要处理本动作；false则相反。
	 */
	public void _finish(boolean finishNotSendReject){
		//关闭延迟任务线程
		if (delayedHandler != null){
			// Nulling the timer after stopping it means a later _finish skips this step.
			delayedHandler.stop();
			delayedHandler = null;
		}
		
		try
		{
			// MediaPlayer.stop can throw IllegalStateException in some player states. The failure
			// is only logged, so the reject below still runs.
			if (promtMp != null) {
				promtMp.stop();
				promtMp.release();
				promtMp = null;
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}

		if (!finishNotSendReject)
			fireReject();
	}

	@Override
	protected void initDataFromIntent(){
		// The friend uid read here drives every later step: view setup, prompt, reject and accept.
		this.friendUIDForInit = IntentFactory.parseVideoCallComeIntent(
				getIntent());
	}

	@Override
	protected void initViews(Bundle savedInstanceState){

		setContentView(R.layout.video_call_come_activity_v9);
		setTitle($$(R.string.video_call_come_asking));

		viewFriendNickName = findViewById(R.id.video_call_come_friendNickNameView);
		viewHint = findViewById(R.id.video_call_come_hintView);
		btnAccept = findViewById(R.id.video_call_come_acceptBtn);
		btnReject = findViewById(R.id.video_call_come_rejectBtn);
		viewAvatar = findViewById(R.id.voipcall_avatarView);

		// If the friend is not in the local list, the avatar and nickname views keep their layout
		// defaults.
		UserEntity friendInfo = imc().getFriendsListProvider()
				.getFriendInfoByUid2(this.friendUIDForInit);
		if (friendInfo !=null)
		{
			//使用Glide加载图片（支持gif哦）
			ImageCacheLoader.loadAvatarImgWithGlide(this, friendInfo.getUser_uid(), friendInfo.getUserAvatarFileName(),
					viewAvatar, 60, R.drawable.default_avatar_yuan_50_3x, true, false);

			viewFriendNickName.setText(friendInfo.getNickname());
		}
		showHint($$(R.string.video_call_come_invite_to), false);

		// The returned player is kept so that every exit path and the accept path can stop the
		// ringing.
		promtMp = PromtHelper.callingPromt(this, this.friendUIDForInit);

		// This screen makes no server query; queryData returns null.
		setLoadDataOnCreate(false);
		
		//动态权限申请
		permissionCheck();
	}

	public void showHint(String text, boolean needAudioPrompt){
		if (needAudioPrompt)
		{
			PromtHelper.playendPromt(self());
		}
		viewHint.setText(text);
	}

	/**
	 * Sends the reject off the main thread. On result code 0 it shows the refused hint and stores
	 * a voip record message; any other code only shows a failure hint.
	 */
	private void fireReject(){
		new AsyncTask2<Object, Integer, Integer>(){

			@Override
			protected Integer doInBackground(Object... params){

				// The reject is addressed to the friend's uid and carries the local user's uid as
				// the sender.
				int code = MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(self(),
						friendUIDForInit,
						imc().getLocalUserInfo().getUser_uid());
				return code;
			}

			@Override
			protected void onPostExecute(Integer code){
				if (code == 0)
				{
					showHint($$(R.string.video_call_come_refuse_invite), false);
					MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2(),
							0, friendUIDForInit, null, new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VIDEO, VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT), null);
				}
				else
				{
					showHint($$(R.string.video_call_come_send_refuse_failure)
							, false);
				}
			}
		}.execute();
	}

	//用于接找有视频请求取消时的处理逻辑
	private Observer videoCallComeObserver = (Observable observable, Object data) -> {
		// The hint is set just before the screen closes, and no audio prompt is played.
		VideoCallComeActivity.this.showHint($$(R.string.video_call_come_cancle_ask), false);
		VideoCallComeActivity.this.finishNotSendReject();
	};

	@Override
	protected void initListeners(){
		// In demo mode only a warning toast is shown, and the invitation stays open with the
		// ringing still playing.
		btnAccept.setOnClickListener(v ->
		{
			//演示模式
			if(Config.NO_REAL_TIME_VOICE$VEDIO_SERVICE){
				WidgetUtils.showToastLong(self(), "因测试条件有限，目前实时音视频服务尚未部署，与此相关的功能可能无法正确响应，请原谅！", WidgetUtils.ToastType.WARN);
				return;
			}

			new AsyncTask2<Object, Integer, Integer>(){

				//onPreExecute方法用于在执行后台任务前做一些UI操作
				@Override
				protected void onPreExecute() {
					try {
						if (promtMp != null)
							promtMp.stop();
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}

				protected Integer doInBackground(Object... params){

					UserEntity friendERR = imc().getFriendsListProvider()
							.getFriendInfoByUid2(
									friendUIDForInit);

					// The caller learns of the accept (typeu 19); only once it is sent does the
					// call screen open.
					int code = MessageHelper.sendVideoAndVoiceRequest$Accept_to$a(self(),
							friendUIDForInit, imc().getLocalUserInfo().getUser_uid());
					// friendUIDForInit must parse as a long; otherwise Long.parseLong throws
					// NumberFormatException inside the background task.
					if (code == 0)
						VVP2PProvider.startAVChat(self(), 2, Long.parseLong(friendUIDForInit),
								friendERR != null ? friendERR.getNickname() : friendUIDForInit);

					return code;
				}

				@Override
				protected void onPostExecute(Integer code){
					if (code == 0)
					{
						showHint($$(R.string.video_call_come_received), false);
					}
					else
					{
						showHint($$(R.string.video_call_come_receive_failure), false);
					}
					// The screen closes without a reject because the call has been accepted.
					VideoCallComeActivity.this.finishNotSendReject();
				}
			}.execute();
		});

		// Reject goes through finish(), which is the path that sends the reject.
		btnReject.setOnClickListener(v -> finish());
	}

	@Override
	protected DataFromServer queryData(String... arg0){
		return null;
	}

	@Override
	protected void refreshToView(Object arg0){

	}

	/**
	 * Timeout action of the 30000 ms handler: it shows a toast and closes without sending a
	 * reject. _finish stops it and sets it to null on any exit.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(VoiceCallOutDialog.DEFAULT_CALLING_TIMEOUT)
	{
		@Override
		protected void fireRun()
		{
			WidgetUtils.showToastLong(self()
					, $$(R.string.video_call_come_ask_time_out)
					, WidgetUtils.ToastType.WARN);
			VideoCallComeActivity.this.finishNotSendReject();
		}
	};

	/**
	 * 动态权限申请（相机和录音），被拒绝时退出。
	 */
	private void permissionCheck()
	{
		//被拒绝增强版
		Observer obsOnDenied = (o, arg1) ->
		{
			List<String> deniedList = (List)arg1;

			String msg = MessageFormat.format($$(R.string.rb_permission_fail_to_cancel), deniedList);
			Log.w(TAG, "[动态权限onDenied]" + msg);

			WidgetUtils.showToastLong(self(), msg, WidgetUtils.ToastType.WARN);
			// Performing the reject click routes a permission denial through finish(), so the
			// caller also receives a reject.
			btnReject.performClick();
		};

		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO
				(
						self()
						, (o, arg1) ->  { /*权限申请成功时不需要处理！*/}
						, obsOnDenied
				);
	}
}
