/*
 * Keeps, per friend or group uid, an in-memory observable list of chat messages in time order,
 * backed by the local ChatSingleHistoryTable. getMessages loads a uid's history from the database
 * the first time that uid is asked for, and caches the list in allFriendsMessages. putMessage,
 * removeMessage and removeMessages change that cached list and, optionally, the database rows. A
 * second map, keyed by message fingerprint, holds sent messages until friendReceivedMessage or
 * sendToFriendFaild drops them. The static getMessageProiderInstance picks the group or
 * single-chat provider that the IM client manager holds.
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.Config;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.sqlite.ChatHistoryTable;
import com.selsatec.chat.sqlite.ChatSingleHistoryTable;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于用户A的第一视角出发：用于获得用户A所有好友(或群组的)消息集合的封装类（以uid为键，按uid分别存放与各朋友或群的消息集合）。
 * <p>
 * 本类也用于组装用户A登录(进入App)之后 与他本人相关的 即时消息。 </br>
 * 
 * <p>
 * 此外本类也实现了跟踪已发出但暂未收到应答的消息的功能。
 * 
 */
public class MessagesProvider
{
	private final static String TAG = MessagesProvider.class.getSimpleName();
	/**
	 * 用户A与所有已通信过的好友聊天的消息集合（内存中的消息集合）：<br>
	 * <table border="1" cellpadding="" cellspacing=""> <tr bgcolor="gold"> <td>uid</td>
	 * <td>消息集合</td> </tr> <tr> <td>好友uid_1</td> <td>好友uid_1的消息集合(按时间先后顺序排列)</td> </tr> <tr>
	 * <td>好友uid_2</td> <td>好友uid_2的消息集合(按时间先后顺序排列)</td> </tr> <tr> <td>好友uid_...</td> <td>好友uid_...的消息集合(按时间先后顺序排列)</td> </tr> <tr>
	 * <td>好友uid_n</td> <td>好友uid_n的消息集合(按时间先后顺序排列)</td> </tr> </table>
	 */
	protected ConcurrentHashMap<String, ArrayListObservable<Message>> allFriendsMessages = new ConcurrentHashMap<String, ArrayListObservable<Message>>();
	/** 所有已发出但暂时还未被接收者确认已收到的消息幽灵列表（key是fingerPrint，value是对应的消息对象） */
	protected ConcurrentHashMap<String, Message> allFriendsMessagesGhostForNoReceived = new ConcurrentHashMap<String, Message>();
	/** Receipts that came before their message was cached (a fast server can answer before the sending task caches it). */
	private static final java.util.Set<String> receiptsBeforeCaching = ConcurrentHashMap.newKeySet();

	/**
	 * 将一条消息放入与指定uid的消息集合中，同时放入ghost列表并存入本地数据库。
	 * 
	 * @param context
	 * @param friendUid
	 * @param me
	 */
	public void putMessage(Context context, String friendUid, Message me)
	{
		if (me.isOutgoing() && me.getFingerPrintOfProtocal() != null && receiptsBeforeCaching.remove(me.getFingerPrintOfProtocal()))
			me.setSendStatus(Message.SendStatus.beReceived);
		// Going through getMessages rather than the map directly means a first message to a uid is
		// appended after that uid's stored history has been loaded, not into an empty list.
		ArrayListObservable<Message> messages = getMessages(context, friendUid);

		if (messages != null)
		{
			Message previousMessage = null;
			// The new message is compared only with the current last element, so the time header
			// depends on the order in which putMessage is called.
			int messagesSize = messages.getDataList().size();
			if (messagesSize > 0)
				previousMessage = messages.get(messagesSize - 1);
			setMessageShowTopTime(me, previousMessage);

			messages.add(me);
		}

		// 放入ghost列表，用于跟踪尚未收到对方应答的消息
		if (me.getFingerPrintOfProtocal() != null && me.isOutgoing() && me.getSendStatus() != Message.SendStatus.beReceived)
		{
			// Every outgoing message with a fingerprint enters this map, and only friendReceivedMessage or
			// sendToFriendFaild removes it. A second message with the same fingerprint replaces
			// the first entry.
			allFriendsMessagesGhostForNoReceived.put(me.getFingerPrintOfProtocal(), me);
			Log.w(TAG,
					"【QoS------------A0】fingerPrint=" + me.getFingerPrintOfProtocal() + "已发出，正在放入ghost列表中哦."
							+ allFriendsMessagesGhostForNoReceived.size());
		}

		// 最后，将消息存储到本地数据库
		saveHistory(context, friendUid, me);
	}

