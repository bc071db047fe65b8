/*
 * Runs the one-to-one chat screen for a single friend, whose uid is read from the launch intent
 * and stored in friendUIDForInit. It loads that friend's message list from the global messages
 * provider and binds it to an inner list adapter, which reads the list back through
 * getChattingDatas. It also wires the text, voice, face, plus-panel, gift, file, location and card
 * actions. Lifecycle order matters: onResume registers this screen's observers with the IM core
 * and onPause clears them, so pushes reach the screen only while it is in front. onDestroy then
 * removes the data and live-status observers and tears down dialogs and the voice call.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.ObserverMain;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.selsatec.chat.logic.chat_friend.impl.MoreUIWrapperX;
import com.selsatec.chat.logic.chat_friend.utils.MessageForwardHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageReSendHelper;
import com.selsatec.chat.logic.chat_friend.utils.ObserverFactory;
import com.selsatec.chat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.selsatec.chat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.AbstractChattingListAdapter;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendfile.SendFileHelper;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageWrapper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面——好友聊天。
 */
public class FriendChattingActivity extends AbstractChattingActivity {
	/**
	 * Log tag used by the remark-change broadcast receiver.
	 */
	private static final String TAG = FriendChattingActivity.class.getSimpleName();
	
	@SuppressWarnings("unused")
	private Button btnBackToFriends = null;// Buddy界面
	@SuppressWarnings("unused")
	private Button btnSeeMore = null;// 查看聊天信息
	private EditText txtMsg = null;// 消息文本输入框
    private Button btnSend = null;// 发送消息按钮
    private Button btnOpenPlusFunctions = null;// 扩展功能按钮
	private Button btnSendVoice = null;// 发送语音按钮
    private Button btnOpenFace = null;// 显示表情控件
    private ListView listView = null;// 聊天信息ListView
    private FaceBoardView faceBoardView = null;// 表情控件
    private FriendChattingListAdapter listAdapter = null;// 聊天界面数据绑定适配器对象
    private TextView viewNickName = null;// 标题：对方昵称
    private ImageView viewSilentIco = null;// 标题：静音标识图标
    private TextView viewLiveStatus = null;// 标题：在线状态
    
    private SendImageWrapper menuWindowForSendPic = null;
    private SendVoiceDialog sendVoiceDialog = null;
    
	/** 内部参数 */
    @Deprecated
	private String friendUIDForInit = null;// 当前聊天好友的uid
	/**
	 * Set from intent slot 1; true only when the screen was opened from a notification about an
	 * incoming voice call, and consulted once in initViews.
	 */
	private boolean startupRealTimeVoiceBeCallingForInit = false;// 是否通知栏收到的语音聊天请求行为
	/**
	 * Epoch milliseconds of that notification's invitation, from intent slot 2, compared against
	 * the current time to decide whether the invitation has expired.
	 */
	private long startupRealTimeVoiceBeCallingTimeForInit = 0L;// 通知栏语音聊天语音邀请时间
    /** 当前聊天记录数据集 */
    private ArrayListObservable<Message> chattingDatas = null;
    /**
     * Observer attached to chattingDatas in initToFriend and detached in deInitToFriend; it stays
     * null when the friend lookup fails, which makes the detach a no-op.
     */
    private ObserverMain chattingDatasObserver = null;
    /**
     * Built at field-initialisation time so the same instance can be added in every onResume and
     * removed in deInitToFriend.
     */
    private final ObserverMain friendsLiveStatusChangeObs = this.createFriendsLiveStatusChangeObs();
    
    private BroadcastReceiver friendRemarkChangedBR = null;
    
    private FrameLayout layoutbottomContent = null;
    private AbstractMoreUIWrapper moreUIWrapper = null;
    private GiftsToolsPopupWindow giftsToolsPopupWindow = null;
    /**
     * Handed to the IM transport listener in onCreate and withdrawn in onDestroy, so gift pushes
     * reach the UI for this screen's whole lifetime, not only while it is in front.
     */
    private final Observer receivedGiftObserverForCommonUI = new ObserverFactory.ReceivedGiftObserverForCommonUI(this);
    /** The gift observer this screen took over in onCreate (e.g. the contacts screen's), given back in onDestroy. */
    private Observer receivedGiftObserverBefore = null;
    
    private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
    private Observer realTimeVoiceChatRequestObserver = null;
    /**
     * Registered in onResume and cleared in onPause, so incoming video requests are routed here
     * only while the screen is visible.
     */
    private final  Observer viodeoChatRequestObserver = new ObserverFactory.ViodeoChatRequestObserver(this);
    
    /**
     * Any upload status change simply redraws the list; registered in onResume and cleared in
     * onPause.
     */
    private final ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 对好友聊天而言，chatType值为0
		this.chatType = 0;
		// chatType is assigned before the base onCreate so every later read of it (adapter
		// construction, card target filter, quote metadata) sees 0.
		super.onCreate(savedInstanceState);
		
		// 设置收到礼物后的观察者
		this.receivedGiftObserverBefore = this.imc().getTransDataListener().getReceivedGiftObserverForCommonUI();
		this.imc().getTransDataListener().setReceivedGiftObserverForCommonUI(this.receivedGiftObserverForCommonUI);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The silent icon is shown exactly when the message tone for this friend is turned off in
		// preferences; it is re-evaluated on every resume so a change made on the chat info screen
		// takes effect on return.
		this.viewSilentIco.setVisibility(PreferencesToolkits.isChatMsgToneOpen(this, this.friendUIDForInit)?View.GONE:View.VISIBLE);
		
		// 好友聊天界面当前UID值将用于消息推送的过滤
		this.imc().setCurrentFrontChattingUserUID(friendUIDForInit);

