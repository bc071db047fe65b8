/*
 * Stand-in for the XXPermissions library (JitPack only, see XXPermissions.java): tells the user why
 * permissions are asked for while the system dialog is up.
 */
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionDescription
{
	/**
	 * 系统的权限请求对话框即将显示。
	 */
	void onRequestPermissionStart(Activity activity, List<IPermission> requestList);

	/**
	 * 权限请求已结束（无论结果如何）。
	 */
	void onRequestPermissionEnd(Activity activity, List<IPermission> requestList);
}