	/**
	 * 取得与指定uid的消息集合，首次取时会先从本地数据库加载历史记录到内存缓存中。
	 * 
	 * @param context
	 * @param uid
	 *            要取得消息集合的好友或群的uid
	 * @return
	 */
	public ArrayListObservable<Message> getMessages(Context context, String uid)
	{
		// 第一次来取本地A用户与好友uid的消息集合时，先加载本地历史记录并存入到内存缓存中
		ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(uid);
		// A uid whose list was cleared keeps its empty list in the map, so later calls return it
		// without reading the database again.
		if (someoneMessages == null)
		{
			someoneMessages = new ArrayListObservable<Message>();
			loadHistory(context, someoneMessages, uid);
			// Logged out (e.g. a chat screen closing after a kick-out) nothing could be loaded, so
			// the empty list is not kept: the next login would otherwise show no history.
			if (MyApplication.getInstance2().getIMClientManager().getLocalUserInfo() == null)
				return someoneMessages;
			allFriendsMessages.putIfAbsent(uid, someoneMessages);
		}
		return allFriendsMessages.get(uid);
	}

	public Message findMessageByFingerPrint(String friendUid, String fingerPrint)
	{
		// Returns null both when the fingerprint is null and when nothing matches.
		FindResult fr = findMessageByFingerPrintX(friendUid, fingerPrint);
		return fr != null ? fr.getMessage() : null;
	}

	public int findIndexByFingerPrint(String friendUid, String fingerPrint)
	{
		// Returns -1 for no match, and removeMessage(String, int) treats that as an invalid index.
		FindResult fr = findMessageByFingerPrintX(friendUid, fingerPrint);
		return fr != null ? fr.getIndex() : -1;
	}

	/**
	 * Searches only the cached list and never loads from the database, so a uid that getMessages
	 * has not yet loaded gives null. When several messages share a fingerprint, the earliest one
	 * in the list wins.
	 */
	public FindResult findMessageByFingerPrintX(String friendUid, String fingerPrint)
	{
		if (fingerPrint != null)
		{
			ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(friendUid);
			if (someoneMessages != null && someoneMessages.getDataList().size() > 0)
			{
				// 不直接foreach循环，是因为得拿到消息的下标
				for (int i = 0; i < someoneMessages.getDataList().size(); i++)
				{
					Message m = someoneMessages.getDataList().get(i);
					if (fingerPrint.equals(m.getFingerPrintOfProtocal()))
						return new FindResult(m, i);
				}
			}
		}
		return null;
	}

	/**
	 * Never returns null: a null fingerprint or an unknown uid gives an empty list. All messages
	 * whose quote fingerprint matches are returned, in list order.
	 */
	public ArrayList<Message> findMessagesByQuoteFingerPrint(String friendUid, String beQuotedFingerPrint)
	{
		ArrayList<Message> result = new ArrayList<Message>();
		if (beQuotedFingerPrint != null)
		{
			ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(friendUid);
			if (someoneMessages != null && someoneMessages.getDataList().size() > 0)
			{
				// 直接foreach循环
				for (Message m : someoneMessages.getDataList())
				{
					if (beQuotedFingerPrint.equals(m.getQuote_fp()))
						result.add(m);
				}
			}
		}
		return result;
	}

