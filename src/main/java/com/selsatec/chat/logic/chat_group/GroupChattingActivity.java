/*
 * Drives one screen that serves two modes, an ordinary group chat and a world (BBS) chat, told
 * apart by isWorldChat(). Creation runs initDataFromIntent to get the group id and name, then
 * initViews, initListeners and initBroadCastReciever. initViews builds the adapter, binds it to
 * the group's shared message cache and registers observers. The cache observer and the adapter
 * share chattingDatas: cache changes refresh the list and decide whether to scroll or raise the
 * unread balloon. Sends are gated by a per-group mute checker. Child screens started with request
 * codes report back through onActivityResult. onPause and onDestroy undo the front-group mark, the
 * observers, the dialogs and the receiver.
 */
package com.selsatec.chat.logic.chat_group;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.selsatec.chat.R;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_friend.utils.MessageForwardHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageReSendHelper;
import com.selsatec.chat.logic.chat_group.at.AtWrapper;
import com.selsatec.chat.logic.chat_group.impl.GroupChattingMoreUIWrapperX;
import com.selsatec.chat.logic.chat_group.impl.ProhibitSpeechChecker;
import com.selsatec.chat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.selsatec.chat.logic.chat_root.AbstractChattingActivity;
import com.selsatec.chat.logic.chat_root.AbstractChattingListAdapter;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.impl.AbstractMoreUIWrapper;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.SendFileHelper;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageWrapper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceDialog;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.network.http.async.QueryGroupInfo;
import com.selsatec.chat.permission3.PermissionManager;
import com.selsatec.chat.utils.ActivityResultCode;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;
import com.selvanor.chat.http.logic.dto.GroupEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;

/**
 * 群聊 / 世界(BBS)聊天界面。
 * 相关类：
 * 群聊实体：{@link com.selvanor.chat.http.logic.dto.GroupEntity}
 *
 * 界面布局：chatting_list_view_group.xml
 *
 */
public class GroupChattingActivity extends AbstractChattingActivity
{
	private final static String TAG = GroupChattingActivity.class.getSimpleName();
	
	/**
	 * 界面刷新：数据适配器（群聊的数据适配器）。
	 */
	private GroupChattingListAdapter listAdapter;
	
	/**
	 * 界面刷新：列表控件（聊天记录）。
	 */
	private ListView listView;

	/**
	 * Title text. updateTitle keeps it in step with toName, using the intent name, the cached
	 * group entity in onResume and the rename broadcast. Its click listener is the same one given
	 * to viewUserHint.
	 */
	private TextView viewTitle;
	/**
	 * <b>【仅世界聊天有效】</b>
	 * 消息列表顶部的群信息区域中用户提示信息的视图对象。
	 * @see #viewUserHint
	 * @see #layoutUserHint
	 */
	private TextView viewUserHint;
	/**
	 * 用于各场景提示的ui视图：显示屏蔽说话的情况。
	 */
	private TextView viewProhibit;
	
	/**
	 * 群消息列表顶部的群信息区域中"静音"状态的图标。
	 */
	private ImageView viewSilentIco;
	
	/**
	 * Last known value of the per-group "show nick" preference. onResume re-reads it and refreshes
	 * the adapter only when it changed. The adapter reads it back through isShowNickName().
	 */
	private boolean isShowUserNick = true;
	
	// 界面控件：返回按钮。
	private Button btnBack = null;
	
	/**
	 * <b>【仅世界聊天有效】</b>
	 * 消息列表顶部的群信息区域中显示"用户提示..."的父控件。视图id：multi_chatting_list_view_userHintForBBS。
	 * 
	 * @see #viewUserHint
	 * @see #layoutUserHint
	 */
	private View layoutUserHint = null;
	
	/**
	 * <b>【仅世界聊天有效】</b>
	 * 消息列表顶部的群信息区域中显示"静音"复选框所在的父控件。视图id：multi_chatting_list_view_silenceLayout。
	 */
	private ViewGroup layoutSilence = null;
	/**
	 * <b>【仅世界聊天有效】</b>
	 * 消息列表顶部的群信息区域中"静音"复选框。视图id：multi_chatting_list_view_silenceBtn。
	 */
	private CheckBox btnSilence = null;
	
	/**
	 * <b>【仅群聊有效】</b>
	 * 关于按钮所在的父控件。视图id：widget_title_viewGroupInfoLayout。
	 */
	private ViewGroup layoutViewGroupInfo = null;
	/**
	 * <b>【仅群聊有效】</b>
	 * 表示群聊界面title右边"关于按钮"对象。id为：widget_title_right_viewGroupInfoBtn
	 */
	private Button btnViewGroupInfo = null;
	
	/**
	 * 输入消息编辑框。
	 */
	private EditText txtMsg;
	
	// 发送语音按钮。
	private Button btnSendVoice;
	
	/**
	 * 外层View/容器：聊天面板中消息列表Layout的外层控件。
	 */
	private LinearLayout layoutChattingRoot = null;
	
	/**
	 * 面板底部装载“更多面板”的容器：位于显示消息列表部分的listView下面。
	 */
	private FrameLayout layoutbottomContent = null;
	
	/**
	 * 发送图片（相册选择及实时拍照）功能的辅助对象。
	 */
	private SendImageWrapper menuWindowForSendPic = null;

