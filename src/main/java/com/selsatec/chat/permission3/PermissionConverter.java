/*
 * Turns permissions into short readable names for the user ("Camera", "Location", ...), e.g. for
 * the "permission denied" toasts and the request description.
 */
package com.selsatec.chat.permission3;

import android.Manifest;
import android.content.Context;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

public class PermissionConverter
{
	/**
	 * 取得权限的可读名称列表。
	 *
	 * @param filterDuplicate true表示去掉重复的名称（如粗略定位和精确定位都叫"Location"）
	 */
	public static List<String> getNickNameListByPermissions(Context context, List<IPermission> permissions, boolean filterDuplicate)
	{
		List<String> names = new ArrayList<String>();
		if(permissions == null)
			return names;
		for(IPermission p : permissions)
		{
			String name = getNickName(p.getPermissionName());
			if(!filterDuplicate || !names.contains(name))
				names.add(name);
		}
		return names;
	}

	private static String getNickName(String permissionName)
	{
		switch (permissionName)
		{
			case Manifest.permission.ACCESS_COARSE_LOCATION:
			case Manifest.permission.ACCESS_FINE_LOCATION:
				return "Location";
			case Manifest.permission.POST_NOTIFICATIONS:
				return "Notifications";
			case Manifest.permission.READ_MEDIA_IMAGES:
			case Manifest.permission.READ_MEDIA_VIDEO:
			case Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED:
				return "Photos and videos";
			case Manifest.permission.READ_MEDIA_AUDIO:
				return "Music and audio";
			case Manifest.permission.CAMERA:
				return "Camera";
			case Manifest.permission.RECORD_AUDIO:
				return "Microphone";
			default:
				// 未知的权限显示其名称的最后一段
				return permissionName.substring(permissionName.lastIndexOf('.') + 1);
		}
	}
}
