/*
 * Runs the chat screen for a peer who is not in the friend list yet. The setup hooks must run in
 * order: initDataFromIntent stores the peer's uid, name and a third value, initViews builds the
 * widgets and the adapter with them, and initListeners wires handlers that use that adapter. The
 * message list comes from the messages provider, and an observer keeps the adapter and the
 * unread-message bubble in step as it changes. Every send, voice and function action first calls
 * checkIsMyFriend, which stops the action and offers the friend chat once the peer is a friend.
 */
package com.selsatec.chat.logic.chat_guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageForwardHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageReSendHelper;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.AbstractChattingListAdapter;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.SendFileHelper;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageWrapper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.logic.sns_friend.impl.SendFriendReqUIWrapper;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 临时会话窗口的Activity。
 * 该窗口主要用处是与非好友（陌生人）进行聊天。
 */
public class TempChattingActivity extends AbstractChattingActivity
{

	private TextView viewTitleHint;
	private Button btnBack = null;
	private Button btnMore = null;
	private EditText txtMsg;
	private ListView listView;
	private ImageView viewSilentIco;
	private TextView viewNickName;
	private Button btnSendVoice;
	private Button btnSend;
	private Button btnOpenPlusFunctions;
	private LinearLayout layoutChattingRoot = null;
	private SendImageWrapper menuWindowForSendPic = null;
	private SendVoiceDialog sendVoiceDialog = null;
	private FrameLayout layoutbottomContent = null;
	/**
	 * Bottom function grid, created in initChatFunctionsUI. It is shown or hidden by the plus
	 * button and hidden by the input box, the face board and touches on the list.
	 */
	private AbstractMoreUIWrapper tempMoreUIWrapper = null;
	/**
	 * initListViewAndAdapter only puts an empty placeholder here; initToGuest replaces it with the
	 * provider's list, and the adapter reads whichever list is current through getChattingDatas.
	 */
	private ArrayListObservable<Message> chattingDatas = null;
	/**
	 * Kept so that deInitToGuest can detach the same observer instance that initToGuest attached.
	 */
	private ObserverMain chattingDatasObserver = null;
	@Deprecated
	private String tempChatUIDForInit = null;
	@Deprecated
	private String tempChatFriendName = null;
	/**
	 * Third value of the temp-chat intent, passed unchanged to the add-friend request dialog.
	 */
	private int tempChatMaxFriendForInit = 0;
	/**
	 * Built with the instance so onResume can register it with the big-file upload manager and
	 * onPause can clear it again; it only refreshes the list.
	 */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();
	private TempChattingListAdapter listAdapter;
	private Button btnOpenFace;
	private FaceBoardView faceBoardView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 临时聊天类型
		this.chatType = 1;	
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// 消息提示音关闭时显示静音图标
		boolean visibleState = !PreferencesToolkits.isChatMsgToneOpen(this, tempChatUIDForInit);
		viewSilentIco.setVisibility(visibleState ? View.VISIBLE : View.GONE);

		// Marks this peer as the chat in front; onPause resets it to null, so the two calls must
		// stay paired.
		imc().setCurrentFrontChattingUserUID(tempChatUIDForInit);

		imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