		// 实例化音视频通化信请求观察者
		this.imc().getTransDataListener().setViodeoChatRequestObserver(this.viodeoChatRequestObserver);
		// The voice-request observer is created in initViews, so registering it here depends on
		// initViews having already run.
		this.imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(this.realTimeVoiceChatRequestObserver);
	
		// Added on every resume and removed in deInitToFriend; the removal first keeps a single
		// entry in the static observer list however often the screen resumes.
		UserEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
		UserEntity.addLiveStatusChangeObs(this.friendsLiveStatusChangeObs);

		// 回到前台
		if(this.giftsToolsPopupWindow != null)
			this.giftsToolsPopupWindow.forParentResume();
		
		this.imc().getBigFileUploadManager().setFileStatusChangedObserver(this.fileStatusChangedObserver);
		
		// 回到好友聊天界面时把IM红点重置为0 
		this.imc().getAlarmsProvider().resetFlagNum(4, friendUIDForInit, 0, true);
		
		
		// Re-reads the stored online flag because status events raised while the screen was not
		// registered would otherwise leave the title stale.
		refreshLiveStatusUIAuto();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// 好友聊天界面当前UID值将用于消息推送的过滤
		this.imc().setCurrentFrontChattingUserUID(null);
		// Undoes the onResume registrations so requests and upload events that arrive while the
		// screen is in the background are not delivered to it.
		this.imc().getTransDataListener().setViodeoChatRequestObserver(null);
		this.imc().getTransDataListener().setRealTimeVoiceChatRequestObserver(null);
		
		this.imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
		if(this.giftsToolsPopupWindow != null)
			this.giftsToolsPopupWindow.forParentPause();
		
