/*
 * Resends or forwards a stored chat message by switching on its numeric message type and calling
 * the matching sender: text, gift, contact and location messages go through MessageHelper, while
 * image, voice, file and short-video messages go through their processors' doSendLogic. The
 * forward flag, target user and optional success observer are passed through unchanged. Any
 * message that cannot be handled ends in a prompt dialog instead of a send.
 */
package com.selsatec.chat.logic.chat_friend.utils;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendfile.SendFileProcessor;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.selsatec.chat.logic.chat_root.sendshortvideo.SendShortVideoProcessor;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceProcessor;

import java.util.Observer;

/**
 * 消息重发（及转发）功能助手类。
 */
public class MessageReSendHelper
{
	/**
	 * Resend shortcut: the same as the full overload with forwarding off and no extra success
	 * observer.
	 */
	public static void reSend(Activity activity, int msgChatType, Message msg, String to_user_id, String to_user_name)
	{
		reSend(activity, false, msgChatType, msg, to_user_id, to_user_name, null);
	}

	/**
	 * @param activity
	 * @param isForward
	 *            如用户执行消息转发功能则设置为true，否则设置为false（默认）。
	 * @param msgChatType
	 * @param msg
	 * @param to_user_id
	 * @param to_user_name
	 * @param sucessObsExtra
	 */
	public static void reSend(Activity activity, boolean isForward, int msgChatType, Message msg, String to_user_id, String to_user_name, Observer sucessObsExtra)
	{
		boolean canForward = isForward;
		// Only outgoing messages may be resent, but forwarding accepts any message. A null
		// message, or an incoming one when not forwarding, goes to the incomplete-data dialog.
		if(msg != null && (canForward || msg.isOutgoing()))
		{
			// 根据消息的类型调用不同的消息重发方法进行处理
			switch(msg.getMsgType())
			{
				// 发文本消息
				case 0:
					// 普通文本消息现以此方法发送到目的地
					MessageHelper.sendPlainTextMessageAsync(activity, msgChatType, to_user_id, to_user_name, msg.getText(), canForward ? null:msg, null, sucessObsExtra);
					// For text, the send call just above gets the original message object only on
					// a resend; a forward passes null in its place.
					break;
				// 发图片消息
				case 1:
					PreviewAndSendActivity.doSendLogic(activity, canForward, to_user_id, to_user_name, msgChatType, msg.getText(), sucessObsExtra);
					break;
				// 发语音消息
				case 2:
					SendVoiceProcessor.doSendLogic(activity, canForward, to_user_id, to_user_name, msgChatType, msg.getText(), sucessObsExtra);
					break;
				// 送礼物消息（一次过发送）
				case 3:
					// Gift sends take no forward flag, so resending and forwarding a gift go
					// through the same call.
					MessageHelper.sendGift$For$SendMessageAsync(activity, msgChatType, to_user_id, to_user_name, msg.getText(), sucessObsExtra);
					break;
				// 索要礼物消息
				case 4:
					MessageHelper.sendGift$For$GetMessageAsync(activity, msgChatType, to_user_id, to_user_name, msg.getText(), sucessObsExtra);
					break;
				// 发文件消息
				case 5:
					// For file and short-video types, getTextObject must hold a FileMeta. Any
					// other object throws ClassCastException, and null fails on the first getter.
					FileMeta fm = (FileMeta)msg.getTextObject();
					SendFileProcessor.doSendLogic(activity, canForward, to_user_id, to_user_name, msgChatType, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), sucessObsExtra);
					break;
				// 短视频消息
				case 6:
					FileMeta sfm = (FileMeta)msg.getTextObject();
					SendShortVideoProcessor.doSendLogic(activity, canForward, to_user_id, to_user_name, msgChatType, sfm.getFilePath(), sfm.getFileMd5(), sfm.getFileLength(), sucessObsExtra);
					break;
				// 发联系人消息
				case 7:
					ContactMeta cm = (ContactMeta)msg.getTextObject();
					MessageHelper.sendContactMessageAsync(activity, msgChatType, to_user_id, to_user_name, cm, sucessObsExtra);
					break;
				// 发位置消息
				case 8:
					LocationMeta lm = (LocationMeta)msg.getTextObject();
					MessageHelper.sendLocationMessageAsync(activity, msgChatType, to_user_id, to_user_name, lm, sucessObsExtra);
					break;
				default:
					// Unknown types only show a prompt. For example, resending a type 9 message
					// reports type 9 as unsupported, and the wording switches to forwarding when
					// canForward is true.
					WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
							, "暂时不支持"+(canForward?"转发":"重发")+"类型为" + msg.getMsgType() + "的消息！");
					break;
			}
		}
		else
		{
			WidgetUtils.showWithDialog(activity, activity.getResources().getString(R.string.general_prompt)
					, "数据不完整，无法进行消息"+(canForward?"转发":"重发")+"！");
		}
	}
}
