/*
 * Wraps one app-wide SharedPreferences file that holds two kinds of entries. Per-user settings
 * have keys prefixed with the logged-in user's uid. The saved login record sits under one
 * unprefixed key, so it can be read before anyone logs in. Typed accessors for tones, nickname
 * display and the friend-request read mark build a key from a constant, plus a chat id where
 * needed, and pass it to the generic is/get/set/remove methods. Those methods fetch the uid from
 * the global IM client manager on every call, so their results depend on who is logged in at that
 * moment. The login record is stored as JSON through LoginInfoToSave.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selvanor.chat.http.logic.dto.UserEntity;

/**
 * SharedPreferences保存的工具类。
 * 
 */
public class PreferencesToolkits{
	private static final String TAG = PreferencesToolkits.class.getSimpleName();

	// SharedPreferences文件名
	public final static String SHARED_PREFERENCES_SHAREDPREFERENCES = "__sharedpreferences__";

	// 【按用户】APP全局的消息提示音开关
	public final static String SHARED_PREFERENCES_KEY_APP_MSG_TONE = "__app_m_t__";

	// 【按用户】联系人消息的消息提示音
	public final static String SHARED_PREFERENCES_KEY_CHAT$MSG_TONE = "__g_m_t__";

	// 【按用户】群聊中显示每一条信息时，未保存的用户默认显示“用户UID”还是“用户昵称”，true表示显示昵称
	public final static String SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK = "__g_i_s_n__";

	// 【按用户】已经阅读的最新好友请求的时间戳
	public final static String SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP = "__l_f_r_t__";

	// 【所有用户共用】保存上次登录的LoginName以备下次启动APP时直接登录，省得用户每次登录都在输入用户名
	public final static String SHARED_PREFERENCES_KEY_LOGIN$NAME = "__app_l_n__";


	public static SharedPreferences getAppDefaultSharedPreferences(Context context, boolean privateMode) {
		// Both branches of the conditional give MODE_PRIVATE, so every caller gets the same file
		// in the same mode whatever privateMode is.
		return context.getSharedPreferences(SHARED_PREFERENCES_SHAREDPREFERENCES, privateMode ? Context.MODE_PRIVATE:Context.MODE_PRIVATE);
	}

	//############################################### 下面是应用全局要求使用的方法 START ######################################################
	/**
	 * APP消息提示音是否开启（默认开启）。
	 */
	public static boolean isAPPMsgToneOpen(Context c) {
		return is(c, SHARED_PREFERENCES_KEY_APP_MSG_TONE, true);
	}

	/**
	 * 设置APP消息提示音是否开启。
	 */
	public static void setAPPMsgToneOpen(Context activity, boolean b) {
		set(activity, SHARED_PREFERENCES_KEY_APP_MSG_TONE, b);
	}


	/**
	 * 指定聊天的消息提示音是否开启（默认开启）。
	 *
	 * @param c
	 * @param gid 聊天id
	 * @return
	 */
	public static boolean isChatMsgToneOpen(Context c, String gid) {
		// The chat id is appended after the constant here, and is() adds the uid in front later.
		// For uid 1001 and gid 42 the stored key is 1001__g_m_t__42, so each chat of each user has
		// its own switch.
		return is(c, SHARED_PREFERENCES_KEY_CHAT$MSG_TONE + gid, true);
	}

	/**
	 * 设置指定聊天的消息提示音是否开启。
	 *
	 * @param activity
	 * @param arrivingTone
	 * @param gid 聊天id
	 */
	public static void setChatMsgToneOpen(Context activity, boolean arrivingTone, String gid) {
		set(activity, SHARED_PREFERENCES_KEY_CHAT$MSG_TONE + gid, arrivingTone);
	}

	/**
	 * 群聊中是否显示用户昵称（默认显示）。
	 *
	 * @param c
	 * @param gid
	 * @return
	 */
	public static boolean isGroupShowNick(Context c, String gid) {
		return is(c, SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK + gid, true);
	}

	/**
	 * 设置群聊中是否显示用户昵称。
	 *
	 * @param activity
	 * @param arrivingTone
	 * @param gid
	 */
	public static void setGroupShowNick(Context activity, boolean arrivingTone, String gid) {
		set(activity, SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK + gid, arrivingTone);
		Log.d(TAG, "............. 正在设置 "+SHARED_PREFERENCES_KEY_GROUP$IS_SHOW_NICK + gid+"的值："+arrivingTone);
	}


	/**
	 * 已经阅读的最新好友请求的时间戳（默认0）。
	 */
	public static long getHasReadLatestFriendReqTimestamp(Context c) {
		// Returns 0 when this user has no stored value, which is lower than any real millisecond
		// timestamp.
		return get(c, SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP, 0);
	}

	/**
	 * 保存已经阅读的最新好友请求的时间戳。
	 */
	public static void setHasReadLatestFriendReqTimestamp(Context c, long tm) {
		set(c, SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP, tm);
		Log.d(TAG, "............. 正在设置 "+SHARED_PREFERENCES_KEY_HAS_READ_LATEST_FRIEND_REQ_TIMESTAMP+"的值："+tm);
	}

	//############################################### 下面是应用全局要求使用的方法 END ######################################################


