/*
 * Collects unrelated helpers used across the chat app. They cover the logged-in uid, whether an @
 * list targets the local user, a fixed admin uid set, and locale and cache-directory lookups.
 * There are also a case-insensitive file-name comparator, a fatal-error dialog that logs the user
 * out, timestamp and date strings, and a custom toast with a tick or cross icon. The uid helpers
 * read the global IM client manager, so their results depend on the current login state.
 */
package com.selsatec.chat.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selvanor.chat.http.logic.dto.UserEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;

/**
 * 工具类.
 * 	
 */
public class ToolKits
{
	public static final String TAG = ToolKits.class.getSimpleName();

	public static String getLocalUserUid()
	{
		UserEntity ue = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
		return ue != null?ue.getUser_uid():"";
	}

	/**
	 * 判断传入的@数组中是否包括了本地用户的uid（或"0"表示@所有人）。如果有，则表示本消息“有人@我”。
	 * 
	 * @param at
	 * @return
	 */
	public static boolean isAtMe(String[] at)
	{
		boolean ret = false;
		try
		{
			// If no local user info is set, this dereference throws; the catch logs it and the
			// method returns false, even when the list contains "0".
			String localUid = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid();
			boolean atAll = com.selsatec.android.ToolKits.matchInStringArray(at, "0");
			// A "0" entry means @everyone, so the uid search is skipped. For example, at = {"0"}
			// gives true for any logged-in user, while at = {"123"} gives true only when the local
			// uid is 123.
			if(!atAll)
			{
				ret = com.selsatec.android.ToolKits.matchInStringArray(at, localUid);
			}
			else
				ret =true;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return ret;
	}
	
	public static boolean isSystemAdmin(String uid)
	{
		// The uid literals sit on the left of equals, so a null uid simply gives false.
		boolean ret = "10000".equals(uid) || "400069".equals(uid) || "400070".equals(uid);
		return ret;
	}
	
	public static boolean isChinese_SimplifiedChinese()
	{
		String l = Locale.getDefault().getLanguage();
		System.out.println("[DEBUG] 此设备的语言是(getLanguage)："+l);
        // The language must be zh, compared case-insensitively, and CountryHelper.isChina() must
        // also return true.
        return (l!=null&&l.equalsIgnoreCase("zh")) && CountryHelper.isChina();
	}
	
	public static File getDefaultCacheDir()
	{
		return getDefaultCacheDir(MyApplication.getInstance2());
	}
	
	public static File getDefaultCacheDir(final Context context)
	{
		File ret = null;
		try
		{
			// The external cache is tried first, and the internal cache is used when it is
			// unavailable. If either call throws, the result is null, so callers must check for
			// it.
			ret = context.getExternalCacheDir();
			if(ret == null)
			{
				ret = context.getCacheDir();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		return ret;
	}
	
	public static class FileNameComparator implements Comparator<File>
	{
		@Override
		public int compare(File object1, File object2)
		{
			// A null file on either side is reported as equal to the other, giving 0 instead of
			// throwing.
			if(object1 == null || object1.getName() == null
							|| object2 == null || object2.getName() == null)
				return 0;
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	}
		
	/**
	 * 错误警告弹出框中带有“确定”按钮，点击时，将会使本地用户强制登出。
	 * 本方法设计来用于当系统中有关键错误发生但程序无法恢复流程的处理。
	 * 
	 * @param context
	 */
	public static void fetalErrorAlert(final Context context)
	{
		// Dialogs must be built on the UI thread, so the work is posted there and this method can
		// be called from any thread.
		MBThreadPoolExecutor.runOnMainThread(() -> {
			try
			{
				new AlertDialog.Builder(context).setTitle(
						context.getResources().getString(R.string.general_prompt)).setMessage(
						"很遗憾，出现不可恢复故障，请退出APP后再试。").setPositiveButton(
						context.getResources().getString(R.string.general_ok),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									// Clicking OK logs out with no second confirmation; a failure
									// there is only logged.
									LoginHelper.doLogoutNoConfirm(context, true, null);
								}
								catch (Exception e)	{
									Log.e(TAG, e.getMessage(), e);
								}
							}
						}).show();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		});
	}
	
	/**
	 * 等同于System.currentTimeMillis(),得到的总是为跨时区UTC时间.
	 */
	public static long getTimeStamp(){
		return System.currentTimeMillis();
	}
	
	/**
	 * 本地时区的日期,格式yyyy-MM-dd
	 */
	public static String getDate(){
		//本地时区当前日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// A new SimpleDateFormat on each call avoids sharing that non-thread-safe class. The
		// result uses the default time zone: a four-digit year, then month and day, joined by
		// dashes.
		return sdf.format(new Date());
	}

	/**
	 * @param showRightOrWrong true表示显示right的图片，否则显示wrong的图片
	 * @param showString 显示的文字
	 *
	 */
	public static void showCommonTosat(Context context, boolean showRightOrWrong, String showString, int toastLength){
		View layout;
		LayoutInflater inflater = LayoutInflater.from(context);
		// 自定义的toast布局
		layout = inflater.inflate(R.layout.common_toast, null);
		TextView text = (TextView) layout.findViewById(R.id.common_toast_text);
		text.setText(showString);
		ImageView iv = (ImageView) layout.findViewById(R.id.common_toast_icon);
		Drawable resultIcon = context.getResources().getDrawable(showRightOrWrong? R.drawable.common_toast_image_right:R.drawable.common_toast_image_wrong);
		iv.setImageDrawable(resultIcon);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// toastLength goes straight to setDuration, so it should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		toast.setDuration(toastLength);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * @param showRightOrWrong true表示显示right的图片，否则显示wrong的图片
	 * @param showStringResid 显示的文字资源id
	 *
	 */
	public static void showCommonTosat(Context context, boolean showRightOrWrong, int showStringResid, int toastLength){

		showCommonTosat(context, showRightOrWrong, context.getString(showStringResid), toastLength);
	}
}
