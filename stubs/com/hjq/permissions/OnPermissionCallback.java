/*
 * Stand-in for the XXPermissions library (com.github.getActivity:XXPermissions 26.x, served only by
 * JitPack, not by the registries available here), written from this app's calls: the result of a
 * permission request, split into the granted and the denied permissions.
 */
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public interface OnPermissionCallback
{
	/**
	 * 请求结束（在主线程中回调）。
	 *
	 * @param grantedList 已授予的权限
	 * @param deniedList 被拒绝的权限（为空表示全部授予）
	 */
	void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