		// 重置该聊天用户的消息提醒
		imc().getAlarmsProvider().resetFlagNum(8, tempChatUIDForInit, 0, true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		imc().setCurrentFrontChattingUserUID(null);

		// Unregistered while paused and registered again in onResume, so upload status changes
		// refresh the list only while the screen is in front.
		imc().getBigFileUploadManager().setFileStatusChangedObserver(null);

		if (sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		// The voice dialog is dismissed, the adapter is told its parent is going away, and the
		// message observer is detached, all before the base class tears down.
		if (sendVoiceDialog != null)
			sendVoiceDialog.dismiss();

		if (listAdapter != null)
			listAdapter.forParentDestraoy();

		deInitToGuest(tempChatUIDForInit);

		super.onDestroy();
	}

	@Override
	protected void initDataFromIntent() 
	{ 
		super.initDataFromIntent();
		
		// The parsed list is positional: index 0 the peer uid, 1 the display name, 2 an Integer.
		// The casts rely on that layout, and unboxing index 2 throws if it is null.
		ArrayList datas = IntentFactory.parseTempChatIntent(getIntent());
		this.tempChatUIDForInit = (String)datas.get(0);
		this.tempChatFriendName = (String)datas.get(1);
		this.tempChatMaxFriendForInit = (Integer)datas.get(2);
		// Copied into the base-class fields so base-class code and the adapter address the same
		// peer as this class.
		this.toId = this.tempChatUIDForInit;
		this.toName = this.tempChatFriendName;
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		
		setContentView(R.layout.chatting_list_view_guest);

		txtMsg = (EditText) findViewById(R.id.temp_chatting_list_view_msgEdit);
		btnSendVoice = (Button)findViewById(R.id.temp_chatting_list_view_sendVoiceBtn);
		btnSend = (Button)findViewById(R.id.temp_chatting_list_view_sendBtn);
		btnOpenPlusFunctions = (Button)findViewById(R.id.temp_chatting_list_view_plusBtn);
		viewNickName = (TextView)findViewById(R.id.temp_chatting_list_view_nickNameView);
		
		btnBack = (Button)findViewById(R.id.temp_chatting_list_view_backBtn);
		btnMore = (Button)findViewById(R.id.temp_chatting_list_view_seeMoreBtn);
		viewTitleHint = (TextView)findViewById(R.id.temp_chatting_list_view_titleHintView);
		viewSilentIco = (ImageView)findViewById(R.id.temp_chatting_list_view_silentIconView);
		listView = (ListView)findViewById(R.id.temp_chatting_list_view_listView);
		// The adapter must exist before initToGuest and initListeners, which both use listAdapter.
		initListViewAndAdapter();
		layoutChattingRoot = (LinearLayout) findViewById(R.id.chatting_list_view_rootLL);
		layoutbottomContent = (FrameLayout) this.findViewById(R.id.temp_chatting_list_view_bottomContentFL);

		// Needs the uid from initDataFromIntent and the root layout found just above.
		menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, tempChatUIDForInit, 1);
		
		initChatFunctionsUI();
		
		initFaceUI();

		// Loads the messages last, once the list, the adapter and the nickname view are all in
		// place.
		initToGuest();
		
		//界面美化时对头部标题栏和tabBar做伸缩处理以防止与系统级功能栏重叠（防止android 15的相关特性导致状态重叠）
		super.fitAndroid15EdgeToEdge(findViewById(R.id.widget_title_bar), layoutChattingRoot);
	}
	
