/*
 * Models one chat message for display: sender, time, raw text, numeric type, protocol
 * fingerprints, send and download progress, and flags such as unread or highlight. getTextObject
 * and getQuoteContentObject turn the raw text, or the quoted text inherited from QuoteMeta, into a
 * typed metadata object chosen by the type number. The permission checks combine the type, the
 * send status and whether the sender is the logged-in user from ClientCoreSDK. showTopTime and
 * highlightOnce are transient, so they are not kept when the object is serialized.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.selvanor.chat.http.logic.dto.TimeToolKit;
import com.selvanor.chat.im.dto.QuoteMeta;
import com.selvanor.chat.im.dto.RevokedMeta;

import java.io.Serializable;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * Message data entity.
 */
public class Message extends QuoteMeta implements Serializable
{
	/**消息发送状态*/
	public interface SendStatus
	{
		/**
		 * sendStatus holds one of these values. Only beReceived allows revoking or forwarding an
		 * outgoing message.
		 */
		int sending = 0;// "正在发送中，请稍候。";
		int beReceived = 1;// "对方已收到。";
		int sendFaild = 2;// "发送失败。";
	}
	/**消息二级发送状态/结果*/
	public interface SendStatusSecondary
	{
		int none = 0;// "无";
		int pending = 1;//"等待处理中。";
		int processing = 2;//"处理中。";
		int processOk = 3;// "处理成功。";
		int processFaild = 4;// "处理失败。";
	}
	/**消息二级处理处理时需要至结果的接口模型*/
	public interface SendStatusSecondaryResult
	{
		void processing();
		void processOk();
		void processFaild();
	}
	/**文件下载状态*/
	public static class DownloadStatus implements Serializable
	{
		/**空闲状态*/
		public static final int NONE = 0;
		/**正在下载中*/
		public static final int PROCESSING = 1;
		/**本次下载成功了*/
		public static final int PROCESS_OK = 2;
		/**本次下载有发现异常*/
		public static final int PROCESS_FAILD = 3;
		
		/**
		 * Both fields start idle. setProgress stores any int as given, and nothing here resets
		 * progress when the status changes.
		 */
		private int status = NONE;
		private int progress = 0;
		
		public int getStatus()
		{
			return status;
		}
		public void setStatus(int status)
		{
			this.status = status;
		}
		public int getProgress()
		{
			return progress;
		}
		public void setProgress(int progress)
		{
			this.progress = progress;
		}
	}
	
	protected String senderId;
	protected String senderDisplayName;
	protected long date;
	protected String text;
	/**消息类型*/
	protected int msgType = 0;
	/**协议指纹*/
	protected String fingerPrintOfProtocal = null;
	/**父协议指纹*/
	protected String fingerPrintOfParent = null;
	/**消息发送状态，默认为0 ，表示正在发送中*/
	protected int sendStatus = SendStatus.sending;
	/**消息的二级发送状态*/
	protected int sendStatusSecondary = SendStatusSecondary.none;
	/**本消息的二级发送状态的进度百分比*/
	protected int sendStatusSecondaryProgress = 0;
	
	/**消息对应的文件下载状态*/
	protected DownloadStatus downloadStatus = new DownloadStatus();
	
	protected boolean forwardOutgoing = false;
	
	/**
	 * Unlike showTopTime and highlightOnce, unread is not transient and survives serialization.
	 */
	protected boolean unread = false;
	
	/**是否在本条消息的上方显示时间（transient，不参与序列化）*/
	protected transient boolean showTopTime = false;
	/**是否高亮显示一次本条消息*/
	protected transient boolean highlightOnce = false;
	
	
	public Message()
	{
	}
	
	/**
	 * The five-argument form passes SendStatusSecondary.none.
	 */
	public Message(String sender, String senderDisplayName, long date, String text, int msgType, int sendStatusSecondary)
	{
		super();
		senderId = sender;
		this.senderDisplayName = senderDisplayName;
		this.date = date;
		this.text = text;
		this.msgType = msgType;
		this.sendStatusSecondary = sendStatusSecondary;
	}
	
	public Message(String sender, String senderDisplayName, long date, String text, int msgType)
	{
		this(sender, senderDisplayName, date, text, msgType, SendStatusSecondary.none);
	}
	