	/**
	 * Created lazily on the first voice click, after the record-audio permission is granted, and
	 * then reused. onPause hides it and onDestroy dismisses it, so it never outlives the window.
	 */
	private SendVoiceDialog sendVoiceDialog = null;
	
	// 表情按钮。
	private Button btnOpenFace;
	
	/**
	 * 表情面板。
	 */
	private FaceBoardView faceBoardView;
	
	// “更多面板”按钮。
	private Button btnOpenPlusFunctions;
	
	/**
	 * The "more" functions panel, used in both modes. isForBBS() tells it which mode it is in. The
	 * face board, the text box and list touches all hide it, so it must exist before initListeners
	 * and initFaceUI run.
	 */
	private AbstractMoreUIWrapper bbsMoreUIWrapper = null;

	// 发送按钮。
	private Button btnSend;

	/**
	 * Created only for group chat by initAtWrapper. It stays null in world chat, which is why
	 * every use is null-checked.
	 */
	private AtWrapper atWrapper = null;
	
	/**
	 * 聊天内容对象们。
	 * 备注：数据源是在界面初始化时根据 {@link #toId} 加载出来的。
	 */
	private ArrayListObservable<Message> chattingDatas = null;

	/**
	 * 消息队列数据有任何变更动作时的自动通知观察者对象，其主要行为是：
	 * 1) 刷新界面的数据显示；
	 * 2) 控制listview的自动显示/滚动到底部功能；
	 */
	private ObserverMain chattingDatasObserver = null;
	
	/**
	 * 大文件上传状态改变时的自动通知观察者对象，用以让UI得到机会及时刷新文件上传状态显示。
	 */
	private ObserverMain fileStatusChangedObserver = createFileStatusChangedObserver();

	/**
	 * Receiver for group rename broadcasts. It is registered in initBroadCastReciever and
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver groupNameChangedBR = null;

	/**
	 * chatType is assigned before delegating, so the value is already set for whatever the base
	 * class runs during creation. The adapter, the image wrapper, the voice dialog and all send
	 * helpers are built from it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.chatType = 2;
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The parsed list must hold the group id at index 0 and the display name at index 1. toId keys
	 * every cache, preference and checker lookup below.
	 */
	@Override
	protected void initDataFromIntent() {
		super.initDataFromIntent();
		
		ArrayList ids = IntentFactory.parseBBSChatIntent(getIntent());
		this.toId = (String) ids.get(0);
		this.toName = (String) ids.get(1);
	}
	
	/**
	 * Runs on every return to the screen. It re-syncs state that may have changed while another
	 * screen was in front: nick display, tone setting, upload observer, the unread badge and the
	 * group name.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		boolean isShowUserNick_old = isShowUserNick;
		isShowUserNick = PreferencesToolkits.isGroupShowNick(this, toId);
		if(isShowUserNick_old != isShowUserNick)
			listAdapter.notifyDataSetChanged();
		
		// The silent icon shows when the message tone is off for this group id. A setting changed
		// elsewhere is reflected here.
		silentIcoInTitleVisible(!PreferencesToolkits.isChatMsgToneOpen(this, toId));
		
		// Marks this group as the one in front. onPause clears it back to null, so the mark lasts
		// only while the screen is visible.
		imc().setCurrentFrontGroupChattingGroupID(toId);
		
		//** 【缓存及UI刷新方面】大文件上传进度和结果观察者注册
		imc().getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);
		
		//** 消除消息入口主界面上的该群未读提示数
		this.imc().getAlarmsProvider().resetFlagNum(9, toId, 0, true);
		
		// 用本地缓存中的群信息刷新标题
		GroupEntity ge = imc().getGroupsProvider().getGroupInfoByGid(toId);
		// When the cache has no entry for the group, the title keeps the name taken from the
		// intent.
		if(ge != null) {
			updateTitle(ge.getG_name());
		}
	}
	
	/**
	 * Undoes the front-group mark from onResume. Hiding the voice dialog here keeps it from
	 * holding a window that is going away.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		imc().setCurrentFrontGroupChattingGroupID(null);
		
		//** 【缓存及UI刷新方面】大文件上传进度和结果观察者移除
		imc().getBigFileUploadManager().setFileStatusChangedObserver(null);
		// 如果正在录制则需要隐藏，否则Dialog将可能因为失去activity的windows token而出错的哟！
		if(sendVoiceDialog != null)
			sendVoiceDialog.hide();
	}
	
	/**
	 * Teardown runs before super.onDestroy, while the fields still hold their objects. The order
	 * is: voice dialog, adapter, cache observer, mute observer, @ state and the receiver.
	 */
	@Override
	protected void onDestroy()
	{
		// 如果语音窗口开着则需要关闭，否则Dialog将可能因为失去activity的windows token而出错的哟！
		if(sendVoiceDialog != null)
			sendVoiceDialog.dismiss();
		
		if(listAdapter != null)
			listAdapter.forParentDestraoy();
		
		// Detaches chattingDatasObserver from the shared group message cache. Without this the
		// cache keeps calling into a destroyed screen.
		deInitToGroup(toId);
		
		// 移除禁言状态观察者
		ProhibitSpeechCheckerProvider.getInstance().getChecker(toId).setProhibitObserver(null);

		// Clears the @ selections, so none carry over into the next visit.
		if(!isWorldChat() && atWrapper != null) {
			atWrapper.reset();
		}

		// Pairs with the registration in initBroadCastReciever.
		BroadcastToolKits.groupNameChanged_UNREGISTER(this, groupNameChangedBR);
		
		super.onDestroy();
	};
	
