/*
 * Lets a permission request reach the system only when it can work: the activity must still be
 * alive, and every permission asked for must be declared in the manifest (the system silently
 * refuses undeclared ones, which would look like a user's denial). A stopped request is logged and
 * reported as denied.
 */
package com.selsatec.chat.permission3;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.hjq.permissions.OnPermissionInterceptor;
import com.hjq.permissions.permission.base.IPermission;

import java.util.Arrays;
import java.util.List;

public class PermissionInterceptor implements OnPermissionInterceptor
{
	private static final String TAG = PermissionInterceptor.class.getSimpleName();

	public PermissionInterceptor()
	{
	}

	@Override
	public boolean launchPermissionRequest(Activity activity, List<IPermission> requestList)
	{
		if(activity.isFinishing() || activity.isDestroyed())
		{
			Log.w(TAG, "[动态权限]界面已关闭，不再请求权限" + requestList);
			return false;
		}
		try
		{
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			List<String> declared = pi.requestedPermissions == null ? null : Arrays.asList(pi.requestedPermissions);
			for(IPermission p : requestList)
			{
				for(String name : p.getRequestPermissionNames())
				{
					if(declared == null || !declared.contains(name))
					{
						Log.e(TAG, "[动态权限]权限" + name + "没有在AndroidManifest.xml中声明，无法请求！");
						return false;
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.w(TAG, e.getMessage(), e);
		}
		return true;
	}
}
