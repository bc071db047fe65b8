/*
 * The "Messages" tab's data: one alarm (AlarmDto) per recent conversation or notice - friend chat
 * (type 4), stranger chat (8), group chat (9), the merged "new friend requests" notice and the
 * "friend request declined" notices - kept in an observable list in memory and in the
 * alarms_history table of the logged-in user. The list is loaded from the table once per login and
 * kept in display order: pinned alarms first, then the others newest first. Every change is
 * written through to the table and the list's observers are told; all changes to the list run on
 * the UI thread (calls from other threads are posted there).
 */
package com.selsatec.chat.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.alarm.model.AlarmDto;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.sqlite.AlarmsHistoryTable;
import com.selsatec.epc.common.util.CommonUtils;
import com.selvanor.chat.http.logic.dto.GroupEntity;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.util.ArrayList;

public class AlarmsProvider
{
	private final static String TAG = AlarmsProvider.class.getSimpleName();

	/** Alarm type of the one merged "new friend requests" notice (dataId FRIEND_REQ_MERGE_DATA_ID). */
	public final static int ALARM_TYPE_FRIEND_REQ_MERGE = 1;
	/** Alarm type of a "friend request declined" notice (dataId = the uid who declined). */
	public final static int ALARM_TYPE_FRIEND_REJECT = 2;
	private final static String FRIEND_REQ_MERGE_DATA_ID = "0";

	private final static int TYPE_FRIEND_CHAT = 4;
	private final static int TYPE_GUEST_CHAT = 8;
	private final static int TYPE_GROUP_CHAT = 9;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayListObservable<AlarmDto> alarmsData = new ArrayListObservable<>();
	private boolean loadStarted = false;

	public AlarmsProvider(Context context)
	{
		this.context = context;
	}

	// ------------------------------------------------------------------ loading and lookup

	/**
	 * Loads the stored alarms of the logged-in user (in the background) the first time it is
	 * called; later calls (e.g. after a reconnect) do nothing. Alarms already added in memory
	 * meanwhile win over their stored copies.
	 */
	public void loadDatasOnceAsync(Context ctx)
	{
		if (loadStarted)
			return;
		loadStarted = true;
		// 与登录后的其它加载任务（好友、群、离线消息）同在AsyncTask的串行队列中，且排在最前
		new AsyncTask<Object, Integer, ArrayList<AlarmDto>>()
		{
			@Override
			protected ArrayList<AlarmDto> doInBackground(Object... params)
			{
				ArrayList<AlarmDto> loaded = new ArrayList<>();
				AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
				try
				{
					table.open();
					loaded.addAll(table.findHistory(AlarmsHistoryTable.FindHistotyType.OnlyAlwaysTopRecords));
					loaded.addAll(table.findHistory(AlarmsHistoryTable.FindHistotyType.OnlyNotAlwaysTopRecords));
				}
				catch (Exception e)
				{
					Log.w(TAG, "提醒数据读取失败：" + e.getMessage(), e);
				}
				finally
				{
					table.close();
				}
				return loaded;
			}

			@Override
			protected void onPostExecute(ArrayList<AlarmDto> loaded)
			{
				for (AlarmDto a : loaded)
				{
					if (getAlarmIndex(a.getAlarmType(), a.getDataId()) < 0)
						alarmsData.add(insertIndexFor(a), a, false);
				}
				Log.d(TAG, "提醒数据读取完成，共" + loaded.size() + "条。");
				notifyChanged();
			}
		}.execute();
	}

	/** The observable alarm list (display order). */
	public ArrayListObservable<AlarmDto> getAlarmsData()
	{
		return alarmsData;
	}

	/** The alarm of this type and id, or null. */
	public AlarmDto getAlarmDto(int alarmType, String dataId)
	{
		int index = getAlarmIndex(alarmType, dataId);
		return index >= 0 ? alarmsData.get(index) : null;
	}

	/** Index of the alarm of this type and id in the list, or -1. */
	public int getAlarmIndex(int alarmType, String dataId)
	{
		ArrayList<AlarmDto> list = alarmsData.getDataList();
		for (int i = 0; i < list.size(); i++)
		{
			AlarmDto a = list.get(i);
			if (a.getAlarmType() == alarmType && a.getDataId() != null && a.getDataId().equals(dataId))
				return i;
		}
		return -1;
	}