	/**
	 * Order matters here. txtMsg must be found before initFaceUI binds it, layoutbottomContent
	 * before initChatFunctionsUI, and listView plus the adapter before initToGroup fills them. The
	 * chat functions panel is built before the face UI because the face callbacks hide it.
	 */
	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		super.initViews(savedInstanceState);
		
		setContentView(R.layout.chatting_list_view_group);
		
		this.viewTitle = this.findViewById(R.id.multi_chatting_list_view_titileView);
		this.viewUserHint = this.findViewById(R.id.multi_chatting_list_view_userHintForBBS);
		
		this.viewSilentIco = this.findViewById(R.id.multi_chatting_list_view_silentIconView);
		
		this.txtMsg = this.findViewById(R.id.multi_chatting_list_view_msgEdit);
		this.btnSendVoice = this.findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
		this.btnSend = this.findViewById(R.id.multi_chatting_list_view_sendBtn);
		this.btnOpenPlusFunctions = this.findViewById(R.id.multi_chatting_list_view_plusBtn);
		this.btnBack = this.findViewById(R.id.multi_chatting_list_view_backBtn);
		this.viewProhibit = this.findViewById(R.id.multi_chatting_list_view_prohibitText);
		
		// 仅世界聊天界面有效哟
		this.layoutUserHint = this.findViewById(R.id.multi_chatting_list_view_userHintForBBS);
		// ** 仅世界聊天界面有效 开始
		this.layoutSilence = this.findViewById(R.id.multi_chatting_list_view_silenceLayout);
		this.btnSilence = this.findViewById(R.id.multi_chatting_list_view_silenceBtn);
		// ** 仅世界聊天界面有效 结束
		
		this.layoutViewGroupInfo = this.findViewById(R.id.widget_title_viewGroupInfoLayout);
		this.btnViewGroupInfo = this.findViewById(R.id.widget_title_right_viewGroupInfoBtn);
		
		// World chat shows the silence switch and the user hint and hides the group-info button.
		// Group chat does the reverse and sets the title here.
		if(this.isWorldChat())
		{
			this.layoutSilence.setVisibility(View.VISIBLE);
			this.layoutViewGroupInfo.setVisibility(View.GONE);
			this.layoutUserHint.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutSilence.setVisibility(View.GONE);
			this.layoutViewGroupInfo.setVisibility(View.VISIBLE);
			this.layoutUserHint.setVisibility(View.GONE);

			// Only group mode sets the title at this point. In world mode viewTitle keeps its
			// layout text until onResume finds a cached entity.
			updateTitle(toName);
		}
		
		this.listView = this.findViewById(R.id.multi_chatting_list_view_listView);
		initListViewAndAdapter();
		
		this.layoutChattingRoot = this.findViewById(R.id.multi_chatting_list_view_rootLL);
		this.layoutbottomContent = this.findViewById(R.id.multi_chatting_list_view_bottomContentFL);
		// Photo picking and camera capture go through this wrapper. Their results come back via
		// onActivityResult with codes 1001 and 1002.
		this.menuWindowForSendPic = new SendImageWrapper(this, this.layoutChattingRoot, this.toId, 2);

		// ** 发送文件/图片的更多功能的初始化
		initChatFunctionsUI();

		// ** 表情面板的界面初始化
		initFaceUI();
		
		//** 【缓存及UI刷新方面】 初始化 界面刷新所必需的 相关参数。
		initToGroup();
		
		// 禁言初始化
		initProhibitSpeechChecker();

		// @ mentions exist only in group chat. In world chat atWrapper stays null.
		if(!this.isWorldChat()) {
			initAtWrapper();
		}

