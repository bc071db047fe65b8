/*
 * Android version checks used by code that behaves differently on newer platforms (scoped storage
 * from Android 10 "Q", document Uris from KitKat).
 */
package com.selsatec.android;

import android.os.Build;

public class AndriodVersion
{
	/**
	 * 运行在Android 10（Q）及以上版本时返回"[Q]"，否则返回空字符串（附加在日志TAG后用于区分分区存储的处理逻辑）。
	 */
	public static String QFlag()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "[Q]" : "";
	}

	/**
	 * 是否是Android 4.4（KitKat）及以上版本。
	 */
	public static boolean isAndroidKitKat_greater$equal()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
