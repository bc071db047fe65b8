/*
 * Builds the Message objects that the chat UI shows, and turns stored message content into
 * one-line previews. Outgoing factories stamp the current SDK login user id, the fixed name "我",
 * the local timestamp and the protocol fingerprint. Incoming factories take the sender and the
 * server time, and fall back to local time when that time is not positive. Structured payloads
 * (file, short video, contact card, location, call record) travel as Gson JSON in the content
 * string, so the preview and incoming-preparation methods parse them back with each meta type's
 * fromJSON. The integer type given to Message is the key every method shares: 0 text through 9
 * call record, 90 system info, 91 revoke.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.selsatec.chat.logic.chat_root.sendshortvideo.ReceivedShortVideoHelper;
import com.selsatec.chat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.selsatec.chat.utils.ToolKits;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.io.File;
import java.text.MessageFormat;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * Holds only static methods and no fields, so each call builds a fresh Message from its arguments
 * plus whatever login state the SDK reports at that moment.
 */
public class MessageExt {
	/*************************** 更多消息类型请在这里参照实现！*************************************/
	
    /*************** 发送消息的打包 ******************/
    
    
    public static Message createChatMsgEntity_OUTGO_TEXT(String msgContent, String accessInfo) {
		// The sender id is whatever ClientCoreSDK reports as the current login user at call time.
		// Type 0 selects the text branch, which leaves the content untouched in both the preview
		// and the incoming switch.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, msgContent
			, 0);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	public static Message createChatMsgEntity_OUTGO_IMAGE(String fileAccessInfo, String accessInfo) {
		// The caller's file access info is stored unchanged as content. The preview never displays
		// it and always replaces it with the bracketed image label.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, fileAccessInfo
			, 1, 1);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}

    /**
     * 封装语音文件访问信息到Message中。 
     */
    public static Message createChatMsgEntity_OUTGO_VOICE(String fileAccessInfo, String accessInfo) {
        // The preview passes this content string to SendVoiceHelper.getDurationFromVoiceFileName
        // to show a duration, so it must keep the form that helper reads.
        Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId(),
        		"我", ToolKits.getTimeStamp(),
                fileAccessInfo
                , 2, 1);
        // 保存指纹码
        cm.setFingerPrintOfProtocal(accessInfo);
        return cm;
    }
	
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String giftIdent, String accessInfo) {
		// Types 3 and 4 differ only in the number. Both carry the gift identifier as plain content
		// and map to different gift labels in the preview.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, giftIdent
			, 3);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String giftIdent, String accessInfo) {
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, giftIdent
			, 4);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fm, String accessInfo) {
		// The whole FileMeta is serialized with Gson. On receipt, createChatMsgEntity_INCOME_FILE
		// parses it back and replaces its path with a local one.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, new Gson().toJson(fm)
			, 5, 1);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
    public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta fileMeta, String accessInfo) {
		// This is the same JSON form as the file message, but type 6 makes the preview show only
		// the short-video label, without the file name.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, new Gson().toJson(fileMeta)
			, 6, 1);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta ccontactMeta, String accessInfo) {
		// The card's type field decides the preview label: 0 gives the user card, and any other
		// value gives the group card.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, new Gson().toJson(ccontactMeta)
			, 7);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta locationMeta, String accessInfo) {
		// The preview appends the location title after the label only when that title is not
		// empty.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, new Gson().toJson(locationMeta)
			, 8);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	/**
	 * 自己生成“音视频聊天记录”通知消息。
	 * 
	 * @param voipRecordMeta 音视频聊天记录信息
	 * @param accessInfo 指纹码
	 * 
	 * @return 组装好的用于UI展示的音视频聊天记录消息对象
	 */
	public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta voipRecordMeta, String accessInfo) {
		// The record is created on this side rather than received, so it shows as sent by the
		// current user. Its JSON holds voipType, recordType and duration.
		Message cm = new Message(ClientCoreSDK.getInstance().getCurrentLoginInfo().getLoginUserId()
			, "我", ToolKits.getTimeStamp()
			, new Gson().toJson(voipRecordMeta)
			, 9);
		// 保存指纹码
		cm.setFingerPrintOfProtocal(accessInfo);
		return cm;
	}
	
	/*************** 接收消息的打包 ******************/
	
	public static Message createChatMsgEntity_INCOME_TEXT(String fromUid, String nickName
			, String msgContent, long serverTime) {
		// A non-positive serverTime is replaced by the local timestamp: 0 or -1 both become
		// ToolKits.getTimeStamp(), while any positive value is kept as is.
		return new Message(fromUid, nickName
			, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime), msgContent
			, 0);

	}
	
	public static Message createChatMsgEntity_INCOME_IMAGE(String fromUid, String nickName
			, String fileAccessInfo, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, fileAccessInfo
			, 1);
	}
	
    public static Message createChatMsgEntity_INCOME_VOICE(String fromUid, String nickName
    		, String fileAccessInfo, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, fileAccessInfo
			, 2);
    }
	
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$SEND(String fromUid, String nickName
			, String giftIdent, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, giftIdent
			, 3);
	}
	
	public static Message createChatMsgEntity_INCOME_GIFT$FOR$GET(String fromUid, String nickName
			, String giftIdent, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, giftIdent
			, 4);
	}
	
	public static Message createChatMsgEntity_INCOME_FILE(String fromUid, String nickName
			, FileMeta fileMeta, long serverTime) {
		// Only the last segment of the sender's file name is joined to the local receive
		// directory, so "docs/a.pdf" becomes "a.pdf" there. The path is set on the meta, and
		// setFilePath's result is what Gson serializes.
		String filePath = fileMeta == null ? null : ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + baseFileName(fileMeta.getFileName());
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, fileMeta == null ? null : new Gson().toJson(fileMeta.setFilePath(filePath))
			, 5);
	}
	
	public static Message createChatMsgEntity_INCOME_SYSTEAMINFO(String intStrOfsystemeInfoCode, String message
			, long serverTime) {

		// System info has no nickname. The code string fills the sender slot and the name is
		// empty. Type 90 reaches the preview's default branch, so its text is shown verbatim.
		return new Message(intStrOfsystemeInfoCode, ""
			, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, message
			, 90);
	}

	public static Message createChatMsgEntity_INCOME_REVOKE(String intStrOfsystemeInfoCode, String message
			, long serverTime) {

		// The content has to be RevokedMeta JSON, because the type 91 preview parses it with
		// RevokedMeta.fromJSON to build the revoke sentence.
		return new Message(intStrOfsystemeInfoCode, ""
			, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, message
			, 91);
	}
	
	public static Message createChatMsgEntity_INCOME_SHORTVIDEO(String fromUid, String nickName
			, FileMeta fileMeta, long serverTime) {
		// This follows the same path rewrite as the file message but uses the short-video receive
		// directory.
		String filePath = fileMeta == null ? null : ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + baseFileName(fileMeta.getFileName());
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, fileMeta == null ? null : new Gson().toJson(fileMeta.setFilePath(filePath))
			, 6);
	}
	
	/**
	 * File.getName drops any directory part, so "a/b/c.mp4" gives "c.mp4" and a bare "c.mp4" is
	 * returned unchanged. A null name passes through as null.
	 */
	private static String baseFileName(String fileName) {
		return fileName == null ? null : new File(fileName).getName();
	}
	
	public static Message createChatMsgEntity_INCOME_CONTACT(String fromUid, String nickName
			, ContactMeta contactMeta, long serverTime) {
		// The parsed meta is re-serialized instead of keeping the received string. Gson ignores
		// unknown fields by default, so any extra fields in the incoming JSON are not kept.
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, new Gson().toJson(contactMeta)
			, 7);
	}
	
	public static Message createChatMsgEntity_INCOME_LOCATION(String fromUid, String nickName
			, LocationMeta lm, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, new Gson().toJson(lm)
			, 8);
	}
	
	/**
	 * 【接收】音视频聊天记录消息。
	 * 
	 * @param fromUid 消息发送者的uid
	 * @param nickName 消息发送者的昵称
	 * @param vrm 音视频聊天记录用于网络传输的相关信息封装对象
	 * @param serverTime 该消息在服务器上的时间
	 * @return 用于UI显示的音视频聊天记录消息对象
	 */
	public static Message createChatMsgEntity_INCOME_VOIPRECORD(String fromUid, String nickName
			, VoipRecordMeta vrm, long serverTime) {
		return new Message(fromUid, nickName, (serverTime <= 0 ? ToolKits.getTimeStamp() : serverTime)
			, new Gson().toJson(vrm)
			, 9);
	}
	
	/*************************** 更多消息类型请在这里参照实现！*************************************/
	
	public static String parseMessageContentPreview(Context context, String messageContent, int messageType) {
		// Null content returns an empty preview before any parsing, so no branch below ever
		// receives null.
		if (messageContent == null) {
			return "";
		}
		
		// The value starts as the raw content, so text (0), system info (90) and any unlisted type
		// show their content verbatim.
		String messageContentForShow = messageContent;
		
		switch (messageType)
		{
			// 文本消息
			case 0:
				// do nothing
				break;
			// 图片消息
			case 1:
				messageContentForShow = "[" + context.getString(R.string.general_image_desc) + "]";
				break;
			// 语音消息
			case 2:
				messageContentForShow = "[" + context.getString(R.string.general_voice_desc) + "]";
				String voiceFileName = messageContent;
				if (voiceFileName != null) {
					// The duration comes from the voice content. Only a positive value is
					// appended: 5 gives the bracketed label followed by " 5''", while 0 or less
					// leaves just the label.
					int durationForShow = SendVoiceHelper
							.getDurationFromVoiceFileName(voiceFileName);
					if (durationForShow > 0) {
						messageContentForShow += (" " + String.valueOf(durationForShow) + "''");
					}
				}
				break;
			// 礼物消息（送的礼物）
			case 3:
				messageContentForShow = "[" + context.getString(R.string.general_gift_send_desc) + "]";
				break;
			// 礼物消息（收的礼物）
			case 4:
				messageContentForShow = "[" + context.getString(R.string.general_gift_get_desc) + "]";
				break;
			// 大文件消息
			case 5:
				// The file name is appended only when the JSON parses to a non-null FileMeta, for
				// example "[label] report.pdf". Otherwise only the label is shown.
				FileMeta fm = FileMeta.fromJSON(messageContent);
				messageContentForShow = "[" + context.getString(R.string.general_bigfile_desc) + "]"
								+ (fm != null ? " "+fm.getFileName() : "");
				break;
			// 小视频消息
			case 6:
				messageContentForShow = "[" + context.getString(R.string.general_shortvideo_desc) + "]";
				break;
			// 名片消息
			case 7:
				// 名片类型为0时是个人名片，否则是群名片
				ContactMeta cm = ContactMeta.fromJSON(messageContent);
				// Card type 0 (or an unreadable card) picks the user-card label; every other
				// value picks the group-card label.
				messageContentForShow = "[" + context.getString(cm == null || cm.getType() == 0  ? R.string.general_card_user_desc  : R.string.general_card_group_desc) + "]";
				break;
			// 位置消息
			case 8:
				LocationMeta lm = LocationMeta.fromJSON(messageContent);
				messageContentForShow = "[" + context.getString(R.string.general_location_desc) + "]" 
							+ (lm != null && !CommonUtils.isStringEmpty(lm.getLocationTitle(), true)  ? (" "+lm.getLocationTitle()) : "");
				break;
			// 音视频聊天记录消息
			case 9:
				VoipRecordMeta vrm = VoipRecordMeta.fromJSON(messageContent);
				// Only VOIP_TYPE_VOICE selects the voice label. VOIP_TYPE_VIDEO and any unexpected
				// value both get the video label (an unreadable record too).
				String desc = "[" + context.getResources().getString(vrm != null && vrm.getVoipType() == VoipRecordMeta.VOIP_TYPE_VOICE
						? R.string.general_voip_voice_desc : R.string.general_voip_video_desc) + "]";
				
				String desc2 = null;
				
				// Record types outside the four constants (or an unreadable record) leave desc2
				// null, so the preview is just the bracketed call label.
				switch (vrm == null ? -1 : vrm.getRecordType()) {
					case VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL:
						desc2 = context.getResources().getString(R.string.voip_record_cancel_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT:
						desc2 = context.getResources().getString(R.string.voip_record_reject_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT:
						desc2 = context.getResources().getString(R.string.voip_record_timeout2_common);
						break;
					case VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION:
						// A duration record with zero or negative length adds no text. A positive
						// length is converted by TimeToolKit.getMMSSFromSS and substituted into
						// the duration pattern.
						if(vrm.getDuration() > 0) {
							desc2 = MessageFormat.format(context.getResources().getString(R.string.voip_record_duration_common)
									, TimeToolKit.getMMSSFromSS(vrm.getDuration()));
						}
						break;
				}
				
				messageContentForShow = desc + (desc2 != null ? desc2 : "");
				break;
			// 消息被撤回（服务器系统消息）
			case 91:
				// Whatever RevokedMeta.fromJSON returns, including null, is handed on. The helper
				// shows the default revoke text when it receives null.
				RevokedMeta rm = RevokedMeta.fromJSON(messageContent);
				messageContentForShow = getMessageContentPreviewForRevoked(context, rm);
				break;
			// 其它消息
			default:
				// do nothing
				break;
		}
		
		return messageContentForShow;
	}
	
	/**
	 * 生成UI中所显示的“消息被撤回”文案。
	 * 
	 * @param context 上下文，为null时返回空字符串
	 * @param rm 撤回信息，为null时返回默认文案
	 * @return 用于显示的撤回文案
	 */
	public static String getMessageContentPreviewForRevoked(Context context, RevokedMeta rm) {
		// A missing context gives an empty string because every later step needs it to read string
		// resources.
		if(context == null) {
			return "";
		}
		
		// The default text survives only when rm is null. Any non-null rm replaces it with the
		// formatted sentence built below.
		String ret = context.getString(R.string.chat_message_revoked_by_default);
		
		if(rm != null) {
			String uidForOperator = rm.getUid();
			String nickeNameForOperator = rm.getNickName();
			String beUid = rm.getBeUid();
			String beNickname = rm.getBeNickName();
			
			// When the local user is unavailable, neither party can be shown as "你", so both fall
			// back to their quoted nicknames.
			UserEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			
			/*********** 构造操作者显示昵称 **************/
			String revokedOperatorNick = "";
			// 如果操作者就是本程序的登录用户，则显示为：你
			if(localUser != null && uidForOperator != null && uidForOperator.equals(localUser.getUser_uid())) {
				revokedOperatorNick = "你";
			// 如果操作者不是本程序的登录用户，则显示为：“bob”
			} else {
				// The trailing space separates the quoted operator nickname from the text that
				// follows it in the pattern.
				revokedOperatorNick = "\"" + nickeNameForOperator + "\" ";
			}
			
			/*********** 构造被操作者显示昵称 **************/
			String beRevokesOperatorNick = "";
			// 被撤回者的uid不为空时，才需要生成被操作者昵称的文案
			if(beUid != null) {
				// 操作者的uid为空，或被操作者的uid和操作者的uid相同（即操作者撤回的是自己的一条消息），
				// 就不再构造被操作者显示昵称相关的文案了
				if(uidForOperator == null || beUid.equals(uidForOperator)) {
					// do nothing here
				} else {
					// 如果被操作者就是本程序的登录用户，则显示为：你的
					if(localUser != null && beUid.equals(localUser.getUser_uid())) {
						// Example: operator N, who is not the local user, revokes the local user's
						// message, giving the arguments "\"N\" " and "你的". When operators revoke
						// their own message, beUid equals their uid and the second argument stays
						// empty.
						beRevokesOperatorNick = "你的";
					// 如果被操作者不是本程序的登录用户，则显示为：“alice” 的
					} else {
						// The leading space keeps the quoted target name apart from the operator
						// text placed before it.
						beRevokesOperatorNick = " \"" + beNickname + "\" 的";
					}
				}
			}
			
			String sourceContent = context.getString(R.string.chat_message_revoked_by_other_for_someone);
			// The operator text fills position {0} and the target text fills {1}. MessageFormat
			// treats quotes and braces specially only in the pattern, so nicknames are inserted
			// literally.
			ret = MessageFormat.format(sourceContent, revokedOperatorNick, beRevokesOperatorNick);
		}
		
		return ret;
	}
	
	/**
	 * 准备要显示在UI上的消息内容数据。
	 * 
	 * 因为各种聊天消息类型，要显示在ui上时其要处理的内容是不同的。为此做如下处理步骤：
	 * 1) 根据消息类型，解析消息内容；
	 * 2) 根据解析出的内容，重新创建对应消息类型的Message对象，然后再显示到UI上；
	 * 
	 * @param senderId 消息发送者的uid
	 * @param senderDisplayName 消息发送者的显示名称(uid对应的昵称或备注)
	 * @param msg 本对象所包装的消息内容信息（一般为收到的服务器消息承载的内容）
	 * @param messageTime 消息的时间戳
	 * @param messageType 消息类型，未知类型按文本消息处理
	 */
	public static Message prepareChatMessageData_incoming(String senderId, String senderDisplayName
			, String msg, Context context, long messageTime, int messageType) {
		
		Message messageData = null;
		// Each branch parses structured JSON into its meta type and rebuilds it through the
		// matching factory. For file and short video, the returned content therefore differs from
		// msg: its path points into the local receive directory.
		switch(messageType){
			case 0:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_TEXT(senderId
						, senderDisplayName, msg, messageTime);
				break;
			}
			case 1:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_IMAGE(senderId, senderDisplayName
						, msg, messageTime);
				break;
			}
			case 2:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_VOICE(senderId
						, senderDisplayName, msg, messageTime);
				break;
			}
			case 3:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$SEND(senderId
						, senderDisplayName, msg, messageTime);
				break;
			}
			case 4:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_GIFT$FOR$GET(senderId
						, senderDisplayName, msg, messageTime);
				break;
			}
			case 5:
			{
				// FileMeta.fromJSON's result goes straight to the factory, which reads its file
				// name to build the local path.
				FileMeta fm = FileMeta.fromJSON(msg);
				messageData = MessageExt.createChatMsgEntity_INCOME_FILE(senderId
						, senderDisplayName, fm, messageTime);
				break;
			}
			case 6:
			{
				FileMeta fm = FileMeta.fromJSON(msg);
				messageData = MessageExt.createChatMsgEntity_INCOME_SHORTVIDEO(senderId
						, senderDisplayName, fm, messageTime);
				break;
			}
			case 7:
			{
				ContactMeta cm = ContactMeta.fromJSON(msg);
				messageData = MessageExt.createChatMsgEntity_INCOME_CONTACT(senderId
						, senderDisplayName, cm, messageTime);
				break;
			}
			case 8:
			{
				LocationMeta lm = LocationMeta.fromJSON(msg);
				messageData = MessageExt.createChatMsgEntity_INCOME_LOCATION(senderId
						, senderDisplayName, lm, messageTime);
				break;
			}
			case 9:
			{
				VoipRecordMeta vrm = VoipRecordMeta.fromJSON(msg);
				messageData = MessageExt.createChatMsgEntity_INCOME_VOIPRECORD(senderId
						, senderDisplayName, vrm, messageTime);
				break;
			}
			case 90:
			{
				// System info and revoke ignore senderDisplayName. senderId fills the sender slot
				// and msg is kept as the raw content.
				messageData = MessageExt.createChatMsgEntity_INCOME_SYSTEAMINFO(senderId
						, msg, messageTime);
				break;
			}
			case 91:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_REVOKE(senderId
						, msg, messageTime);
				break;
			}
			// 其它类型均按文本消息处理
			default:
			{
				messageData = MessageExt.createChatMsgEntity_INCOME_TEXT(senderId
						, senderDisplayName, msg, messageTime);
				break;
			}
		}
		
		// Every branch, including the default, assigns a freshly constructed Message, so the
		// result is never null.
		return messageData;
	}
}