	//############################################### 下面是SharedPreferences封装方法 START ######################################################
	// 以下方法的key都会加上本地用户uid作为前缀，以区分不同用户

	public static boolean is(Context c, String key, boolean defaultIsOpen) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, false);
		// The Context only locates the file; the uid prefix comes from the global application
		// instance, not from c. A key that was never set returns defaultIsOpen.
		return nameSetting.getBoolean(getLocalUserUid() + key, defaultIsOpen);
	}


	public static String get(Context c, String key, String def) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, false);
		// Android's getString throws ClassCastException if the same full key already holds a value
		// of another type, so each base key must keep one type across the set and get overloads.
		return nameSetting.getString(getLocalUserUid() + key, def);
	}

	public static long get(Context c, String key, long def) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, false);
		// The int 0 passed by callers widens to long here and is returned when the key is absent.
		return nameSetting.getLong(getLocalUserUid() + key, def);
	}

	/**
	 * commit() writes synchronously on the calling thread before returning, and its success flag
	 * is ignored. The key gets the same prefix as in the readers, so a value set here is read back
	 * only while the same uid is logged in.
	 */
	public static void set(Context activity, String key, boolean is) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(activity, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		namePref.putBoolean(getLocalUserUid() + key, is);
		namePref.commit();
	}

	public static void set(Context activity, String key, String v) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(activity, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		namePref.putString(getLocalUserUid() + key, v);
		namePref.commit();
	}

	public static void set(Context activity, String key, long v) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(activity, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		namePref.putLong(getLocalUserUid() + key, v);
		namePref.commit();
	}

	/**
	 * Removes only the current uid's entry; other users' values under the same base key stay.
	 */
	public static void remove(Context c, String key) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		namePref.remove(getLocalUserUid() + key);
		namePref.commit();
	}

	//############################################### 下面是SharedPreferences封装方法 END ######################################################


	/**
	 * 取本地登录用户的uid信息，未登录时返回空字符串
	 * */
	private static String getLocalUserUid() {
		UserEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		// Every key in is/get/set/remove passes through here. Calling them before the local user
		// info is set, or after it changes, therefore reads and writes a different entry.
		return localUserInfo != null ? localUserInfo.getUser_uid() : "";
	}
	//############################################### 下面是和用户登录信息关联的存储方法 START ######################################################


	/**
	 * 获取保存在本地手机上的用户登录信息。用于支持下次开启本APP时候仍未登录状态，并直接只用此登录信息执行自动二次登录.
	 * @param c
	 * @return 返回空表没有保存的登录名
	 * @see #saveDefaultLoginName(Context, LoginInfoToSave)
	 */
	public static LoginInfoToSave getDefaultLoginName(Context c) {
		// Uses the bare constant with no uid prefix, since the record must be readable at startup
		// before any user is known; one record is shared by all users of the device.
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, true);
		String json = nameSetting.getString(SHARED_PREFERENCES_KEY_LOGIN$NAME, null);
		// Returns null when nothing has been saved; otherwise parsing is left to
		// LoginInfoToSave.fromJSON.
		return json != null ? LoginInfoToSave.fromJSON(json): null;
	}

	/**
	 * 更新已保存登录信息的autoLogin值。
	 * 该值用来控制启动APP后是否立即触发登录动作。
	 *
	 * @param fromCtx
	 * @param val
	 * @see #getDefaultLoginName(Context)
	 */
	public static void setAutoLogin(Context fromCtx, boolean val) {
		LoginInfoToSave li = null;
		try {
			// 读取上次保存的登录对象
			li = getDefaultLoginName(fromCtx);
			// With no saved record there is nothing to flag, and the null is passed on to
			// saveDefaultLoginName below.
			if(li != null) {
				li.setAutoLogin(val);
			}
			// 将更新后的登录对象保存以便下次启动时二次登录使用
			saveDefaultLoginName(fromCtx, li);
		} catch (Exception e) {
			// Any exception while reading, parsing or saving is logged and swallowed, so callers
			// get no signal that the flag was not stored.
			Log.w(TAG, e);
		}
	}

	/**
	 * 保存登录信息到本地手机存储，用于支持下次开启本APP时候仍未登录状态，并直接只用此登录信息执行自动二次登录.
	 * @param c
	 * @param li
	 * @see #getDefaultLoginName(Context)
	 */
	public static void saveDefaultLoginName(Context c, LoginInfoToSave li) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		// Android treats putString with a null value like remove, so a null li deletes the saved
		// record instead of storing a string.
		namePref.putString(SHARED_PREFERENCES_KEY_LOGIN$NAME, li == null ? null : LoginInfoToSave.toJSON(li));
		namePref.commit();
	}

	/**
	 * 清除掉本地手机上的登录信息（可能包含密码信息），一旦用户使用“退出”功能时就得执行以免下次不用登录而进入APP.
	 * @param c
	 */
	public static void removeDefaultLoginName(Context c) {
		SharedPreferences nameSetting = PreferencesToolkits.getAppDefaultSharedPreferences(c, true);
		SharedPreferences.Editor namePref = nameSetting.edit();
		namePref.remove(SHARED_PREFERENCES_KEY_LOGIN$NAME);
		namePref.commit();
	}
}
