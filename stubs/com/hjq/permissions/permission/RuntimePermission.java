/*
 * Stand-in for the XXPermissions library (JitPack only, see XXPermissions.java): a dangerous
 * (runtime) permission, checked with ContextCompat.checkSelfPermission. A permission newer than
 * the device falls back to the permission that older platforms use for the same access
 * (media -> READ_EXTERNAL_STORAGE, partial media access -> READ_MEDIA_IMAGES on Android 13);
 * notifications before Android 13 are granted when the app's notifications are enabled and cannot
 * be requested at runtime.
 */
package com.hjq.permissions.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

class RuntimePermission implements IPermission
{
	private final String name;
	/** 此权限从哪个API版本开始存在 */
	private final int sinceSdk;

	RuntimePermission(String name, int sinceSdk)
	{
		this.name = name;
		this.sinceSdk = sinceSdk;
	}

	@Override
	public String getPermissionName()
	{
		return name;
	}

	@Override
	public boolean isGrantedPermission(Context context)
	{
		if(Build.VERSION.SDK_INT < sinceSdk && Manifest.permission.POST_NOTIFICATIONS.equals(name))
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		for(String p : getRequestPermissionNames())
		{
			if(ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	@Override
	public String[] getRequestPermissionNames()
	{
		if(Build.VERSION.SDK_INT >= sinceSdk)
			return new String[]{name};
		switch (name)
		{
			case Manifest.permission.READ_MEDIA_IMAGES:
			case Manifest.permission.READ_MEDIA_VIDEO:
			case Manifest.permission.READ_MEDIA_AUDIO:
				return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
			case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED:
				return new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
						? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
			default:
				// 在此权限出现以前的系统上：安装时即已授予（通知权限则不能在运行时请求）
				return new String[0];
		}
	}

	@Override
	public String toString()
	{
		return name;
	}
}
