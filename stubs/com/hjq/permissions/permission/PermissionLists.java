/*
 * Stand-in for the XXPermissions library (JitPack only, see XXPermissions.java): the permissions
 * this app asks for.
 */
package com.hjq.permissions.permission;

import android.Manifest;
import android.os.Build;

import com.hjq.permissions.permission.base.IPermission;

/**
 * Each method returns a new RuntimePermission with the API level at which that permission first
 * appeared, which RuntimePermission uses to fall back on older devices.
 */
public final class PermissionLists
{
	private PermissionLists()
	{
	}

	public static IPermission getAccessCoarseLocationPermission()
	{
		return new RuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION, Build.VERSION_CODES.M);
	}

	public static IPermission getAccessFineLocationPermission()
	{
		return new RuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION, Build.VERSION_CODES.M);
	}

	public static IPermission getPostNotificationsPermission()
	{
		return new RuntimePermission(Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU);
	}

	public static IPermission getReadMediaImagesPermission()
	{
		return new RuntimePermission(Manifest.permission.READ_MEDIA_IMAGES, Build.VERSION_CODES.TIRAMISU);
	}

	public static IPermission getReadMediaVideoPermission()
	{
		return new RuntimePermission(Manifest.permission.READ_MEDIA_VIDEO, Build.VERSION_CODES.TIRAMISU);
	}

	public static IPermission getReadMediaAudioPermission()
	{
		return new RuntimePermission(Manifest.permission.READ_MEDIA_AUDIO, Build.VERSION_CODES.TIRAMISU);
	}

	public static IPermission getReadMediaVisualUserSelectedPermission()
	{
		return new RuntimePermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
	}

	public static IPermission getCameraPermission()
	{
		return new RuntimePermission(Manifest.permission.CAMERA, Build.VERSION_CODES.M);
	}

	public static IPermission getRecordAudioPermission()
	{
		return new RuntimePermission(Manifest.permission.RECORD_AUDIO, Build.VERSION_CODES.M);
	}
}