	/** The extra text of an alarm (a stranger's avatar file name), or null. */
	public String getExtra1String(int alarmType, String dataId)
	{
		AlarmDto a = getAlarmDto(alarmType, dataId);
		return a != null ? a.getExtraString1() : null;
	}

	public boolean isAlwaysTop(int alarmType, String dataId)
	{
		AlarmDto a = getAlarmDto(alarmType, dataId);
		return a != null && a.isAlwaysTop();
	}

	/** Whether the one-to-one chat with uid (as friend or as stranger) is pinned. */
	public boolean isAlwaysTop4Single(String uid)
	{
		return isAlwaysTop(TYPE_FRIEND_CHAT, uid) || isAlwaysTop(TYPE_GUEST_CHAT, uid);
	}

	// ------------------------------------------------------------------ conversations

	/**
	 * A one-to-one message (friend: type 4, stranger: type 8) arrived or was sent: the alarm is
	 * created or updated with the preview and time (only if not older than the alarm's), its unread
	 * count raised and moved into place.
	 *
	 * @param time the message's time in ms; 0 or less = now
	 * @param flagNumToAdd unread messages to add
	 * @param voiceMsgUnread true when the message is an unheard voice message
	 */
	public void addSingleChatMessageAlarm(Context ctx, String uid, String nickName, String contentPreview, long time
			, int flagNumToAdd, int alarmType, boolean voiceMsgUnread)
	{
		runOnMain(() -> putConversationAlarm(alarmType, uid, nickName, contentPreview, time, flagNumToAdd, false, voiceMsgUnread));
	}

	/**
	 * A group (or world channel) message arrived or was sent: like addSingleChatMessageAlarm for the
	 * group's alarm (type 9); the preview is made from the raw content and led by the sender's
	 * nickname.
	 *
	 * @param atMe true when the message mentions the user
	 */
	public void addAGroupChatMsgAlarm(int msgType, String gid, String gname, String senderNickName, String content, long time
			, int flagNumToAdd, boolean atMe, boolean voiceMsgUnread)
	{
		String preview = MessageExt.parseMessageContentPreview(context, content, msgType);
		// 系统通知（90）和撤回（91）不带发送者昵称
		if (!CommonUtils.isStringEmpty(senderNickName, true) && msgType != 90 && msgType != 91)
			preview = senderNickName + ": " + preview;
		final String text = preview;
		runOnMain(() -> putConversationAlarm(TYPE_GROUP_CHAT, gid, gname, text, time, flagNumToAdd, atMe, voiceMsgUnread));
	}

	/** The user sent a one-to-one message (alarm type 4 or 8): updates that chat's alarm. */
	public static void addSingleChatMsgAlarmForLocal(Context ctx, int msgType, String uid, String nickName, String content, int alarmType)
	{
		AlarmsProvider ap = provider(ctx);
		if (ap != null)
			ap.addSingleChatMessageAlarm(ctx, uid, nickName, MessageExt.parseMessageContentPreview(ctx, content, msgType)
					, 0, 0, alarmType, false);
	}

	/** The user sent a group message: updates that group's alarm. */
	public static void addAGroupChatMsgAlarmForLocal(Context ctx, int msgType, String gid, String gname, String content)
	{
		AlarmsProvider ap = provider(ctx);
		if (ap != null)
			ap.addAGroupChatMsgAlarm(msgType, gid, gname, null, content, 0, 0, false, false);
	}

	/** Sets an alarm's title (e.g. a friend's new remark name). */
	public void updateAlarmTitle(int alarmType, String dataId, String title, boolean notify)
	{
		updateAlarmTitleAndExtra1(alarmType, dataId, title, null, notify);
	}

	/**
	 * Sets an alarm's title and, when extra1 is not null, its extra text (a stranger's avatar file
	 * name; kept in memory only).
	 */
	public void updateAlarmTitleAndExtra1(int alarmType, String dataId, String title, String extra1, boolean notify)
	{
		runOnMain(() -> {
			AlarmDto a = getAlarmDto(alarmType, dataId);
			if (a == null)
				return;
			a.setTitle(title);
			if (extra1 != null)
				a.setExtraString1(extra1);
			dbUpdate(a);
			if (notify)
				notifyChanged();
		});
	}

