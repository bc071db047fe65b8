/*
 * Static helpers that a chat list adapter calls from getView to build and fill one message row.
 * inflateChattingListItemView picks a row layout by message type and side. The process…ForGetView
 * methods read the message's secondary send status (0 idle, 1 pending, 2 uploading, 3 done, 4
 * failed) and show or hide the progress views to match. For image and voice messages in state 1
 * they also start the upload. setChatMessageItemContentValue fills the content area for each body
 * type and, for text rows, draws the quoted message through setChatMessageQuoteItemContentValue.
 * Image results that arrive later from AsyncBitmapLoader call notifyDataSetChanged on the adapter
 * passed in, so the list binds its rows again.
 */
package com.selsatec.chat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selsatec.android.BitmapHelper;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.RoundedBitmapDrawableUtility;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ImageCacheLoader;
import com.selsatec.chat.logic.chat_friend.gift.GiftsProvider;
import com.selsatec.chat.logic.chat_friend.gift.model.Gift;
import com.selsatec.chat.logic.chat_friend.gift.model.GiftsMeta;
import com.selsatec.chat.logic.chat_root.face.EmojiUtil;
import com.selsatec.chat.logic.chat_root.impl.Quote4InputWrapper;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendfile.SendFileHelper;
import com.selsatec.chat.logic.chat_root.sendimg.SendImageHelper;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationUtils;
import com.selsatec.chat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.QuoteMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds only static members and no per-row state. Everything a row needs comes in as parameters or
 * from the Message entity, so the same helpers can serve any adapter.
 */
public class AbstractChattingListAdapterExt
{
	/**
	 * Log tag for the warnings this class writes when inflation, quote rendering or gift lookup
	 * fails.
	 */
	private static final String TAG = AbstractChattingListAdapterExt.class.getSimpleName();
	// 语音消息气泡的最小、最大宽度（单位dp）
	public static final int AUDIO_MSG_MIN_WIDTH = 85;
	/**
	 * Also works as the upper clamp in calculateTextWidthNonlinear, so no voice bubble width it
	 * returns can exceed this value.
	 */
	public static final int AUDIO_MSG_MAX_WIDTH = 200;
	