	@Override
	protected void initListeners()
	{
		// 点击对方昵称，进入查看对方资料信息（没好友前）
		final View.OnClickListener lisToSeeFriendInfo = v ->
		{
			Intent intent = IntentFactory.createChatInfoIntent(self(), tempChatUIDForInit, viewNickName.getText().toString());
			startActivityForResult(intent, 1017);
		};
		viewNickName.setOnClickListener(lisToSeeFriendInfo); // 点击对方昵称，进入查看对方资料信息（没好友前）
		btnMore.setOnClickListener(lisToSeeFriendInfo); // 点击查看更多，进入查看对方资料信息（没好友前）
		
		// 临时聊天窗口头部的添加好友提示栏点击响应
		viewTitleHint.setOnClickListener(v -> WidgetUtils.areYouSure(self(), $$(R.string.temp_chat_list_view_hint_txt), $$(R.string.general_prompt),
				new Action($$(R.string.temp_chat_list_view_hint_alert_txt))
				{
					@Override
					public void actionPerformed(Object obj)
					{
						SendFriendReqUIWrapper.sendAddFriendRequestWidthDialog(self(), tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);
					}
				}, new Action($$(R.string.general_got_it))));
		
		// 点击语音图标才打开录音对话框
		btnSendVoice.setOnClickListener(v ->
		{
			// checkIsMyFriend has already shown its dialog when it returns true, so the handler
			// only has to stop.
			if (checkIsMyFriend())
				return;
			
			// The callback runs once recording permission is granted. The dialog is created on
			// first use and reused after that; onPause hides it and onDestroy dismisses it.
			PermissionManager.requestPermission_RECORD_AUDIO(self(), (o, arg1) ->
			{
				listAdapter.showLastItem();
				if (sendVoiceDialog == null)
					sendVoiceDialog = new SendVoiceDialog(self(), tempChatUIDForInit, 1);
				sendVoiceDialog.show();
			}, null);
		});

		// 点击发信息按钮
		btnSend.setOnClickListener(v ->
		{
			if (checkIsMyFriend())
				return;

			// The observer runs only on success, so the typed text and any quote are kept if the
			// send does not go through.
			sendPlainTextMessage((o, arg1) ->
			{
				txtMsg.setText("");
				if(quote4InputWrapper != null)
					quote4InputWrapper.cancelQuote();
			});
		});

		btnBack.setOnClickListener(v -> finish());
		
		// 底部提示条里添加好友按钮
		final View.OnClickListener addFriendLis = v -> SendFriendReqUIWrapper.sendAddFriendRequestWidthDialog(self(), tempChatUIDForInit, tempChatFriendName, tempChatMaxFriendForInit);
		// Sends the same friend request as the title hint, but without the confirmation dialog
		// first.
		final Button hintAddFriendBtn = ((Button)findViewById(R.id.temp_chatting_list_view_hint_addFriendBtn));
		hintAddFriendBtn.setOnClickListener(addFriendLis);
		
		initChatFunctionsLisnter();
		
		super.initListViewListenersImpl(this, listView, listAdapter);
	}
	
	private void initListViewAndAdapter()
	{
		// Keeps an existing list instead of replacing it; initToGuest later swaps in the
		// provider's list.
		if (this.chattingDatas == null)
		{
			this.chattingDatas = new ArrayListObservable<>();
		}
		// Uses chatType from onCreate and toId from initDataFromIntent.
		listAdapter = new TempChattingListAdapter(TempChattingActivity.this, listView, chatType, toId);
		listView.setAdapter(listAdapter);
	}
	