	public RemoveResult removeMessage(Context context, String friendUid, String fingerPrint, boolean deleteLocalData)
	{
		// The fingerprint is resolved to an index against the in-memory list, so a message that
		// exists only in the database can't be removed here, and its row is left alone as well.
		int index = findIndexByFingerPrint(friendUid, fingerPrint);

		RemoveResult removeResult = removeMessage(friendUid, index);
		// The database row is deleted only after the in-memory removal succeeded, so a failed
		// lookup never touches local storage.
		if (removeResult.isDeletedSucess())
		{
			// 同时也要尝试删除本地数据库中的此条记录哦
			if (deleteLocalData)
				deleteHistoryWithFp(context, fingerPrint);
		}
		else
			Log.w(TAG, "removeMessage时，removeResult.isDeletedSucess()?" + removeResult.isDeletedSucess() + ".");

		return removeResult;
	}

	/**
	 * 将数组中指定index的消息(仅仅是删除内存中的，本地存储的不在考虑删除)删除。
	 * 注意，删除成功后，哪怕此刻该数组变成了0，本数据类并不负责自动删除此array引用，需要调用者自行处理。
	 * 
	 * @param friendUid
	 *            消息集合所属的好友或群的uid
	 * @param index
	 *            指定要删除的消息在整个消息集合中的下标位置，>=0有效
	 * @return {@link MessagesProvider.RemoveResult}
	 *         对象，通过它，你可以判断出删除是否成功及其它，如果对你不重要，请仅关心其中的deletedSucess即可
	 */
	public synchronized RemoveResult removeMessage(String friendUid, int index)
	{
		// Starts out as a failure; only a non-null removed element turns the flags on.
		RemoveResult result = new RemoveResult();
		try
		{
			if (index >= 0)
			{
				ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(friendUid);
				int dataListCount = someoneMessages != null ? someoneMessages.getDataList().size() : 0;
				if (someoneMessages != null && dataListCount > 0)
				{
					if (index <= dataListCount - 1)
					{
						// Only one neighbour is recorded. For a list of 5, index 4 is last and
						// records index 3 as the previous message. Index 2 is not last and records
						// index 3 as the message behind.
						boolean isLast = (index == (dataListCount - 1));
						// 删除前先记下被删除消息的前一条（被删的是最后一条时）或后一条消息的引用
						Message previousRemovedMessage = null;
						Message behingRemoveMessage = null;
						if (isLast)
						{
							int previousRemovedIndex = index - 1;
							if (previousRemovedIndex >= 0)
								previousRemovedMessage = someoneMessages.get(previousRemovedIndex);
						}
						else
						{
							int behingRemovedIndex = index + 1;
							if (behingRemovedIndex <= dataListCount - 1)
								behingRemoveMessage = someoneMessages.get(behingRemovedIndex);
						}
						// The removed element becomes the deleted message; a null return leaves
						// the result marked as failed.
						Message beRemoved = someoneMessages.remove(index, true);
						if (beRemoved != null)
						{
							result.setDeletedSucess(true).setDeletedMessage(beRemoved).setLast(isLast)
									.setPreviousDeletedMessage(previousRemovedMessage)
									.setBehindDeletedMessage(behingRemoveMessage);
						}
					}
				}
			}
			else
				Log.w(TAG, "removeMessage时，无效的index=" + index + "，无法完成删除操作！");
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed, and the caller gets the result as it stood at
			// that moment.
			Log.w(TAG, e);
		}
		return result;
	}

	/**
	 * 清空与指定uid的内存消息集合，并可选地删除本地数据库中与该uid的聊天记录.
	 * 
	 * @param context
	 * @param uid
	 * @param deleteLocalDatas
	 *            是否同时删除本地数据库中的记录
	 * @param notifyObserver
	 *            清空时是否通知观察者，ture表示是。
	 */
	public void removeMessages(Context context, String uid, boolean deleteLocalDatas, boolean notifyObserver)
	{
		// The list is cleared in place rather than removed from the map, so views observing this
		// list keep the same object.
		ArrayListObservable<Message> someoneMessages = allFriendsMessages.get(uid);
		if (someoneMessages != null)
		{
			someoneMessages.clear(notifyObserver);
		}

		// 同时删除本地数据库中与该uid的聊天记录
		if (deleteLocalDatas)
			deleteHistory(context, uid);
	}

