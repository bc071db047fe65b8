/*
 * Wraps LocalBroadcastManager so that components in the app process can announce and listen for
 * four events: a location message preview image uploaded, a message revoke completed, a friend
 * remark changed, and a group name changed. Each event has REGISTER, UNREGISTER and SEND methods
 * that go through three private helpers. The SEND side packs fixed extra keys into an Intent whose
 * action names the event, and receivers must read those same keys.
 */
package com.selsatec.chat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 本地广播发送和接收通用工具等.
 *
 */
public class BroadcastToolKits {

    private final static String TAG = BroadcastToolKits.class.getSimpleName();

	/**
	 * 本地广播：位置消息UI预览图生成好并且已成功上传完成的本地广播action标识.
	 * @see #locationMsgPreviewImgUploaded_REGISTER(Context, BroadcastReceiver)
	 * @see #locationMsgPreviewImgUploaded_UNREGISTER(Context, BroadcastReceiver)
	 * @see #locationMsgPreviewImgUploaded_SEND(Context, String)
	 */
	final private static String BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED = "__bc_action_location_msg_preview_saved__";
    /**
     * 本地广播：【消息撤回】消息撤回成功执行完成后的本地通知.
     * @see #revokeCMDRecieved_REGISTER(Context, BroadcastReceiver)
     * @see #revokeCMDRecieved_UNREGISTER(Context, BroadcastReceiver)
     * @see #revokeCMDRecieved_SEND(Context, String, String)
     */
	final private static String BROADCAST_ACTION_REVOKE_CMD_RECIEVED = "__bc_action_revoke_cmd_recieved__";
    /**
     * 本地广播：好友【备注】被修改后收到的本地通知.
     * @see #friendRemarkChanged_REGISTER(Context, BroadcastReceiver)
     * @see #friendRemarkChanged_UNREGISTER(Context, BroadcastReceiver)
     * @see #friendRemarkChanged_SEND(Context, String, String)
     */
	final private static String BROADCAST_ACTION_FRIEND_REMARK_CHANGED = "__bc_action_friend_remark_changed__";
    /**
     * 本地广播：群名称被修改后收到的本地通知.
     * @see #groupNameChanged_REGISTER(Context, BroadcastReceiver)
     * @see #groupNameChanged_UNREGISTER(Context, BroadcastReceiver)
     * @see #groupNameChanged_SEND(Context, String, String)
     */
	final private static String BROADCAST_ACTION_GROUP_NAME_CHANGED = "__bc_action_group_name_changed__";