	private void initFaceUI()
	{
		btnOpenFace = (Button) findViewById(R.id.temp_chatting_list_view_openFaceBtn);
		faceBoardView = (FaceBoardView) findViewById(R.id.i_faceboard);
		faceBoardView.setInputEt(txtMsg);

		super.initFaceListenersImpl(this, faceBoardView, txtMsg);
		
		// Opening the face board hides the function grid so only one bottom panel is open at a
		// time; the button icon switches between face and keyboard to match.
		faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
		{
			@Override
			public void onShowFace()
			{
				tempMoreUIWrapper.hide();
				listAdapter.showLastItem();
				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
			
			@Override
			public void onHideFace()
			{
				listAdapter.showLastItem();
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		btnOpenFace.setOnClickListener(faceBoardView.getFunctionBtnListener(1));
	}
	
	private void initChatFunctionsUI()
	{
		// 添加功能按钮的处理器
		tempMoreUIWrapper = new TMoreUIWrapperX(this, layoutbottomContent)
		{
			@Override
			protected void fireChatFunctionsAction(int actionId)
			{
				if (checkIsMyFriend())
					return;

				Intent i = null;

				switch (actionId)
				{
					case MORE_ACTION_ID_IMAGE:
					{
						menuWindowForSendPic.doChoosePhoto();
						hide();
						break;
					}
					case MORE_ACTION_ID_PHOTO:
					{
						menuWindowForSendPic.doTakePhoto();
						hide();
						break;
					}
					case MORE_ACTION_ID_FILE:
					{
						SendFileHelper.openFileChooser(self());
						hide();
						break;
					}
					case MORE_ACTION_ID_SHORTVIDEO:
					{
						// hide() is called right after the permission request, whatever the
						// outcome. The recorder's result comes back under 1006 in
						// onActivityResult.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(self(), (o, arg1) ->
						{
							ActivityCompat.startActivityForResult(self(), IntentFactory.createShortVideoRecordActivityIntent(self()), 1006, null);
						}, null);						
						hide();
						break;
					}
					case MORE_ACTION_ID_LOCATION:
					{
						Intent location = IntentFactory.createGetLocationActivityIntent(TempChattingActivity.this);
						ActivityCompat.startActivityForResult(self(), location, 1015, null);
						hide();
						break;
					}
					case MORE_ACTION_ID_CONTACT_FRIEND:
					{
						// 选择个人名片
						i = IntentFactory.createTargetChooseActivityIntent(self(), 2, null, TargetSourceFilterFactory.createTargetSourceFilter4UserContact(chatType, toId), null, null, null, null);
						ActivityCompat.startActivityForResult(self(), i, 1011, null);
						hide();
						break;
					}
					case MORE_ACTION_ID_CONTACT_GROUP:
					{
						// 选择群名片
						i = IntentFactory.createTargetChooseActivityIntent(self(), 4, null, null, null, null, null, null);
						ActivityCompat.startActivityForResult(self(), i, 1011, null);
						hide();
						break;
					}
				}
			}
		};
	}
	
	private void initChatFunctionsLisnter()
	{
		// 功能按钮的监听器处理
		final View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 隐藏软键盘
				ToolKits.hideInputMethod(self(), txtMsg);
				
				// 隐藏表情层
				faceBoardView.hideLayout();
				// With the grid hidden, the toggle is posted 50 ms later, after the keyboard and
				// face-board hide calls above; with the grid showing, it is toggled at once.
				if (!tempMoreUIWrapper.isShowing())
				{
					layoutbottomContent.postDelayed(()->{
						switchBottomContent();	
					}, 50);
				}
				else
				{
					switchBottomContent();
				}
			}
			
			private void switchBottomContent()
			{
				// The wrapper's auto() chooses the new state; the list then scrolls to its last
				// item.
				tempMoreUIWrapper.auto();
				listAdapter.showLastItem();
			}
		};

		btnOpenPlusFunctions.setOnClickListener(listener);
		// A tap on the input box closes both bottom panels so the keyboard has the space.
		txtMsg.setOnClickListener(v ->
		{
			listAdapter.showLastItem();
			faceBoardView.hideLayout();
			tempMoreUIWrapper.hide();
		});
		
		// 消息输入框获得焦点时隐藏表情栏和功能栏
		txtMsg.setOnFocusChangeListener((v, hasFocus) ->
		{
			if (hasFocus)
			{
				faceBoardView.hideLayout();
				tempMoreUIWrapper.hide();
			}
		});
		// 根据输入内容，即时切换发送按钮与功能按钮状态
		txtMsg.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				autoSwitchSendAndPlusBtn();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				autoSwitchSendAndPlusBtn();
			}

