/*
 * Tells the user, while the system permission dialog is up, which accesses the app asks for (a
 * long toast naming them), and takes the note away when the request ends.
 */
package com.selsatec.chat.permission3;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionDescription;
import com.hjq.permissions.permission.base.IPermission;
import com.selsatec.android.ToolKits;

import java.util.List;

public class PermissionDescription implements OnPermissionDescription
{
	private Toast toast = null;

	public PermissionDescription()
	{
	}

	@Override
	public void onRequestPermissionStart(Activity activity, List<IPermission> requestList)
	{
		List<String> names = PermissionConverter.getNickNameListByPermissions(activity, requestList, true);
		String text = ToolKits.getAppName(activity) + " asks for access to: " + TextUtils.join(", ", names);
		toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onRequestPermissionEnd(Activity activity, List<IPermission> requestList)
	{
		if(toast != null)
		{
			toast.cancel();
			toast = null;
		}
	}
}
