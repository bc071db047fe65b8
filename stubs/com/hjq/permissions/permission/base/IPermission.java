/*
 * Stand-in for the XXPermissions library (JitPack only, see XXPermissions.java): one permission the
 * app may ask for, named by its manifest name. On platforms older than the permission it maps to
 * what those platforms use instead.
 */
package com.hjq.permissions.permission.base;

import android.content.Context;

public interface IPermission
{
	/**
	 * 权限在清单中的名称，如 android.permission.CAMERA。
	 */
	String getPermissionName();

	/**
	 * 当前设备上此权限是否已授予。
	 */
	boolean isGrantedPermission(Context context);

	/**
	 * 在当前设备上要向系统请求的运行时权限名称（为空表示无法在运行时请求）。
	 */
	String[] getRequestPermissionNames();
}
