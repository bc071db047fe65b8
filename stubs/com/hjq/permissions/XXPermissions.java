/*
 * Stand-in for the XXPermissions library (com.github.getActivity:XXPermissions 26.x). That library
 * is served only by JitPack, which is not reachable here, so this class implements the calls the app
 * makes, written from those calls. It checks each permission through the platform
 * (ContextCompat.checkSelfPermission) and asks for the missing ones through the Activity's own
 * permission API (androidx ActivityResultRegistry -> ActivityCompat.requestPermissions), then reports
 * what the system granted and denied to the callback on the main thread. Without an Activity to ask
 * through (a plain Context, or the interceptor stops the request) it reports the current state.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.Manifest;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds a request from permissions, an interceptor and a description, then checks each permission
 * on the device and asks the system only for the ones not yet granted. It asks through a one-off
 * ActivityResultRegistry launcher, keyed by a shared counter, which unregisters itself when the
 * result arrives. deliver puts a permission under granted when the device grants it or when every
 * one of its request names came back true. With nothing to request, no ComponentActivity, or an
 * interceptor that returns false, it reports the current state at once.
 */
public final class XXPermissions
{
	private static final AtomicInteger requestSeq = new AtomicInteger();

	private final Context context;
	private final List<IPermission> permissions = new ArrayList<IPermission>();
	private OnPermissionInterceptor interceptor = null;
	private OnPermissionDescription description = null;

	private XXPermissions(Context context)
	{
		this.context = context;
	}

	public static XXPermissions with(Context context)
	{
		return new XXPermissions(context);
	}

	public XXPermissions permissions(IPermission... permissions)
	{
		this.permissions.addAll(Arrays.asList(permissions));
		return this;
	}

	public XXPermissions interceptor(OnPermissionInterceptor interceptor)
	{
		this.interceptor = interceptor;
		return this;
	}

	public XXPermissions description(OnPermissionDescription description)
	{
		this.description = description;
		return this;
	}

	/**
	 * 检查并（需要时）请求权限，结果回调给callback。
	 */
	public void request(final OnPermissionCallback callback)
	{
		final List<IPermission> all = new ArrayList<IPermission>(permissions);
		final List<IPermission> notGranted = new ArrayList<IPermission>();
		Set<String> requestNames = new LinkedHashSet<String>();
		for(IPermission p : all)
		{
			if(!p.isGrantedPermission(context))
			{
				notGranted.add(p);
				requestNames.addAll(Arrays.asList(p.getRequestPermissionNames()));
			}
		}

		final Activity activity = findActivity(context);
		if(notGranted.isEmpty() || requestNames.isEmpty() || !(activity instanceof ComponentActivity)
				|| (interceptor != null && !interceptor.launchPermissionRequest(activity, notGranted)))
		{
			deliver(callback, all, null);
			return;
		}

		if(description != null)
			description.onRequestPermissionStart(activity, notGranted);

		final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
		launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
				"XXPermissions#" + requestSeq.incrementAndGet()
				, new ActivityResultContracts.RequestMultiplePermissions()
				, result -> {
					launcher[0].unregister();
					if(description != null)
						description.onRequestPermissionEnd(activity, notGranted);
					deliver(callback, all, result);
				});
		launcher[0].launch(requestNames.toArray(new String[0]));
	}

	/**
	 * 按当前的授权状态（加上本次请求的结果）回调。
	 */
	private void deliver(OnPermissionCallback callback, List<IPermission> all, Map<String, Boolean> requestResult)
	{
		List<IPermission> granted = new ArrayList<IPermission>();
		List<IPermission> denied = new ArrayList<IPermission>();
		for(IPermission p : all)
		{
			if(p.isGrantedPermission(context) || grantedByResult(p, requestResult))
				granted.add(p);
			else
				denied.add(p);
		}
		if(callback != null)
			callback.onResult(granted, denied);
	}

	private static boolean grantedByResult(IPermission p, Map<String, Boolean> requestResult)
	{
		String[] names = p.getRequestPermissionNames();
		if(requestResult == null || names.length == 0)
			return false;
		for(String n : names)
		{
			if(!Boolean.TRUE.equals(requestResult.get(n)))
				return false;
		}
		return true;
	}

	private static Activity findActivity(Context context)
	{
		while(context instanceof ContextWrapper)
		{
			if(context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * 打开系统中此应用的权限设置界面（通知权限时打开通知设置）。
	 *
	 * @param callback 从设置界面返回后回调当前的授权状态（可为null）
	 */
	public static void startPermissionActivity(Activity activity, IPermission permission, OnPermissionCallback callback)
	{
		Intent intent;
		if(Manifest.permission.POST_NOTIFICATIONS.equals(permission.getPermissionName())
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		}
		else
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));

		if(callback != null && activity instanceof ComponentActivity)
		{
			final ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
			launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
					"XXPermissions#settings#" + requestSeq.incrementAndGet()
					, new ActivityResultContracts.StartActivityForResult()
					, result -> {
						launcher[0].unregister();
						new XXPermissions(activity).deliver(callback, Collections.singletonList(permission), null);
					});
			try
			{
				launcher[0].launch(intent);
			}
			catch (ActivityNotFoundException e)
			{
				launcher[0].unregister();
				callback.onResult(new ArrayList<IPermission>(), Collections.singletonList(permission));
			}
			return;
		}

		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}
}
