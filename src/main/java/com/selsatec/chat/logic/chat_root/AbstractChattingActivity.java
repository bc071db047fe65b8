/*
 * Shared base for the friend, stranger and group chat screens: it owns the long-press message menu
 * (copy, revoke, delete, forward, quote), emoji input, one-time message highlighting, and the
 * result handlers for short video, contact card, forward target and location pickers. Subclasses
 * supply the list adapter, the input box, list refresh and the unread-balloon click. chatType,
 * toId and toName are set by subclasses and read by almost every method here, with 0, 1 and 2
 * choosing friend, stranger or group providers and send paths. Two broadcast receivers registered
 * in initViews refresh the list and close the revoke progress dialog, and are unregistered in
 * onDestroy. A full wake lock is held between onResume and onPause.
 */
package com.selsatec.chat.logic.chat_root;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.android.x.XToolKits;
import com.selsatec.chat.Config;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.cache.MessagesProvider;
import com.selsatec.chat.logic.chat_friend.utils.MessageForwardHelper;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.chat_root.face.FaceBoardView;
import com.selsatec.chat.logic.chat_root.impl.MessageRevokingDialogProgess;
import com.selsatec.chat.logic.chat_root.impl.MessageRevokingManager;
import com.selsatec.chat.logic.chat_root.impl.Quote4InputWrapper;
import com.selsatec.chat.logic.chat_root.impl.UnreadMessageBallonWrapper2;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FaceEntity;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetChooseResultConfirm;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetEntity;
import com.selsatec.chat.logic.chat_root.targetchoose.TargetSourceFilterFactory;
import com.selsatec.chat.utils.BroadcastToolKits;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.selvanor.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * 聊天界面的基类，此类剥离了聊天界面中的大部分公共处理代码(群聊、好友等涉及的公共UI处理和事件处理：如长按弹出菜单、
 * 消息撤回、消息转发等公共处理)。
 */
public abstract class AbstractChattingActivity extends DataLoadableActivity
{
	private static final String TAG = AbstractChattingActivity.class.getSimpleName();
	
	/** 此字段用于标识显示的聊天数据中应高亮显示的消息ID（{@link Intent}对应option） */
	public final static String INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT = "__highlight_msg_fp__";
	
	/**
	 * Kept only to create the wake lock in onCreate.
	 */
	private PowerManager powerManager = null;
	/**
	 * Created in onCreate and acquired or released on every resume or pause, so it must exist
	 * before the first onResume.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/** 消息选中时的长按弹出菜单id（此id表示长按后弹出的浮动菜单中，“消息复制”菜单项）*/
	protected final int CONTEXT_MENU_ID_COPY = 1;
	/** 消息选中时的长按弹出菜单id（此id表示长按后弹出的浮动菜单中，“消息撤回”菜单项）*/
	protected final int CONTEXT_MENU_ID_REVOKE = 2;
	/** 消息选中时的长按弹出菜单id（此id表示长按后弹出的浮动菜单中，“消息删除”菜单项）*/
	protected final int CONTEXT_MENU_ID_DELETE = 3;
	/** 消息选中时的长按弹出菜单id（此id表示长按后弹出的浮动菜单中，“消息转发”菜单项）*/
	protected final int CONTEXT_MENU_ID_FORWARD = 4;
	/** 消息选中时的长按弹出菜单id（此id表示长按后弹出的浮动菜单中，“消息引用”菜单项）*/
	protected final int CONTEXT_MENU_ID_QUOTE = 5;
	/** 浮动菜单显示时的位置 */
	protected Point floatMenuShowPoint = new Point();
	
	/** 当前聊天对象的会话类型（0：好友聊天，1：陌生人聊天，2：群聊） */
	protected int chatType = -1;
	/** 聊天对象的uid或gid，在聊天界面中，它可能是好友的uid，也可能是一个群聊天室的gid */
	protected String toId = null;
	/** 聊天对象的昵称 */
	protected String toName = null;
	/** 消息撤回进度对话框 */
	protected MessageRevokingDialogProgess messageRevokingDialogProgess = null;
	/** 是否要高亮显示的一次性消息指纹（相当于消息ID） */
	protected String highlightOnceMsgFingerprint = null;
	/** 消息引用功能辅助包装类 */
	protected Quote4InputWrapper quote4InputWrapper = null;
	/** 未读消息气泡的功能包装类 */
	protected UnreadMessageBallonWrapper2 unreadMessageBallonWrapper = null;
	
	public AbstractChattingActivity()
	{}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must run first so the base activity is set up before the wake lock and the wrappers that
		// take this activity are built.
		super.onCreate(savedInstanceState);
		
		// 聊天界面显示期间通过WakeLock（FULL_WAKE_LOCK级别）保持屏幕常亮、防止手机休眠
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Creating the lock does not hold it; holding starts in onResume.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Rainbowchat:My Lock");
		