		// 界面退入后台，录制中的语音应该被取消
		if(this.sendVoiceDialog != null){
			// Hiding the dialog cancels a recording in progress; the dialog object is kept and
			// reused by the voice button.
			this.sendVoiceDialog.hide();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Ends any running real-time voice call without asking, because the screen is going away.
		this.realTimeVoiceWrapper.stopNoConfirm(true);
		
		if(this.sendVoiceDialog != null){
			this.sendVoiceDialog.dismiss();
		}
		
		if(this.listAdapter != null)
			this.listAdapter.forParentDestraoy();
		// Uses the same uid that initToFriend used, so the observer is detached from the same
		// provider list it was added to.
		this.deInitToFriend(this.friendUIDForInit);
		
		// 设置：本界面不再接收收到礼物时的观察者更新，交还给之前的界面
		this.imc().getTransDataListener().setReceivedGiftObserverForCommonUI(this.receivedGiftObserverBefore);
		if(this.giftsToolsPopupWindow != null)
			this.giftsToolsPopupWindow.forParentPause();
		
		// Pairs with the register call in initBroadCastReciever.
		BroadcastToolKits.friendRemarkChanged_UNREGISTER(this, this.friendRemarkChangedBR);
		
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// While a real-time voice call is in progress, leaving is confirmed first; in every other
		// case the activity closes at once.
		if(this.realTimeVoiceWrapper != null
				&& this.realTimeVoiceWrapper.isTalking()) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.general_prompt)
				.setMessage(this.getString(R.string.real_time_chat_end_chatting))
				.setPositiveButton(R.string.general_yes
						, (dia, whichButton)->{
							// super.finish is called on purpose instead of finish, which would
							// re-enter this override; the call has just been stopped, so the
							// confirmation would no longer be shown.
							this.realTimeVoiceWrapper.stopNoConfirm(true);
							super.finish();
						})
				.setNegativeButton(this.getString(R.string.general_no), null)
				.show();
		}
		else
			super.finish();
	}
	
	@Override
	protected void initDataFromIntent() {
		// The parsed list has a fixed layout: index 0 is the friend uid (String), 1 the
		// notification-call flag (Boolean) and 2 its timestamp (Long); other types fail the casts
		// with a ClassCastException.
		super.initDataFromIntent();
		
		ArrayList intentDatas = IntentFactory.parseChatIntent(this.getIntent());
		
		// UID
		this.friendUIDForInit = (String) intentDatas.get(0);
		// 只有好友聊天才有是否重新激活接受语音聊天的标志位
		this.startupRealTimeVoiceBeCallingForInit = (Boolean) intentDatas.get(1);
		// Unboxing fails with a NullPointerException if slot 1 or slot 2 holds null.
		this.startupRealTimeVoiceBeCallingTimeForInit = (Long) intentDatas.get(2);

		// toId is what the adapter and message helpers receive; toName stays null until
		// updateTitle sets it from the friend record or a remark broadcast.
		this.toId = this.friendUIDForInit;
		// Cleared here; the title is set later from the loaded friend record.
		this.toName = null;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		super.initViews(savedInstanceState);

		// The layout must be set before any findViewById call below.
		this.setContentView(R.layout.chatting_list_view_friend);

		// 文本输入框
		this.txtMsg = (EditText)this.findViewById(R.id.chatting_list_view_msgEdit);
		// 显示语音录制的按钮
		this.btnSendVoice = (Button)this.findViewById(R.id.chatting_list_view_voiceRecordBtn);
		// 发送文字消息按钮
		this.btnSend = (Button)this.findViewById(R.id.chatting_list_view_sendBtn);
		// 显示扩展功能面板按钮
		this.btnOpenPlusFunctions = (Button)this.findViewById(R.id.chatting_list_view_plusBtn);
		// 标题：
		this.viewNickName = (TextView)this.findViewById(R.id.chatting_list_view_nickNameView);
		this.viewSilentIco = (ImageView)this.findViewById(R.id.chatting_list_view_silentIconView);
		this.viewLiveStatus = (TextView)this.findViewById(R.id.chatting_list_view_liveStatusView);
		this.btnBackToFriends = (Button)this.findViewById(R.id.chatting_list_view_backToFriendsBtn);
		this.btnSeeMore = (Button)this.findViewById(R.id.chatting_list_view_seeMoreBtn);

		// 本界面的根布局
		LinearLayout layoutChattingRoot = (LinearLayout) this.findViewById(R.id.chatting_list_view_rootLL);
		// Container handed to the plus-function panel in initChatFunctionsUI.
		this.layoutbottomContent = (FrameLayout) this.findViewById(R.id.chatting_list_view_bottomContentFL);
		// 聊天内容列表
		this.listView = (ListView) this.findViewById(R.id.chatting_list_view_listView);
		
		// The adapter is created before initToFriend, because initToFriend replaces its data and
		// scrolls it.
		this.initListViewAndAdapter();

		// 初始化与好友的聊天内容
		this.initToFriend();

		// 实时语音聊天
		this.realTimeVoiceWrapper = new RealTimeVoiceWrapper(this);
		// Built only after the voice wrapper exists, because it needs that wrapper and its
		// operating layout.
		this.realTimeVoiceChatRequestObserver = new ObserverFactory.RealTimeVoiceChatRequestObserver(this
				, this.realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr()
				, this.realTimeVoiceWrapper);
		
		// 将需要自动适应系统状态栏的视图设置相应padding
		XToolKits.avoidSystemBar(this.realTimeVoiceWrapper.getLayoutOfRealTimeVoiceOpr());

		// 从通知栏进入的语音聊天请求
		if(this.startupRealTimeVoiceBeCallingForInit)
		{
			// 超时处理
			if((System.currentTimeMillis() - this.startupRealTimeVoiceBeCallingTimeForInit) > 26000L)
			{
				// Invitations older than 26000 ms are treated as expired. For example, a
				// notification stamped at T and opened at T+30000 gives 30000 > 26000, so a dialog
				// offers to send the canned timeout text instead of ringing. Opened at T+20000,
				// the request is replayed into the observer with the friend uid, as if it had just
				// arrived.
				new AlertDialog.Builder(self())
					.setTitle($$(R.string.general_prompt))
					.setMessage($$(R.string.real_time_chat_be_request_from_notification_timeout_hint))
					.setPositiveButton($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
							, (dialog, which)->{
								// Passes isEnableQuote=false so no pending quote is attached to
								// this automatic message; no success observer is given, so the
								// input box is left untouched.
								this.sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), false, null);
							})
					.setNegativeButton($$(R.string.general_cancel), null)
					.show();
			}
			else
			{
				// Replays the notification's request with the friend uid as the update argument.
				if(this.realTimeVoiceChatRequestObserver != null)
					this.realTimeVoiceChatRequestObserver.update(null, this.friendUIDForInit);
			}
		}

		// 发送图片
		this.menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, this.friendUIDForInit, 0);
		
		// The panel's actions use menuWindowForSendPic, so the image wrapper must exist first.
		this.initChatFunctionsUI();

		// 初始化表情板UI
		this.initFaceUI();
		
		
		//////////////////////////////////////////////////////////
		// 系统信息栏自适应处理
		//////////////////////////////////////////////////////////
		super.fitAndroid15EdgeToEdge(this.findViewById(R.id.widget_title_bar), layoutChattingRoot);
	}

	/**
	 * Every listener here uses views and objects created in initViews, so initViews must have run
	 * before this method.
	 */
	@Override
	protected void initListeners(){
		//标题右侧按钮布局事件
		View.OnClickListener lisToSeeFriendInfo = (v)->{
			// 打开聊天信息界面
			gotoChatInfoActivity(self(), friendUIDForInit, this.viewNickName.getText().toString());
		};
		// The status text, nickname and see-more button all open the chat info screen; it is
		// started with request code 1017, whose result is handled in onActivityResult.
		this.viewLiveStatus.setOnClickListener(lisToSeeFriendInfo);
		this.viewNickName.setOnClickListener(lisToSeeFriendInfo);
		this.btnSeeMore.setOnClickListener(lisToSeeFriendInfo);
		
		// The send button is only visible while the input box has text; see the text watcher
		// below.
		this.btnSend.setOnClickListener((v)->doSendTextMessage());
		// Goes through the finish override, so an active voice call still triggers the
		// confirmation dialog.
		this.btnBackToFriends.setOnClickListener((v)->finish());

		//////////////////////////////////////////////////////////////////////////////////
		// 初始化底部按钮组
		// 语音录制
		this.btnSendVoice.setOnClickListener((v)->{
			// 权限判定
			PermissionManager.requestPermission_RECORD_AUDIO(self(), (obj, data)->{
				// 发送语音时自动把列表滚动置底
				this.listAdapter.showLastItem();

				// The dialog is created lazily on the first granted click and reused afterwards;
				// onPause hides it and onDestroy dismisses it.
				if(this.sendVoiceDialog == null)
					this.sendVoiceDialog = new SendVoiceDialog(FriendChattingActivity.this, friendUIDForInit, 0);
				this.sendVoiceDialog.show();
			}, null);
		});

		// 初始化底部功能按钮组
		this.initChatFunctionsLisnter();
		
		// 初始化消息列表相关监听器
		super.initListViewListenersImpl(this, this.listView, this.listAdapter);
	}
	
	/**
	 * 初始化列表数据适配器。
	 */
	private void initListViewAndAdapter(){
		// 将当前聊天的用户id所对应的聊天记录（如果存在） 写入到自定义适配器listDatas中
		if(this.chattingDatas == null)
			this.chattingDatas = new ArrayListObservable<Message>();
		// 初始化该Adapter
		this.listAdapter = new FriendChattingListAdapter(FriendChattingActivity.this
						, this.listView, this.chatType, this.toId);
		// 绑定Adapter
		this.listView.setAdapter(this.listAdapter);
	}
	
	/**
	 * 初始化表情UI。
	 */
	private void initFaceUI(){
		// 关联按钮
		this.btnOpenFace = (Button)this.findViewById(R.id.chatting_list_view_openFaceBtn);
		// 表情板控件
		this.faceBoardView = (FaceBoardView)this.findViewById(R.id.i_faceboard);
		// 关联输入框
		this.faceBoardView.setInputEt(this.txtMsg);
		// Lets the base class attach its own face-board listeners to the input box.
		super.initFaceListenersImpl(this, this.faceBoardView, this.txtMsg);
		
		// 设置表情控件回调
		this.faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener() {
			@Override
			public void onShowFace(){
				// Opening faces closes the plus panel, so at most one of the two bottom panels is
				// open at a time.
				moreUIWrapper.hide();
				// 每次显隐时自动把消息列表滚动置底
				listAdapter.showLastItem();

				// 显示键盘按钮
				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
			@Override
			public void onHideFace(){
				// 每次显隐时自动把消息列表滚动置底
				listAdapter.showLastItem();

				// 显示选择表情按钮
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		// The argument 1 tells the face board which function the face button activates.
		this.btnOpenFace.setOnClickListener(this.faceBoardView.getFunctionBtnListener
				(
						// 点击“表情按钮”后要同时激活的功能
						1
				));
	}
	
	private void initChatFunctionsUI() {
		// The anonymous subclass maps each panel button value to an action, and every branch
		// closes the panel afterwards. The request codes used here (1006, 1015, 1011) are the ones
		// matched in onActivityResult. Unknown values fall through the switch and do nothing.
		this.moreUIWrapper = new MoreUIWrapperX(this, this.layoutbottomContent) {
			@Override
			protected void fireChatFunctionsAction(int chatFunction) {
				// 根据按钮的值分别响应不同的事件
				switch (chatFunction) {
				case MORE_ACTION_ID_IMAGE:
					// 选择图片
					menuWindowForSendPic.doChoosePhoto();
					// Hidden right after starting the chooser so the panel is closed when the user
					// comes back.
					this.hide();
					break;
				case MORE_ACTION_ID_PHOTO:
					// 拍照
					menuWindowForSendPic.doTakePhoto();
					this.hide();
					break;
				case MORE_ACTION_ID_REALTIME_VOICE_CHAT:
					/** 发起语音聊天（需先检查权限） */
					doRealtimeVoiceChat_checkPermision();
					this.hide();
					break;
				case MORE_ACTION_ID_REALTIME_VIDEO_CHAT:
					/** 发起视频聊天（需先检查权限） */
					doRealtimeVideoChat_checkPermision();
					this.hide();
					break;
				case MORE_ACTION_ID_GIFT:
					// 礼物
					doShowGiftsToolsPopupWindow();
					this.hide();
					break;
				case MORE_ACTION_ID_FILE:
					// 发送文件
					SendFileHelper.openFileChooser(FriendChattingActivity.this);
					this.hide();
					break;
				case MORE_ACTION_ID_SHORTVIDEO:
					/** 发起短视频录制（需先检查权限） */
					PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(FriendChattingActivity.this, (obj, data)->{
						// 权限允许，开启短视频录制功能
						ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(FriendChattingActivity.this), 1006, null);
					}, null);
					this.hide();
					break;
				case MORE_ACTION_ID_LOCATION:
					// 发送位置
					Intent sitem_intent = IntentFactory.createGetLocationActivityIntent(FriendChattingActivity.this);
					ActivityCompat.startActivityForResult(self(), sitem_intent, 1015, null);
					this.hide();
					break;
				case MORE_ACTION_ID_CONTACT_FRIEND:
					// 发送名片
					Intent cardIntent = IntentFactory.createTargetChooseActivityIntent(self()
							, 2
							, null
							, TargetSourceFilterFactory.createTargetSourceFilter4UserContact(chatType, toId)
							, null, null, null, null);
					ActivityCompat.startActivityForResult(self(), cardIntent, 1011, null);
					this.hide();
					break;
				case MORE_ACTION_ID_CONTACT_GROUP:
					// 选择目标
					Intent intent2 = IntentFactory.createTargetChooseActivityIntent(self()
							, 4
							, null
							, null
							, null, null, null, null);
					ActivityCompat.startActivityForResult(self(), intent2, 1011, null);
					this.hide();
					break;
				}
			}
		};
	}
	
	/**
	 * 初始化底部功能按钮组的监听器。
	 */
	private void initChatFunctionsLisnter() {
		///////////////////////////////////////////////////////////////////////////////
		// 底部"+"按钮（能点击则必然会展开 扩展功能区）相关事件
		this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener() {
			// The keyboard and face board are always closed first, so opening the panel never
			// leaves them visible together.
			@Override
			public void onClick(View v) {
				// 扩展面板显示时及表情UI组件一定是被隐藏的
				ToolKits.hideInputMethod(self(), txtMsg);
				faceBoardView.hideLayout();

				// When the panel is closed, the switch is posted 50 ms later, after the keyboard
				// and face-board hide requests just issued; an open panel is toggled closed at
				// once.
				if(!moreUIWrapper.isShowing()){
					// 扩展面板未显示时延迟切换
					layoutbottomContent.postDelayed(()->{
						switchBottomContent();
					}, 50);
				}
				else{
					switchBottomContent();
				}
			}
			
			// auto() toggles the panel between shown and hidden, and the list is scrolled to the
			// last message after each toggle.
			private void switchBottomContent(){
				// 显示或隐藏扩展面板
				moreUIWrapper.auto();
				// 每次点击时自动把消息列表滚动置底
				listAdapter.showLastItem();
			}
		});
		
		// 监听输入框点击事件
		this.txtMsg.setOnClickListener((v)->{
			// 点击输入框时自动把消息列表滚动置底 
			this.listAdapter.showLastItem();

			// 隐藏表情、扩展功能界面
			this.faceBoardView.hideLayout();
			// Tapping the input box always closes both bottom panels in favour of the keyboard.
			this.moreUIWrapper.hide();
		});
		// 输入框获得焦点事件
		this.txtMsg.setOnFocusChangeListener((v, hasFocus)->{
			// Focus loss is ignored; only gaining focus closes the panels.
			if(hasFocus){
				// 隐藏表情、扩展功能界面
				this.faceBoardView.hideLayout();
				this.moreUIWrapper.hide();
			}
		});
		//注册输入框内容变化监听器：如果输入框有内容则显示发送按钮，否则显示扩展功能按钮
		this.txtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// All three callbacks run the same check, and afterTextChanged runs last with the
				// final text, so its result is the one left on screen.
				this.autoSwitchSendAndPlusBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.autoSwitchSendAndPlusBtn();
			}

			@Override
			public void afterTextChanged(Editable s) {
				this.autoSwitchSendAndPlusBtn();
			}
			
			// 实现按钮动态效果
			private void autoSwitchSendAndPlusBtn(){
				// The buttons swap on emptiness alone: for example, a single space already counts
				// as content and shows Send, while an empty box shows "+".
				String txt = txtMsg.getText().toString();
				if (!txt.isEmpty()) {
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				} else {
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// 点击消息列表，需要隐藏键盘正打开的扩展和表情面板
		listView.setOnTouchListener((v, event)->{
			// Any down, move or up touch on the list closes the keyboard and both panels.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// 隐藏键盘
				ToolKits.hideInputMethod(this, txtMsg);
				
				// 隐藏表情、扩展功能界面
				this.moreUIWrapper.hide();
				this.faceBoardView.hideLayout();
				break;
			}
			// Returns false so the list still receives the touch and can scroll and handle clicks.
			return false;
		});
	}

	/**
	 * 初始化BroadCastReceiver值。
	 */
	@Override
	protected void initBroadCastReciever() {
		// Registered here and unregistered in onDestroy.
		super.initBroadCastReciever();

		/** 好友备注更新广播通知 start ... */
		this.friendRemarkChangedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast carries the friend's uid and display name under these two extra
				// keys.
				String friendUid = intent.getStringExtra("friend_uid");
				String friendNicknameWithRemark = intent.getStringExtra("friend_nickname_with_remark");

				// Every received remark change is logged, whichever friend it concerns.
				Log.i(TAG, "【好友备注更新】收到 (friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+") 已修改完成的广播通知！");

				// 当前界面对应的好友需要被更改备注时，本界面的备注也需要动态被修改
				if(friendUid != null
						&& friendUid.equals(friendUIDForInit)) {
					// 刷新界面标题（好友的名字
					FriendChattingActivity.this.updateTitle(friendNicknameWithRemark);

					// Only a change for the friend on screen updates the title; broadcasts for
					// other friends are ignored.
					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		};
		// Paired with the unregister call in onDestroy.
		BroadcastToolKits.friendRemarkChanged_REGISTER(this, this.friendRemarkChangedBR);
		/** 好友备注更新广播通知 end. */
	}

	/**
	 * 好友在线状态变化的事件通知。
	 * 
	 * @return
	 */
	private ObserverMain createFriendsLiveStatusChangeObs()
	{
		// The observer is added to a static set on UserEntity, so it may be told about any friend;
		// refreshLiveStatusUI discards uids other than this screen's friend.
		return new ObserverFactory.FriendLiveStatusChangeObs() {
			protected void fireOnline(String nickName, String uid) {
				// 实现UI更新
				refreshLiveStatusUI(uid, true);
			}
			
			protected void fireOffline(String nickName, String uid) {
				// 实现UI更新
				refreshLiveStatusUI(uid, false);
			}
		};
	}
	
	/**
	 * 文件上传状态事件通知。
	 */
	private ObserverMain createFileStatusChangedObserver()
	{
		// Redraws the whole list on any upload status change, whatever the observable or data.
		return new ObserverMain() {
			@Override
			public void updateInMain(Observable observable, Object data) {
				listAdapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * 发起语音聊天 之 尝试（权限检查）。
	 * 友情提醒：
	 * 由于视频聊天或语音聊天都需要拉起 音频 或摄像头，从安卓6.0 开始需要动态检查相应权限，否则权限不通过将导致不能成功拉起音/摄像头服务。
	 */
	private void doRealtimeVoiceChat_checkPermision() {
		// Runs doRealtimeVoiceChat only from the granted callback; when permission is denied, no
		// call is started.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this, (obj, data)->{
			// 尝试开启语音聊天
			doRealtimeVoiceChat();
		}, null);
	}

	/**
	 * 发起语音聊天（前置条件：权限检查）。
	 */
	private void doRealtimeVoiceChat() {
		// Looked up before the busy check but used only on the non-busy path.
		UserEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);

		// 正在实时语音聊天中时不允许再发起
		if(this.realTimeVoiceWrapper != null 
				&& this.realTimeVoiceWrapper.isTalking())
		{
			// A call already in progress blocks a second call and shows an explanatory dialog.
			new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_faild))
				.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
				.setPositiveButton($$(R.string.general_got_it), null)
				.show();
		}
		else
		{
			// A friend missing from the friends list shows an invalid-data toast instead of
			// ringing.
			if(friendRee != null){
				// 发起"语音聊天请求（实际上应该是发起语音聊天的“响铃”）"
				new VoiceCallOutDialog(self(), this.friendUIDForInit) {
					// Starts the local call as soon as the friend accepts, with -1 as the
					// wrapper's third argument.
					protected void fireWhenFriendAccept() {
						// 好友接受的话本地直接启动语音聊天，这样可减少对方主动去接收请求的时间（直接启动聊天服务，对方需要先确认后才真正启动）
						realTimeVoiceWrapper.start(true, friendUIDForInit, -1);
					}

					@Override
					protected void fireEndExtra() {}
				}.show();
			}
			else {
				WidgetUtils.showToast(self(), $$(R.string.general_invalid_data), WidgetUtils.ToastType.WARN);
			}
		}
	}
	
	/**
	 * 发起视频聊天 之 尝试（权限检查）。
	 * 友情提醒：
	 * 由于视频聊天或语音聊天都需要拉起 音频 或摄像头，从安卓6.0 开始需要动态检查相应权限，否则权限不通过将导致不能成功拉起音/摄像头服务。
	 */
	private void doRealtimeVideoChat_checkPermision() {
		// Same permission gate as voice, since both voice and video use the camera and microphone
		// permission request.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this, (obj, data)->{
			// 尝试开启视频聊天
			doRealtimeVideoChat();
		}, null);
	}

	/**
	 * 发起视频聊天（前置条件：权限检查）。
	 */
	private void doRealtimeVideoChat() {
		// 正在实时语音聊天中时不允许再发起
		if(this.realTimeVoiceWrapper != null 
				&& this.realTimeVoiceWrapper.isTalking())
		{
			// A running real-time voice call also blocks starting a video call.
			new AlertDialog.Builder(self())
				.setTitle($$(R.string.general_faild))
				.setMessage($$(R.string.real_time_chat_request_at_real_time_voice_chating_for_source))
				.setPositiveButton($$(R.string.general_got_it), null)
				.show();
		}
		else
		{
			// Video calls skip the friend lookup that voice calls do and pass the title text as
			// the nickname.
			this.gotoRealtimeVideoChatCall(this, this.friendUIDForInit, String.valueOf(viewNickName.getText()));
		}
	}
	
	/** 好友聊天。  */
	private void doSendTextMessage() {
		// The input box and any pending quote are cleared only in the success callback, so a
		// failed send keeps the typed text.
		this.sendPlainTextMessageImpl((o, data)->{
			// 发送完成后清空输入框
			this.txtMsg.setText("");
			if(this.quote4InputWrapper != null)
				this.quote4InputWrapper.cancelQuote();
		});
	}
	
	/** 显示好友聊天里的礼物道具面板。 */
	public void doShowGiftsToolsPopupWindow() {
		// Created and loaded once per activity; later calls only re-show the existing window,
		// anchored to the bottom centre over the plus button.
		if(this.giftsToolsPopupWindow == null) {
			this.giftsToolsPopupWindow = new GiftsToolsPopupWindow(false, this, this.friendUIDForInit);
			// 设置回到前台（因为默认进入界面时窗口默认是隐藏的需要激活界面才为真）
			this.giftsToolsPopupWindow.forParentResume();
			this.giftsToolsPopupWindow.loadGiftsData();
		}
		this.giftsToolsPopupWindow.showAtLocation(this.btnOpenPlusFunctions, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	protected void sendPlainTextMessageImpl(final Observer sucessObs)
	{
		// Sends the current input text with quoting enabled.
		this.sendPlainTextMessageImpl(this.txtMsg.getText().toString(), true, sucessObs);
	}
	/**
	 * Sends with chat type 0 to toId. A quote is attached only when quoting is requested and a
	 * quote wrapper exists; otherwise null is passed.
	 */
	public void sendPlainTextMessageImpl(String message, boolean isEnableQuote, final Observer sucessObs)
	{
		MessageHelper.sendPlainTextMessageAsync(this, 0
				, this.toId, null, message
				, (isEnableQuote && this.quote4InputWrapper != null)?this.quote4InputWrapper.getQuoteMeta(this.chatType, this.toId):null
				, null 
				, sucessObs);
	}

	/** 初始化与好友的聊天内容。 */
	private void initToFriend(){
		// 好友信息

		UserEntity friendRee = imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);
		// When the uid is not among the friends, a dialog explains this and its button closes the
		// screen; chattingDatas stays the empty list made in initListViewAndAdapter and no
		// observer is attached.
		if(friendRee == null) {
			new AlertDialog.Builder(self())
			.setTitle($$(R.string.general_prompt))
			.setMessage(ToolKits.i18n(this, R.string.chat_has_been_not_lover_hint, this.friendUIDForInit))
			.setPositiveButton($$(R.string.general_got_it), (dialog, which)->finish())
			.show();
		}
		else{
			// 更新标题（好友的名字
			this.updateTitle(friendRee.getNickNameWithRemark());
			// 刷新用户的在线状态
			refreshLiveStatusUI(this.friendUIDForInit, friendRee.isOnline());

			// 注册数据观察者，以便在发送或收到离线消息时及时更新聊天界面
			this.chattingDatasObserver = this.createChattingDatasObserver();
			// 聊天记录数据来自全局Provider
			this.chattingDatas = imc().getMessagesProvider().getMessages(this, friendRee.getUser_uid());
			// Must be paired with removeObserver in deInitToFriend on the same provider list, or
			// the observer keeps firing after the screen is gone.
			this.chattingDatas.addObserver(this.chattingDatasObserver);

			// 强制刷新列表
			this.listAdapter.setListData(this.chattingDatas.getDataList());
			// The list is set and refreshed before the highlight attempt so the target message
			// exists in the adapter.
			this.listAdapter.notifyDataSetChanged();

			// Scrolling to the last message happens only when no message was highlighted, so a
			// highlight keeps its scroll position.
			boolean doHighlightOnceMessageResult = this.doHighlightOnceMessage(this.listView);
			if(!doHighlightOnceMessageResult)
				// 默认进入聊天时要滚动到最后一条消息
				this.listAdapter.showLastItem();
		}
	}
	
	/**
	 * 创建聊天数据观察者对象。
	 * 
	 * @return 观察者类实例
	 */
	private ObserverMain createChattingDatasObserver() {
		// 消息接收类型广播通知观察者
		return new ObserverMain() {
			// Every change redraws the list. The scroll decision then uses the update record
			// passed as arg, and a null arg only redraws.
			@Override
			protected void updateInMain(Observable o, Object arg) {
				// 刷新UI
				listAdapter.notifyDataSetChanged();

				if(arg != null) {
					// Unchecked cast: arg is expected to be the list's own update record whenever
					// it is not null.
					ArrayListObservable.UpdateDataToObserver<Message> updateData = (ArrayListObservable.UpdateDataToObserver<Message>)arg;

					// 当本次数据更新的消息是当前账号发出的时，需要无条件把聊天UI滚动到最底部
					if(updateData.getExtraData() != null && updateData.getExtraData().isOutgoing())
					{
						// 消息发出后自动把消息列表滚动置底
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
					else
					{
						// 当且仅当已经滚动到了列表的最后一条记录时（本意是即时收到新消息也不干扰您之前拖动到中间记录的意图），才需要
						//         自动把列表滚动到最后项目以显示新收到的消息
						if(!listAdapter.isLastItemVisible()) {
							// 如果聊天界面可见且新增了记录，需要把新增数记录在气泡未读数上
							boolean isNewItemAdd = updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add;
							// When the user has scrolled up and an add arrives, the unread bubble
							// grows by one instead of scrolling; two incoming adds while scrolled
							// up give a count of 2. Other update types while scrolled up do not
							// change the count.
							if(isNewItemAdd && unreadMessageBallonWrapper != null){
								unreadMessageBallonWrapper.addUnreadCount(1);
							}
						}
						else {
							// 如果恰好已经滚动到了底部，即刻显示新收到的消息记录
							if(listAdapter != null) {
								// When the user is already at the bottom, an incoming message is
								// shown at once.
								listAdapter.showLastItem();
							}
						}
					}
				}
			};
		};
	}

	/**
	 * 释放与当前好友聊天相关的各项数据。
	 * 
	 * @param toIdForDeInit - 要释放的聊天对象的id（即是好友的id）
	 */
	private void deInitToFriend(String toIdForDeInit){
		// 注销数据观察者
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, toIdForDeInit);
		// Fetches the provider list again by uid instead of trusting the field, and removes the
		// observer only when both the list and the observer exist.
		if(this.chattingDatas != null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
		// 注销好友上、下线事件通知观察者
		UserEntity.removeLiveStatusChangeObs(this.friendsLiveStatusChangeObs);
	}
	
	/**
	 * Keeps toName and the title text in step; both the initial load and remark broadcasts go
	 * through here.
	 */
	private void updateTitle(String nicknameWithRemark){
		this.toName = nicknameWithRemark;
		this.viewNickName.setText(this.toName);
	}
	

	/**
	 * 以好友信息中记录的在线状态，自动更新好友在线状态的UI。
	 * 
	 * 注意：此方法不判断好友是否真的在线或不在线，只是以记录的在线状态来驱动UI状态的改变。
	 */
	private void refreshLiveStatusUIAuto(){
		// Uses the stored flag only. A uid not found in the friends list is shown as offline
		// rather than left unchanged.
		UserEntity friendRee = this.imc().getFriendsListProvider().getFriendInfoByUid2(this.friendUIDForInit);
		if(friendRee != null)
			// 刷新用户的在线状态
			this.refreshLiveStatusUI(this.friendUIDForInit, friendRee.isOnline());
		else
			// 非法好友UID的话，本界面的状态只能设置为“离线”
			this.refreshLiveStatusUI(this.friendUIDForInit, false);
	}

	/**
	 * 刷新在线状态的UI。
	 */
	private void refreshLiveStatusUI(String theToId, boolean online){
		// Events for other uids, or a null uid, leave the title untouched.
		if(theToId != null && theToId.equals(this.friendUIDForInit)){
			if(online){
				this.viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_online_ico2, this.viewLiveStatus);
			}
			else{
				this.viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
				WidgetUtils.setDrawLeft(self(), R.drawable.sns_friend_list_form_item_status_offline_ico2, this.viewLiveStatus);
			}
		}
	}

	/**
	 * Routes results by request code. Codes 1006, 1011, 1015, 1017 and 1012 come from launches in
	 * this screen, its panel or the base class, and 1001 to 1004 go to the image, gift and file
	 * helpers. Unknown codes fall through with nothing beyond the base handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both image codes go to the same wrapper, which tells picked photos apart from taken
		// ones.
		if (requestCode == 1001 || requestCode == 1002)
		{
			// 选择图片或拍照的结果
			this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 1003)
		{
			// Forwarded only if the gift window was ever created; otherwise the result is dropped.
			if(this.giftsToolsPopupWindow != null)
				this.giftsToolsPopupWindow.forParentAvtivityResult();
		}
		else if(requestCode  == 1004) {
			// 选择文件的结果
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, 0, this.friendUIDForInit, null);
		}
		else if (requestCode == 1006)
		{
			// 短视频录制完成
			super.onActivityResult_shortVideoRecordComplete(data);
		}
		else if(requestCode == 1011)
		{
			// Handles both the card picker and the target chooser, since both launch with 1011.
			super.onActivityResult_contactTargetSelectedComplete(this, this.listAdapter, data);
		}
		else if (requestCode == 1015)
		{
			super.onActivityResult_locationSelectedComplete(this, data);
		}
		else if (requestCode == 1017) {
			// Only result 2002 from the chat info screen closes chat, and it goes through the
			// finish override, so an active call still asks for confirmation.
			if(resultCode == 2002) {
				// 从聊天信息界面返回并要求退出聊天
				this.finish();
			}
		}
		else if(requestCode == 1012){
			// Called statically; false is passed as the final argument.
			AbstractChattingActivity.onActivityResult_forwardTargetSelectedComplete(this, data, false);
		}
	}

	@Override
	protected EditText getMsgEditText()
	{
		// Exposes the input box to the base class.
		return this.txtMsg;
	}
	
	@Override
	protected AbstractChattingListAdapter getChattingListAdapter()
	{
		// Gives the base class the same adapter instance used by this screen.
		return this.listAdapter;
	}

	@Override
	protected void notifyListDataSetChanged()
	{
		// Lets the base class trigger a redraw without knowing the adapter's concrete type.
		this.listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void clickUnreadMessageBallon() {
		// Tapping the unread bubble jumps to the newest message; reaching the bottom then resets
		// the count through onScrollToBottom.
		if(this.listAdapter != null)
			this.listAdapter.showLastItem();
	}
	
	/**
	 * 跳转至聊天信息界面界面。
	 * 
	 * @param activity
	 * @param alUID 用户用户UID或真实群ID
	 * @param alName
	 */
	public static void gotoChatInfoActivity(Activity activity, String alUID, String alName)
	{
		// Launched for a result with code 1017, so onActivityResult can close this chat when the
		// info screen returns 2002.
		activity.startActivityForResult(IntentFactory.createChatInfoIntent(activity, alUID, alName), 1017);
	}
	
	/**
	 * 发起好友聊天的"视频聊天请求（实际上应该是发起"的本界面动作。
	 * 
	 * 实际开发中可加入一些逻辑上的控制，比如是否要先检查好友的在线性等因素。
	 * 
	 * @param context 上下文对象
	 * @param theToUID 被请求视频聊天的uid
	 * @param theToNickName 被请求视频聊天的昵称
	 */
	public static void gotoRealtimeVideoChatCall(Activity context, String theToUID, String theToNickName)
	{
		// Started without a result; this only launches the outgoing video call screen for the
		// given uid, and the nickname parameter is not passed on.
		context.startActivity(IntentFactory.createVideoCallOutIntent(context, theToUID));
	}
	
	/**
	 * An inner class, so it reads the activity's current chattingDatas and friend uid on every
	 * call rather than keeping copies.
	 */
	private class FriendChattingListAdapter extends AbstractChattingListAdapter {

		/**
		 * 构造函数。
		 * 
		 * @param context
		 * @param theListViewBtContact
		 * @param _chatType
		 * @param _toId
		 */
		public FriendChattingListAdapter(Activity context, ListView theListViewBtContact, int _chatType, String _toId) 
		{
			// Passes false as the base adapter's last constructor argument.
			super(context, theListViewBtContact, _chatType, _toId, false);
		}
		
		@Override
		protected ArrayListObservable<Message> getChattingDatas()
		{
			// Returns the field at call time, so after initToFriend swaps in the provider list the
			// adapter follows automatically.
			return FriendChattingActivity.this.chattingDatas;
		}

		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
		{
			// Incoming messages are ignored; only outgoing ones are sent, msgType 1 as an image
			// and 2 as voice, and any other type does nothing.
			if(isOutgoing)
			{
				// 发送图片消息
				if(msgType == 1)
					MessageHelper.sendImageMessageAsync(context, 0
							, FriendChattingActivity.this.friendUIDForInit, null
							, imageOrVoiceFileName, fingerPring, null);
				// 发送语音消息
				else if(msgType == 2)
					MessageHelper.sendVoiceMessageAsync(context, 0
							, FriendChattingActivity.this.friendUIDForInit, null
							, imageOrVoiceFileName, fingerPring, null);
			}
		}
		
		/**
		 * Reaching the bottom clears the unread bubble count kept by the chatting-data observer.
		 */
		@Override
		protected void onScrollToBottom() {
			// 如果滚动到底部，本页面的所有累计未读消息统统清零
			if(FriendChattingActivity.this.unreadMessageBallonWrapper != null)
				FriendChattingActivity.this.unreadMessageBallonWrapper.resetUnreadCount();
		}

		/**
		 * Forwarded messages are resent through the forward helper and everything else through the
		 * resend helper, both to theToId with chat type 0.
		 */
		@Override
		protected void reSendImpl(Message entity)
		{
			// 转发消息的重发
			if(entity.isForwardOutgoing())
				MessageForwardHelper.forward(context, 0, entity, theToId, null, null);
			// 普通聊天的消息重发
			else
				MessageReSendHelper.reSend(context, 0, entity, theToId, null);
		}

		/**
		 * Type 0 dials a voice call again and every other type dials video, both behind the same
		 * permission check.
		 */
		@Override
		protected void onClickVoipRecordImpl(VoipRecordMeta vrm) {
			// 再拨（好友聊天界面仅支持双人）
			if(vrm.getVoipType() == VoipRecordMeta.VOIP_TYPE_VOICE)
				FriendChattingActivity.this.doRealtimeVoiceChat_checkPermision();
			else
				FriendChattingActivity.this.doRealtimeVideoChat_checkPermision();
		}
	}
}
