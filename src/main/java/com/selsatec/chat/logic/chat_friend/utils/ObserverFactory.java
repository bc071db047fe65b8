/*
 * Ready-made observers for IM events, each extending ObserverMain so that its updateInMain handler
 * gets an event argument, which it casts to the expected shape without checking. One turns friend
 * online/offline notices into overridable callbacks. Two screen incoming video or real-time voice
 * call requests against calls already in progress, and against the caller's online state, before
 * opening the call UI. One shows a toast for a received gift after loading gift metadata
 * asynchronously, and one just opens the chat screen for a voice caller. Each keeps the Activity
 * passed in and uses it for dialogs, strings and intents.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.android.ObserverMain;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftsProvider;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.selsatec.chat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.selsatec.chat.logic.chat_friend.vv.VideoActivityNew;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selsatec.chat.utils.IntentFactory;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * 创建一些Observer的实用工具类。
 * 本类为一些经常用到的Observer提供现成的子类，以方便使用。
 */
public class ObserverFactory
{
	/**
	 * 观察者：好友实时上/下线状态提醒。<br>
	 * 本观察者专用于统一处理各种回调，子类仅需用到某些回调方法时按需重写即可，
	 * 无需handle其它无用的回调方法。
	 */
	public static class FriendLiveStatusChangeObs extends ObserverMain
	{
        @Override
        public void updateInMain(Observable o, Object arg)
        {
        	// The argument is expected as a String array of nickname, status and uid. For example,
        	// {"nick","1","42"} calls fireOnline("nick","42"), and a status of "0" calls
        	// fireOffline; any other status, or a null argument, does nothing.
        	if(arg != null)
        	{
        		String[] info = (String[])arg;
	        	if("1".equals(info[1]))
	        		fireOnline(info[0], info[2]);
	        	else if("0".equals(info[1]))
	        		fireOffline(info[0], info[2]);
        	}
        }
        
        /**
         * 好友上线通知回调。
         * 期望更新对应ui界面。
         * @param friendUid
         *            上线好友的uid
         */
        protected void fireOnline(String friendNickName, String friendUid)
        {}

        /**
         * 好友下线通知回调。
         * 期望更新对应ui界面。
         * @param friendUid
         *            下线好友的uid
         */
        protected void fireOffline(String friendNickName, String friendUid)
        {}
	}
	
	/**
	 * 观察者：视频聊天请求到来时将触发的业务。<br>
	 * 传统UI下的观察者。
	 */
	public static class ViodeoChatRequestObserver extends ObserverMain
	{
		private static final String TAG = ViodeoChatRequestObserver.class.getSimpleName();
		
		private Activity activity = null;
		
		public ViodeoChatRequestObserver(Activity pActivity)
		{
			activity = pActivity;
		}
		