		// Built here so doMessageQuote can rely on it; it stays null if onCreate has not run.
		this.quote4InputWrapper = new Quote4InputWrapper(this);
		// The anonymous subclass forwards balloon taps to the abstract clickUnreadMessageBallon,
		// so each chat screen decides what the tap does.
		this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper2(this)
		{
			@Override
			public void fireOnClickBallon()
			{
				clickUnreadMessageBallon();
			}
		};
	}
	
	/**
	 * Teardown order: clear the highlight flag on the cached message first, then drop both
	 * receivers registered in initBroadCastReciever, then let the base class finish.
	 */
	@Override
	protected void onDestroy()
	{
		// 关闭此聊天界面时取消对消息可能存在的高亮显示
		this.undoHighlightOnceMessage();
		
		// Unregisters the receiver created in initBroadCastReciever; that method has to have run
		// through initViews for this to match a registration.
		BroadcastToolKits.locationMsgPreviewImgUploaded_UNREGISTER(this, locationMsgPreviewImgUploadedBR);
		BroadcastToolKits.revokeCMDRecieved_UNREGISTER(this, revokeCMDRecievedBR);
		
		// Called last so the activity is still fully usable while the cleanup above runs.
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{

		// Each acquire here is paired with the release in onPause, so the screen is kept on only
		// while this activity is in the foreground.
		super.onResume();
		
		wakeLock.acquire();// 这里请注意，当WakeLock不再使用时，需要release掉
	}
	
	@Override
	protected void onPause()
	{

		super.onPause();

		// Undoes the acquire from onResume; WakeLock counts references by default, so unpaired
		// calls would leave the count off.
		wakeLock.release();
	}
	
	/**
	 * 适配Android 15的边到边（edge-to-edge）显示：标题栏避开系统栏，
	 * 内容区底部按导航栏或输入法的高度留出内边距。
	 * 
	 * @param barView 标题栏视图
	 * @param bodyView 聊天界面的根布局
	 */
	protected void fitAndroid15EdgeToEdge(View barView, View bodyView)
	{
		// The title bar is adjusted on every version; only the body padding below depends on the
		// API level.
		XToolKits.avoidSystemBar(barView);
		
		// Only Android 15 and later get the listener, which sets the body padding on each insets
		// change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			bodyView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
				{
					// Navigation bar height, used as the bottom padding when the keyboard is
					// closed.
					Insets navIns = insets.getInsets(WindowInsets.Type.navigationBars());

					// The bottom IME inset is 0 while the keyboard is hidden, and that is what
					// picks the branch below; for example, 0 with a 48 px nav bar gives a bottom
					// padding of 48, while an 800 px keyboard gives 800.
					Insets imeIns = insets.getInsets(WindowInsets.Type.ime());
					if(imeIns.bottom == 0)
					{
						// 输入法未弹出时，底部留出导航栏的高度
						bodyView.setPadding(0, 0, 0, navIns.bottom);
					}
					else
					{
						// 如果是键盘弹出，需要给键盘高度的padding，否则在键盘后面
						bodyView.setPadding(0, 0, 0, imeIns.bottom);
					}

					// The insets are returned unconsumed, so child views still receive them.
					return insets;
				}
			});
		}
	}
	
	/**
	 * 读取intent可能携带的数据（要高亮显示的消息指纹）。
	 */
	@Override
	protected void initDataFromIntent()
	{
		// Null when the screen was opened without a message to highlight; doHighlightOnceMessage
		// and undoHighlightOnceMessage then stop early.
		highlightOnceMsgFingerprint = getIntent().getStringExtra(INTENT_KEY_HIGHLIGHT_ONECE_MSG$FINGERPRINT);
	}
	
	@Override
	protected void initViews(Bundle savedInstanceState) 
	{
		// Turns off the automatic load on create, which matches queryData returning null.
		setLoadDataOnCreate(false);
		
		// Receivers are registered here, not in onCreate, and onDestroy unregisters them.
		initBroadCastReciever();
	}
	
	/** 此聊天界面要用到的广播接受器初始化处理 */
	protected void initBroadCastReciever()
	{
		// 监听位置消息预览图片的保存完成处理
		locationMsgPreviewImgUploadedBR = new BroadcastReceiver()
		{
			// Receives the broadcast sent when a location message's map preview image has been
			// saved.
			public void onReceive(Context context, Intent intent)
			{
				// The file name is only logged; any saved preview causes a full list refresh.
				String fname = intent.getStringExtra("fname");
				Log.i(TAG, "【聊天界面-收到位置消息地图预览图"+fname+"保存完成的通知！】");
				
				// Redrawing lets location rows pick up the newly saved preview image.
				notifyListDataSetChanged();
			}
		};
		BroadcastToolKits.locationMsgPreviewImgUploaded_REGISTER(this, locationMsgPreviewImgUploadedBR);
		
		// 监听消息撤回指令已送达的通知
		revokeCMDRecievedBR = new BroadcastReceiver()
		{
			// Receives the broadcast sent once a revoke command has been confirmed delivered.
			public void onReceive(Context context, Intent intent)
			{
				// Only logged; the message fingerprint below is what gets passed on.
				String fpForRevokeCMD = intent.getStringExtra("fp_for_revoke_cmd");
				// Same value that doMessageRevoking passed to showMessageRevokingProgess.
				String fpForMessage = intent.getStringExtra("fp_for_message");
				Log.i(TAG, "【消息撤回】收到 fpForMessage="+fpForMessage+"、fpForRevokeCMD="+fpForRevokeCMD+" 已通过QoS确认送达的广播通知！");
				
				// Non-forced hide with the message fingerprint, after which the dialog reference
				// is cleared.
				hideMessageRevokingProgess(false, fpForMessage);
				// Redraw so the revoked message shows its new state.
				notifyListDataSetChanged();
			}
		};
		// Both receivers stay registered until onDestroy.
		BroadcastToolKits.revokeCMDRecieved_REGISTER(this, revokeCMDRecievedBR);
	}
	
	/**
	 * 消息列表的长按弹出菜单监听器的初始化实现方法。
	 * 
	 * @param parentActivity Activity上下文对象
	 * @param listView 要设置监听器的消息列表视图
	 * @param listAdapter 消息列表的adapter对象
	 */
	protected void initListViewListenersImpl(Activity parentActivity, ListView listView, AbstractChattingListAdapter listAdapter)
	{
		// Returning true at the end consumes the long press, so no item click follows it.
		listView.setOnItemLongClickListener((parent, view, listItemPosition, id) -> {
			// 数据安全判断
			if(listAdapter.checkIndexValid(listItemPosition))
			{
				// checkIndexValid above guards this get, so a position from a list that has since
				// shrunk cannot index past its end.
				Message message = (Message) listAdapter.getListData().get(listItemPosition);
				if(message != null)
				{
					// The menu is built fresh for every long press, so its items and their order
					// depend on the pressed message.
					ArrayList<MenuItem> menuItemList = new ArrayList<>();
					
					// Message type 0 is the only type offered Copy.
					if(message.getMsgType() == 0)// 目前仅文本类型的消息支持复制
						menuItemList.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_copy)).setItemActionId(CONTEXT_MENU_ID_COPY).setItemResId(R.drawable.chatting_popmenu_copy_ico));
					
					// Revoke shows only when the message allows it, has a protocol fingerprint and
					// is still inside the time limit.
					if(messageCanBeRevoke(message))
						menuItemList.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_revoke)).setItemActionId(CONTEXT_MENU_ID_REVOKE).setItemResId(R.drawable.chatting_popmenu_revoke_ico));
					
					// Control messages get no Delete item.
					if(!message.isControl())
						menuItemList.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_delete)).setItemActionId(CONTEXT_MENU_ID_DELETE).setItemResId(R.drawable.chatting_popmenu_delete_ico));
					
					// Forward and Quote depend on the message's own flags.
					if(message.isForwardEnabled())
						menuItemList.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_forward)).setItemActionId(CONTEXT_MENU_ID_FORWARD).setItemResId(R.drawable.chatting_popmenu_forward_ico));
					
					if(message.isQuoteEnabled())
						menuItemList.add(new MenuItem().setItem($$(R.string.abstract_chat_message_popmenu_quote)).setItemActionId(CONTEXT_MENU_ID_QUOTE).setItemResId(R.drawable.chatting_popmenu_quote_ico));
		        	
					// Built against the activity passed in, not this one.
					FloatMenu floatMenu = new FloatMenu(parentActivity, 118);
		        	floatMenu.items(menuItemList);
		        	// The click is dispatched by the item's action id, not its index, because the
		        	// items present differ from message to message.
		        	floatMenu.setOnItemClickListener((v, menuItemPosition) -> {
		        		// Looks up the item in the same list given to the menu, so position
		        		// matches.
		        		MenuItem mi = menuItemList.get(menuItemPosition);
		        		if(mi != null)
						{
							switch (mi.getItemActionId())
							{
								// Copies the message text and confirms with a toast.
								case CONTEXT_MENU_ID_COPY:
								{
									ToolKits.copyTextToClipborad(parentActivity, message.getText());
									WidgetUtils.showToast(parentActivity, $$(R.string.abstract_chat_message_copy_sucess), WidgetUtils.ToastType.OK);
									break;
								}
								// Uses this screen's chatType, toId and toName, not values stored
								// on the message.
								case CONTEXT_MENU_ID_REVOKE:
								{
									doMessageRevoking(chatType, message, toId, toName);
									break;
								}
								// Deleting goes through a confirmation dialog first.
								case CONTEXT_MENU_ID_DELETE:
								{
									doMessageDelete(chatType, message.getFingerPrintOfProtocal(), toId);
									break;
								}
								// Forwarding opens the target picker; its result arrives through
								// onActivityResult_forwardTargetSelectedComplete.
								case CONTEXT_MENU_ID_FORWARD:
								{
									doForward(self(), toId, message);
									break;
                                }
								// Quoting shows the quoted text and then opens the keyboard.
								case CONTEXT_MENU_ID_QUOTE:
								{
									doMessageQuote(message);
									break;
                                }
							}
						}
	        		});
		        	// floatMenuShowPoint is filled in by dispatchTouchEvent on ACTION_DOWN, which
		        	// happens before the long press fires, so the menu opens where the finger went
		        	// down.
		        	floatMenu.show(floatMenuShowPoint);// 在手指按下的位置显示弹出的浮动菜单
				}
			}
			// Also returned when the index or message is invalid, so a bad row still consumes the
			// long press without a menu.
			return true;
		});
	}
	
	/** 聊天消息表情框组件的通用事件处理 */
	protected void initFaceListenersImpl(Activity parentActivity, FaceBoardView faceBoardView, EditText txtMsg)
	{
		// The emoji board has two actions: insert an emoji, or delete backwards as the system
		// Delete key would.
		faceBoardView.setOnOperationListener(
				new FaceBoardView.FaceOnOperationListener()
				{
					@Override
					public void selectedIEmoji(FaceEntity iEmoji)
					{
						// Logged to standard output, not to Log.
						System.out.println("-----表情事件---好友聊天点击了iEmoji="+iEmoji.getDesc());

						// 用表情图片替换表情描述文字进行显示
						SpannableString ss = new SpannableString(iEmoji.getDesc());

						// Emoji drawn 1.2 times the text size; for example, a 40 px text size
						// gives a 48 px square image.
						int emojiSize = (int) (txtMsg.getTextSize() * 1.2);
						Drawable iDrawable = EmojiUtil.getEmojiDrawableByDesc(parentActivity, iEmoji.getDesc(), emojiSize, emojiSize);
						// The span keeps the emoji's description as the underlying text, so the
						// sent message holds text and the image is only how it is drawn.
						ImageSpan imageSpan = new ImageSpan(iDrawable, ImageSpan.ALIGN_BOTTOM);
						// EXCLUSIVE_EXCLUSIVE keeps the image from spreading to text typed just
						// before or after it.
						ss.setSpan(imageSpan, 0, iEmoji.getDesc().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						// 获取当前光标位置，即文字要显示的位置
						int selectionEnd = txtMsg.getSelectionEnd();

						// The box's own Editable is changed in place, so insert and append act on
						// the live text.
						Editable finalText = txtMsg.getText();
						// 在当前光标位置插入点击的表情对应的文本

						// 当前没有光标时，selectionEnd也就 >= 文本框文字长度
						if(selectionEnd < finalText.length())
						{
							// Example: text "hi" with the cursor at 1 and a 7-character
							// description puts the emoji between the two letters.
							finalText.insert(selectionEnd, ss);
						}
						else
						{
							// A cursor at or past the end appends instead, so insert is never
							// given an index past the length.
							finalText.append(ss);
						}

						// Setting the same Editable again redraws the box with the new span.
						txtMsg.setText(finalText);

						// Puts the cursor right after the emoji; in the earlier example it moves
						// from 1 to 1 + 7 = 8.
						txtMsg.setSelection(selectionEnd + ss.length());
					}

					@Override
					public void selectedBackSpaceInIEmoji()
					{
						// Logged to standard output, not to Log.
						System.out.println("-----表情事件---点击了模拟系统删除键");
						// 模拟按下并抬起系统删除键
						txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
						// Sending both the down and up events makes the box handle one full Delete
						// press, so a whole emoji span is treated like typed text.
						txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
					}
				});
	}
	
	/**
	 * 显示消息撤回提交中进度对话框的通用方法。
	 * 
	 * @param fpForRevokeCMD 被撤回消息的指纹码
	 */
	protected void showMessageRevokingProgess(String fpForRevokeCMD)
	{
		// Any dialog still open is force-hidden first, so at most one revoke progress dialog
		// exists at a time.
		if(messageRevokingDialogProgess != null)
		{
			// Forced hide with no fingerprint, as the old dialog is replaced no matter which
			// message it was waiting for.
			messageRevokingDialogProgess.hide(true, null);
			messageRevokingDialogProgess = null;
		}

		// Anonymous subclass so pressing back on the dialog also closes this chat screen.
		messageRevokingDialogProgess = new MessageRevokingDialogProgess(this)
		{
			@Override
			protected void backPressed()
			{
				super.backPressed();

				// The check avoids calling finish on an activity that is already finishing.
				if(!AbstractChattingActivity.this.isFinishing())
					AbstractChattingActivity.this.finish();
			}
		};
		// The dialog gets the fingerprint of the message being revoked, the same value the revoke
		// receiver later passes to hide.
		messageRevokingDialogProgess.show(fpForRevokeCMD);
	}
	
	/**
	 * 隐藏消息撤回正在提交中进度对话框的通用方法。
	 * 
	 * @param enforce 是否强制隐藏
	 * @param fpForRevokeCMD 被撤回消息的指纹码
	 */
	protected void hideMessageRevokingProgess(boolean enforce, String fpForRevokeCMD)
	{
		// 取消消息撤回进度条对话框的显示
		// The reference is kept when the dialog waits for another message's revoke (hide returns
		// false), so that revoke's own notice can still close it.
		if(messageRevokingDialogProgess != null && messageRevokingDialogProgess.hide(enforce, fpForRevokeCMD))
		{
			messageRevokingDialogProgess = null;
		}
	}
	
	// 消息撤回指令已送达的广播接收器
	protected BroadcastReceiver revokeCMDRecievedBR;
	// 位置消息地图预览图保存完成的广播接收器
	private BroadcastReceiver locationMsgPreviewImgUploadedBR;
	
	/**
	 * 通知消息列表数据已变化，由子类实现刷新处理。
	 */
	protected abstract void notifyListDataSetChanged();
	
	/**
	 * 进行消息撤回操作的UI处理及撤回指令发出的整体处理。
	 * 
	 * @param chatType  撤回消息的会话类型
	 * @param message 要撤回的消息对象
	 * @param toId 要撤回的消息所属会话id
	 * @param toName 要撤回的消息所属会话name
	 */
	protected void doMessageRevoking(int chatType, Message message, String toId, String toName)
	{
		// A null message shows an error dialog instead of starting a revoke.
		if(message == null)
		{
			Log.w(TAG, "【消息撤回】doMessageRevoking中，message == null！");
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), $$(R.string.abstract_chat_message_canot_revoke));
			return;
		}
		
		// 群主撤回群聊消息时不受撤回时限限制
		boolean isGroupOwner = chatType == 2 && GroupsProvider.isThisGroupOwner(toId) ;
		// The time-limit check is skipped only for the owner of a group chat; everyone else past
		// the limit gets a prompt and the revoke stops.
		if(!isGroupOwner && !messageIsNotTimeoutForRevoke(message))
		{
			// The prompt is filled with the configured limit in minutes.
			WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), MessageFormat.format($$(R.string.chat_message_has_timeout_for_revoke), Config.CHATTING_MESSAGE_CAN_BE_REVOKE_TIME));
			return;
		}

		// 消息是否属于群聊消息
		boolean isGroupChat = chatType == 2;
		// 被撤回消息的指纹码（群聊时取父指纹码，否则取消息本身的指纹码）
		String fpForMessage = (chatType == 2)?message.getFingerPrintOfParent():message.getFingerPrintOfProtocal();

		// 显示消息撤回操作中的进度效果
		showMessageRevokingProgess(fpForMessage);

		// 构造撤回指令的内容（群聊中撤回他人的消息时需带上原发送者信息）
		RevokedMeta contentForRevokeCMD = MessageRevokingManager.constructRevokedMetaForOperator(fpForMessage, isGroupChat?(message.isOutgoing()?null:message.getSenderId()):null, isGroupChat?(message.isOutgoing()?null:message.getSenderDisplayName()):null);
		// No command is sent in this case, so the progress dialog shown above is closed again.
		if (contentForRevokeCMD == null)
		{
			hideMessageRevokingProgess(true, null);
			return;
		}
		
		// 为消息撤回指令本身生成新的指纹码
		String fpForRevokeCMD = Protocal.genFingerPrint();
		
		// 构造消息撤回状态跟踪对象
		MessageRevokingManager.MessageBeRevoke messageWillBeRevoke = MessageRevokingManager.MessageBeRevoke.create(chatType, toId, message);
		// A null tracker means no command is sent and an error dialog is shown instead.
		if(messageWillBeRevoke != null)
		{
			// 将消息撤回状态跟踪对象添加到消息撤回跟踪处理器中
			MyApplication.getInstance2().getIMClientManager().getMessageRevokingManager().revokeStart(fpForRevokeCMD, messageWillBeRevoke);

			// Only strangers (type 1) send toName with the command; friend and group commands pass
			// null.
			if(chatType == 0)
			{
				// 提交消息撤回指令给QoS质量服务保证机制
				MessageHelper.sendRevokeMessageAsync(this, chatType, fpForRevokeCMD, toId, null, contentForRevokeCMD, null);
			}
			else if(chatType == 1)
			{
				// 陌生人时需要单独设置昵称
				MessageHelper.sendRevokeMessageAsync(this, chatType, fpForRevokeCMD, toId, toName, contentForRevokeCMD, null);
			}
			else if(chatType == 2)
			{
				// 提交消息撤回指令给QoS质量服务保证机制
				MessageHelper.sendRevokeMessageAsync(this, chatType, fpForRevokeCMD, toId, null, contentForRevokeCMD, null);
			}
			else 
			{
				// Any other chatType leaves the tracker registered; the progress dialog is closed
				// and a warning logged.
				Log.w(TAG, "【消息撤回】发送撤回指令，无效的chatType=" + chatType);
				hideMessageRevokingProgess(true, null);
			}
		}
		else
		{
			// Closes the progress dialog shown earlier and shows an error dialog.
			Log.w(TAG, "【消息撤回】撤回指令发出前MessageBeRevoke.create后，messageBeRevoke==null!");
			hideMessageRevokingProgess(true, null);
			WidgetUtils.showWithDialog(this, $$(R.string.general_error), "无法撤回，请重启应用后再试！");
		}
	}

	/**
	 * 进行消息删除操作的UI处理及消息删除动作整体处理。
	 * 
	 * @param chatType 要删除的消息的聊天会话类型
	 * @param fpForMessage  要删除的消息fingerprint
	 * @param forId 要删除的消息所属会话id，对于群会话来说，此forId是群id
	 */
	protected void doMessageDelete(int chatType, String fpForMessage, String forId)
	{
		// Nothing is removed until the user confirms; choosing No just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.general_are_u_sure)
				.setMessage(R.string.chat_message_delete_prompt)
				.setPositiveButton(R.string.general_yes, (dialog, which) -> doMessageDeleteImpl(chatType, fpForMessage, forId))
				.setNegativeButton(R.string.general_no, null)
				.show();
	}

	/**
	 * 转发消息的方法入口。
	 * 
	 * @param activity Activity上下文对象
	 * @param fromId 消息来源会话对象
	 * @param forwardMessage 要转发的消息对象
	 */
	public static void doForward(Activity activity, String fromId, Message forwardMessage)
	{
		// Opens the target picker with latest-chat, friend and group source filters built from the
		// current conversation id, and the message to forward.
		Intent intent = IntentFactory.createTargetChooseActivityIntent(activity
				, 7
				, TargetSourceFilterFactory.createTargetSourceFilterLatestChatting4MsgForward(fromId)
				, TargetSourceFilterFactory.createTargetSourceFilterFriend4MsgForward(fromId)
				, TargetSourceFilterFactory.createTargetSourceFilterGroup4MsgForward(fromId)
				, null, forwardMessage, null);
		// 1012 is the request code, so the choice returns through the activity's onActivityResult
		// under that code.
		ActivityCompat.startActivityForResult(activity, intent
				, 1012
				, null);
	}
	
	/**
	 * 真正执行消息删除动作！
	 * <p>
	 * 请注意：本方法是真正的消息（按指纹）删除方法，调用前应保证用户已确认要删除此条消息。
	 * 
	 * @param chatType 要删除的消息的聊天会话类型
	 * @param fpForMessage  要删除的消息fingerprint
	 * @param forId 要删除的消息所属会话id，对于群会话来说，此forId是群id
	 */
	protected void doMessageDeleteImpl(int chatType, String fpForMessage, String forId)
	{
		// Stays null when the provider returns nothing, in which case nothing after the removal
		// runs.
		MessagesProvider.RemoveResult result = null;
		
		// Friend and stranger messages share one provider; group messages use the group provider
		// keyed by group id.
		if(chatType == 0 
				|| chatType == 1)
			result = MyApplication.getInstance2().getIMClientManager().getMessagesProvider().removeMessage(this, forId, fpForMessage, true);
		else if(chatType == 2)
			result = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider().removeMessage(this, forId, fpForMessage, true);
		else 
		{
			// Unknown types return before anything is removed.
			Log.w(TAG, "无效的chatType=" + chatType +"，doMessageDelete无法继续！");
			return;
		}
		
		// 已删除掉某会话的最后一条消息，那就要相应地更新相应的会话提示文字
		if(result != null && result.isDeletedSucess())
		{
			// Maps the chat type to the alarm type: 0 gives 4, 1 gives 8, 2 gives 9.
			int alrmType = -1;
			if(chatType == 0)
				alrmType = 4;
			else if(chatType == 1)
				alrmType = 8;
			else if(chatType == 2)
				alrmType = 9;

			Log.i(TAG, "》》》》》》》》》》》》result.isLast()="+result.isLast());
			
			// Removing the conversation's newest message means its preview entry must be rebuilt
			// from whatever came before it.
			if(result.isLast())
			{
				// Null when no message is left before the deleted one.
				Message previousDeletedMessage = result.getPreviousDeletedMessage();
				
				AlarmsProvider ap = MyApplication.getInstance2().getIMClientManager().getAlarmsProvider();

				// Stays empty when nothing is left, so the preview is cleared and its time set to
				// 0.
				String newAlarmContent = "";
				if (previousDeletedMessage != null)
				{
					newAlarmContent = MessageExt.parseMessageContentPreview(this, previousDeletedMessage.getText(), previousDeletedMessage.getMsgType());
				}

				// 更新会话的消息预览内容及时间
				ap.updateAlarmContentAndTime(alrmType, forId
						, newAlarmContent
						, previousDeletedMessage == null ? 0 : previousDeletedMessage.getDate(), true);
			}
			else
			{
				// Not the newest message, so only the top-time display may need to move.
				Message deletedMessage = result.getDeletedMessage();
				// Can be null, which the check below handles before moving the flag.
				Message behindDeletedMessage = result.getBehindDeletedMessage();

				// 被删消息显示了顶部时间时，由它后面的消息接着显示
				if (deletedMessage.isShowTopTime() && behindDeletedMessage != null)
				{
					behindDeletedMessage.setShowTopTime(true);
					// The list was already redrawn by the removal, so it is redrawn again to show it.
					notifyListDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * 进行消息引用操作。
	 * 
	 * @param message 被引用的消息对象
	 */
	protected void doMessageQuote(Message message)
	{
		// The wrapper is created in onCreate; before that, quoting does nothing.
		if(quote4InputWrapper != null)
		{
			// 显示引用文字
			quote4InputWrapper.doQuote(chatType, toId, message);
			// 弹出输入法，完成后滚动到列表最后一条
			showInputMethodForEdit(new Observer()
			{
				// Runs after the keyboard has been asked to show, so the list scrolls to the end
				// once the input area has taken its space.
				@Override
				public void update(Observable o, Object arg)
				{
					// Subclasses may return null, which skips the scroll.
					AbstractChattingListAdapter chattingListAdapter = getChattingListAdapter();
					if(chattingListAdapter != null)
					{
						chattingListAdapter.showLastItem();
					}
				}
			});
		}
	}
	
	/** 聊天消息列表适配器获取方法 */
	protected abstract AbstractChattingListAdapter getChattingListAdapter();
	
	/**
	 * 取消某条消息的高亮显示。
	 * <p>
	 * 请注意：本方法不会刷新界面。
	 */
	protected void undoHighlightOnceMessage()
	{
		// Any exception is only logged, so this cleanup cannot break onDestroy.
		try
		{
			// Uses the fingerprint read from the intent, the same one
			// doHighlightOnceMessage(ListView) uses.
			String fpForMessage = highlightOnceMsgFingerprint;
			// A screen opened without a highlight fingerprint stops here with a warning.
			if(fpForMessage == null || toId == null)
			{
				Log.w(TAG, "undoHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+fpForMessage+"，forId="+toId);	
				return;
			}
			
			// Looks in the same provider that doHighlightOnceMessage used, so the same cached
			// message is cleared.
			Message message = null;
			if(chatType == 0 
					|| chatType == 1)
				message = imc().getMessagesProvider().findMessageByFingerPrint(toId, fpForMessage);
			else if(chatType == 2)
				message = imc().getGroupsMessagesProvider().findMessageByFingerPrint(toId, fpForMessage);
			else 
			{
				Log.w(TAG, "无效的chatType=" + chatType +"，undoHighlightOnceMessage无法继续！");
				return;
			}
			// A message not found (for example, deleted meanwhile) is skipped without error.
			if(message != null)
			{
				// Only the flag is cleared; the list is not refreshed here.
				message.setHighlightOnce(false);
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
	}
	
	
	/**
	 * 进行消息高亮显示（只显示一次的高亮，即在聊天消息列表中被定位到并高亮显示一下）。
	 * 
	 * @param listView 要高亮消息的消息列表视图
	 * @return true表示成功了，否则表示消息不见了或定位失败了（无法继续）
	 */
	protected boolean doHighlightOnceMessage(ListView listView)
	{
		// Convenience overload that uses the fingerprint read from the intent.
		String fpForMessage = highlightOnceMsgFingerprint;
		return doHighlightOnceMessage(listView, fpForMessage);
	}
	
	/**
	 * 进行消息高亮显示（只显示一次的高亮，即在聊天消息列表中被定位到并高亮显示一下）。
	 * 
	 * @param listView 要高亮消息的消息列表视图
	 * @param fpForMessage 要高亮的消息的指纹
	 * @return true表示成功了，否则表示消息不见了或定位失败了（无法继续）
	 */
	protected boolean doHighlightOnceMessage(ListView listView, String fpForMessage)
	{
		// Null list or fingerprint returns false right away, without touching providers.
		if(listView == null || fpForMessage == null)
			return false;

		boolean sucess = false;
		try
		{
			if(fpForMessage == null || toId == null)
			{
				Log.w(TAG, "doHighlightOnceMessage()时无法继续，无效的参数：chatType="+chatType+"，fpForMessage="+fpForMessage+"，forId="+toId);	
				return false;
			}
			
			// The find result carries both the message and its index in the list data.
			MessagesProvider.FindResult findResult = null;
			if(chatType == 0
					|| chatType == 1)
				findResult = imc().getMessagesProvider().findMessageByFingerPrintX(toId, fpForMessage);
			else if(chatType == 2)
				findResult = imc().getGroupsMessagesProvider().findMessageByFingerPrintX(toId, fpForMessage);
			else 
			{
				Log.w(TAG, "无效的chatType=" + chatType +"，doHighlightOnceMessage无法继续！");
				return false;
			}
		
			// An exception from the lookup leaves sucess false.
			sucess = doHighlightOnceMessage(listView, findResult);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		
		return sucess;
	}
	
	/**
	 * 在聊天记录列表中定位并高亮某条聊天记录。
	 * 
	 * @param listView 要进行高亮显示的聊天消息列表视图。
	 * @param findResult 要进行高亮显示的结果对象
	 * @return true表示成功了，否则表示消息不见了或定位失败了（无法继续）
	 */
	protected boolean doHighlightOnceMessage(ListView listView, MessagesProvider.FindResult findResult)
	{
		boolean sucess = false;
		
		// A missing result or message returns false with no scroll and no refresh.
		if(findResult != null && findResult.getMessage() != null)
		{
			// 滚动到此条消息所定位的视图
			if(listView != null)
				listView.setSelection(findResult.getIndex());
			
			// 设置要高亮显示的消息
			findResult.getMessage().setHighlightOnce(true);
			
			// 刷新列表以显示高亮效果
			notifyListDataSetChanged();
			
			sucess = true;
		}
		
		return sucess;
	}
	
	/**
	 * 让消息输入框获得焦点并延迟弹出输入法。
	 * 
	 * @param observer 输入法弹出后的事件观察者。为null表示不需要此事件通知。
	 */
	protected void showInputMethodForEdit(Observer observer)
	{
		// Subclasses may return null, which makes this a no-op, and the observer is then never
		// called.
		EditText msgEditText = getMsgEditText();
		if(msgEditText != null)
		{
			// Focus is taken right away, while the keyboard request waits.
			msgEditText.requestFocus();
			// The 200 ms delay gives the focus change time to settle before the keyboard is asked
			// for.
			getWindow().getDecorView().postDelayed(() -> {
				ToolKits.showInputMethod(this, msgEditText);
				if(observer != null)
					observer.update(null, null);
			}, 200L);
		}
	}
	
	/** 消息输入框控件的取值方法 */
	protected abstract EditText getMsgEditText();

	/** 未读消息气泡点击后的处理方法 */
	protected abstract void clickUnreadMessageBallon();
	
	/**
	 * 小视频录制完成后的回调处理。
	 * 
	 * @param data 录制完成后返回的数据
	 */
	protected void onActivityResult_shortVideoRecordComplete(Intent data)
	{
		// A cancelled recording arrives as null data and only logs a warning.
		if(data != null)
		{
			String shortVideoPath = data.getStringExtra("path");
			// Duration in milliseconds, 0 when missing.
			long duration = data.getLongExtra("duration", 0);
			boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
			Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为：" + shortVideoPath);

			// The processor gets this screen's chatType, toId and toName plus the recording
			// details, and sends it.
			SendShortVideoProcessor svProcessor = new SendShortVideoProcessor(this, chatType, toId, toName, shortVideoPath, duration, reachedMaxRecordTime);
			svProcessor.doSend();
		}
		else
		{
			Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
		}
	}
	
	/**
	 * Handles the contact card picker's result: finds this conversation's current name and avatar,
	 * builds the card from the chosen target, then opens the send-confirm dialog.
	 */
	protected void onActivityResult_contactTargetSelectedComplete(Activity parentActivity, AbstractChattingListAdapter listAdapter, Intent data)
	{
		if(data != null)
		{
			// Locals shadow the fields so the friend lookup below can replace them without
			// changing the screen's own values.
			String toName = this.toName;
			String toId = this.toId;
			// 该好友的头像文件名（也即：原大图的文件名）
			String toUserAvatarFileName = null;
			
			// For a friend chat the latest nickname, uid and avatar come from the friend list.
			if(this.chatType == 0)
			{
				// 查到该好友的信息
				UserEntity toFriendInfo = imc().getFriendsListProvider().getFriendInfoByUid2(toId);
				if(toFriendInfo == null)
				{
					// A friend no longer in the friend list ends this silently with no dialog.
					return;
				}
				
				// 使用好友最新的昵称（含备注）
				toName = toFriendInfo.getNickNameWithRemark();
				toId = toFriendInfo.getUser_uid();
				// 获取该好友的头像文件名
				toUserAvatarFileName = toFriendInfo == null?null:toFriendInfo.getUserAvatarFileName();
			}
			else if(this.chatType == 1)
			{
				// 获取陌生人的头像文件名
				toUserAvatarFileName = imc().getAlarmsProvider().getExtra1String(8, toId);
			}
			
			// The chosen target comes back as a serialized TargetEntity under "selected_user".
			TargetEntity ue = (TargetEntity) data.getSerializableExtra("selected_user");
			if(ue != null)
			{
				// Card type 1 for a group target (chat type 2) and 0 for anything else.
				int cardType = 0;
				if(ue.getTargetChatType() == 2)
					cardType = 1;
				// The card keeps the target's id, name and extra info.
				ContactMeta selectedCard = new ContactMeta(cardType, ue.getTargetId(), ue.getTargetName(), ue.getTargetOtherInfo());
				
				// Passes the screen's own chatType, not the chosen target's type, because the card
				// goes to the current conversation.
				showContactTargetChooseResultConfirm(parentActivity, listAdapter
						, this.chatType
						, toName
						, toId
						, toUserAvatarFileName
						, selectedCard);
			}
			else
			{
				// A result without a chosen target shows an invalid-data prompt.
				WidgetUtils.showWithDialog(self(), $$(R.string.general_prompt), $$(R.string.general_invalid_data));
			}
		}
	}
	
	/**
	 * 弹出名片发送目标确认信息输入对话框。
	 * 
	 * @param parentActivity 执行此操作的owner activity对象
	 * @param listAdapter 消息列表适配器对象
	 * @param chatType 会话类型
	 * @param toName 会话对象的名称
	 * @param toId 会话对象的id
	 * @param toUserAvatarFileName 会话对象的头像显示用的文件名
	 * @param selectedCard 被选中要发送的名片
	 */
	private static void showContactTargetChooseResultConfirm(Activity parentActivity, AbstractChattingListAdapter listAdapter, int chatType, String toName, String toId, String toUserAvatarFileName, ContactMeta selectedCard)
	{
		// Copies handed to the anonymous dialog subclass below.
		String finalToId = toId;
		String finalToName = toName;
		String userAvatarFileName = toUserAvatarFileName;

		// 名片描述信息（在输入对话框的会话预览中显示）
		String targetResultTypeName = new StringBuilder().append("[").append(parentActivity.getResources().getString(selectedCard.getType() == 0?R.string.general_card_user_desc:R.string.general_card_group_desc)).append("]").toString();
		String targetResultDesc = targetResultTypeName + " " + selectedCard.getNickName();
		// The dialog shows the "send to" title, this conversation's name and id, and the card
		// description, and lets the user add a note.
		new TargetChooseResultConfirm(parentActivity
				, parentActivity.getResources().getString(R.string.abstract_chat_message_send_to)
				, toName
				, toId
				, targetResultDesc)
		{
			@Override
			protected void loadHeadIcon(ImageView toImageView)
			{
				// Groups load the group image; everyone else loads the personal avatar.
				if(chatType == 2)
				{
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(parentActivity), finalToId, toImageView
							, 0, true
							, -1);
				}
				else
				{
					boolean dontDiskCache = false;
					// With no avatar file name there is no full image worth caching, so disk
					// caching is turned off.
					if(CommonUtils.isStringEmpty(userAvatarFileName, true))
						dontDiskCache = true;

					ImageCacheLoader.loadAvatarImgWithGlide(parentActivity, toId
							, userAvatarFileName
							, toImageView
							, 25
							, R.drawable.default_avatar_yuan_50_3x
							, dontDiskCache/* 完整清晰大图没有就缓存无意义 */
							, false);
				}
			}
			
			@Override
			protected void doClickOK(String toSayContent)
			{
				// The observer comes from the dialog's base class and gets the typed note text.
				Observer obsAfterSucess = createToSayObserver(parentActivity, chatType, finalToId, finalToName, toSayContent);
				// Only stranger chats pass the name; other chat types send without it.
				if(chatType == 0)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageHelper.sendContactMessageAsync(parentActivity, chatType, finalToId, null, selectedCard, obsAfterSucess);
				}
				else if(chatType == 1)
				{
					// 陌生人时需要带上昵称
					MessageHelper.sendContactMessageAsync(parentActivity, chatType, finalToId, finalToName, selectedCard, obsAfterSucess);
				}
				else if(chatType == 2)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageHelper.sendContactMessageAsync(parentActivity, chatType, finalToId, null, selectedCard, obsAfterSucess);
				}
			}
			
			@Override
			protected void afterClickOK(EditText toSay)
			{
				// 成功发送了消息后关闭输入法
				ToolKits.hideInputMethod(parentActivity, toSay);

				// Scrolls to the newest row so the card just sent is visible.
				listAdapter.showLastItem();
			}
			
			@Override
			protected void doClickCancel(EditText toSay)
			{
				// 关闭输入法
				ToolKits.hideInputMethod(parentActivity, toSay);
			}
		};
	}
	
	/**
	 * 消息转发目标对象选择后的回调处理。
	 * 
	 * @param parentActivity ui owner
	 * @param data 回调的数据
	 * @param lightOkToast true表示用普通的toast提示，否则用通用的自定义提示显示
	 * @see MessageForwardHelper#forward(Activity, int, Message, String, String, Observer)
	 */
	public static void onActivityResult_forwardTargetSelectedComplete(Activity parentActivity, Intent data, boolean lightOkToast)
	{
		// Null data (picker cancelled) does nothing.
		if(data != null)
		{
			IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
			
			// The chosen forward target.
			TargetEntity ue = (TargetEntity) data.getSerializableExtra("selected_user");
			// 初始化时传过来的数据是要转发的消息对象
			Message beForwardMsg = (Message) data.getSerializableExtra("extra_obj");
			
			// Either value missing shows an invalid-data prompt and nothing is forwarded.
			if(ue == null || beForwardMsg == null)
			{
				Log.w(TAG, "无效的数据！（ue="+ue+"、beForwardMsg="+beForwardMsg+"）");
				WidgetUtils.showWithDialog(
						parentActivity 
						, parentActivity.getString(R.string.general_prompt)
						, parentActivity.getString(R.string.general_invalid_data));
			}
			else
			{
				String targetName = ue.getTargetName();
				String targetId = ue.getTargetId();
				// 该目标对象的头像文件名（也即：原大图的文件名）
				String targetUserAvatarFileName = null;
				
				// Friend targets use the current nickname and avatar from the friend list.
				if(ue.getTargetChatType() == 0)
				{
					// 查到目标对象的信息
					UserEntity toFriendInfo = imc.getFriendsListProvider().getFriendInfoByUid2(targetId);
					if(toFriendInfo == null)
					{
						// A target no longer in the friend list ends this silently.
						return;
					}
					
					// 使用好友最新的昵称（含备注）
					targetName = toFriendInfo.getNickNameWithRemark();
					// 获取该好友的头像文件名
					targetUserAvatarFileName = toFriendInfo == null?null:toFriendInfo.getUserAvatarFileName();
				}
				else if(ue.getTargetChatType() == 1)
				{
					// 获取陌生人的头像文件名
					targetUserAvatarFileName = imc.getAlarmsProvider().getExtra1String(8, targetId);
				}

				// Uses the target's own chat type, because forwarding goes to the chosen target,
				// not to the current conversation.
				showForwardTargetChooseResultConfirm(parentActivity
						, ue.getTargetChatType()
						, targetName
						, targetId
						, targetUserAvatarFileName
						, beForwardMsg
						, lightOkToast);
			}
		}
	}
	
	/**
	 * 弹出消息转发目标确认信息输入对话框。
	 * 
	 * @param parentActivity 执行此操作的owner activity对象
	 * @param chatType 会话类型
	 * @param toName 会话对象的名称
	 * @param toId 会话对象的id
	 * @param toUserAvatarFileName 会话对象的头像显示用的文件名
	 * @param beForwardMsg 要转发的消息对象本身
	 * @param lightOkToast true表示用普通的toast提示，否则用通用的自定义提示显示
	 */
	private static void showForwardTargetChooseResultConfirm(Activity parentActivity, int chatType, String toName, String toId, String toUserAvatarFileName, Message beForwardMsg, boolean lightOkToast)
	{
		// Copies handed to the anonymous dialog subclass.
		String finalToId = toId;
		String finalToName = toName;
		String userAvatarFileName = toUserAvatarFileName;
		boolean finalLightOkToast = lightOkToast;
		
		// 被转发消息的内容预览（在输入对话框的会话预览中显示）
		String targetResultDesc = MessageExt.parseMessageContentPreview(parentActivity, beForwardMsg.getText(), beForwardMsg.getMsgType());
		
		// Same confirm dialog as for contact cards, titled "forward to".
		new TargetChooseResultConfirm(parentActivity
				, parentActivity.getResources().getString(R.string.abstract_chat_message_forward_to)
				, toName
				, toId
				, targetResultDesc)
		{
			@Override
			protected void loadHeadIcon(ImageView toImageView)
			{
				// Same avatar and group-image loading as in the contact card dialog.
				if(chatType == 2)
				{
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(parentActivity), finalToId, toImageView
							, 0, true
							, -1);
				}
				else
				{
					boolean dontDiskCache = false;
					// No avatar file name turns off disk caching.
					if(CommonUtils.isStringEmpty(userAvatarFileName, true))
						dontDiskCache = true;

					ImageCacheLoader.loadAvatarImgWithGlide(parentActivity, toId
							, userAvatarFileName
							, toImageView
							, 25
							, R.drawable.default_avatar_yuan_50_3x
							, dontDiskCache/* 完整清晰大图没有就缓存无意义 */
							, false);
				}
			}
			
			// Overridden so the forwarded message's status is updated before the user's note is
			// sent.
			@Override
			protected Observer createToSayObserver(Activity parentActivity, int chatType, String finalToId, String finalToName, String toSayContent)
			{
				// The returned observer runs after the forward; data is the forwarded message when
				// it is a Message.
				return (observable, data) -> {
                    // 先更新转发消息自身的发送状态
                    if(data != null && data instanceof Message)
                    {
                        ((Message) data).setSendStatusSecondary(Message.SendStatusSecondary.processOk);
                        ((Message) data).setForwardOutgoing(true);
                    }
                    // 再调super的实现发送留言
                    super.toSay(parentActivity, chatType, finalToId, finalToName, toSayContent);
                };
			}
			
			// doClickOK forwards the message, and the observer then sends the typed note.
			@Override
			protected void doClickOK(String toSayContent)
			{
				// 创建UI回调处理观察者对象
				Observer obsAfterSucess = createToSayObserver(parentActivity, chatType, finalToId, finalToName, toSayContent);

				// Only strangers pass the name; friend and group forwards pass null.
				if(chatType == 0)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageForwardHelper.forward(parentActivity, chatType, beForwardMsg, finalToId, null, obsAfterSucess);
				}
				else if(chatType == 1)
				{
					// 陌生人时需要带上昵称
					MessageForwardHelper.forward(parentActivity, chatType, beForwardMsg, finalToId, finalToName, obsAfterSucess);
				}
				else if(chatType == 2)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageForwardHelper.forward(parentActivity, chatType, beForwardMsg, finalToId, null, obsAfterSucess);
				}
			}
			
			@Override
			protected void afterClickOK(EditText toSay)
			{
				// The lightOkToast flag passed in picks between a plain toast and the app's common
				// notice.
				String hint = parentActivity.getResources().getString(R.string.abstract_chat_message_forward_complete);
				// 普通toast提示
				if(finalLightOkToast)
					WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.OK);
				// 通用的自定义提示
				else
					com.selsatec.chat.utils.ToolKits.showCommonTosat(parentActivity, true, hint, 0);
			}
			
			// Cancel has nothing to undo, so it is left empty.
			@Override
			protected void doClickCancel(EditText toSay)
			{
			}
		};
	}
	
	/**
	 * 好友/群聊天时，“位置选择器”界面返回时被回调的方法。此方法会将选择的位置
	 * 以位置消息的形式异步发给接收者。
	 * 
	 * @param parentActivity 执行此操作的owner activity对象
	 * @param data 回调的数据
	 */
	protected void onActivityResult_locationSelectedComplete(Activity parentActivity, Intent data)
	{
		// Null data (picker cancelled) sends nothing.
		if(data != null)
		{
			// 已不是好友时不再发送
			if ((chatType == 0) && (!imc().getFriendsListProvider().isUserInRoster2(toId)))
			{
				// Returns silently, with no prompt.
				return;
			}

			// The selected place comes back as a serialized LocationMeta under
			// "selected_location".
			LocationMeta lm = (LocationMeta) data.getSerializableExtra("selected_location");
			if(lm != null)
			{
				// 真正发出指令的地方
				Log.d(TAG, "【好友聊天】马上发出位置消息指令：-> "+lm.getLocationTitle()+" ,"+lm.getLocationContent()+" ,经度："+lm.getLongitude()+"，纬度："+lm.getLatitude()+", 图片："+lm.getPrewviewImgFileName());
				
				// Only strangers pass the name; other chat types send without it.
				if(chatType == 0)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageHelper.sendLocationMessageAsync(parentActivity, chatType, toId, null, lm, null);
				}
				else if(chatType == 1)
				{
					// 陌生人时需要带上昵称
					MessageHelper.sendLocationMessageAsync(parentActivity, chatType, toId, toName, lm, null);
				}
				else if(chatType == 2)
				{
					// 提交给管理器异步发送，不在UI线程中发送，这样能确保用户按home键离开后消息也能送出
					MessageHelper.sendLocationMessageAsync(parentActivity, chatType, toId, null, lm, null);
				}
			}
			else
			{
				// Missing location data shows a prompt.
				WidgetUtils.showWithDialog(this, $$(R.string.general_prompt), $$(R.string.get_location_is_null));
			}
		}
	}
	
	/**
	 * Overridden to record every touch-down position for the long-press menu.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// 记录手指按下的位置，用于显示浮动菜单
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Raw screen coordinates, so the menu is placed on the screen, not inside the list
			// view.
			floatMenuShowPoint.x = (int)ev.getRawX();
			floatMenuShowPoint.y = (int)ev.getRawY();
		}
		
		try	{
			// Exceptions thrown while dispatching the touch are logged and the event counts as not
			// handled.
			return super.dispatchTouchEvent(ev);
		}catch(Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * Returns null because initViews turns off loading on create; this screen does not use the
	 * base class's load path.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	/**
	 * Empty for the same reason: no query data comes back to display.
	 */
	@Override
	protected void refreshToView(Object dataToView)
	{
	}
	
	/**
	 * 判断某条消息是否能被进行消息撤回操作。
	 * 仅在{@link Message#isRevokeEnabled()}为true、消息指纹不为空且未超过可撤回时间时才能撤回。
	 * 
	 * @param message 被判断的消息对象
	 * @return true表示可以被撤回，否则不能
	 */
	protected boolean messageCanBeRevoke(Message message)
	{
		// All three conditions are needed; a message with no protocol fingerprint is never offered
		// Revoke.
		if(message != null && message.isRevokeEnabled() && message.getFingerPrintOfProtocal() != null)
		{
			// The long-press menu uses this to decide whether to show Revoke.
			return messageIsNotTimeoutForRevoke(message);
		}
		return false;
	}
	
	/**
	 * 判断当前会话是否属于世界聊天。
	 */
	protected boolean isWorldChat()
	{
		// Decided from the current conversation id only.
		return GroupEntity.isWorldChat(this.toId);
	}

	/**
	 * 判断一条消息是否在指定的可撤回时间范围内。
	 * <p>
	 * 注：本方法不判断是否是自已的消息、不判断是否有能被撤回的角色权限，仅单纯判断一条消息是否在指定的时间内或已经超时。
	 *
	 * @param message 被判断的消息对象
	 * @return true表示在可撤回时间内，否则表示已经超过可撤回时间
	 */
	public static boolean messageIsNotTimeoutForRevoke(Message message)
	{
		// Read once so the whole comparison uses one moment.
		long cur = System.currentTimeMillis();
		// 可撤回时间的配置单位为分钟
		return message.getDate() > 0 && (cur - message.getDate()) < Config.CHATTING_MESSAGE_CAN_BE_REVOKE_TIME * 60 * 1000;
	}
}