	/**
	 * 通知所有消息集合的观察者刷新数据.
	 */
	public void notifyAllObserver()
	{
		// Iteration over the concurrent map's key set does not fail if uids are added or removed
		// at the same time.
		for (String uid : ((AbstractMap<String, ArrayListObservable<Message>>) allFriendsMessages).keySet())
		{
			ArrayListObservable<Message> messagesObservable = allFriendsMessages.get(uid);
			if (messagesObservable != null)
			{
				// Every list gets the same generic update with the unknow type and no payload.
				ArrayListObservable.UpdateDataToObserver updateData = new ArrayListObservable.UpdateDataToObserver(
						ArrayListObservable.UpdateTypeToObserver.unknow, null);
				messagesObservable.notifyObservers(updateData);
			}

		}
	}

	/**
	 * 判断本消息是否显示时间和日期(如果满足条件，则会自动设置theMessage.setShowTopTime(true)).
	 */
	public static void setMessageShowTopTime(Message theMessage, Message previousMessage)
	{
		// A null message is ignored.
		if (theMessage != null)
		{
			// 如果已经是第一条消息，则仍然需要显示时间和日期
			if (previousMessage == null)
			{
				theMessage.setShowTopTime(true);
			}
			else
			{
				// 要显示的时间间隔
				long timeInterval = Config.CHATTING_MESSAGE_SHOW_TIME_INTERVAL;
				// The flag is only ever set to true, never cleared. The gap must be strictly
				// greater than the interval. With an interval of 5 units, a message 6 units after
				// the previous one gets the header, while one exactly 5 units after does not.
				if (theMessage.getDate() - previousMessage.getDate() > timeInterval)
				{
					theMessage.setShowTopTime(true);
				}
			}
		}
	}

	/** 本数据提供者的消息所存放的本地数据库表（单聊表；群聊提供者返回群聊表）. */
	protected ChatHistoryTable getHistoryTable(Context context)
	{
		return ChatSingleHistoryTable.getInstance(context);
	}

