/*
 * Stand-in for the XXPermissions library (JitPack only, see XXPermissions.java): a hook that may
 * stop a permission request before the system dialog is shown; the permissions that were not
 * requested are then reported as denied.
 */
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionInterceptor
{
	/**
	 * 即将向系统请求权限。
	 *
	 * @param requestList 需要向系统请求的（尚未授予的）权限
	 * @return false表示不发起请求
	 */
	boolean launchPermissionRequest(Activity activity, List<IPermission> requestList);
}