	/**
	 * Builds a filter holding the one action and registers the receiver for it; a null receiver is
	 * skipped, and any registration error is swallowed without logging, so a failed registration
	 * only shows up as events never arriving.
	 */
	private static void doRegisterBroadcast(Context ctx, BroadcastReceiver br, String action) {
		if(br != null) {
			try {
				IntentFilter itFilter = new IntentFilter();
				itFilter.addAction(action);
				LocalBroadcastManager.getInstance(ctx).registerReceiver(br, itFilter);

			} catch (Exception eee) {
				// 注册失败时静默忽略
			}
		}
	}
	/**
	 * Takes no action because LocalBroadcastManager removes the receiver from every filter it was
	 * registered under; a null receiver is skipped and errors are only logged as warnings.
	 */
	private static void doUnRegisterBroadcast(Context ctx, BroadcastReceiver br) {
		if(br != null) {
			try {
				LocalBroadcastManager.getInstance(ctx).unregisterReceiver(br);
			} catch (Exception eee) {
				Log.w(TAG, eee);
			}
		}
	}
	/**
	 * sendBroadcast queues delivery to matching registered receivers rather than calling them
	 * inline; unlike the register and unregister helpers, this has no try block.
	 */
	private static void doSendBroadcast(Context ctx, Intent data) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(data);
	}

	// ================================================= BEGIN
	/**
	 * 本地广播注册：【位置消息】UI预览图生成好并且已成功上传到服务器了的通知.
	 */
	public static void locationMsgPreviewImgUploaded_REGISTER(Context ctx, BroadcastReceiver br) {
		doRegisterBroadcast(ctx, br, BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED);
	}
	/**
	 * 本地广播取消注册：【位置消息】UI预览图生成好并且已成功上传到服务器了的通知.
	 */
	public static void locationMsgPreviewImgUploaded_UNREGISTER(Context ctx, BroadcastReceiver br) {
		// All four UNREGISTER methods do the same thing, since the shared helper ignores which
		// event the receiver was registered for.
		doUnRegisterBroadcast(ctx, br);
	}
	/**
	 * 本地广播发送：【位置消息】UI预览图生成好并且已成功上传到服务器了的通知.
	 * @param fnameOfPreviewImg 已成功上传到服务器的位置消息UI预览图文件名
	 */
	public static void locationMsgPreviewImgUploaded_SEND(Context ctx, String fnameOfPreviewImg) {
		Intent data = new Intent(BROADCAST_ACTION_LOCATION_MSG_PREVIEW_SAVED);
		// The file name goes under the key fname, which must match the key receivers read.
		data.putExtra("fname", fnameOfPreviewImg);
		doSendBroadcast(ctx, data);
	}
	// ================================================= END

	// ================================================= BEGIN
	/**
	 * 本地广播注册：【消息撤回】消息撤回成功执行完成的通知.
	 */
	public static void revokeCMDRecieved_REGISTER(Context ctx, BroadcastReceiver br) {
		doRegisterBroadcast(ctx, br, BROADCAST_ACTION_REVOKE_CMD_RECIEVED);
	}
	/**
	 * 本地广播取消注册：【消息撤回】消息撤回成功执行完成的通知.
	 */
	public static void revokeCMDRecieved_UNREGISTER(Context ctx, BroadcastReceiver br) {
		doUnRegisterBroadcast(ctx, br);
	}
	/**
	 * 本地广播发送：【消息撤回】消息撤回成功执行完成的通知.
	 * @param fpForCMD 撤回指令的指纹码
	 * @param fpForRevokeMsg 被撤回消息的指纹码
	 */
	public static void revokeCMDRecieved_SEND(Context ctx, String fpForCMD, String fpForRevokeMsg) {
		// Logs both fingerprints at info level before sending, so every completed revoke leaves a
		// trace in the log.
		Log.i(TAG, "【消息撤回】开始广播通知消息撤回成功执行完成了。(fpForRevokeCMD="+fpForCMD+"，fpForRMessage="+fpForRevokeMsg+")");
		Intent data = new Intent(BROADCAST_ACTION_REVOKE_CMD_RECIEVED);
		// The revoke command's fingerprint goes under fp_for_revoke_cmd and the revoked message's
		// under fp_for_message; receivers need both key strings exactly.
		data.putExtra("fp_for_revoke_cmd", fpForCMD);
		data.putExtra("fp_for_message", fpForRevokeMsg);
		doSendBroadcast(ctx, data);
	}
	// ================================================= END

	// ================================================= BEGIN
	/**
	 * 本地广播注册：好友【备注】被修改后的本地通知.
	 */
	public static void friendRemarkChanged_REGISTER(Context ctx, BroadcastReceiver br) {
		doRegisterBroadcast(ctx, br, BROADCAST_ACTION_FRIEND_REMARK_CHANGED);
	}
	/**
	 * 本地广播取消注册：好友【备注】被修改后的本地通知.
	 */
	public static void friendRemarkChanged_UNREGISTER(Context ctx, BroadcastReceiver br) {
		doUnRegisterBroadcast(ctx, br);
	}
	/**
	 * 本地广播发送：好友【备注】被修改后的本地通知.
	 * @param friendUid 被修改备注的好友uid
	 * @param friendNicknameWithRemark 被修改备注后的那个好友的昵称
	 */
	public static void friendRemarkChanged_SEND(Context ctx, String friendUid, String friendNicknameWithRemark) {
		Log.i(TAG, "【好友备注更新】开始广播通知好友备注更新成功了。(friendUid="+friendUid+"，friendNicknameWithRemark="+friendNicknameWithRemark+")");
		Intent data = new Intent(BROADCAST_ACTION_FRIEND_REMARK_CHANGED);
		// Keys are friend_uid and friend_nickname_with_remark; both values are passed through as
		// given, null included.
		data.putExtra("friend_uid", friendUid);
		data.putExtra("friend_nickname_with_remark", friendNicknameWithRemark);
		doSendBroadcast(ctx, data);
	}
	// ================================================= END

	// ================================================= BEGIN
	/**
	 * 本地广播注册：群名称被修改后的本地通知.
	 */
	public static void groupNameChanged_REGISTER(Context ctx, BroadcastReceiver br) {
		doRegisterBroadcast(ctx, br, BROADCAST_ACTION_GROUP_NAME_CHANGED);
	}
	/**
	 * 本地广播取消注册：群名称被修改后的本地通知.
	 */
	public static void groupNameChanged_UNREGISTER(Context ctx, BroadcastReceiver br) {
		doUnRegisterBroadcast(ctx, br);
	}
	/**
	 * 本地广播发送：群名称被修改后的本地通知.
	 * @param gid 被修改群名称的群id
	 * @param newGroupName 被修改后的群名称
	 */
	public static void groupNameChanged_SEND(Context ctx, String gid, String newGroupName) {
		Log.i(TAG, "【群名称更新】开始广播通知群名称被修改了。(gid="+gid+"，newGroupName="+newGroupName+")");
		Intent data = new Intent(BROADCAST_ACTION_GROUP_NAME_CHANGED);
		// The key newGroupName is camelCase, unlike the snake_case keys of the other events;
		// receivers must use it exactly.
		data.putExtra("gid", gid);
		data.putExtra("newGroupName", newGroupName);
		doSendBroadcast(ctx, data);
	}
	// ================================================= END

}