			private void autoSwitchSendAndPlusBtn()
			{
				String txt = txtMsg.getText().toString();
				// 动态显示发送或功能按钮
				if (txt != null && txt.length() > 0)
				{
					btnSend.setVisibility(View.VISIBLE);
					btnOpenPlusFunctions.setVisibility(View.GONE);
				}
				else
				{
					btnSend.setVisibility(View.GONE);
					btnOpenPlusFunctions.setVisibility(View.VISIBLE);
				}
			}
		});
		// 触摸消息列表时隐藏软键盘、功能栏、表情栏
		listView.setOnTouchListener((v,event)->
		{
				// Down, up and move events close the keyboard and both panels. Returning false
				// leaves the event to the ListView, so scrolling and item clicks still work.
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
					{
						ToolKits.hideInputMethod(TempChattingActivity.this, txtMsg);
						tempMoreUIWrapper.hide();
						faceBoardView.hideLayout();
						break;				
					}
					default:
						break;
				}
				return false;
		});
	}
	
	private void initToGuest()
	{
		viewNickName.setText(tempChatFriendName);
				
		// The observer is created before it is attached, and the adapter is pointed at the
		// provider's list so both work on the same data.
		this.chattingDatasObserver = this.createChattingDatasObserver();
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, tempChatUIDForInit);
		this.chattingDatas.addObserver(this.chattingDatasObserver);
		this.listAdapter.setListData(this.chattingDatas.getDataList());
		this.listAdapter.notifyDataSetChanged();		
		// When doHighlightOnceMessage returns true, that message sets the position; otherwise the
		// list opens at its last item.
		boolean highlightOnceMessage = doHighlightOnceMessage(listView);
		if(!highlightOnceMessage)
			this.listAdapter.showLastItem();
	}
	
	private ObserverMain createChattingDatasObserver()
	{
		return new ObserverMain()
		{
			@Override
			public void updateInMain(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();

				if (data != null)
				{
					@SuppressWarnings("unchecked")
					ArrayListObservable.UpdateDataToObserver<Message> udto = (ArrayListObservable.UpdateDataToObserver<Message>) data;
					// Outgoing messages always scroll to the end. For other updates, if the user
					// has scrolled up, each add raises the bubble count by one; for example, two
					// incoming messages give +2 while the list stays where it is. If the last item
					// is visible, the list follows to the bottom.
					if (udto.getExtraData() != null && udto.getExtraData().isOutgoing())
					{
						if (listAdapter != null)
							listAdapter.showLastItem();
					}
					else
					{
						if (!listAdapter.isLastItemVisible())
						{
							if (udto != null && udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
								if (unreadMessageBallonWrapper != null)
									unreadMessageBallonWrapper.addUnreadCount(1);
						}
						else
						{
							if (listAdapter != null)
								listAdapter.showLastItem();
						}
					}
				}
			}
		};
	}
	
	private ObserverMain createFileStatusChangedObserver()
	{
		return new ObserverMain()
		{
			@Override
			public void updateInMain(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();
			}
		};
	}
	
	private void deInitToGuest(String tempChatUIDForInit)
	{
		// Fetches the provider's list for this uid again and removes the observer from it; the
		// null checks cover a list or observer that was never set up.
		this.chattingDatas = imc().getMessagesProvider().getMessages(this, tempChatUIDForInit);
		if(this.chattingDatas != null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
	}
	
	/**
	 * 发送文本信息（消息入库、ui更新、按需通知服务端等）。
	 * @param sucessObs
	 */
	protected void sendPlainTextMessage(Observer sucessObs)
	{
		sendPlainTextMessage(txtMsg.getText().toString(), sucessObs);
	}

	public void sendPlainTextMessage(String message, Observer sucessObs)
	{
		// The quote meta is read only while a quote wrapper exists; otherwise null is sent. The
		// success observer is passed on to the helper unchanged.
		MessageHelper.sendPlainTextMessageAsync(this, chatType, tempChatUIDForInit, tempChatFriendName, message, (quote4InputWrapper != null ? quote4InputWrapper.getQuoteMeta(chatType, toId) : null), null, sucessObs);
	}
	
	/**
	 * 前置条件检查：在点击发送、语音及功能按钮时，检查对方当前是否已经是好友，
	 * 是则提示用户转到好友聊天界面，以防止继续以临时聊天方式发送消息。
	 * 
	 * @return 当前用户已经好友了则为true，否则为false
	 */
    private boolean checkIsMyFriend()
    {
        // Returns true as soon as the dialog is shown, before the user answers, so the caller's
        // action is dropped either way. Only confirming opens the friend chat and closes this
        // screen.
        boolean is = false;
        if(isMyFriend())
        {
			ToolKits.hideInputMethod(self(), txtMsg);

        	WidgetUtils.areYouSure(this
					, MessageFormat.format($$(R.string.temp_chat_has_already_be_friend_confirm), tempChatFriendName)
					,  $$(R.string.temp_chat_has_already_be_friend_confirm_title)
					, new Action()
					{
						@Override
						public void actionPerformed(Object obj)
						{
							gotoFriendChatting();
							finish();
						}
					}, null);
    		is = true;
        }
        return is;
    }
    
    // 检查touid是否是当前聊天用户的好友
    private boolean isMyFriend()
    {
        // Checked on every call, so the result follows the friends list as it changes during the
        // chat.
        return imc().getFriendsListProvider().isUserInRoster2(tempChatUIDForInit);
    }
    
    private void gotoFriendChatting()
    {
    	Intent i = IntentFactory.createChatIntent(this, tempChatUIDForInit);
    	startActivity(i);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		 // Handled by request code after the base class runs: 1001 and 1002 go to the image
		 // wrapper, 1004 to the file helper, and 1006, 1011 and 1015 match the short-video,
		 // contact-card and location requests started from the function grid; 1017 (chat info)
		 // closes this chat on result 2002. Other codes are left to the base class.
		 if(requestCode == 1001 
			|| requestCode == 1002)
		 {
			 this.menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
		 }
		 else if(requestCode == 1004)
		 {
			 SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, 1, tempChatUIDForInit, tempChatFriendName);
		 }
		 else if(requestCode == 1006)
		 {
			 super.onActivityResult_shortVideoRecordComplete(data);
		 }
		 else if(requestCode == 1011)
		 {
			 super.onActivityResult_contactTargetSelectedComplete(this, listAdapter, data);
		 }
		 else if (requestCode == 1012)
         {
			 AbstractChattingActivity.onActivityResult_forwardTargetSelectedComplete(this, data, false);
         }
		 else if(requestCode == 1015)
		 {
			 super.onActivityResult_locationSelectedComplete(this, data);
		 } 
		 else if(requestCode == 1017 && resultCode == 2002)
		 {
			 finish();
		 }
    }

	/**
	 * Gives the base class this screen's input box, list adapter and list refresh.
	 */
	@Override
	protected EditText getMsgEditText()
	{
		return this.txtMsg;
	}

    @Override
    protected AbstractChattingListAdapter getChattingListAdapter()
    {
    	return this.listAdapter;
    }
	
	@Override
	protected void notifyListDataSetChanged()
	{
		this.listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void clickUnreadMessageBallon()
	{
		if (listAdapter != null)
		{
			listAdapter.showLastItem();
		}
	}
	
	/**
	 * Binds the base list adapter to this activity's peer and message list.
	 */
	private class TempChattingListAdapter extends AbstractChattingListAdapter
    {
    	public TempChattingListAdapter(Activity context, ListView theListViewBtContact, int _chatType, String _toId)
        {
        	super(context, theListViewBtContact, _chatType, _toId, false);
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
        {
             // Only outgoing messages are sent from here; type 1 goes out as an image and type 2
             // as voice, and any other type is ignored.
             if (isOutgoing)
             {
                    // 发送图片消息消息（消息入库、ui更新、按需通知服务端等）
                    if (msgType == 1)
                    {
                   	 MessageHelper.sendImageMessageAsync(context, TempChattingActivity.this.chatType, tempChatUIDForInit, tempChatFriendName, imageOrVoiceFileName, fingerPring, null);
                    }
                   // 发送语音消息（消息入库、ui更新、按需通知服务端等）
                   else if (msgType == 2)
                   {
                  	 MessageHelper.sendVoiceMessageAsync(context, TempChattingActivity.this.chatType, tempChatUIDForInit, tempChatFriendName, imageOrVoiceFileName, fingerPring, null);
                   }
              }
        }

    	@Override
    	protected ArrayListObservable<Message> getChattingDatas()
    	{
    		// Returns whichever list the activity holds at the time of the call, so after
    		// initToGuest it is the provider's list.
    		return TempChattingActivity.this.chattingDatas;
    	}
    	
		@Override
		protected void onScrollToBottom()
		{
			// Counterpart of addUnreadCount in the message observer: reaching the bottom clears
			// the bubble.
			if(unreadMessageBallonWrapper != null)
				unreadMessageBallonWrapper.resetUnreadCount();
		}
		
		@Override
		protected void reSendImpl(Message entity)
		{
			// Messages that were forwarded are forwarded again to this peer; all others go through
			// the normal resend path.
			if(entity.isForwardOutgoing())
				MessageForwardHelper.forward(context, TempChattingActivity.this.chatType, entity, tempChatUIDForInit, tempChatFriendName, null);
			else
				MessageReSendHelper.reSend(context, TempChattingActivity.this.chatType, entity, tempChatUIDForInit, tempChatFriendName);
		}
    }
}
