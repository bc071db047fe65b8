/*
 * Shows the incoming voice-call prompt for one friend UID: it rings, shows the caller's avatar and
 * nickname, and lets the user accept or reject. onCreate builds the views and starts the ringtone,
 * then registers an observer with the IM transport listener. Every close path unregisters that
 * observer and runs _finish, which stops the ringtone and, unless told otherwise, sends a reject
 * message in the background. Accepting (which tells the caller, typeu 33) and a cancel from the
 * caller close through dismissNotSendReject; rejecting and the timeout handler close through
 * dismiss. A static flag records whether a prompt is open.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.selsatec.android.AsyncTask2;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.PromtHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observer;

public class VoiceCallComeDialog extends AppCompatDialog
{
	private static final String TAG = VoiceCallComeDialog.class.getSimpleName();
	private Activity parentActivity = null;
	private String parentFriendUID = null;

	private TextView viewNickName = null;
	private ViewGroup btnReject = null;
	private ViewGroup btnAccept = null;
	private ImageView viewAvatar = null;

	private MediaPlayer promtMp = null;

	/**
	 * Shared by all instances: it is set true in onCreate and cleared at the end of _finish, so it
	 * reflects the most recent dialog to open or close.
	 */
	private static boolean beCalling = false;

	public VoiceCallComeDialog(Activity parentActivity, int theme, String parentFriendUID)
	{
		super(parentActivity, theme);
		this.parentActivity = parentActivity;
		this.parentFriendUID = parentFriendUID;
	}

	public VoiceCallComeDialog(Activity parentActivity, String parentFriendUID)
	{
		super(parentActivity, R.style.voice_call_dialog);
		this.parentActivity = parentActivity;
		this.parentFriendUID = parentFriendUID;
	}

	@Override
	public void show()
	{
		super.show();

		permissionCheck();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 标记本对话框已处于显示状态
		beCalling = true;
		init();
		try{
			// If the full-screen layout flag cannot be set, the failure is only logged and the
			// dialog still opens.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}catch (Exception e){Log.w(TAG, e);}

		// The cancel observer is registered only after the views exist; both close paths run the
		// matching _onPause.
		this._onResume();
	}

	protected void _onResume()
	{
		// 仅当对话框弹出后才需要设置观察者
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
                .setRealTimeVoiceCallComeObserver(realTimeVoiceCallComeObserver);
	}

	/**
	 * Passing null empties the observer slot, whichever observer currently occupies it.
	 */
	protected void _onPause()
	{
		// 仅当对话框消失后才不需要观察者
		MyApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener()
                .setRealTimeVoiceCallComeObserver(null);
	}

	/**
	 * 关闭本对话框（不发送拒绝消息）
	 */
	public void dismissNotSendReject()
	{
		// 及时反注册观察者，避免内存泄露
		_onPause();

		// Passing true skips fireReject, so accepting does not tell the caller the call was
		// rejected.
		this._finish(true);
		super.dismiss();
	}

	@Override
	public void dismiss()
	{
		// 及时反注册观察者，避免内存泄露
		_onPause();

		// Passing false makes _finish send the reject message, so reject clicks, a cancel from the
		// caller and the timeout all notify the other side through this path.
		this._finish(false);
		super.dismiss();
	}

	public void _finish(boolean finishNotSendReject)
	{
		// Setting the handler to null makes a second _finish skip the stop call.
		if(delayedHandler != null)
		{
			delayedHandler.stop();
			delayedHandler = null;
		}

		// MediaPlayer.stop can throw if the player is in an invalid state; the exception is only
		// logged, so the reject step and the flag reset still run.
		try
		{
            // 停止来电铃声
            if(promtMp != null) {
                promtMp.stop();
                promtMp.release();
                promtMp = null;
            }
		} catch (Exception e)
		{
			Log.w(TAG, e);
		}

		// 需要时发送拒绝消息给对方
		if(!finishNotSendReject)
		{
            fireReject();
		}

		System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？"+finishNotSendReject);

		// 恢复标志位
		beCalling = false;
	}

	private void init()
	{
		initViews();
		initListeners();
	}

	private void initViews()
	{
		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView(R.layout.voice_call_come_dialog);

		// 点对话框外部根本不会取消！
		this.setCanceledOnTouchOutside(false);

		viewNickName = (TextView)findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		btnReject = (ViewGroup)findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		btnAccept = (ViewGroup)findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
 		viewAvatar = (ImageView)findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);

		// 显示好友昵称
		UserEntity friendInfo = MyApplication.getInstance2().getIMClientManager()
                .getFriendsListProvider()
                .getFriendInfoByUid2(this.parentFriendUID);
		// An unknown UID leaves the avatar and nickname at their layout defaults, and the ringtone
		// still starts.
		if(friendInfo != null)
		{
			//初始头像哦
			ImageCacheLoader.loadAvatarImgWithGlide(
					parentActivity
					, friendInfo.getUser_uid()
					, friendInfo.getUserAvatarFileName()
					, viewAvatar
					, 50, R.drawable.default_avatar_yuan_100_3x, true, false);

			viewNickName.setText(friendInfo.getNickname());
		}

		// 因为是别人主叫，所以本地需要响铃提示
		promtMp = PromtHelper.calling2Promt(parentActivity, this.parentFriendUID);
	}

	private void initListeners()
	{
		// operationImpl(false) dismisses the dialog and sends the reject message when the friend is
		// online; when he is shown offline it only closes the dialog, without the hook and record.
		btnReject.setOnClickListener(v ->
        {
            // 停止铃声等同时发个拒绝消息给服务端
            if(!operationImpl(false))
                return;

            // dialog消失后再回调此extra
            fireRejectExtra();

            // Records the rejected call in the background with VoipRecordMeta(0, 1).
            MessageHelper.sendVoipRecordMessageAsync(MyApplication.getInstance2()
                    , 0
                    , VoiceCallComeDialog.this.parentFriendUID
                    , null
                    , new VoipRecordMeta(VoipRecordMeta.VOIP_TYPE_VOICE, VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT)
                    , null);
        });

		// The toast is only a warning, and acceptance goes ahead either way.
		btnAccept.setOnClickListener(v ->
        {
            if(Config.NO_REAL_TIME_VOICE$VEDIO_SERVICE) {
                WidgetUtils.showToastLong(parentActivity, "因测试条件有限，目前实时音视频服务尚未部署，与此相关的功能可能无法正确响应，请原谅！", WidgetUtils.ToastType.WARN);
            }
            // 停止铃声并关闭本对话框
            // 响应之后再执行，因为可能涉及界面打开
            operationImpl(true);
        });
	}

	/**
	 * Plays the end tone and shows an info toast; every outcome message goes through here.
	 */
	public void showHint(String promt)
	{
		PromtHelper.playendPromt(parentActivity);
		WidgetUtils.showToast(parentActivity, promt, WidgetUtils.ToastType.INFO);
	}

	/**
	 * 拒绝接听.
	 */
	private void fireReject()
	{
	  	// Sends the reject off the UI thread and reports the result through showHint; a non-zero
	  	// code selects the failure text.
	  	new AsyncTask2<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
  				// 发送实时音用户被呼叫答复指令（拒绝）
				int code = RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(
                        VoiceCallComeDialog.this.parentActivity,
                        VoiceCallComeDialog.this.parentFriendUID,
                        MyApplication.getInstance(
                                        VoiceCallComeDialog.this.parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid()
                        , false, -1);
				return code;
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				if (code == 0)
				{
                    showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort));
				} else
				{
					// 实时音发送未成功哦
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort_faild));
				}
			}
		}.execute();
	}

	protected void fireRejectExtra()
    {
    }

	protected void fireAcceptPreExtra(){
    }

	protected void fireAcceptExtra()
    {
    }

	protected void fireAcceptAndSendMesageButErrorExtra()
    {
    }

	/**
	 * 点击"接受/拒绝”所引发的核心实现。
	 * 
	 * @param accept
	 *            如果为true表示接受，否则拒绝
	 * @return false when the friend is shown offline (the dialog is closed, nothing sent)
	 */
	private boolean operationImpl(final boolean accept)
	{
		final UserEntity ree = MyApplication.getInstance(parentActivity)
                .getIMClientManager()
                .getFriendsListProvider()
                .getFriendInfoByUid2(parentFriendUID);
		final String desc = accept ? "[Accepted.]" : "[Refused.]";

		// An offline friend gets a toast and the dialog closes; nothing is sent.
		if (ree != null && ree.isOnline())
		{
			if(accept)
			{

			  	new AsyncTask2<Object, Integer, Integer>()
				{
					@Override
					protected void onPreExecute()
					{
						// onPreExecute runs on the UI thread, so the ringtone stops before the
						// background step starts.
						try{
							if(promtMp != null)
								promtMp.stop();
						}catch (Exception e){Log.w(TAG, e);}
					}

					@Override
					protected Integer doInBackground(Object... params)
					{
						UserEntity friend = MyApplication.getInstance(parentActivity).getIMClientManager()
                                .getFriendsListProvider()
                                .getFriendInfoByUid(parentFriendUID);

						// This hook runs on the background thread, not on the UI thread.
						fireAcceptPreExtra();

						// The caller learns of the accept (typeu 33); a failed send takes the
						// second branch of onPostExecute.
						int code = RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Accept_to$a(parentActivity
								, friend.getUser_uid()
								, MyApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid()
								, false, -1);
						return code;
					}

					@Override
					protected void onPostExecute(Integer code)
					{
						if (code == 0)
						{
							Log.d(TAG, desc);

							VoiceCallComeDialog.this.dismissNotSendReject();
							fireAcceptExtra();
						} else
						{
							// 实时音发送未成功哦
							showHint(parentActivity.getString(R.string.real_time_chat_be_request_agree_faild));
							VoiceCallComeDialog.this.dismissNotSendReject();

							fireAcceptAndSendMesageButErrorExtra();
						}
					}
				}.execute();
			}
			else
			{
				// Rejecting goes through dismiss, so _finish(false) sends the reject message.
				VoiceCallComeDialog.this.dismiss();
			}
			return true;
		}
		else
		{
			WidgetUtils.showToast(parentActivity, viewNickName.getText() + " is offline.", WidgetUtils.ToastType.INFO);
			VoiceCallComeDialog.this.dismissNotSendReject();
			return false;
		}
	}
	
	/**
	 * 获取本对话框是否已显示的标志位
	 * @return 如果正在来电没有被接通或拒绝就返回true 否则返回false
	 */
	public static boolean isBeCalling()
	{
		// Static, so callers can check for an open incoming prompt without holding an instance.
		return beCalling;
	}

	// 对方取消呼叫时的观察者
	private Observer realTimeVoiceCallComeObserver = (observable, data) ->
    {
        showHint(parentActivity.getString(R.string.real_time_chat_be_request_cancel));
        VoiceCallComeDialog.this.dismissNotSendReject();
    };

	/**
	 * When fired, it shows the timeout warning and closes through dismiss; _finish stops and drops
	 * it on every close.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(VoiceCallOutDialog.DEFAULT_CALLING_TIMEOUT)
	{
		@Override
		protected void fireRun()
        {
            WidgetUtils.showToastLong(parentActivity
                    , parentActivity.getString(R.string.real_time_chat_be_request_timeout)
                    , WidgetUtils.ToastType.WARN);
            VoiceCallComeDialog.this.dismiss();
        }
	};

    private void permissionCheck()
	{

		// On denial, the permission names are formatted into the warning text, and the call is
		// rejected through the reject button's listener, including its hook and its call record.
		Observer obsOnDenied = (observable, permissionNamesObj) ->
        {
            List<String> permissionNames  = (List<String>)permissionNamesObj;
            String message = MessageFormat.format(parentActivity.getResources().getString(R.string.rb_permission_fail_to_cancel), permissionNames);
            Log.w(TAG, "[动态权限onDenied]" + message);
            WidgetUtils.showToastLong(parentActivity, message, WidgetUtils.ToastType.WARN);

            VoiceCallComeDialog.this.btnReject.performClick();
        };

		// Called from show(), after the dialog has been created; granting the permissions needs no
		// further action.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(
                parentActivity
                , (observable, data) ->
                {
                    // ok do nothing
                }
                , obsOnDenied);
	}
}
