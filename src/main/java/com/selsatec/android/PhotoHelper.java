/*
 * Starts the system picker for one image; the chosen image's Uri comes back to the activity's
 * onActivityResult in data.getData().
 */
package com.selsatec.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

public class PhotoHelper
{
	private final static String TAG = PhotoHelper.class.getSimpleName();

	/**
	 * 从相册（或其它图片来源）中选择一张图片。
	 */
	public static void choosePhoto3(Activity activity, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try
		{
			activity.startActivityForResult(intent, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w(TAG, "no app can pick an image: " + e.getMessage());
		}
	}
}