		/* 收到视频聊天请求 */
        @Override
        public void updateInMain(Observable o, Object arg)
        {
        	// The argument is the requester's uid string. If the friend lookup gives null, the
        	// dialogs below use an empty name and the request is only logged.
        	String A_UID = (String)arg;
			
			UserEntity ee = MyApplication.getInstance(activity).getIMClientManager()
					.getFriendsListProvider().getFriendInfoByUid(A_UID);
			
        	// parseInt here needs a numeric uid; a non-numeric one throws NumberFormatException
        	// before any of the checks below run.
        	System.out.println(">>>>Integer.parseInt(A_UID)="+Integer.parseInt(A_UID));
			
			// 当前处于“实时语音聊天中”则视为不可接通请求
			if(RealTimeVoiceWrapper.isTalkingImpl())
			{
				// The checks run in order: an ongoing real-time voice call, then an ongoing video
				// chat, each refusing with a dialog that names the requester when known. Only
				// after both pass is the requester's online state checked.
				new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.general_prompt))
					.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_real_time_chating)
							, ee != null ? ee.getNickNameWithRemark()+" ":""))
					.setPositiveButton(activity.getString(R.string.general_got_it), null)
					.show();
			}
			// 当前处于“视频聊天中”则视为不可接通请求
			else if(VideoActivityNew.isChatting())
			{
				new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.general_prompt))
					.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_video_chating)
							, ee != null ? ee.getNickNameWithRemark()+" ":""))
					.setPositiveButton(activity.getString(R.string.general_got_it), null)
					.show();
			}			
			// 确认请求方当前在线才进入视频来电界面，否则仅记录日志
			else if(ee != null && ee.isOnline())
			{
				Log.i(TAG, "！接收到的视频请求用户的UID是："+A_UID+",user_id="+ee.getUser_uid());
				// Only a known requester who is online opens the incoming video call screen.
				activity.startActivity(IntentFactory
						.createVideoCallComeIntent(activity, ee.getUser_uid()));
				
			}
			else
			{
				Log.w(TAG, "！！！！！！！！！接收到的视频请求用户的UID是："+A_UID+"，但他现在不在线，视频聊天取消！");
			}
        }
	}
	
	/**
	 * 观察者：收到联系人送你的礼物时将触发的业务。<br>
	 * 此类型的观察者，一般用于传统UI模式。
	 */
	public static class ReceivedGiftObserverForCommonUI extends ObserverMain
	{
		private Activity activity = null;
		
		public ReceivedGiftObserverForCommonUI(Activity pActivity)
		{
			activity = pActivity;
		}
		
        /* 收到对方向本人发过来的礼物 */
        @Override
        public void updateInMain(Observable o, Object arg)
        {
        	// The argument is an Object array whose first element is the gift identifier and whose
        	// second is a GiftInPackageMeta.
        	Object[] params = (Object[])arg;
			final String giftIdent = (String)params[0];
			GiftInPackageMeta gipm = (GiftInPackageMeta)params[1];
			
			// 异步加载礼物元数据后，以吐司提示收到的礼物名称及价格
			new GiftsProvider.LoadGiftsMetaAsyncTask(activity)
			.setShowProgress(false)
			.execute(GiftsProvider.getIntance().getGiftsMeta(false)
					, new Observer()
					{
						@Override
						public void update(Observable obser, Object data)
						{
							// Runs once the gift metadata is loaded. The identifier is looked up
							// there, and one not found in that metadata gives no toast.
							GiftsMeta gm = (GiftsMeta)data;
							Gift g = gm.getGift(giftIdent);
							if(g != null)
							{
								// Fills the received-gift hint string with the gift name and then
								// its price.
								WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.chatting_gift_received_hint)
										, g.getGift_name()
										, g.getPrice())
										, WidgetUtils.ToastType.OK);
							}
						}
					});
        }
	}
	
	/**
	 * 观察者：实时语音聊天请求。<br>
	 * 传统UI下的观察者。
	 */
	public static class RealTimeVoiceChatRequestObserver extends ObserverMain
	{
		private static final String TAG = RealTimeVoiceChatRequestObserver.class.getSimpleName();
		
		private Activity activity = null;
		private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
		// 与实时语音聊天相关的UI容器，持有此引用只为了联动操作方便而已
		private ViewGroup layoutOfRealTimeVoiceOpr = null;
		
		/**
		 * The wrapper and layout given here are used by the accept callbacks below, so both must
		 * be non-null for an accepted call to work.
		 */
		public RealTimeVoiceChatRequestObserver(Activity pActivity, ViewGroup prot, IRealTimeVoiceWrapper prtvw)
		{
			this.activity = pActivity;
			this.layoutOfRealTimeVoiceOpr = prot;
			this.realTimeVoiceWrapper = prtvw;
		}
		
        @Override
        public void updateInMain(Observable o, Object arg)
        {
        	// Without an Activity no dialog or toast can be shown, so the event is dropped.
        	if(activity == null)
        	{
				return;
        	}
        	
        	// 当前已有来电请求在处理中，则不再接受新的请求
        	if(VoiceCallComeDialog.isBeCalling())
        	{
        		// While an incoming call dialog is already showing, a new request only gets a
        		// warning toast and is otherwise ignored.
        		WidgetUtils.showToast(activity
        				, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling)
        				, WidgetUtils.ToastType.WARN);
        	}
        	else
        	{
	        	String A_UID = (String)arg;
				
				UserEntity toUe = MyApplication.getInstance(activity).getIMClientManager()
						.getFriendsListProvider().getFriendInfoByUid(A_UID);
				
				// 当前处于“实时语音聊天中”则视为不可接通请求
				if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking())
				{
					// A request during an ongoing voice call is refused with a dialog; a null
					// wrapper counts as not talking.
					new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.general_prompt))
						.setMessage(MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating)
								, toUe != null ? toUe.getNickNameWithRemark()+" ":""))
						.setPositiveButton(activity.getString(R.string.general_got_it), null)
						.show();
				}
				else
				{
					// As in the video observer, the uid must be numeric or parseInt throws here.
					System.out.println(">>>>Integer.parseInt(A_UID)="+Integer.parseInt(A_UID));
					
					// 确认请求方当前在线才弹出来电对话框，否则仅记录日志
					if(toUe != null && toUe.isOnline())
					{
						Log.i(TAG, "！接收到的视频请求用户的UID是："+A_UID+",user_id="+toUe.getUser_uid());
						// The dialog drives the call through its hooks. Accepting first starts the
						// voice session with the caller's uid, then shows the voice controls. If
						// the accept message fails to send, the session is stopped without
						// confirmation and the controls are hidden again.
						new VoiceCallComeDialog(activity, A_UID)
						{
							@Override
							protected void fireRejectExtra()
							{
								super.fireRejectExtra();
							}
							@Override
							protected void fireAcceptPreExtra()
							{
								super.fireAcceptPreExtra();
								// 接听前先启动实时语音聊天
								realTimeVoiceWrapper.start(false, A_UID, -1);
								
							}
							@Override
							protected void fireAcceptExtra()
							{
								super.fireAcceptExtra();
								layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
							}
							@Override
							protected void fireAcceptAndSendMesageButErrorExtra()
							{
								super.fireAcceptAndSendMesageButErrorExtra();
								// 来电点击接听，发送指令没有成功，那就应该释放通话资源了
								realTimeVoiceWrapper.stopNoConfirm(false);
								layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
							}
						}.show();
					}
					else
					{
						// An unknown or offline requester is only logged.
						Log.w(TAG, "！接收到的实时语音聊天请求用户的UID是："+A_UID+"，但他现在不在线，实时语音聊天取消！");
					}
				}
        	}
        }
	}
	
	/**
	 * 观察者：实时语音聊天请求到来、而当前未处于与请求方的聊天界面时，
	 * 本观察者将打开与此UID的聊天界面。
	 */
	public static class RealTimeVoiceChatRequestForNotIntChatUIObserver extends ObserverMain
	{
		private Activity activity = null;
		
		public RealTimeVoiceChatRequestForNotIntChatUIObserver(Activity pActivity)
		{
			this.activity = pActivity;
		}
		
        /**
         * Only opens the chat screen for the requester's uid, passing true and the current time;
         * no call handling happens here.
         */
        @Override
        public void updateInMain(Observable o, Object arg)
        {
        	String A_UID = (String)arg;
			if(this.activity != null)
			{
				// 打开与请求方的聊天界面
				activity.startActivity(IntentFactory
						.createChatIntent(activity, A_UID, true, System.currentTimeMillis()));
			}
        }
	}
}