	public void setSenderId(String sender)
	{
		senderId = sender;
	}
	
	public String getSenderId()
	{
		return senderId;
	}
	
	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}
	
	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}
	
	public long getDate()
	{
		return date;
	}
	
	/**
	 * 以友好时间格式显示时间.
	 * 
	 * @return 友好时间格式显示
	 */
	public String getDateHuman()
	{
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(this.date), true, true);
	}
	
	public void setDate(long date)
	{
		this.date = date;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String content)
	{
		text = content;
	}
	/*
	 * 根据消息类型把文本内容解析为对应的元数据对象（文件、名片、位置、撤回、通话记录），
	 * 其它类型直接返回原字符串。
	 * */
	private static Object parseTextObject(int msgType, String msgContent)
	{
		// Null content is returned as null for every type. Types 5 and 6 both parse as FileMeta. A
		// type outside the listed ones, for example 0, returns the string unchanged, so callers
		// must check the result's class.
		if(msgContent != null)
		{
			if(msgType == 5)
				return FileMeta.fromJSON(msgContent);
			else if(msgType == 6)
				return FileMeta.fromJSON(msgContent);
			else if(msgType == 7)
				return ContactMeta.fromJSON(msgContent);
			else if(msgType == 8)
				return LocationMeta.fromJSON(msgContent);
			else if(msgType == 91)
				return RevokedMeta.fromJSON(msgContent);
			else if(msgType == 9)
				return VoipRecordMeta.fromJSON(msgContent);
		}
		
		return msgContent;
	}

	public Object getTextObject()
	{
		return parseTextObject(msgType, this.getText());
	}
	
	public Object getQuoteContentObject()
	{
		// Uses the quote's own type, so a quoted location parses as LocationMeta even when this
		// message is plain text.
		return parseTextObject(quote_type, this.getQuote_content());
	}

	/**
	 * 消息类型.
	 * 
	 * @return
	 */
	public int getMsgType()
	{
		return msgType;
	}
	
	/**
	 * Changing the type changes how getTextObject parses the same text and which permission checks
	 * pass.
	 */
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}
	
	/**
	 * 获取协议指纹.
	 * 
	 * @return
	 */
	public String getFingerPrintOfProtocal()
	{
		return fingerPrintOfProtocal;
	}

	/**
	 * 设置协议指纹.
	 * 
	 * @param fingerPrintOfProtocal
	 */
	public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		return this;
	}
	
	public String getFingerPrintOfParent()
	{
		return fingerPrintOfParent;
	}

	public Message setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
		return this;
	}
	
	/**
	 * 获取该消息的发送状态.
	 * 
	 * @return 消息发送状态
	 * @see {@link #SendStatus}
	 */
	public int getSendStatus()
	{
		return sendStatus;
	}
	
	/**
	 * 设置该消息的发送状态.
	 * 
	 * @param sendStatus 消息发送状态
	 * @see {@link #SendStatus}
	 */
	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}
	
	/**
	 * 获取该消息的发送二级状态.
	 * 
	 * @return 消息二级发送状态
	 * @see {@link #SendStatusSecondary}
	 */
	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}

	/**
	 * 保存该消息的发送二级状态.
	 * 
	 * @param sendStatusSecondary 消息二级发送状态
	 * @see {@link #SendStatusSecondary}
	 */
	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}

	/**
	 * 获取该消息对应的（富媒体）下载状态.
	 * 
	 * @return 下载状态数据对象
	 * @see {@link #DownloadStatus}
	 */
	public DownloadStatus getDownloadStatus()
	{
		// Returns the live object rather than a copy, so callers update status and progress in
		// place.
		return downloadStatus;
	}
	
	/**
	 * 获取该消息的二级发送状态完成百分比.
	 * 
	 * @return
	 * @see {@link #SendStatusSecondary}
	 */
	public int getSendStatusSecondaryProgress()
	{
		return sendStatusSecondaryProgress;
	}

	/**
	 * 保存该消息的二级发送状态完成百分比.
	 * 
	 * @param sendStatusSecondaryProgress 消息发送完成百分比
	 * @see {@link #SendStatusSecondary}
	 */
	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}
	
	/**
	 * 是否在本条消息的上方显示时间.
	 * 
	 * @return boolean 是否显示时间
	 */
	public boolean isShowTopTime()
	{
		return this.showTopTime;
	}

	/**
	 * 设置是否在本条消息的上方显示时间。
	 * 
	 * @param showTopTime
	 *            是否显示时间
	 */
	public void setShowTopTime(boolean showTopTime)
	{
		this.showTopTime = showTopTime;
	}
	
	/**
	 * 此消息是否是未读消息.
	 */
	public boolean isUnread()
	{
		return unread;
	}
	
	/**
	 * 设置是否未读.
	 * 
	 * @param unread true表示该消息是未读的，否则表示已读
	 */
	public void setUnread(boolean unread)
	{
		this.unread = unread;
	}
	
	/**
	 * 判断本条消息是收到或是发送的情况.
	 * <p>
	 * 如果返回为true则表示这条消息是由当前登录用户发出去的。<br>
	 * 如果返回为false则表示是别人发给当前登录用户的。
	 * </p>
	 * 
	 * @return boolean <code>true</code>表示这条消息是由当前登录用户发出去的
	 */
	public boolean isOutgoing()
	{
		return Message.isOutgoing(senderId);
	}
	
	public static boolean isOutgoing(String senderUid)
	{
		// A null sender is never outgoing. The comparison uses whoever is logged in at call time,
		// so the answer can change after a user switch.
		return senderUid != null && senderUid.equals(ClientCoreSDK.getInstance().getCurrentLoginUserId());
	}
	
	/**判断本条消息是否是控制类消息*/
	public boolean isControl()
	{
		// Types 90 and 91 count as control messages. 91 is also the type parseTextObject reads as
		// RevokedMeta.
		return this.msgType == 90 
				|| this.msgType == 91;
	}
	
	/**某条消息是否可以被撤回（条件1：必须是自己发出去的、条件2：且必须是已成功发送了的（被发送到了对方设备上））*/
	public boolean isRevokeEnabled()
	{
		// Example: an outgoing type 0 message still at sending gives false, and turns true once
		// sendStatus becomes beReceived.
		return !this.isControl() && this.isOutgoing() && this.sendStatus == SendStatus.beReceived;
	}
	
	/**判断本身消息是否可以“转发”或“引用”*/
	public boolean isForwardEnabled()
	{
		// Control messages and type 9 are excluded. Otherwise an incoming message always
		// qualifies, while an outgoing one needs beReceived, so an outgoing message at sending or
		// sendFaild cannot be forwarded.
		return !this.isControl() && (this.msgType != 9) && (this.sendStatus == SendStatus.beReceived && isOutgoing() || !isOutgoing());
	}
	
	/**判断本身消息是否可以“引用”（与转发的成立条件一致）*/
	public boolean isQuoteEnabled()
	{
		// Shares every rule with isForwardEnabled, so changing the forwarding rules also changes
		// quoting.
		return this.isForwardEnabled();
	}
	
	/**是否高亮显示一次本条消息*/
	public boolean isHighlightOnce()
	{
		return highlightOnce;
	}

	/**设置是否高亮显示一次本条消息*/
	public void setHighlightOnce(boolean highlightOnce)
	{
		// Transient like showTopTime, so a deserialized message starts with false.
		this.highlightOnce = highlightOnce;
	}

	@Override
	public String toString()
	{
		// Lists only identity and routing fields. Status values, unread and quote data are left
		// out.
		return "["
				+ "senderId=" + senderId
				+ ", senderDisplayName=" + senderDisplayName
				+ ", date=" + date
				+ ", text=" + text
				+ ", msgType=" + msgType
				+ ", fingerPrintOfProtocal=" + fingerPrintOfProtocal
				+ ", fingerPrintOfParent=" + fingerPrintOfParent
				+ ", highlightOnce=" + highlightOnce
				+ ", forwardOutgoing" + this.forwardOutgoing
				+ "]";
	}

	public boolean isForwardOutgoing()
	{
		return forwardOutgoing;
	}

	public void setForwardOutgoing(boolean forwardOutgoing)
	{
		this.forwardOutgoing = forwardOutgoing;
	}
}