	/**
	 * Sets an alarm's preview and time as given (e.g. after its last message was deleted or its
	 * history cleared; a time of 0 or less shows no time) and moves it into place.
	 */
	public void updateAlarmContentAndTime(int alarmType, String dataId, String content, long time, boolean notify)
	{
		runOnMain(() -> {
			int index = getAlarmIndex(alarmType, dataId);
			if (index < 0)
				return;
			AlarmDto a = alarmsData.get(index);
			a.setAlarmContent(content);
			a.setDate(time);
			dbUpdate(a);
			reposition(index);
			if (notify)
				notifyChanged();
		});
	}

	/** Sets an alarm's unread count (0 when its chat is opened); "@me" is cleared too. */
	public void resetFlagNum(int alarmType, String dataId, int flagNum, boolean notify)
	{
		runOnMain(() -> {
			AlarmDto a = getAlarmDto(alarmType, dataId);
			if (a == null)
				return;
			a.setFlagNum(String.valueOf(flagNum));
			a.setAtMe(false);
			dbUpdate(a);
			if (notify)
				notifyChanged();
		});
	}

	/** Sets whether a chat's last voice message is still unheard. */
	public void setVoiceMsgUnread(Context ctx, boolean voiceMsgUnread, int alarmType, String dataId)
	{
		runOnMain(() -> {
			AlarmDto a = getAlarmDto(alarmType, dataId);
			if (a == null || a.isVoiceMsgUnread() == voiceMsgUnread)
				return;
			a.setVoiceMsgUnread(voiceMsgUnread);
			AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
			try
			{
				table.open();
				table.updateVoiceMsgUnread(a);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				table.close();
			}
			notifyChanged();
		});
	}

	/**
	 * Removes the alarm at index (from getAlarmIndex; -1 is ignored).
	 *
	 * @param deleteFromDb true to delete its stored row too
	 * @param clearChatMessages true to delete the conversation's messages as well (memory and
	 *                          device storage)
	 * @param notify true to tell the observers
	 */
	public void removeAlarm(Context ctx, int index, boolean deleteFromDb, boolean clearChatMessages, boolean notify)
	{
		runOnMain(() -> {
			if (index < 0 || index >= alarmsData.getDataList().size())
				return;
			AlarmDto a = alarmsData.remove(index, false);
			if (a == null)
				return;
			if (deleteFromDb)
			{
				AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
				try
				{
					table.open();
					table.deleteHistory(a.getAlarmType(), a.getDataId());
				}
				catch (Exception e)
				{
					Log.w(TAG, e);
				}
				finally
				{
					table.close();
				}
			}
			if (clearChatMessages && (a.getAlarmType() == TYPE_FRIEND_CHAT || a.getAlarmType() == TYPE_GUEST_CHAT || a.getAlarmType() == TYPE_GROUP_CHAT))
				clearHistoryMessages(ctx, a.getAlarmType(), a.getDataId(), true, true);
			if (notify)
				notifyChanged();
		});
	}

	/** Removes a group's alarm (the user left the group or it was dismissed). */
	public void removeGroupChatMessageAlarm(String gid)
	{
		runOnMain(() -> removeAlarm(context, getAlarmIndex(TYPE_GROUP_CHAT, gid), true, false, true));
	}

	/**
	 * Pins (top) or unpins a conversation in the list; a conversation without an alarm gets an
	 * empty one so that it can be pinned.
	 */
	public static void doSetAlwaysTopNow(Context ctx, boolean top, int alarmType, String dataId, String title)
	{
		AlarmsProvider ap = provider(ctx);
		if (ap == null || dataId == null)
			return;
		ap.runOnMain(() -> {
			int index = ap.getAlarmIndex(alarmType, dataId);
			AlarmDto a;
			if (index < 0)
			{
				if (!top)
					return;
				a = newAlarm(alarmType, dataId, title, "", 0);
				ap.alarmsData.add(0, a, false);
				ap.dbInsert(a);
				index = 0;
			}
			else
				a = ap.alarmsData.get(index);

			a.setAlwaysTop(top);
			AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(ap.context);
			try
			{
				table.open();
				table.updateAlwaysTop(a);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				table.close();
			}
			ap.reposition(index);
			ap.notifyChanged();
		});
	}