		// Edge-to-edge insets are applied to the title bar and the root layout.
		super.fitAndroid15EdgeToEdge(findViewById(R.id.widget_title_bar), layoutChattingRoot);
	}
	
	/**
	 * Wires clicks and input. Every send path first asks the per-group mute checker and falls back
	 * to hintForProhibit() while the user is muted.
	 */
	@Override
	protected void initListeners()
	{
        final View.OnClickListener clickHintLis;

		// One listener serves both the hint view and the title. World chat shows a help dialog,
		// and group chat opens the group info screen for toId.
		if(this.isWorldChat()) {
			clickHintLis = view -> WidgetUtils.showWithDialog(GroupChattingActivity.this, $$(R.string.general_prompt), $$(R.string.bbs_group_chatting_user_hint));
		}
		else {
			clickHintLis = view -> QueryGroupInfo.gotoWatchGroupInfo(self(), toId, null);
		}
	
		this.viewUserHint.setOnClickListener(clickHintLis);
		this.viewTitle.setOnClickListener(clickHintLis);
		
		// 发送语音。
		this.btnSendVoice.setOnClickListener(v -> {
			// 本地用户未被禁言时才可发送
			if(!ProhibitSpeechCheckerProvider.getInstance().getChecker(toId).isProhibit())
			{
				// The dialog is shown only inside the grant callback. On a denied permission
				// nothing opens. The list scrolls to the newest message first.
				PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, (observable, data) -> {
					listAdapter.showLastItem();
					if (sendVoiceDialog == null)
						sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, toId, 2);
					sendVoiceDialog.show();
				}, null);
			}
			else
				hintForProhibit();
		});
		
		// 发送文本消息。
		this.btnSend.setOnClickListener(v -> {
			// 本地用户未被禁言时才可发送
			if(!ProhibitSpeechCheckerProvider.getInstance().getChecker(toId).isProhibit())
			{
				// The observer runs only after a successful send. Text, quote and @ state are
				// therefore kept when sending fails, so the user can retry.
				sendPlainTextMessage(new ObserverMain()
				{
					@Override
					public void updateInMain(Observable observable, Object data)
					{
						// 清空发送文本框中的文本内容
						txtMsg.setText("");

						// 发送消息后，输入框无需再显示引用内容
						if(quote4InputWrapper != null)
							quote4InputWrapper.cancelQuote();
						
						// 禁言长度：必须在消息成功发送后才真正发动禁言算法
						ProhibitSpeechCheckerProvider.getInstance().getChecker(toId).updateForSend();

						// Clears the @ list after a send, so the next message does not inherit the
						// mentioned users.
						if(!isWorldChat() && atWrapper != null)
							atWrapper.reset();
					}
				});
			}
			else
				hintForProhibit();
		});
		
		this.viewProhibit.setOnClickListener(v -> hintForProhibit());
		
		this.btnBack.setOnClickListener(v -> finish());
		
		// The world chat tone preference is stored under the fixed key "-1", not under toId.
		if(isWorldChat())
		{
			boolean isSilent = !PreferencesToolkits.isChatMsgToneOpen(this, "-1");
			this.btnSilence.setChecked(isSilent);
			// setChecked runs before the change listener is attached, so it fires nothing.
			// justForUIRefresh=true only sets the switch look, with no preference write and no
			// toast.
			btnSilenceStatus4WordChat(isSilent, true);
			this.btnSilence.setOnCheckedChangeListener((buttonView, isChecked) -> {
                btnSilenceStatus4WordChat(isChecked, false);
                silentIcoInTitleVisible(isChecked);
            });
		}
		else
			btnViewGroupInfo.setOnClickListener(v -> QueryGroupInfo.gotoWatchGroupInfo(self(), toId, null));

		// Attaches the panel, text box and list touch listeners. The base class list listeners
		// follow.
		initChatFunctionsLisnter();
		
		// listview的内置监听器初始化
		super.initListViewListenersImpl(this, listView, listAdapter);
	}

	/**
	 * The receiver compares the broadcast gid with toId, so a rename of another group leaves this
	 * title alone. A null gid is ignored.
	 */
	@Override
	protected void initBroadCastReciever() {
		super.initBroadCastReciever();

		this.groupNameChangedBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String gid = intent.getStringExtra("gid");
				String newGroupName = intent.getStringExtra("newGroupName");
				Log.i(TAG, "【群名称被修改】收到 (gid=" + gid + "，newGroupName=" + newGroupName + ") 已被修改的广播通知！");

				// 判断收到通知的是当前群聊则需要刷新群信息哟
				if (gid != null && gid.equals(toId)) {
					// 刷新标题
					updateTitle(newGroupName);
					Log.i(TAG, "【好友备注更新】当前聊天界面标题更新成功！");
				}
			}
		};

		// Unregistered in onDestroy.
		BroadcastToolKits.groupNameChanged_REGISTER(this, this.groupNameChangedBR);
	}
	
	/**
	 * 初始化界面刷新所必需的 相关参数。
	 */
	private void initListViewAndAdapter()
	{
		// 构造消息数据源对像
		if(this.chattingDatas == null)
			this.chattingDatas = new ArrayListObservable<Message>();
		
		// 构造负责将消息数据源转值成界面列表所需显示内容的对象
		this.listAdapter = new GroupChattingListAdapter(this, this.listView, this.chatType, this.toId);
		// The adapter reads its rows through getChattingDatas(), which returns the activity's
		// current chattingDatas. Replacing that field in initToGroup therefore changes what the
		// adapter shows.
		this.listView.setAdapter(this.listAdapter);
	}
	
	/**
	 * 表情面板初始化。
	 */
	private void initFaceUI()
	{
		// Binds the face board to txtMsg so chosen faces go into the message box. The face
		// button's icon swaps between keyboard and face to show what a tap will open next.
		this.btnOpenFace = this.findViewById(R.id.multi_chatting_list_view_openFaceBtn);
		this.faceBoardView = this.findViewById(R.id.i_faceboard);
		
		faceBoardView.setInputEt(this.txtMsg);
		super.initFaceListenersImpl(this, this.faceBoardView, this.txtMsg);
		faceBoardView.setOnToolBoxListener(new FaceBoardView.OnToolBoxListener()
		{
			@Override
			public void onShowFace()
			{
				// Opening the face board closes the more panel, so only one bottom panel shows at
				// a time.
				bbsMoreUIWrapper.hide();
				listAdapter.showLastItem(); // 光看表情很难快速滚动列表的，所以来个人性化的自动滚动到底部（最新消息）
				
				// 动态修改：当前翻出的表面面板时应该是可以切换到键盘时的状态
				btnOpenFace.setBackgroundResource(R.drawable.chat_keyboard_btn);
			}
			@Override
			public void onHideFace()
			{
				listAdapter.showLastItem(); // 光看表情很难快速滚动列表的，所以来个人性化的自动滚动到底部（最新消息）
				
				// 动态修改：当前隐藏了表面面板时应该是可以切换到表情时的状态
				btnOpenFace.setBackgroundResource(R.drawable.chat_face_btn);
			}
		});
		// Function index 1 is passed to the face board. The board decides what a tap on the face
		// button does.
		this.btnOpenFace.setOnClickListener(faceBoardView.getFunctionBtnListener(1));
	}
	
	/**
	 * 初始化发送文件/图片等“更多”功能面板。
	 */
	private void initChatFunctionsUI()
	{
		// Maps panel action ids to features. Every case hides the panel right after starting its
		// action. The request codes used here are the ones onActivityResult dispatches on.
		this.bbsMoreUIWrapper = new GroupChattingMoreUIWrapperX(this, this.layoutbottomContent)
        {
			@Override
			protected void fireChatFunctionsAction(int id)
			{
				switch (id)
				{
                    // 选择照片
                    case MORE_ACTION_ID_IMAGE ->
                    {
                        menuWindowForSendPic.doChoosePhoto();
                        hide();
                    }
                    //实时拍照
                    case MORE_ACTION_ID_PHOTO ->
                    {
                        menuWindowForSendPic.doTakePhoto();
                        hide();
                    }
					
                    // 文件选择和发送
                    case MORE_ACTION_ID_FILE -> {
                        SendFileHelper.openFileChooser(GroupChattingActivity.this);
                        hide();
                    }
					//实时录像
                    case MORE_ACTION_ID_SHORTVIDEO -> {
						// The recorder starts only after both camera and audio permissions are
						// granted. hide() runs at once either way. The result comes back as 1006.
						PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, (observable, data) -> ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this.self()), 1006, null), null);
                        hide();
					}
                    // 位置选择
                    case MORE_ACTION_ID_LOCATION -> {
                        Intent intent = IntentFactory.createGetLocationActivityIntent(GroupChattingActivity.this.self());
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), intent, 1015, null);
                        hide();
                    }
                    // 好友名片
                    case MORE_ACTION_ID_CONTACT_FRIEND -> {
                        // Contact card and group card both return with code 1011 and
                        // share one result handler. They differ in the target type, 2 or 4, and in
                        // which filter slot is filled.
                        Intent i0 = IntentFactory.createTargetChooseActivityIntent(GroupChattingActivity.this.self(), 2, null, TargetSourceFilterFactory.createTargetSourceFilter4UserContact(GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId), null, null, null, null);
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), i0, 1011, null);
                        hide();
                    }
                    // 群名片
                    case MORE_ACTION_ID_CONTACT_GROUP -> {
                        Intent i1 = IntentFactory.createTargetChooseActivityIntent(GroupChattingActivity.this.self(), 4, null, null, TargetSourceFilterFactory.createTargetSourceFilter4GroupContact(GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId), null, null, null);
                        ActivityCompat.startActivityForResult(GroupChattingActivity.this.self(), i1, 1011, null);
                        hide();
                    }
                    //at功能
                    case MORE_ACTION_ID_AT -> {
                        // atWrapper is null in world chat, so this case then only closes the
                        // panel.
                        if (atWrapper != null)
                            atWrapper.showAtUserActivity(true);
                        hide();
                    }
                }
			}

			@Override
			protected boolean isForBBS()
			{
				// Lets the panel choose its layout for world chat or group chat.
				return isWorldChat();
			}
        };
	}
	
	/**
	 * Keeps the keyboard, face board and more panel from showing together. Text edits swap the
	 * send and plus buttons.
	 */
	private void initChatFunctionsLisnter()
	{
		this.btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ToolKits.hideInputMethod(self(), txtMsg);
				faceBoardView.hideLayout();
				
				// Opening from the closed state waits 50 ms so the keyboard can finish hiding. An
				// open panel toggles at once.
				if(!bbsMoreUIWrapper.isShowing())
					// 为符合人性化体验，如果此面板是关闭状态时本方法将会“晚”些切换哟，
					// 否则就会出现键盘未完全隐藏同时本面板飞速显示的不和谐效果哟
					layoutbottomContent
							.postDelayed(() -> switchBottomContent(), 50);
				else
					// 面板已经显示则立即切换
					switchBottomContent();
			}
			
			private void switchBottomContent()
			{
				bbsMoreUIWrapper.auto();
				listAdapter.showLastItem(); // 光看面板功能，无列表滚动，所以需要手动执行
			}
		});
		
		this.txtMsg.setOnClickListener(v -> {
            listAdapter.showLastItem();
            faceBoardView.hideLayout();
            bbsMoreUIWrapper.hide();
        });
		this.txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
            {
                faceBoardView.hideLayout();
                bbsMoreUIWrapper.hide();
            }
        });
		// All three callbacks run the same check. Any non-empty text shows Send and hides Plus;
		// for example, "a" shows Send and "" shows Plus.
		this.txtMsg.addTextChangedListener(new TextWatcher()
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
				if(txt != null && txt.length() > 0)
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
		// Any touch on the list collapses the keyboard and both panels.
		this.listView.setOnTouchListener((v, event) -> {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
                    bbsMoreUIWrapper.hide();
                    faceBoardView.hideLayout();
                    break;
            }

            // The touch is not consumed, so scrolling and item clicks still reach the list.
            return false; // 返回false表示本监听器处理完毕后还需要交由外层监听器
        });
	}

	/**
	 * The mute checker sends an int[2] holding {type, seconds}. Type 0 starts the countdown, 1
	 * ends it, and 2 updates the seconds left. Any other shape is ignored.
	 */
	private void initProhibitSpeechChecker()
	{
		ProhibitSpeechCheckerProvider.getInstance().getChecker(this.toId).setProhibitObserver((observable, data) -> {

            int[] values = (int[]) data;
            if(values != null && values.length == 2)
            {
                int type = values[0];

                // 显示禁言提示及初始秒数
                if(type == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHIBITNOW)
                {
                    viewProhibit.setVisibility(View.VISIBLE);
                    // The start shows the full count. Later type 2 updates replace it with values[1].
                    viewProhibit.setText(String.valueOf(ProhibitSpeechChecker.AUTO_PROHIBIT_COUNTER_COUNT));
                }
                // 禁言取消
                else if(type == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_UNPROHIBITNOW)
                {
                    viewProhibit.setVisibility(View.GONE);
                    WidgetUtils.showToast(GroupChattingActivity.this, $$(R.string.bbs_send_message_prohibit_cancel), WidgetUtils.ToastType.OK);
                }
                // 更新禁言剩余秒数
                else if(type == ProhibitSpeechChecker.OBSERVER_NOTIFY_TYPE_PROHOBITREMAIN)
                {
                    if(viewProhibit.getVisibility() != View.VISIBLE)
                        viewProhibit.setVisibility(View.VISIBLE);

                    // A tick may arrive before any type 0, so the view is made visible on demand.
                    viewProhibit.setText(String.valueOf(values[1]));
                }
            }
        });
	}
	
	/**
	 * 对{@link #chattingDatas}、{@link #chattingDatasObserver}等相关缓存相关参数进行初始化。 
	 */
	private void initToGroup()
	{
		// 【缓存/消息界面显示相关】监听本{@link #chattingDatas}对像中数据的变更
		this.chattingDatasObserver = createChattingDatasObserver();
		// 【缓存/消息界面显示相关】监听当前会话的消息缓存对像本身的变更
		this.chattingDatas = imc().getGroupsMessagesProvider().getMessages(this, this.toId);
		// Observes the shared cache list for this group. The matching removal is in deInitToGroup.
		this.chattingDatas.addObserver(this.chattingDatasObserver);
		
		// The adapter receives the cache's backing list, so cache changes show up after
		// notifyDataSetChanged without copying.
		listAdapter.setListData(chattingDatas.getDataList());
		listAdapter.notifyDataSetChanged();

		// When the base class highlights a specific message, the jump to the last item is skipped
		// so the highlight stays on screen.
		boolean highlightOnceMessage = doHighlightOnceMessage(listView);
		if(!highlightOnceMessage)
			listAdapter.showLastItem();
	}

	/**
	 * @param gidForInit 群id
	 */
	private void deInitToGroup(String gidForInit)
	{
		// Looks up the cache list again by group id rather than using the field, and removes this
		// screen's observer from that list. Both must be non-null for the removal to happen.
		this.chattingDatas = this.imc().getGroupsMessagesProvider().getMessages(this, gidForInit);
		//** 【缓存/消息界面显示相关】移除本界面注册到消息缓存对像的观察者
		if(this.chattingDatas != null && this.chattingDatasObserver != null)
			this.chattingDatas.removeObserver(this.chattingDatasObserver);
	}

	/**
	 * Sets up @ mentions for group chat. A second TextWatcher, added beside the send/plus one,
	 * forwards every edit to atWrapper. Its insert and delete callbacks write back into txtMsg.
	 */
	private void initAtWrapper() {
    	this.atWrapper = new AtWrapper(this, toId);

    	TextWatcher atTextWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if(atWrapper != null) {
					atWrapper.beforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(atWrapper != null) {
					atWrapper.onTextChanged(s, start, before, count);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(atWrapper != null) {
					atWrapper.afterTextChanged(s);
				}
			}
		};

		// txtMsg now has two watchers. Both run on each edit, in the order they were added.
		this.txtMsg.addTextChangedListener(atTextWatcher);

		AtWrapper.AtTextChangeListener at = new AtWrapper.AtTextChangeListener() {

			@Override
			public void onTextAdd(String text, int start, int length) {
				// Inserts at the offset given by atWrapper. That offset must lie within the
				// current text length.
				txtMsg.getEditableText().insert(start, text);  //插入目标文字
			}

			@Override
			public void onTextDelete(int start, int length) {
				//删除指定范围文字
				txtMsg.getEditableText().replace(start, start + length - 1, "");
			}
		};

		// Lets atWrapper edit txtMsg through the listener above.
		this.atWrapper.setTextChangeListener(at);
	}

	/**
	 * Shows or hides the title's silent icon. onResume sets it from the group's tone setting and
	 * the world chat switch sets it when toggled.
	 */
	private void silentIcoInTitleVisible(boolean visiable)
	{
		this.viewSilentIco.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * silent=true stores tone open = false under "-1", then puts the switch on its "on" background
	 * with the text to the right. With justForUIRefresh=true the storing and the toast are
	 * skipped.
	 */
	private void btnSilenceStatus4WordChat(boolean silent, boolean justForUIRefresh)
	{
		if(!justForUIRefresh)
		{
			PreferencesToolkits.setChatMsgToneOpen(self(), !silent, "-1");
			WidgetUtils.showToast(self(),
					silent ? $$(R.string.bbs_group_chatting_msg_tone_closed) : $$(R.string.bbs_group_chatting_msg_tone_opend),
					WidgetUtils.ToastType.OK);
		}
			
		this.btnSilence.setBackgroundResource(silent ? R.drawable.multi_chatting_list_view_silence_on : R.drawable.multi_chatting_list_view_silence_off);
		this.btnSilence.setGravity(silent ?  Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
	
	/**
	 * 更新界面标题。
	 *
	 * @param gname 新的群名称
	 */
	private void updateTitle(String gname) {
		// toName is updated too, so later reads of toName see the new name.
		this.toName = gname;
		viewTitle.setText(toName);
	}

	/**
	 * <p>
	 * 此观察者主要用于观察本{@link #chattingDatas}对象的变更，同时相应于该对象数据的变更动作而做不同的事情,大致如下：
	 * <ol>
	 * <li>消息队列变更（增加或删除消息记录）时刷新界面上消息列表的显示；</li>
	 * <li>本地发出消息变更（UI主动发送消息）时，显示消息列表滚动到最底部（最新消息）；</li>
	 * <li>收到新消息且最后一条可见时，自动滚动到底部（最新消息）；</li>
	 * <li>收到新消息且最后一条不可见时，不滚动到底部（不打扰用户查看历史消息），只增加未读提示数；</li>
	 * </ol>
	 * </p>
	 */
	private ObserverMain createChattingDatasObserver()
	{
		// Every change refreshes the list. A non-null payload also decides scrolling: own outgoing
		// messages always scroll to the bottom. Others scroll only when the last row is visible,
		// and otherwise an added item increases the unread balloon count by 1.
		return new ObserverMain()
		{
			@Override
            public void updateInMain(Observable observable, Object data)
			{
				listAdapter.notifyDataSetChanged();
				
				if(data != null)
				{
					// The payload is expected to be ArrayListObservable.UpdateDataToObserver. Any
					// other non-null type fails this cast.
					ArrayListObservable.UpdateDataToObserver<Message> udto = (ArrayListObservable.UpdateDataToObserver<Message>) data;

					//** 1) 本地发出消息变更（UI主动发送消息）时，显示消息列表滚动到最底部（最新消息）；
					if(udto.getExtraData() != null && udto.getExtraData().isOutgoing())
					{
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
					//** 2) 最后一条不可见时，不滚动底部（不打扰用户查看历史消息）；
					else if(!listAdapter.isLastItemVisible())
					{
						// 因为收到消息，但不自动滚动到底部，所以把通知收到消息的气球显示出来哟^_^
						if(udto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add
                                && unreadMessageBallonWrapper != null)
							unreadMessageBallonWrapper.addUnreadCount(1);
					}
					//** 3) 最后一条可见时，自动滚到到底部（最新消息）；
					else
					{
						if(listAdapter != null)
							listAdapter.showLastItem();
					}
				}
			}
		};
	}
	
	/**
	 * Upload progress changes only redraw the list, since the rows read their own upload status.
	 */
	private ObserverMain createFileStatusChangedObserver()
	{
		return new ObserverMain()
		{
			@Override
			protected void updateInMain(Observable o, Object data)
			{
				listAdapter.notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Sends whatever txtMsg holds right now.
	 */
	protected void sendPlainTextMessage(ObserverMain sucessObs)
	{
		sendPlainTextMessage(this.txtMsg.getText().toString(), sucessObs);
		
	}

	/**
	 * The quote and the @ list are read at call time. The @ list is null in world chat. The
	 * observer is passed through and runs only when the send succeeds.
	 */
	public void sendPlainTextMessage(String message, ObserverMain sucessObs)
	{
		if(atWrapper != null) {
			Log.i(TAG, "@@ 当前被@的对象有：" + Arrays.toString(atWrapper.getAtUsers().toArray()));
		}
		MessageHelper.sendPlainTextMessageAsync(this, this.chatType, this.toId, null, message, quote4InputWrapper != null?quote4InputWrapper.getQuoteMeta(this.chatType, this.toId): null, atWrapper != null?atWrapper.getAtUsers(): null, sucessObs);
	}

    /**
     * Dispatches by request code. Each branch returns, so exactly one handler runs and codes not
     * listed do nothing here.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//** 将请求码交由相片发送助手处理
		if (requestCode == 1001 || requestCode == 1002)
		{
			menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data);
			return;
		}
		//** 将请求码式交由文件发送助手处理
		else if (requestCode == 1004)
		{
			SendFileHelper.onParantActivityResult(this, requestCode, resultCode, data, 2, this.toId, null);
			return;
		}
		// 子界面返回要求关闭本界面时的处理
		else if (requestCode == 1007)
		{
			// The child screen asks this one to close as well with result 2001 or 2002. Any other
			// result keeps it open.
			if (resultCode == ActivityResultCode.RESULT_CODE_FOR_DISMISS_GROUP || resultCode == ActivityResultCode.RESULT_CODE_FOR_QUIT_GROUP)
				finish();
			return;
		}
		// 否则当短视频录像返回时处理
		else if(requestCode == 1006)
		{
			super.onActivityResult_shortVideoRecordComplete(data);
			return;
		}
		// 否则当名片消息目标对像选择对象返回时处理
		else if(requestCode == 1011)
		{
			super.onActivityResult_contactTargetSelectedComplete(this
					, this.listAdapter
					, data);
			return;
		}
		// 否则当转发消息目标对像选择对象返回时处理
		else if(requestCode == 1012)
		{
			AbstractChattingActivity.onActivityResult_forwardTargetSelectedComplete(this, data, false);
			return;
		}
		// 否则当位置选择完成时的处理
		else if(requestCode == 1015)
		{
			super.onActivityResult_locationSelectedComplete(this, data);
			return;
		}
		// 否则当@对象选择完成时的处理
		else if(requestCode == 1013)
		{
			if(atWrapper != null) {
				// After the chosen targets go in, the keyboard is shown again so typing can
				// continue.
				atWrapper.onActivityResult_atTargetSelectedComplete(this, this.listAdapter, toId, data);
				showInputMethodForEdit(null);
			}
			return;
		}
	}
	
	/**
	 * Decides whether the revoke option applies. Null and message types 90 or 91 never qualify.
	 * The group owner may revoke any incoming message, or an outgoing one with send status 1, with
	 * no time limit. Other users may revoke only their own status-1 messages, subject to
	 * messageIsNotTimeoutForRevoke.
	 */
	@Override
	protected boolean messageCanBeRevoke(Message d)
	{
		if(d == null || d.getMsgType() == 90 || d.getMsgType() == 91)
			return false;

		// 群主可以对自已群的任何消息撤回
		if(GroupsProvider.isThisGroupOwner(toId)
				&& ((d.isOutgoing() && d.getSendStatus() == Message.SendStatus.beReceived) || !d.isOutgoing()))
			return true;

		// 自已发出的普通消息
		else if(d.isOutgoing()&&d.getSendStatus()==1)
			return messageIsNotTimeoutForRevoke(d);

		// Outgoing messages with any send status other than 1 end up here for everyone.
		return false;
	}
	
	@Override
	protected EditText getMsgEditText()
	{
		return txtMsg;
	}

	@Override
	protected AbstractChattingListAdapter getChattingListAdapter() {
		return listAdapter;
	}
	
	@Override
	protected void notifyListDataSetChanged()
	{
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void clickUnreadMessageBallon()
	{
		if (listAdapter != null)
			listAdapter.showLastItem();
	}
	
	private void hintForProhibit()
	{
		WidgetUtils.showToast(self(), this.$$(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
	}

	/**
	 * 群消息列表数据适配器。
	 */
	private class GroupChattingListAdapter extends AbstractChattingListAdapter
	{
		/**
		 * List adapter for the group screen. Its rows come from the activity's chattingDatas, and
		 * position checks guard it against a list that has not been bound or has shrunk.
		 */
		public GroupChattingListAdapter(Activity context, ListView theListViewBtContact, int _chatType, String _toId)
		{
			super(context, theListViewBtContact, _chatType, _toId, false);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// Out-of-range positions report type -1 instead of calling into the base class.
			if(positionValid(position))
				return super.getItemViewType(position);
			return -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(positionValid(position))
				return super.getView(position, convertView, parent);
			return null;
		}
		
		private boolean positionValid(int position)
		{
			// Valid positions run from 0 to size-1. With 3 messages, 0 to 2 pass and 3 fails. A
			// null data source rejects everything.
			return getChattingDatas() != null && position >= 0 && position <= getChattingDatas().getDataList().size() - 1;
		}
		
		/**
		 * msgType 1 goes to the image sender and 2 to the voice sender, both aimed at this group.
		 * Incoming messages and other types are ignored.
		 */
		@Override
		protected void sendImageOrVoiceMessageAsyncImpl(int msgType, boolean isOutgoing, String imageOrVoiceFileName, String fingerPring)
		{
			// 仅重发本地发出的图片或语音消息
			if (isOutgoing)
			{
				if (msgType == 1)
					MessageHelper.sendImageMessageAsync(context, GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId, null, imageOrVoiceFileName, fingerPring, null);
				else if (msgType == 2)
					MessageHelper.sendVoiceMessageAsync(context, GroupChattingActivity.this.chatType, GroupChattingActivity.this.toId, null, imageOrVoiceFileName, fingerPring, null);
			}
		}
		
		@Override
		protected ArrayListObservable<Message> getChattingDatas()
		{
			// Reads the field live, so the list attached by initToGroup is what the adapter sees.
			return GroupChattingActivity.this.chattingDatas;
		}
		
		@Override
		protected void onScrollToBottom()
		{
			// Reaching the bottom clears the unread balloon count raised by the cache observer.
			if(GroupChattingActivity.this.unreadMessageBallonWrapper != null)
				GroupChattingActivity.this.unreadMessageBallonWrapper.resetUnreadCount();
		}
		
		@Override
		protected void reSendImpl(Message entity)
		{
			// A forwarded outgoing message is forwarded again to this group. Any other message
			// goes through the normal resend helper.
			if(entity.isForwardOutgoing())
				MessageForwardHelper.forward(context, GroupChattingActivity.this.chatType, entity, GroupChattingActivity.this.toId, null, null);
			else
				MessageReSendHelper.reSend(context, GroupChattingActivity.this.chatType, entity, GroupChattingActivity.this.toId, null);
		}
		
		@Override
		protected boolean isShowNickName()
		{
			// Reflects the preference cached in onResume.
			return GroupChattingActivity.this.isShowUserNick;
		}
	}
}