	/**
	 * Skipped silently when no local user is logged in. Each call opens and closes the table
	 * itself. A failed insert is only logged, so the cached list can hold a message that the
	 * database lacks.
	 */
	protected void saveHistory(Context context, String friendUid, Message me)
	{
		// 本地A用户的登录信息
		UserEntity localRee = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (localRee == null)
		{
			return;
		}

		ChatHistoryTable chatMessageTable = null;
		try
		{
			chatMessageTable = getHistoryTable(context);
			chatMessageTable.open();

			chatMessageTable.insertHistory(localRee.getUser_uid(), friendUid, me);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if (chatMessageTable != null)
					chatMessageTable.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	/**
	 * Called only from getMessages, before the list is put into the map. A missing local user
	 * leaves the list empty.
	 */
	protected void loadHistory(Context context, ArrayListObservable<Message> messageArray, String friendUid)
	{
		if (messageArray != null)
		{
			// 本地A用户的登录信息
			UserEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
			if (localRee == null)
			{
				return;
			}

			ChatHistoryTable chatMessageTable = null;
			try
			{
				chatMessageTable = getHistoryTable(context);
				chatMessageTable.open();

				// 首先删除（用户与此uid的聊天记录）超出存储期限的记录
				long oldBeDelete = chatMessageTable.deleteOldHistory(localRee.getUser_uid(), friendUid);
				Log.i(TAG, "删除与uid:" + friendUid + "的超出存储期限的老聊天消息完成，影响的行数为：" + oldBeDelete);

				ArrayList<Message> cachedChatMessageData = chatMessageTable.findHistory(localRee.getUser_uid(), friendUid);

				if (cachedChatMessageData != null && cachedChatMessageData.size() > 0)
				{
					// 查询结果中较早的消息排在后面，所以从最后一条开始依次判断是否显示时间
					for (int i = cachedChatMessageData.size() - 1; i >= 0; i--)
					{
						Message theMessage = cachedChatMessageData.get(i);

						Message previousMessage = null;
						if (i != (cachedChatMessageData.size() - 1))
							previousMessage = cachedChatMessageData.get(i + 1);
						setMessageShowTopTime(theMessage, previousMessage);
					}

					// 逐条插入到0下标处，使内存中的消息集合按时间先后顺序排列
					for (Message cme : cachedChatMessageData)
						messageArray.add(0, cme, false);

					Log.i(TAG, "与uid:" + friendUid + "本地历史记录读取完成，读取的行数为：" + cachedChatMessageData.size());

				}
				else
				{
					Log.i(TAG, "与uid:" + friendUid + "本地历史记录读取完成，但没有数据记录.");
				}

			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				try
				{
					if (chatMessageTable != null)
						chatMessageTable.close();
				}
				catch (Exception e2)
				{
				}
			}
		}
	}

	/**
	 * Needs both a logged-in user and a uid; otherwise it does nothing.
	 */
	protected void deleteHistory(Context context, String friendUid)
	{
		// 本地A用户的登录信息
		UserEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (localRee == null || friendUid == null)
		{
			return;
		}

		ChatHistoryTable chatHistoryTable = null;
		try
		{
			chatHistoryTable = getHistoryTable(context);
			chatHistoryTable.open();
			chatHistoryTable.deleteHistory(localRee.getUser_uid(), friendUid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if (chatHistoryTable != null)
					chatHistoryTable.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	/**
	 * The row is matched by the local user's uid and the fingerprint only, not by friend uid.
	 */
	protected void deleteHistoryWithFp(Context context, String fpForMessage)
	{
		// 本地A用户的登录信息
		UserEntity localRee = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		if (localRee == null || fpForMessage == null)
		{
			return;
		}

		ChatHistoryTable chatHistoryTable = null;
		try
		{
			chatHistoryTable = getHistoryTable(context);
			chatHistoryTable.open();
			chatHistoryTable.deleteHistoryWithFp(localRee.getUser_uid(), fpForMessage);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if (chatHistoryTable != null)
					chatHistoryTable.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	/** A receipt that matched no cached message: kept for the message putMessage may still get. */
	public static void receiptBeforeCaching(String fingerPrint)
	{
		receiptsBeforeCaching.add(fingerPrint);
	}

	/**
	 * 朋友收到消息，应答的时候产生的回调.
	 * 
	 * @param fingerPrint
	 *            收到的应答包中带来的fp，用于从ghost列表中删除对应的消息
	 */
	public void friendReceivedMessage(String fingerPrint)
	{
		// 参数检查
		if (fingerPrint != null)
		{
			// Only the tracking entry is removed; the message object and its place in the chat
			// list are untouched.
			Message ghostMsg = allFriendsMessagesGhostForNoReceived.remove(fingerPrint);
			if (ghostMsg != null)
			{
				Log.w(TAG, "【QoS------------R1】fingerPrint=" + fingerPrint + "已收到应答，已从ghost中删除！" + allFriendsMessagesGhostForNoReceived.size());
			}
		}
	}

	/**
	 * 指定的消息在超时的时候产生的回调.
	 * 
	 * @param fingerPrint
	 *            指定的消息的fp
	 */
	public void sendToFriendFaild(String fingerPrint)
	{
		// 参数检查
		if (fingerPrint != null)
		{
			// Removed unconditionally; a fingerprint that is not tracked just logs the current map
			// size.
			allFriendsMessagesGhostForNoReceived.remove(fingerPrint);
			Log.w(TAG, "【QoS------------R2】fingerPrint=" + fingerPrint + "未收到应答且超时了，已从ghost中删除！" + allFriendsMessagesGhostForNoReceived.size());
		}
	}

	/**
	 * 获得本地用户A发出但还未被消息接受方确认收到的消息容器（key是fingerPrint）。
	 * 
	 * @return
	 */
	public ConcurrentHashMap<String, Message> getAllFriendsMessagesGhostForNoReceived()
	{
		// Returns the live map, not a copy, so callers change this provider's tracking state
		// directly.
		return allFriendsMessagesGhostForNoReceived;
	}

	/**
	 * 设置本地消息“未读”状态为true或false.
	 * 
	 * @param context
	 * @param m
	 *            本地消息
	 * @param voiceMsgUnread
	 *            本条消息的“未读”标识
	 */
	public void updateUnread(Context context, Message m, boolean voiceMsgUnread)
	{
		if (m == null)
		{
			Log.w(TAG, "无效的参数：m == nil！");
			return;
		}

		// The in-memory flag is set before the database update, so if the update fails the two
		// disagree until the next load. A null fingerprint is still passed on to the table.
		m.setUnread(voiceMsgUnread);
		String fp = m.getFingerPrintOfProtocal();

		ChatHistoryTable chatHistoryTable = null;
		try
		{
			chatHistoryTable = getHistoryTable(context);
			chatHistoryTable.open();
			chatHistoryTable.updateUnread(fp, voiceMsgUnread);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			try
			{
				if (chatHistoryTable != null)
					chatHistoryTable.close();
			}
			catch (Exception e2)
			{
			}
		}
	}

	/**
	 * 根据chatType的实际内容选取对应的消息数据集合.
	 * 
	 * @param chatType
	 * @return MessagesProvider对象
	 */
	public static MessagesProvider getMessageProiderInstance(int chatType)
	{
		// Only chatType 2 selects the group provider; every other value, including unknown ones,
		// falls through to the single-chat provider.
		MessagesProvider mp = null;
		// 群聊
		if (chatType == 2)
		{
			mp = MyApplication.getInstance2().getIMClientManager().getGroupsMessagesProvider();
		}
		// 其它暂按普通单聊处理
		else
		{
			mp = MyApplication.getInstance2().getIMClientManager().getMessagesProvider();
		}
		return mp;
	}

	/**
	 * Pairs a found message with its position in the cached list at search time; the index goes
	 * stale after any insert or removal.
	 */
	public static class FindResult
	{
		private Message message = null;
		/**
		 * -1 matches the "not found" value that findIndexByFingerPrint returns.
		 */
		private int index = -1;

		public FindResult(Message message, int index)
		{
			super();
			this.message = message;
			this.index = index;
		}

		public Message getMessage()
		{
			return message;
		}

		public void setMessage(Message message)
		{
			this.message = message;
		}

		public int getIndex()
		{
			return index;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}
	}

	/**
	 * Returned by removeMessage. previousDeletedMessage is filled only when the removed message
	 * was last, and behindDeletedMessage only when it was not. Both stay null when no such
	 * neighbour exists.
	 */
	public static class RemoveResult
	{
		private boolean deletedSucess = false;
		/**
		 * True when the removed message was the final element, which tells which neighbour field
		 * is meaningful.
		 */
		private boolean last = false;
		private Message deletedMessage = null;
		private Message previousDeletedMessage = null;
		private Message behindDeletedMessage = null;

		public boolean isDeletedSucess()
		{
			return deletedSucess;
		}

		public RemoveResult setDeletedSucess(boolean deletedSucess)
		{
			this.deletedSucess = deletedSucess;
			return this;
		}

		public Message getDeletedMessage()
		{
			return deletedMessage;
		}

		public RemoveResult setDeletedMessage(Message deletedMessage)
		{
			this.deletedMessage = deletedMessage;
			return this;
		}

		public Message getPreviousDeletedMessage()
		{
			return previousDeletedMessage;
		}

		public RemoveResult setPreviousDeletedMessage(Message previousDeletedMessage)
		{
			this.previousDeletedMessage = previousDeletedMessage;
			return this;
		}

		public Message getBehindDeletedMessage()
		{
			return behindDeletedMessage;
		}

		/**
		 * Returns void, unlike the other setters, so it can only be the final call in a setter
		 * chain.
		 */
		public void setBehindDeletedMessage(Message behindDeletedMessage)
		{
			this.behindDeletedMessage = behindDeletedMessage;
		}

		public boolean isLast()
		{
			return last;
		}

		public RemoveResult setLast(boolean last)
		{
			this.last = last;
			return this;
		}
	}
}
