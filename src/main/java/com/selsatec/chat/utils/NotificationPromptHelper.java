/*
 * Status-bar notifications of the chat app, posted through NotificationManager on the app's
 * "chat" channel: new one-to-one and group messages, friend requests and their answers, group
 * invitations, server errors about a friend request and incoming voice/video calls. Each one
 * opens the matching screen when tapped and replaces the previous notification of the same
 * conversation. The app plays its own prompt sounds, so the channel itself is silent.
 */
package com.selsatec.chat.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.FriendsListProvider;
import com.selsatec.chat.cache.GroupsProvider;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selvanor.chat.http.logic.dto.UserEntity;

public class NotificationPromptHelper
{
	private final static String TAG = NotificationPromptHelper.class.getSimpleName();

	private final static String CHANNEL_ID = "chat";
	private final static String CHANNEL_NAME = "Chat messages";

	private final static int ID_FRIEND_MSG = 1;
	private final static int ID_GROUP_MSG = 2;
	private final static int ID_FRIEND_REQ = 3;
	private final static int ID_FRIEND_REJECT = 4;
	private final static int ID_SERVER_ERROR = 5;
	private final static int ID_GROUP_INVITED = 6;
	private final static int ID_VIDEO_REQUEST = 7;
	private final static int ID_VOICE_REQUEST = 8;

	/** Removes every notification of the app (logout / exit). */
	public static void cancalAllNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancelAll();
	}

	/** A one-to-one message arrived (a friend's, or a stranger's temporary chat). */
	public static void showRecievedFriendMessageNotivication(Context context, String uid, String nickName, String contentPreview)
	{
		FriendsListProvider flp = MyApplication.getInstance2().getIMClientManager().getFriendsListProvider();
		Intent i = (flp != null && flp.isUserInRoster2(uid)) ? IntentFactory.createChatIntent(context, uid)
				: IntentFactory.createTempChatIntent(context, uid, nickName);
		show(context, "chat_" + uid, ID_FRIEND_MSG, nickName, contentPreview, i, false);
	}

	/** A group (or world channel) message arrived. */
	public static void showAGroupChatMsgNotivication(Context context, boolean isWorldChat, int msgType, String content
			, String senderNickName, String gid, String gname)
	{
		String preview = MessageExt.parseMessageContentPreview(context, content, msgType);
		// 系统通知（90）和撤回（91）不带发送者昵称
		String text = (msgType == 90 || msgType == 91 || senderNickName == null) ? preview : senderNickName + ": " + preview;
		String title = isWorldChat ? GroupsProvider.DEFAULT_GROUP_NAME_FOR_BBS : gname;
		show(context, "group_" + gid, ID_GROUP_MSG, title, text, IntentFactory.createGroupChatIntent(context, gid, gname), false);
	}

	/** Someone asked to become the user's friend. */
	public static void showAddFriendRequestNotivication(Context context, UserEntity requester)
	{
		String nick = requester != null ? requester.getNickname() : "";
		String note = requester != null ? requester.getEx1() : null;
		show(context, null, ID_FRIEND_REQ, "New friend request"
				, nick + " wants to add you as a friend" + (note != null && note.trim().length() > 0 ? ": " + note : ".")
				, IntentFactory.createVerificationRemindersActivityIntent(context), false);
	}

	/** A user refused the user's friend request. */
	public static void showAddFriendBeRejectNotivication(Context context, UserEntity rejecter)
	{
		String nick = rejecter != null ? rejecter.getNickname() : "";
		show(context, "reject_" + (rejecter != null ? rejecter.getUser_uid() : ""), ID_FRIEND_REJECT, "Friend request declined"
				, nick + " declined your friend request.", IntentFactory.createPortalIntent(context), false);
	}

	/** The server could not process the user's friend request (the text says why). */
	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errorText)
	{
		show(context, null, ID_SERVER_ERROR, "Friend request failed", errorText, IntentFactory.createPortalIntent(context), false);
	}

	/** The user was added to a group. */
	public static void showMyselfBeInvitedGroupNotivication(Context context, String gname, String gid)
	{
		show(context, "group_" + gid, ID_GROUP_INVITED, gname, "You have been added to the group \"" + gname + "\"."
				, IntentFactory.createGroupChatIntent(context, gid, gname), false);
	}

	/** A friend is calling (video) while the app cannot show the call screen itself. */
	public static void showVoiceAndVideoRequestNotivication(Context context, String uid, String name)
	{
		show(context, "vv_" + uid, ID_VIDEO_REQUEST, name, "Incoming video call"
				, IntentFactory.createVideoCallComeIntent(context, uid), true);
	}

	/** A friend is calling (voice) while the app cannot show the call dialog itself. */
	public static void showRealTimeVoiceRequestNotivication(Context context, String uid, String name)
	{
		show(context, "voice_" + uid, ID_VOICE_REQUEST, name, "Incoming voice call"
				, IntentFactory.createChatIntent(context, uid), true);
	}

	private static void show(Context context, String tag, int id, String title, String text, Intent intent, boolean call)
	{
		try
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null)
				return;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null)
			{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
				channel.setSound(null, null);
				nm.createNotificationChannel(channel);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			PendingIntent pi = PendingIntent.getActivity(context, (tag == null ? 0 : tag.hashCode()) * 31 + id, intent, flags);

			NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setContentTitle(title)
					.setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
					.setWhen(System.currentTimeMillis())
					.setShowWhen(true)
					.setAutoCancel(true)
					.setContentIntent(pi)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(call ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE);
			nm.notify(tag, id, b.build());
		}
		catch (Exception e)
		{
			Log.w(TAG, "通知栏提示显示失败：" + e.getMessage(), e);
		}
	}
}
