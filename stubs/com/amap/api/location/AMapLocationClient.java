/*
 * Stand-in for the AMap location SDK (not served by any registry here; its fixes come from the
 * vendor's network positioning): one fix per startLocation(), delivered asynchronously on the main
 * Looper. The fix is the newest last known position of the device's android.location providers
 * (when the app holds a location permission); with none known it is a fixed stand-in position
 * (provider "standin", central Beijing), so the screens that need a position can still be used.
 * Address fields are left empty: the app asks GeocodeSearch for addresses.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AMapLocationClient
{
	private static final String TAG = AMapLocationClient.class.getSimpleName();
	/** Used when the device knows no position. */
	private static final double STANDIN_LATITUDE = 39.908823;
	private static final double STANDIN_LONGITUDE = 116.397470;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;

	public AMapLocationClient(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocationListener(AMapLocationListener listener)
	{
		this.listener = listener;
	}

	public void startLocation()
	{
		final AMapLocation fix = currentFix();
		mainHandler.post(() -> {
			if(listener != null)
				listener.onLocationChanged(fix);
		});
	}

	/** Drops a fix that has not been delivered yet. */
	public void stopLocation()
	{
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void onDestroy()
	{
		stopLocation();
		listener = null;
	}

	private AMapLocation currentFix()
	{
		Location best = null;
		boolean permitted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(permitted && lm != null)
		{
			try
			{
				for(String provider : lm.getProviders(false))
				{
					Location l = lm.getLastKnownLocation(provider);
					if(l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				}
			}
			catch (SecurityException e)
			{
				Log.w(TAG, e);
			}
		}

		AMapLocation fix = new AMapLocation(best != null ? best.getProvider() : "standin");
		fix.setLatitude(best != null ? best.getLatitude() : STANDIN_LATITUDE);
		fix.setLongitude(best != null ? best.getLongitude() : STANDIN_LONGITUDE);
		fix.setTime(best != null ? best.getTime() : System.currentTimeMillis());
		if(best != null && best.hasAccuracy())
			fix.setAccuracy(best.getAccuracy());
		return fix;
	}
}
