/*
 * General Android helpers used across the app: formatted resource strings, clipboard, browser,
 * soft keyboard, video metadata (length, first frame), file MD5, app name and manifest meta-data,
 * sort keys for names, phone/mail checks, badge text and saving a picture to the gallery.
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public class ToolKits
{
	private final static String TAG = ToolKits.class.getSimpleName();

	/**
	 * The number must be exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
	 * For example "13812345678" matches, while "12812345678" and a 12-digit number do not.
	 */
	private static final Pattern CHINESE_MAINLAND_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 汉字转拼音（Android 10及以上，首次使用时创建） */
	private static android.icu.text.Transliterator hanToLatin = null;

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * 将秒数格式化为"mm:ss"，如 75 得到 "01:15"。
	 */
	public static String durationFormatToString(int seconds)
	{
		// Negative input is clamped so the result never shows a minus sign.
		if(seconds < 0)
			seconds = 0;
		// Minutes are not capped: 3600 seconds gives "60:00". Locale.US keeps the digits ASCII
		// whatever the device language.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 取得字符串资源并用MessageFormat填入参数（资源中用{0}、{1}…占位）。
	 */
	public static String i18n(Context context, int resId, Object... args)
	{
		// MessageFormat treats single quotes in the resource as escapes, so a literal apostrophe
		// there must be written as two.
		return MessageFormat.format(context.getString(resId), args);
	}

	/**
	 * 复制文本到系统剪贴板。
	 */
	public static void copyTextToClipborad(Context context, String text)
	{
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service, nothing is copied and no error is reported.
		if(cm != null)
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	/**
	 * 用系统浏览器打开网址。
	 */
	public static void openWithSystemBrowsers(Context context, String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A non-Activity context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
			if(!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "no browser for " + url);
		}
	}

	/**
	 * 隐藏软键盘（以当前获得焦点的view为准）。
	 */
	public static void hideInputMethod(Activity activity)
	{
		hideInputMethod(activity, activity.getCurrentFocus());
	}

	/**
	 * 隐藏view所在窗口的软键盘，view为null时以当前获得焦点的view或窗口根view为准。
	 */
	public static void hideInputMethod(Activity activity, View view)
	{
		// Fallback order: the given view, then the focused view, then the window's decor view. Any
		// view in the window supplies the token the input method needs.
		if(view == null)
			view = activity.getCurrentFocus();
		if(view == null && activity.getWindow() != null)
			view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 让view获得焦点并弹出软键盘。
	 */
	public static void showInputMethod(Activity activity, View view)
	{
		if(view == null)
			return;
		// The view takes focus first because the input method is shown for the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 取得视频文件的时长。
	 *
	 * @return 毫秒数，无法取得时返回0
	 */
	public static long getVideoDuration(String videoPath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoPath);
			String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration comes back as a decimal string of milliseconds. A value that doesn't
			// parse throws NumberFormatException, which the catch turns into 0.
			return d == null ? 0 : Long.parseLong(d.trim());
		}
		catch (Exception e)
		{
			Log.w(TAG, "duration of " + videoPath + " unknown: " + e.getMessage());
			return 0;
		}
		finally
		{
			// The retriever is released on both the success and the failure path, after the return
			// value is computed.
			releaseQuietly(mmr);
		}
	}

	/**
	 * 取得视频文件的第一帧图像。
	 *
	 * @return 无法取得时返回null
	 */
	public static Bitmap getFirstFrameForVideo(String videoPath)
	{
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try
		{
			mmr.setDataSource(videoPath);
			// At time 0 this picks the nearest sync frame. A null frame from the retriever is
			// passed straight to the caller.
			return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		}
		catch (Exception e)
		{
			Log.w(TAG, "first frame of " + videoPath + " unknown: " + e.getMessage());
			return null;
		}
		finally
		{
			releaseQuietly(mmr);
		}
	}

	/**
	 * A failing release is only logged, so it cannot replace the caller's result or exception.
	 */
	private static void releaseQuietly(MediaMetadataRetriever mmr)
	{
		try
		{
			mmr.release();
		}
		catch (Exception e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 计算文件内容的MD5码（32位小写十六进制）。
	 */
	public static String getFileMD5(String filePath) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		try(InputStream in = new FileInputStream(filePath))
		{
			// The file is read in 64 KB chunks, so it is never held in memory whole. A missing or
			// unreadable file throws to the caller.
			byte[] buf = new byte[64 * 1024];
			int n;
			while((n = in.read(buf)) != -1)
				md.update(buf, 0, n);
		}
		StringBuilder sb = new StringBuilder(32);
		// The mask turns a signed byte into 0..255, so -1 prints "ff" rather than "ffffffff". The
		// 16 digest bytes give 32 characters.
		for(byte b : md.digest())
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * 应用的名称（清单中application的label）。
	 */
	public static String getAppName(Context context)
	{
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/**
	 * 读取清单中application下的meta-data值。
	 *
	 * @return 没有时返回null
	 */
	public static String getApplicationMetaData(Context context, String key)
	{
		try
		{
			// Without GET_META_DATA, metaData would stay null.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle md = ai.metaData;
			// Bundle.get returns the typed value, such as an Integer for a numeric entry, and
			// String.valueOf turns 123 into "123".
			Object v = md == null ? null : md.get(key);
			return v == null ? null : String.valueOf(v);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 取得名称用于排序和按字母分组的拼音形式：汉字转为拼音（系统支持时，Android 10及以上），
	 * 去掉重音符号，首字母大写；无法转换的字符保持原样（调用者将非字母开头的归入"#"）。
	 */
	public static String getPinyin(String name)
	{
		if(name == null || name.isEmpty())
			return "";
		String latin = name;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// One Transliterator is shared by all callers, so both its lazy creation and each
			// transliterate call run under the class lock.
			synchronized (ToolKits.class)
			{
				try
				{
					if(hanToLatin == null)
						hanToLatin = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
					// If creation or transliteration fails, latin stays the original name and only
					// the accent stripping below applies.
					latin = hanToLatin.transliterate(name);
				}
				catch (Exception e)
				{
					Log.w(TAG, "no Han-Latin transliteration: " + e.getMessage());
				}
			}
		}
		// 去掉重音符号，如 "É" 得到 "E"
		latin = Normalizer.normalize(latin, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim();
		// A name that is only blanks or combining marks ends up empty here, so the original name
		// is returned unchanged.
		if(latin.isEmpty())
			return name;
		// Only the first character is upper-cased: "zhang san" becomes "Zhang san". Locale.ROOT
		// avoids locale-specific case rules such as Turkish dotted i.
		return latin.substring(0, 1).toUpperCase(Locale.ROOT) + latin.substring(1);
	}

	/**
	 * 是否是中国大陆的手机号码（11位，以13-19开头）。
	 */
	public static boolean verifyChineseMainlandPhone(String phone)
	{
		// Surrounding spaces are ignored: " 13812345678 " is accepted.
		return phone != null && CHINESE_MAINLAND_PHONE.matcher(phone.trim()).matches();
	}

	/**
	 * 是否是合法的邮件地址。
	 */
	public static boolean isEmail(String mail)
	{
		return mail != null && EMAIL.matcher(mail.trim()).matches();
	}

	/**
	 * 未读数角标的显示文字：小于等于0时为空字符串，大于99时为"99+"。
	 */
	public static String getBadgeViewString(int count)
	{
		if(count <= 0)
			return "";
		// Counts 1 to 99 show as digits; 100 and above show "99+".
		return count > 99 ? "99+" : String.valueOf(count);
	}

	/**
	 * 将图片以JPEG格式保存到系统相册（Pictures/应用名 目录）。
	 *
	 * @return true表示保存成功
	 */
	public static boolean saveBmp2Gallery(Context context, Bitmap bmp)
	{
		if(bmp == null)
			return false;
		ContentResolver cr = context.getContentResolver();
		String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// On Android 10 and later the row goes under Pictures/<app name> and stays pending, hidden
		// from other apps, until the JPEG is fully written.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getAppName(context));
			cv.put(MediaStore.Images.Media.IS_PENDING, 1);
		}
		Uri uri = null;
		try
		{
			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
			// A failed insert leaves no row behind, so there is nothing to delete.
			if(uri == null)
				return false;
			try(OutputStream out = cr.openOutputStream(uri))
			{
				// A null stream or a failed compress is turned into an exception, so the catch
				// removes the inserted row.
				if(out == null || !bmp.compress(Bitmap.CompressFormat.JPEG, 95, out))
					throw new Exception("picture could not be written");
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ContentValues done = new ContentValues();
				done.put(MediaStore.Images.Media.IS_PENDING, 0);
				// Clearing IS_PENDING publishes the finished image to the gallery.
				cr.update(uri, done, null, null);
			}
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, "saveBmp2Gallery failed: " + e.getMessage(), e);
			// A half-written entry is deleted so no broken picture stays in the gallery.
			if(uri != null)
				cr.delete(uri, null, null);
			return false;
		}
	}

	/**
	 * 字符串数组中是否包含str。
	 */
	public static boolean matchInStringArray(String[] array, String str)
	{
		// A null array or string gives false. Null elements never match because str.equals(null)
		// is false.
		if(array == null || str == null)
			return false;
		for(String s : array)
		{
			if(str.equals(s))
				return true;
		}
		return false;
	}
}