	/**
	 * 从<code>layoutInflater</code>中按照消息类型生成聊天列表的item View。
	 * 
	 * @param layoutInflater 布局生成器
	 * @param type 即时通讯消息类型
	 * @param isRight 是否为我发出的消息（显示在右侧）
	 * @return item View，类型未知或生成失败时返回null
	 */
	static View inflateChattingListItemView(LayoutInflater layoutInflater,int type,boolean isRight)
	{
		// Stays null for any type not listed below and when inflation throws, so the caller must
		// be ready for a null row view.
		View v = null;
		try
		{
			// Types 0 to 9 choose between a left and a right layout through isRight. Types 90 and
			// 91 use a single layout whatever the side.
			switch(type)
			{
			//文本对话
			case 0:
				{
					// A null root makes inflate return the layout's own root view, not attached to
					// any parent. The list attaches it when the row is shown.
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_text: R.layout.chatting_list_item_left_text, null);
					break;
				}
			//图片
			case 1:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_image: R.layout.chatting_list_item_left_image, null);
					break;
				}
			//语音
			case 2:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_voice: R.layout.chatting_list_item_left_voice, null);
					break;
				}
			//送出礼物
			case 3:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_gift4send: R.layout.chatting_list_item_left_gift4send, null);
					break;
				}
			//收到礼物
			case 4:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_gift4get: R.layout.chatting_list_item_left_gift4get, null);
					break;
				}
			//文件
			case 5:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_file: R.layout.chatting_list_item_left_file, null);
					break;
				}
			//小视频
			case 6:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_shortvideo: R.layout.chatting_list_item_left_shortvideo, null);
					break;
				}
			//名片
			case 7:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_contact: R.layout.chatting_list_item_left_contact, null);
					break;
				}
			//位置
			case 8:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_location: R.layout.chatting_list_item_left_location, null);
					break;
				}
			//实时音视频聊天记录
			case 9:
				{
					v = layoutInflater.inflate(isRight?R.layout.chatting_list_item_right_voip: R.layout.chatting_list_item_left_voip, null);
					break;
				}
			//*系统广播消息
			case 90:
				v = layoutInflater.inflate(R.layout.chatting_list_item_systeminfo, null);
				break;
			//*已撤回消息
			case 91:
				v = layoutInflater.inflate(R.layout.chatting_list_item_revoked, null);
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			// The exception is only logged. A broken layout therefore reaches the caller as a null
			// view instead of crashing the list.
			Log.w(TAG, e);
		}		
		return v;
	}

	/**
	 * 图片或语音消息的发送进度处理。
	 * <br>
	 * 此方法用于Adapqter的getView中，在当前消息为图片或语音消息且为我发出时调用。<b>重点</b>就是处理它的发送进度，
	 * 同时监听发送到文件服务器完成后的回调。
	 *
	 * @param context
	 * @param entity
	 * @param viewSendStatusSencondaryLayout
	 * @param viewSendstatusSencondaryHintView
	 * @param observerForImageAndVoiceUploadProcessOK
	 * @param msgType 消息类型（1图片，2语音）
	 */
	static void processImageOrVoiceMessageOfSentForGetView(final Context context
			, final Message entity
			, final View viewSendStatusSencondaryLayout
			, final TextView viewSendstatusSencondaryHintView
			, final Observer observerForImageAndVoiceUploadProcessOK
			, final int msgType
	)
	{
		// isVoice only changes the hint text. Voice rows get an empty hint in the pending-upload
		// states, and image rows get a localized status string.
		final boolean isVoice = (msgType == 2);

		// getView runs again for every bind and recycle, so each call works out visibility again
		// from this value. Only state 1 has a side effect beyond the views.
		int sencondaryStatus = entity.getSendStatusSecondary();
		switch (sencondaryStatus)
		{
		// 不作处理
		case Message.SendStatusSecondary.none:
		{
			// Passes a null hint, so only the layout is hidden and the hint text view keeps
			// whatever text it last had.
			setVisibleForImageAndVoiceMessageSecondaryProgress(viewSendStatusSencondaryLayout
					, viewSendstatusSencondaryHintView
					, false);
			break;
		}
		// 作未上传服务器上的处理
		case Message.SendStatusSecondary.pending:
		{
			// The only branch that starts an upload. Once the listener's processing() runs, the
			// entity moves to state 2, so a later bind of the same message shows progress and does
			// not upload again.
			setVisibleForImageMessageSecondaryProgress(viewSendStatusSencondaryLayout
					, viewSendstatusSencondaryHintView
					, true
					, isVoice?"":context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));

			// A message with no file name shows the pending hint but never starts an upload, so it
			// stays in state 1.
			if(entity.getText() != null)
			{
				// Copied into final locals so that the anonymous listener still sees this
				// message's file name and fingerprint when the upload callbacks fire later.
				final String imageOrVoiceFileName = entity.getText();
				final String fingerPring = entity.getFingerPrintOfProtocal();
				// The callbacks write directly into the same entity object the adapter holds and
				// into the views captured in this call. Later binds see the new status through
				// getSendStatusSecondary.
				Message.SendStatusSecondaryResult listener = new Message.SendStatusSecondaryResult()
				{
					@Override
					public void  processing()
					{
						// 重点：置为上传进行中
						entity.setSendStatusSecondary(Message.SendStatusSecondary.processing);
						setVisibleForImageMessageSecondaryProgress(viewSendStatusSencondaryLayout
								, viewSendstatusSencondaryHintView
								, true
								, isVoice?"":context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
					}

					@Override
					public void processFaild()
					{
						// 置为上传失败，同时将消息标记为发送失败
						entity.setSendStatusSecondary(Message.SendStatusSecondary.processFaild);
						entity.setSendStatus(Message.SendStatus.sendFaild);
					}

					@Override
					public void processOk()
					{
						// 重点：置为上传结束
						entity.setSendStatusSecondary(Message.SendStatusSecondary.processOk);
						setVisibleForImageAndVoiceMessageSecondaryProgress(viewSendStatusSencondaryLayout
								, viewSendstatusSencondaryHintView
								, false);

						// The observer is optional. It receives a null Observable and an Object[]
						// holding the file name at index 0 and the protocol fingerprint at index
						// 1.
						if (observerForImageAndVoiceUploadProcessOK != null)
						{
							observerForImageAndVoiceUploadProcessOK.update(null
									, new Object[]{imageOrVoiceFileName, fingerPring});
						}
					}

				};

				// A msgType other than 1 or 2 builds the listener but starts no upload.
				if(msgType == 1)
					SendImageHelper.processImageUpload(context, imageOrVoiceFileName, listener, false);
				else if (msgType == 2)
					SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, listener, false);
			}

			break;
		}
		// 正在上传
		case Message.SendStatusSecondary.processing:
		{
			// Redraw only. The actual progress is driven by the listener created in case 1.
			setVisibleForImageMessageSecondaryProgress(viewSendStatusSencondaryLayout
					, viewSendstatusSencondaryHintView
					, true
					, isVoice?"":context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
			break;
		}
		// 上传成功
		case Message.SendStatusSecondary.processOk:
		{
			// A finished upload hides the layout without a hint, leaving the last hint text in
			// place.
			setVisibleForImageAndVoiceMessageSecondaryProgress(viewSendStatusSencondaryLayout
					, viewSendstatusSencondaryHintView
					, false);
			break;
		}
		// 上传失败
		case Message.SendStatusSecondary.processFaild:
		{
			// Shows the failure hint that processFaild could not draw itself, because that
			// callback only updated the entity.
			setVisibleForImageMessageSecondaryProgress(viewSendStatusSencondaryLayout
					, viewSendstatusSencondaryHintView
					, true
					, isVoice?"":context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
			break;
		}
		default:
			// ignore
			break;
		}
	}

	/**
	 * 大文件消息的发送进度处理。
	 * <br>
	 * 此方法用于Adapqter的getView中，在当前消息为大文件消息且为我发出时调用。<b>重点</b>就是处理它的发送进度显示。
	 *
	 * @param entity
	 * @param viewHolder
	 */
	static void processBigFileMessageOfSentForGetView(final Message entity
			, final ChattingListViewHolder viewHolder
	)
	{
		// 大文件传输状态
		int sendStatusSecondary = entity.getSendStatusSecondary();
		// Unlike the image and voice method, this one never starts a transfer. It only mirrors the
		// status and the stored percentage into evSendstatusSencondaryLayout and evProgressBar.
		switch (sendStatusSecondary)
		{
			// 不作处理
			case Message.SendStatusSecondary.none:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				// Idle messages have their stored progress set back to 0, so a transfer started
				// later on the same entity starts from zero.
				entity.setSendStatusSecondaryProgress(0);
				break;
			}
			// 作未上传服务器上的处理
			case Message.SendStatusSecondary.pending:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			}
			// 正在上传
			case Message.SendStatusSecondary.processing:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// Progress comes from the entity, which the transfer code updates between binds.
				// The bar shows whatever value was stored at the last bind.
				viewHolder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				break;
			}
			// 上传成功
			case Message.SendStatusSecondary.processOk:
			{
				// The order matters here: the final stored value is pushed into the bar first,
				// then the layout is hidden, and only then is the stored progress reset to 0.
				viewHolder.evProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			}
			// 上传失败
			case Message.SendStatusSecondary.processFaild:
			{
				// A failed transfer hides the layout but keeps the stored percentage on the
				// entity.
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			}
			default:
				// ignore
				break;
		}
	}

	/**
	 * 小视频消息的发送进度处理。
	 * <br>
	 * 此方法用于Adapqter的getView中，在当前消息为小视频消息且为我发出时调用。<b>重点</b>就是处理它的发送进度显示。
	 *
	 * @param entity
	 * @param viewHolder
	 */
	static void processShortVideoMessageOfSentForGetView(final Message entity
			, final ChattingListViewHolder viewHolder
	)
	{
		// 小视频传输状态
		int sendStatusSecondary = entity.getSendStatusSecondary();
		// Short video shows its progress as text in the hint view instead of a progress bar. The
		// states are the same 0 to 4 as for big files.
		switch (sendStatusSecondary)
		{
			// 不作处理
			case Message.SendStatusSecondary.none:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				viewHolder.evSendstatusSencondaryHintView.setText("");
				break;
			}
			// 作未上传服务器上的处理
			case Message.SendStatusSecondary.pending:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				// The text is the number followed by a percent sign. Pending shows "0%", and
				// progress 42 in case 2 shows "42%".
				viewHolder.evSendstatusSencondaryHintView.setText(0 + "%");
				break;
			}
			// 正在上传
			case Message.SendStatusSecondary.processing:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				viewHolder.evSendstatusSencondaryHintView.setText(entity.getSendStatusSecondaryProgress() + "%");
				break;
			}
			// 上传成功
			case Message.SendStatusSecondary.processOk:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				viewHolder.evSendstatusSencondaryHintView.setText("");
				break;
			}
			// 上传失败
			case Message.SendStatusSecondary.processFaild:
			{
				viewHolder.evSendstatusSencondaryLayout.setVisibility(View.GONE);
				// Failure hides the layout but leaves the hint text as it was.
				break;
			}
			default:
				// ignore
				break;
		}
	}


	/**
	 * Visibility-only variant: the null hint makes setVisibleForImageMessageSecondaryProgress skip
	 * the text update.
	 */
	static void setVisibleForImageAndVoiceMessageSecondaryProgress(View viewSendStatusSencondaryLayout
			, TextView viewSendstatusSencondaryHintView
			, boolean bool)
	{
		setVisibleForImageMessageSecondaryProgress(viewSendStatusSencondaryLayout
				, viewSendstatusSencondaryHintView
				, bool
				, null);
	}

	/**
	 * Either view may be null and is then skipped. The layout switches between VISIBLE and GONE.
	 * The hint is written only when both the text view and the hint are non-null, so an empty
	 * string clears the text and a null leaves it alone.
	 */
	static void setVisibleForImageMessageSecondaryProgress(View viewSendStatusSencondaryLayout
			, TextView viewSendstatusSencondaryHintView
			, boolean bool
			, String hint)
	{
		if(viewSendStatusSencondaryLayout != null)
		{
			if(bool)
				viewSendStatusSencondaryLayout.setVisibility(View.VISIBLE);
			else
				viewSendStatusSencondaryLayout.setVisibility(View.GONE);
		}

		if(viewSendstatusSencondaryHintView != null && hint != null)
			viewSendstatusSencondaryHintView.setText(hint);
	}

	/**
	 * @param context the calling context
	 * @param listAdapter 触发点击事件的listAdapter实例（用于点击完成重新从缓存中加了图像后的UI更新）
	 * @param viewHolder
	 * @param chatType 聊天消息int型类型
	 * @param toId 消息接收方ID
	 * @param content 消息内容
	 * @param bodyType 消息类型
	 * @param asyncLoader  处理聊天消息中图片消息的异步loader
	 * @param isOutgoing 消息发起方发来的消息还是对方发来的消息
     * @param quoteMeta 消息引用model对象
     */
	static void setChatMessageItemContentValue(Context context
			, BaseAdapter listAdapter
			, ChattingListViewHolder viewHolder
			, int chatType
			, String toId
			, String content
			, int bodyType
			, AsyncBitmapLoader asyncLoader
			, boolean isOutgoing
			, QuoteMeta quoteMeta)
	{
			// bodyType decides how content is read: 1 and 2 as a file name, 3 and 4 as a gift
			// ident, 5 to 9 as JSON meta, and anything else, including 0, as text with emoticons.
			switch(bodyType)
			{
				case 1://图片对话
				{
					String fileName = content;
					if(fileName != null)
					{
						// 显示的时候只用缩略图，所以URL上拼接的文件名用th_前缀的那个
						String rUrlStr = SendImageHelper.getImageDownloadURL(context, "th_" + fileName, false);
						// 用缩略图的文件名
						String imageFileNameForLocal = isOutgoing?fileName:"th_" + fileName;
						loadImageForMessage(context, listAdapter, viewHolder.mvContentIcon, rUrlStr, imageFileNameForLocal, asyncLoader);
					}
					break;
				}
				case 2://语音对话
				{
					String voiceFileName = content;
					if(voiceFileName != null)
					{
						// The duration is parsed from the voice file name and sets the bubble
						// width through calculateTextWidthNonlinear. A 5 second clip gives 115 dp
						// and the text "5''".
						int duration = SendVoiceHelper.getDurationFromVoiceFileName(voiceFileName);
						WidgetUtils.setLayoutWidth(context, viewHolder.mvContentMainLayout, calculateTextWidthNonlinear(duration));
						viewHolder.mvContent.setText(duration + "''");
					}
					break;
				}
				case 3://送出礼物 content的值其实就是相应礼物的标识（唯一）
				case 4: //收到礼物 content的值其实就是相应礼物的标识（唯一）
				{
					final String giftIdent = content;
					//异步load到，异步函数中再最后调用showGiftImage即可
					final GiftsMeta gm = GiftsProvider.getIntance().getGiftsMeta(false);
					if(gm.isHasLoaded())
					{//此条件内代表概率大些，所以靠前
						// An ident missing from a loaded meta draws nothing, leaving the icon and
						// description as they were.
						if(gm.getGift(giftIdent) != null)
						{
							GiftsMeta.showGiftDrawable(context, viewHolder.mvContentIcon, gm.getGift(giftIdent).getRes_drawable_id());

							// Received gifts show the gift's dialogue text and sent gifts show its
							// price, each only when the layout has a description view.
							if(viewHolder.mvContentDesc != null && bodyType == 4)
								viewHolder.mvContentDesc.setText(gm.getGift(giftIdent).getRes_dialogue());
							// 送出礼物时显示礼物价格
							if(viewHolder.mvContentDesc != null && bodyType == 3)
								viewHolder.mvContentDesc.setText(String.valueOf(gm.getGift(giftIdent).getPrice()));
						}
					}
					else
					{
						// The observer receives the loaded GiftsMeta as arg and draws into the
						// views captured here. On this path only received gifts get their
						// description set.
						new GiftsProvider.LoadGiftsMetaAsyncTask(context)
							.setShowProgress(false)
							.execute(gm, new Observer()
							{
								@Override
								public void update(Observable o, Object arg)
								{
									GiftsMeta gmNew = (GiftsMeta) arg;

									Gift g = gmNew.getGift(giftIdent);
									if(g != null)
									{
										GiftsMeta.showGiftDrawable(context, viewHolder.mvContentIcon, g.getRes_drawable_id());

										if(viewHolder.mvContentDesc != null && bodyType == 4)
											viewHolder.mvContentDesc.setText(g.getRes_dialogue());
									}
									else
										Log.w(TAG, "gm.getGift(giftIdent) is null!!!!");
								}
							});
					}
					break;
				}
				case 5://文件
				{
					// Content that does not parse as FileMeta leaves the row untouched.
					FileMeta fm = FileMeta.fromJSON(content);
					if(fm != null)
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileSize = fm.getFileLength();

						viewHolder.mvContent.setText(fileName);
						// Shows the file length in a human-readable size through
						// CommonUtils.getConvenientFileSize.
						viewHolder.mvContentDesc.setText(CommonUtils.getConvenientFileSize(fileSize, 2));

						// 按文件名显示对应类型的图标
						viewHolder.mvContentIcon.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
					}
					break;
				}
				case 6://小视频
				{
					FileMeta fm = FileMeta.fromJSON(content);
					if(fm != null)
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();
						long fileSize = fm.getFileLength();

						if(fileName != null)
						{
							// The duration is parsed from the video file name with the same helper
							// voice uses, then shown in minutes and seconds through TimeToolKit.
							int duration = SendVoiceHelper.getDurationFromVoiceFileName(fileName);
							String durationStr = TimeToolKit.getMMSSFromSS(duration);
							viewHolder.mvContent.setText(durationStr);
						}

						// The local thumbnail name is derived from the video file name. The
						// download URL is built from that name plus the file's MD5.
						String imgLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
						String imgUrl = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, imgLocalSavedName, fileMd5);

						loadThumbImageForShortVideo(context, listAdapter, viewHolder.mvContentIcon, imgUrl, imgLocalSavedName, asyncLoader);
					}
					break;
				}
				case 7://名片
				{
					ContactMeta cm = ContactMeta.fromJSON(content);
					if(cm != null)
					{
						// 显示到UI上

						TextView viewNickName = viewHolder.mvContent;
						TextView viewDesc = viewHolder.mvContentDesc;
						TextView viewType = viewHolder.ev_chatcontent_type_forContact;
						ImageView viewHeadIcon = viewHolder.mvContentIcon;

						String uid = cm.getUid();
						String nickName = cm.getNickName();
						// 昵称为空时显示默认文字
						nickName = CommonUtils.isStringEmpty(nickName)?"未定义":nickName;
						viewNickName.setText(nickName);

						if (cm.getDesc() != null)
						{
							viewDesc.setText(cm.getDesc());
						} else
						{
							// 无描述时显示"UID: xxxxx"(或"群ID: xxxxx")
							String desc = (uid == null ? "未定义" : uid);
							desc = ((cm.getType() == 0 ? "UID: " : "群ID: ") + desc);
							viewDesc.setText(desc);
						}

						// 显示类型的提示
						viewType.setText(cm.getType() == 0?R.string.general_card_user_desc:R.string.general_card_group_desc);

						// 显示线上头像或默认头像
						loadHeadIconForContact(context, cm.getType(), uid, viewHeadIcon, 0, -1);
					}
					break;
				}
				case 8://位置
				{
					LocationMeta locationMeta = LocationMeta.fromJSON(content);
					if(locationMeta != null)
					{
						String title = locationMeta.getLocationTitle();
						String desc = locationMeta.getLocationContent();
						String imgFileName = locationMeta.getPrewviewImgFileName();
						double longitude = locationMeta.getLongitude();
						double latitude = locationMeta.getLatitude();

						// An empty title falls back to the general location string. An empty
						// description falls back to the coordinates, for example "经度:116.4
						// 纬度:39.9".
						viewHolder.mvContent.setText(CommonUtils.isStringEmpty(title, true)
								?context.getResources().getString(R.string.general_location_desc):title);
						viewHolder.mvContentDesc.setText(CommonUtils.isStringEmpty(desc, true)?"经度:"+longitude+" 纬度:"+latitude:desc);

						// 没有预览图文件名时按经纬度取预览图
						String imgURL = null;
						// The preview URL comes from the stored preview file name when there is
						// one. Otherwise it is built from the longitude and latitude.
						if(CommonUtils.isStringEmpty(imgFileName))
							imgURL = LocationUtils.getPreviewImageDownloadURL2(context, longitude, latitude);
						else
							imgURL = LocationUtils.getPreviewImageDownloadURL(context, imgFileName, false);

						Log.d(TAG, "[AAAAAAAAAAAA]httpURL="+imgURL);
						// Outgoing rows load through AsyncBitmapLoader with the preview file name
						// as local key. Incoming rows load through Glide with the default preview
						// as placeholder.
						if(isOutgoing)
							loadPreviewImgForLocation(context, listAdapter, viewHolder.mvContentIcon, imgURL, imgFileName, asyncLoader);
						else
							Glide.with(context).load(imgURL).placeholder(R.drawable.chatting_location_preview_default).into(viewHolder.mvContentIcon);
					}
					break;
				}
				case 9://实时音视频聊天记录
				{
					VoipRecordMeta vrm = VoipRecordMeta.fromJSON(content);
					if(vrm != null)
					{
						// voipType 0 gets the voice icon, and any other value gets the video icon.
						int drawableId = R.drawable.chatting_voip_record_voice;
						if(vrm.getVoipType() != VoipRecordMeta.VOIP_TYPE_VOICE)
							drawableId = R.drawable.chatting_voip_record_video;

						String desc = null;
						// Incoming rejections and cancellations are prefixed with "对方". Your own
						// carry no prefix.
						String name = isOutgoing?"":"对方";

						switch (vrm.getRecordType())
						{
							// 通话时长
							case VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION:
								// A zero duration, or a record type outside 0 to 3, leaves desc
								// null, and setText(null) then shows no text.
								if(vrm.getDuration() > 0)
									desc = MessageFormat.format(context.getResources().getString(R.string.voip_record_duration_common), TimeToolKit.getMMSSFromSS(vrm.getDuration()));
								break;
							// 拒绝
							case VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT:
								desc = name + context.getResources().getString(R.string.voip_record_reject_common);
								break;
							// 取消
							case VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL:
								desc = name + context.getResources().getString(R.string.voip_record_cancel_common);
								break;
							// 超时
							case VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT:
								// Timeout wording flips by side: outgoing shows "对方" plus the
								// timeout string, and incoming shows the second timeout string
								// with no prefix.
								desc = (isOutgoing?"对方":"") + context.getResources().getString(isOutgoing?R.string.voip_record_timeout_common:R.string.voip_record_timeout2_common);
								break;
						}

						viewHolder.mvContent.setText(desc);
						viewHolder.mvContentIcon.setImageDrawable(context.getResources().getDrawable(drawableId));
					}
					break;
				}
				default://文本对话
				{
					// Emoticon codes in the text become images through EmojiUtil. Only text rows
					// go on to render a quote, which uses mvContentDesc as the quote text.
					SpannableString spannableString = EmojiUtil.replaceEmoticons(context, content, 50, 50, 0);
					viewHolder.mvContent.setText(spannableString);

					// 显示消息引用
					setChatMessageQuoteItemContentValue(context
							, viewHolder
							, chatType
							, toId
							, quoteMeta);
					break;
				}
			}
	}

	static void setChatMessageQuoteItemContentValue(Context context
			, ChattingListViewHolder viewHolder
			, int chatType
			, String to_uid_or_gid
			, QuoteMeta quoteMeta)
	{
		try
		{
			// With no quote, the block is hidden and the description is cleared. Rows are
			// recycled, so skipping this would leave an earlier message's quote showing.
			if (quoteMeta == null || CommonUtils.isStringEmpty(quoteMeta.getQuote_content()))
			{
				viewHolder.evQuoteLayout.setVisibility(View.GONE);
				viewHolder.mvContentDesc.setText(null);
				return;
			}
			viewHolder.evQuoteLayout.setVisibility(View.VISIBLE);

			// 已被撤回
			if(quoteMeta.getQuote_status() == 1)
			{
				String Quote = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_revoked);

				viewHolder.evQuoteContentIconLayout.setVisibility(View.GONE);
				viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
				// 显示到UI上
				viewHolder.mvContentDesc.setText(Quote);
				return;
			}

			// 将引用快照的消息类型转换为用于此消息展示的描述String
			String QuoteContentForShow = MessageExt.parseMessageContentPreview(context
					, quoteMeta.getQuote_content()
					, quoteMeta.getQuote_type());
			if(CommonUtils.isStringEmpty(QuoteContentForShow))
				QuoteContentForShow = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow);

			String QuoteNick = quoteMeta.getQuote_sender_nick();
			String QuoteUid = quoteMeta.getQuote_sender_uid();

			// 取用于显示的被引用者昵称
			String QuoteNick4History = Quote4InputWrapper.getQuoteNick(context, chatType, to_uid_or_gid, QuoteUid, QuoteNick);
			QuoteNick = !CommonUtils.isStringEmpty(QuoteNick4History)?QuoteNick4History + ": ":"";
			QuoteContentForShow = QuoteNick + QuoteContentForShow;

			// 清除复用的ImageView上之前的图片加载
			Glide.with(context).clear(viewHolder.mvContentIcon);

			switch (quoteMeta.getQuote_type())
			{
				//图片
				case 1:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.GONE);

					// 图片类型时只显示昵称
					String Quote = QuoteNick;
					viewHolder.mvContentDesc.setText(Quote);

					String fileName = quoteMeta.getQuote_content();
					if(fileName != null)
					{
						// 显示的时候只用缩略图，所以URL上拼接的文件名用th_前缀的那个
						String rUrlStr = SendImageHelper.getImageDownloadURL(context, "th_" + fileName, false);
						// Quoted images always use the th_ thumbnail name both remotely and
						// locally, whatever the direction.
						String imageFileNameForLocal = "th_" + fileName;

						int defaultImgId = R.drawable.chatting_msg_item_quote_default;
						ImageCacheLoader.loadImgWithGlide(context, rUrlStr, imageFileNameForLocal, viewHolder.mvContentIcon
								, 5, defaultImgId, defaultImgId, false, false);
					}

					break;
				}
				// 语音
				case 2:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_voice);
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.GONE);

					// 语音类型时显示 "昵称: 语音内容描述"
					String Quote = QuoteContentForShow;
					viewHolder.mvContentDesc.setText(Quote);
					break;
				}
				// 礼物
				case 3:
				case 4:
				{
					// 礼物消息一行显示（不显示图标）
					viewHolder.evQuoteContentIconLayout.setVisibility(View.GONE);

					String Quote = QuoteContentForShow;
					viewHolder.mvContentDesc.setText(Quote);
					break;
				}
				// 文件
				case 5:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.GONE);

					// A fallback name is used to pick the icon when the file JSON does not parse.
					String fileName = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_filebad);
					FileMeta fm = FileMeta.fromJSON(quoteMeta.getQuote_content());
					if(fm != null)
						fileName = fm.getFileName();

					// 显示到UI上
					viewHolder.mvContentDesc.setText(QuoteContentForShow);
					viewHolder.mvContentIcon.setImageDrawable(context.getResources().getDrawable(SendFileHelper.getFileIconDrawableId(fileName)));
					break;
				}
				// 位置
				case 8:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.GONE);

					viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_location);
					viewHolder.mvContentDesc.setText(QuoteContentForShow);
					break;
				}
				// 名片(内容是json封包，先解包再显示到UI)
				case 7:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.GONE);

					String Quote = QuoteContentForShow;
					// Starts as the preview followed by "未知用户". It is replaced only if the card
					// JSON parses and has a nickname.
					viewHolder.mvContentDesc.setText(Quote + " " + "未知用户");

					ContactMeta cm = ContactMeta.fromJSON(quoteMeta.getQuote_content());
					if(cm != null)
					{
						String senderUID = cm.getUid();
						String sender_nickname = cm.getNickName();
						if(!CommonUtils.isStringEmpty(sender_nickname))
							viewHolder.mvContentDesc.setText(Quote + " " + sender_nickname);

						int defaultImgId = R.drawable.chatting_msg_item_quote_default;
						// Loads the card's avatar or group icon at a 5 dp corner, with the default
						// quote image as fallback.
						loadHeadIconForContact(context, cm.getType(), senderUID, viewHolder.mvContentIcon, 5, defaultImgId);
					}
					break;
				}
				// 短视频
				case 6:
				{
					viewHolder.evQuoteContentIconLayout.setVisibility(View.VISIBLE);
					viewHolder.mvContentIcon.setImageResource(R.drawable.chatting_msg_item_quote_default);
					// Only short video quotes show the extra type icon, a play badge. Every other
					// branch hides it.
					viewHolder.evQuoteContentTypeIcon.setVisibility(View.VISIBLE);
					viewHolder.evQuoteContentTypeIcon.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);

					String Quote = QuoteNick;
					viewHolder.mvContentDesc.setText(Quote);

					FileMeta fm = FileMeta.fromJSON(quoteMeta.getQuote_content());
					if(fm != null)
					{
						String fileName = fm.getFileName();
						String fileMd5 = fm.getFileMd5();

						String imgLocalSavedName = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(fileName);
						String imgUrl = ReceivedShortVideoHelper.getShortVideoThumbDownloadURL(context, imgLocalSavedName, fileMd5);

						int defaultImgId = R.drawable.chatting_msg_item_quote_default;
						ImageCacheLoader.loadImgWithGlide(context, imgUrl, imgLocalSavedName, viewHolder.mvContentIcon
								, 5, defaultImgId, defaultImgId, false, false);
					}

					break;
				}
				// 实时音视频聊天记录（不支持引用）
				case 9:
				{
					// Call records are not rendered as quotes. A fixed "unsupported" text is shown
					// and a warning is logged.
					viewHolder.evQuoteContentIconLayout.setVisibility(View.GONE);
					viewHolder.mvContentDesc.setText(context.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported));
					Log.w(TAG, "不支持实时音视频聊天记录消息的引用和显示！");
					break;
				}
				// 一般消息类型
				default:
				{
					// Any other quote type is shown as one line of text with emoticons replaced.
					viewHolder.evQuoteContentIconLayout.setVisibility(View.GONE);

					String Quote = QuoteContentForShow;

					SpannableString spannableString = EmojiUtil.replaceEmoticons(context, Quote, 50, 50, 0);
					viewHolder.mvContentDesc.setText(spannableString);
					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while rendering hides the whole quote block and clears its text, so a
			// bad snapshot never leaves the row half filled.
			viewHolder.evQuoteLayout.setVisibility(View.GONE);
			viewHolder.mvContentDesc.setText(null);
			Log.w(TAG, e);
		}
	}

	/**
	 * 动态加载“聊天内容区域”的图片。
	 *  @param context the calling context
	 * @param listAdapter 触发点击事件的listAdapter实例（用于点击完成重新从缓存中加了图像后的UI更新）
	 * @param viewAdavar  显示图片的ImageView
	 * @param imageUrl    图片对应的url
	 * @param imageFileNameForLocal 这里存储图片引用的文件名
	 * @param asyncLoader 处理聊天消息中图片消息的异步loader
     */
	private static void loadImageForMessage(
			final Context context,
			final BaseAdapter listAdapter,
			ImageView viewAdavar,
			String imageUrl,
			String imageFileNameForLocal,
			AsyncBitmapLoader asyncLoader)
	{
		// Returns a bitmap at once when the loader already has one. Otherwise it returns null and
		// later calls the callback, which rounds the image and asks the adapter to bind again.
		Bitmap bitmap = asyncLoader.loadBitmap(viewAdavar,
				imageUrl,
				imageFileNameForLocal,
				new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						// 用正常逻辑处理就是了
						toRound4ImageMessage(context, bitmap, imageView);
						// Calling notifyDataSetChanged makes the list call getView again, and that
						// bind then gets the bitmap directly from the loader.
						listAdapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView)
					{
						// 显示失败图片
						toRound4ImageMessage(context, R.drawable.chatting_send_pic_faild, imageView);
					}
				}, 450, 450);
		// While loading, the rounded default image fills the view so the recycled row does not
		// show an earlier picture.
		if (bitmap == null)
		{
			// 显示默认图片
			toRound4ImageMessage(context, R.drawable.chatting_send_pic_defalt, viewAdavar);
		} else
		{
			toRound4ImageMessage(context, bitmap, viewAdavar);
		}
	}

	private static void loadThumbImageForShortVideo(
			final Context context,
			final BaseAdapter listAdapter,
			ImageView view,
			String imageUrl,
			String imageFileNameForLocal,
			AsyncBitmapLoader asyncLoader)
	{
		// Short video thumbnails get 14 dp corners and a white border, and use the same drawable
		// for both the default and the failure image.
		int rCornerInDp = 14;
		int defaultImgId = R.drawable.common_default_short_video_thumb_120dp_3x;
		int failImgId = R.drawable.common_default_short_video_thumb_120dp_3x;
		int borDerWithInDp = 1;
		int borderColor = R.color.white;

		loadImageForCommon(context, listAdapter, view
				, imageUrl
				, imageFileNameForLocal
				, asyncLoader
				, defaultImgId, failImgId, rCornerInDp
				, borDerWithInDp, borderColor);
	}

	private static void loadPreviewImgForLocation(
			final Context context,
			final BaseAdapter listAdapter,
			ImageView view,
			String imageUrl,
			String imageFileNameForLocal,
			AsyncBitmapLoader asyncLoader)
	{
		// Each -1 turns a feature off in loadImageForCommon: no rounding and no border.
		int rCornerInDp = -1;
		int defaultImgId = R.drawable.chatting_location_preview_default;
		int failImgId = defaultImgId;
		int borDerWithInDp = -1;
		int borderColor = -1;

		loadImageForCommon(context, listAdapter, view
				, imageUrl
				, imageFileNameForLocal
				, asyncLoader
				, defaultImgId, failImgId, rCornerInDp
				, borDerWithInDp, borderColor);
	}

	/**
	 * 给聊天消息动态加载图片的一个通用实现。
	 *
	 * @param listAdapter
	 * @param view
	 * @param imageUrl
	 * @param imageFileNameForLocal
	 * @param asyncLoader
	 * @param rCornerInDp 传入dp值（小于等于0表示不圆角）（请适当值以适应UI布局对应imageview的宽高,太大或太小效果不一定好）
	 */
	private static void loadImageForCommon(
			final Context context,
			final BaseAdapter listAdapter,
			ImageView view,
			String imageUrl,
			String imageFileNameForLocal,
			AsyncBitmapLoader asyncLoader,
			final int imgForDetault,
			final int imgForFial,
			final int rCornerInDp,
			final int borDerWithInDp,
			final int borderColor
	)
	{
		// Same flow as loadImageForMessage, but every step honors the per-caller corner, border
		// and default settings. A successful async load always refreshes the adapter.
		Bitmap bitmap = asyncLoader.loadBitmap(view,
				imageUrl,
				imageFileNameForLocal,
				new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						// 用正常逻辑处理就是了
						if (rCornerInDp > 0)
							RoundedBitmapDrawableUtility.toRound(context, bitmap, imageView, WidgetUtils.dip2px(context, rCornerInDp), borDerWithInDp, borderColor);
						else
							imageView.setImageBitmap(bitmap);
						listAdapter.notifyDataSetChanged();
					}

					@Override
					public void imageLoadFaild(ImageView imageView)
					{
						// 显示失败图片
						if (imgForFial != -1)
						{
							if (rCornerInDp > 0)
								RoundedBitmapDrawableUtility.toRound(context, imgForFial, imageView, WidgetUtils.dip2px(context, rCornerInDp), borDerWithInDp, borderColor);
							else
								imageView.setImageResource(imgForFial);
						}
					}
				});

		if (bitmap == null)
		{
			// 显示默认图片
			if (imgForDetault != -1)
			{
				if (rCornerInDp > 0)
					RoundedBitmapDrawableUtility.toRound(context, imgForDetault, view, WidgetUtils.dip2px(context, rCornerInDp), borDerWithInDp, borderColor);
				else
					view.setImageResource(imgForDetault);
			}
		} else
		{
			// 显示已加载的图片
			if (rCornerInDp > 0)
				RoundedBitmapDrawableUtility.toRound(context, bitmap, view, WidgetUtils.dip2px(context, rCornerInDp), borDerWithInDp, borderColor);
			else
				view.setImageBitmap(bitmap);
		}
	}

	/**
	 * cType 0 loads a user avatar and any other value loads a group icon. The default is drawn
	 * first so the view shows something until Glide finishes. A default id of -1 selects the
	 * built-in user or group drawable.
	 */
	private static void loadHeadIconForContact(Context context, int cType, String uid, ImageView viewHeadIcon, int rCornerInDp, int defaultHeadIconImgId)
	{
		if (viewHeadIcon != null)
		{
			// 清除复用的ImageView上之前的图片加载
			Glide.with(context).clear(viewHeadIcon);

			if (cType == 0)
			{
				int defaultHeadImgId = defaultHeadIconImgId == -1? R.drawable.main_alarms_chat_message_icon : defaultHeadIconImgId;
				// 显示默认头像
				viewHeadIcon.setImageResource(defaultHeadImgId);

				// A null uid shows only the default image and starts no network load.
				if (uid != null)
				{
					// 加载线上用户头像
					ImageCacheLoader.loadAvatarImgWithGlide(context, uid, null, viewHeadIcon, rCornerInDp, defaultHeadImgId, false, false);
				}
			} else
			{
				int defaultHeadImgId = defaultHeadIconImgId == -1? R.drawable.groupchat_groups_icon_default : defaultHeadIconImgId;
				// 显示默认群图标
				viewHeadIcon.setImageResource(defaultHeadImgId);

				if (uid != null)
					// 加载线上群图标
					ImageCacheLoader.loadGroupImgWithGlide(Glide.with(context), uid, viewHeadIcon, rCornerInDp, false, defaultHeadImgId);
			}
		}
	}

	/**
	 * 在聊天界面中图片消息通用画图方法。
	 *
	 * @param c 上下文context
	 * @param resId 图片消息的资源文件
	 * @param toIV
	 */
	private static void toRound4ImageMessage(Context c, int resId, ImageView toIV)
	{
		// The resource is converted to a bitmap so it gets the same rounding as real images. A
		// null result leaves the view untouched.
		Bitmap parseBm = BitmapHelper.drawableToBitmap(c, resId);
		if(parseBm != null)
			toRound4ImageMessage(c, parseBm, toIV);
	}

	/**
	 * 在聊天界面中图片消息通用画图方法。
	 *
	 * @param c
	 * @param originalBm 原bitmap
	 * @param toIV
	 */
	private static void toRound4ImageMessage(Context c, Bitmap originalBm, ImageView toIV)
	{
		// Every chat image gets 14 dp corners, a border width of 1 and a white border color.
		RoundedBitmapDrawableUtility.toRound(c
				, originalBm
				, toIV
				, WidgetUtils.dip2px(c, 14.0F)
				, 1, R.color.white);
	}

	/**
	 * 计算非线性的语音消息背景框的宽度<br>
	 * ≤2s→85dp（起始值）
	 * ，2～10s→每秒增加10dp
	 * ，10～60s→从166dp起，每增加10s增加7dp
	 * ，>60s→200dp，且最大不超过200dp。
	 *
	 * @param duration 语音时长
	 * @return 背景框的宽度（单位是dp）
	 */
	public static int calculateTextWidthNonlinear(int duration)
    {
        // Piecewise width: 85 dp up to 2 s, 10 dp per second up to 10 s, then 166 dp plus 7 dp per
        // full 10 s, capped at 200 dp. Zero or negative durations give 85.
        int textWidth = AUDIO_MSG_MIN_WIDTH;

        int mindc = 10; //最小差值点
        int mindcv = 10; //小于最小差值点的差值
        int maxdc = 10;  //最大差值点
        int maxdcv = 7;  //大于最大差值点的差值
        //超过此时长后直接显示最大宽度
        int maxcapacity = 60;

        // For duration 2 or less, including 0 and negatives, the width is 85.
        if(duration <= mindc - 8)
        {
            textWidth = AUDIO_MSG_MIN_WIDTH;
        }
        else if(duration <= maxdc)
        {
            // For 3 to 10 s the width is 85 + 10 × (duration − 2). For example, 5 s gives 115 and
            // 10 s gives 165.
            textWidth = AUDIO_MSG_MIN_WIDTH + mindcv * (duration - (mindc - 8));
        }
        else if(duration <= maxcapacity)
        {
            // Both branches truncate to full tens, so they agree for non-negative input. For
            // example, 11 s gives 166, 25 s gives 166 + 7 = 173, and 59 s gives 166 + 28 = 194.
            if(duration%maxdc == 0)
                textWidth = 166 + (duration - maxdc)/maxdc * maxdcv;
            else
                textWidth = 166 + (int)(duration - duration%maxdc - maxdc)/maxdc * maxdcv;
        }
        else
            textWidth = AUDIO_MSG_MAX_WIDTH;

        // The clamp catches exactly 60 s, which computes to 166 + 35 = 201 and is cut to 200.
        if(textWidth > AUDIO_MSG_MAX_WIDTH)
			textWidth = AUDIO_MSG_MAX_WIDTH;

        return textWidth;
    }

}
