/*
 * Stand-in for the AMap search SDK (not served by any registry here; its answers come from the
 * vendor's servers): reverse geocoding through the platform's android.location.Geocoder when the
 * device has one and it knows the point; otherwise the address is the point's coordinates. The
 * answer (code 1000 = success) arrives asynchronously on the main Looper, so a listener set just
 * after the request still gets it.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch
{
	private static final String TAG = GeocodeSearch.class.getSimpleName();
	/** Coordinate type of the SDK's own (GCJ-02) coordinates. */
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener
	{
		void onRegeocodeSearched(RegeocodeResult result, int rCode);
		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener)
	{
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query)
	{
		new Thread(() -> {
			RegeocodeResult result = new RegeocodeResult(query, lookup(query.getPoint()));
			mainHandler.post(() -> {
				if(listener != null)
					listener.onRegeocodeSearched(result, 1000);
			});
		}, "GeocodeSearch").start();
	}

	private RegeocodeAddress lookup(LatLonPoint p)
	{
		RegeocodeAddress ra = new RegeocodeAddress();
		ra.formatAddress = String.format(Locale.US, "%.6f, %.6f", p.getLatitude(), p.getLongitude());
		try
		{
			if(Geocoder.isPresent())
			{
				List<Address> found = new Geocoder(context).getFromLocation(p.getLatitude(), p.getLongitude(), 1);
				if(found != null && !found.isEmpty())
				{
					Address a = found.get(0);
					if(a.getMaxAddressLineIndex() >= 0)
						ra.formatAddress = a.getAddressLine(0);
					ra.province = a.getAdminArea();
					ra.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
					ra.district = a.getSubLocality();
					ra.township = a.getThoroughfare();
					ra.building = a.getPremises();
				}
			}
		}
		catch (Exception e)
		{
			// No answer from the platform geocoder (offline, none installed): keep the coordinates.
			Log.w(TAG, "reverse geocoding failed: " + e);
		}
		return ra;
	}
}
