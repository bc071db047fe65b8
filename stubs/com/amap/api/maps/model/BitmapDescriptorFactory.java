/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): wraps a bitmap as a marker
 * image.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	public static BitmapDescriptor fromBitmap(Bitmap bitmap)
	{
		return bitmap == null ? null : new BitmapDescriptor(bitmap);
	}
}