	/**
	 * Deletes the chat messages of a conversation (alarm type 4 or 8: one-to-one, 9: group).
	 *
	 * @param deleteLocalDatas true to delete them from the device's storage too
	 * @param notifyObserver true to tell the chat list's observers
	 */
	public static void clearHistoryMessages(Context ctx, int alarmType, String dataId, boolean deleteLocalDatas, boolean notifyObserver)
	{
		IMClientManager imc = MyApplication.getInstance(ctx).getIMClientManager();
		MessagesProvider mp = (alarmType == TYPE_GROUP_CHAT) ? imc.getGroupsMessagesProvider() : imc.getMessagesProvider();
		if (mp == null || dataId == null)
			return;
		Runnable r = () -> mp.removeMessages(ctx, dataId, deleteLocalDatas, notifyObserver);
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	// ------------------------------------------------------------------ friend requests

	/**
	 * A friend request arrived (online: add 1) or the offline ones were fetched (set the total):
	 * updates the one merged "new friend requests" alarm with the latest requester.
	 *
	 * @param reqTime time of the latest request (ms; 0 or less = now)
	 * @param unreadCount requests to add, or the new total
	 * @param notify true to tell the observers
	 * @param addToUnread true to add unreadCount to the alarm's count, false to set it
	 */
	public void addAddFriendReqMergeAlarm(String uid, String nickName, long reqTime, int unreadCount, boolean notify, boolean addToUnread)
	{
		runOnMain(() -> {
			long time = reqTime > 0 ? reqTime : System.currentTimeMillis();
			String content = nickName + " wants to add you as a friend";
			int index = getAlarmIndex(ALARM_TYPE_FRIEND_REQ_MERGE, FRIEND_REQ_MERGE_DATA_ID);
			AlarmDto a;
			if (index < 0)
			{
				a = newAlarm(ALARM_TYPE_FRIEND_REQ_MERGE, FRIEND_REQ_MERGE_DATA_ID, "New friend requests", content, time);
				a.setFlagNum(String.valueOf(Math.max(0, unreadCount)));
				index = 0;
				alarmsData.add(index, a, false);
				dbInsert(a);
			}
			else
			{
				a = alarmsData.get(index);
				a.setAlarmContent(content);
				a.setDate(time);
				a.setFlagNum(String.valueOf(Math.max(0, (addToUnread ? CommonUtils.getIntValue(a.getFlagNum(), 0) : 0) + unreadCount)));
				dbUpdate(a);
			}
			reposition(index);
			if (notify)
				notifyChanged();
		});
	}

	/** A user declined the user's friend request: adds (or refreshes) a notice for it. */
	public void addAddFriendBeRejectAlarm(String uid, String nickName)
	{
		runOnMain(() -> {
			String content = nickName + " declined your friend request";
			int index = getAlarmIndex(ALARM_TYPE_FRIEND_REJECT, uid);
			AlarmDto a;
			if (index < 0)
			{
				a = newAlarm(ALARM_TYPE_FRIEND_REJECT, uid, nickName, content, System.currentTimeMillis());
				a.setFlagNum("1");
				index = 0;
				alarmsData.add(index, a, false);
				dbInsert(a);
			}
			else
			{
				a = alarmsData.get(index);
				a.setTitle(nickName);
				a.setAlarmContent(content);
				a.setDate(System.currentTimeMillis());
				a.setFlagNum(String.valueOf(CommonUtils.getIntValue(a.getFlagNum(), 0) + 1));
				dbUpdate(a);
			}
			reposition(index);
			notifyChanged();
		});
	}

	// ------------------------------------------------------------------ internals

	/** Creates or updates a conversation alarm and moves it into place (UI thread). */
	private void putConversationAlarm(int alarmType, String dataId, String title, String content, long msgTime
			, int flagNumToAdd, boolean atMe, boolean voiceMsgUnread)
	{
		if (dataId == null)
			return;
		long time = msgTime > 0 ? msgTime : System.currentTimeMillis();
		int index = getAlarmIndex(alarmType, dataId);
		AlarmDto a;
		if (index < 0)
		{
			a = newAlarm(alarmType, dataId, title != null ? title : defaultTitle(alarmType, dataId), content, time);
			a.setFlagNum(String.valueOf(Math.max(0, flagNumToAdd)));
			a.setAtMe(atMe);
			a.setVoiceMsgUnread(voiceMsgUnread);
			index = 0;
			alarmsData.add(index, a, false);
			dbInsert(a);
		}
		else
		{
			a = alarmsData.get(index);
			if (title != null)
				a.setTitle(title);
			// 较早的消息（如离线消息）不覆盖更新的预览
			if (time >= a.getDate())
			{
				a.setAlarmContent(content);
				a.setDate(time);
			}
			a.setFlagNum(String.valueOf(CommonUtils.getIntValue(a.getFlagNum(), 0) + flagNumToAdd));
			a.setAtMe(a.isAtMe() || atMe);
			a.setVoiceMsgUnread(a.isVoiceMsgUnread() || voiceMsgUnread);
			dbUpdate(a);
		}
		reposition(index);
		notifyChanged();
	}

	/** A title for a new alarm that came without one: the friend's or group's name, else the id. */
	private String defaultTitle(int alarmType, String dataId)
	{
		IMClientManager imc = MyApplication.getInstance2().getIMClientManager();
		if (alarmType == TYPE_GROUP_CHAT)
		{
			GroupEntity g = imc.getGroupsProvider() != null ? imc.getGroupsProvider().getGroupInfoByGid(dataId) : null;
			if (g != null)
				return g.getG_name();
			if (GroupsProvider.getDefaultWordChatEntity().getG_id().equals(dataId))
				return GroupsProvider.DEFAULT_GROUP_NAME_FOR_BBS;
		}
		else if (imc.getFriendsListProvider() != null)
		{
			UserEntity u = imc.getFriendsListProvider().getFriendInfoByUid2(dataId);
			if (u != null)
				return u.getNickNameWithRemark();
		}
		return dataId;
	}

	private static AlarmDto newAlarm(int alarmType, String dataId, String title, String content, long time)
	{
		AlarmDto a = new AlarmDto();
		a.setAlarmType(alarmType);
		a.setDataId(dataId);
		a.setTitle(title);
		a.setAlarmContent(content);
		a.setDate(time);
		a.setFlagNum("0");
		return a;
	}

	/** Moves the alarm at index to its place: pinned ones first, then newest first. */
	private void reposition(int index)
	{
		AlarmDto a = alarmsData.remove(index, false);
		if (a != null)
			alarmsData.add(insertIndexFor(a), a, false);
	}

	/** Where an alarm belongs in the list (a pinned one goes first). */
	private int insertIndexFor(AlarmDto a)
	{
		ArrayList<AlarmDto> list = alarmsData.getDataList();
		if (a.isAlwaysTop())
			return 0;
		int i = 0;
		while (i < list.size() && (list.get(i).isAlwaysTop() || list.get(i).getDate() > a.getDate()))
			i++;
		return i;
	}

	private void dbInsert(AlarmDto a)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			// 内存中没有而表中已有的同一提醒（尚未读入时）被新的替换
			table.deleteHistory(a.getAlarmType(), a.getDataId());
			table.insertHistory(a);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			table.close();
		}
	}

	private void dbUpdate(AlarmDto a)
	{
		AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
		try
		{
			table.open();
			table.updateHistory(a);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			table.close();
		}
	}

	private void notifyChanged()
	{
		alarmsData.notifyObservers(new ArrayListObservable.UpdateDataToObserver<AlarmDto>(
				ArrayListObservable.UpdateTypeToObserver.unknow, null));
	}

	/** Runs r now on the UI thread, or posts it there from another thread. */
	private void runOnMain(Runnable r)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}

	private static AlarmsProvider provider(Context ctx)
	{
		return MyApplication.getInstance(ctx).getIMClientManager().getAlarmsProvider();
	}
}
