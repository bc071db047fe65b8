/*
 * Gets the device's own position for the location screens through the AMap location client: each
 * startLocation() asks for one fix. A good fix is kept (getCurrentLocation()) and reported through
 * whenLocationSucess(); with needRegeocode the fix's address fields are first filled by a reverse
 * geocoding. A failed fix is reported through showHint() and a toast with the error's explanation.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import android.app.Activity;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.selsatec.chat.logic.chat_root.sendlocation.utils.LocationUtils;

public abstract class GetMyselfLocationWrapper
{
	private static final String TAG = GetMyselfLocationWrapper.class.getSimpleName();

	private final Activity parentActivity;
	private final boolean needRegeocode;
	private final AMapLocationClient locationClient;
	private AMapLocation currentLocation = null;

	/**
	 * @param needRegeocode true to fill each fix's address (city, street, …) before reporting it
	 */
	public GetMyselfLocationWrapper(Activity parentActivity, boolean needRegeocode)
	{
		this.parentActivity = parentActivity;
		this.needRegeocode = needRegeocode;
		this.locationClient = new AMapLocationClient(parentActivity);
		this.locationClient.setLocationListener(this::onLocationChanged);
	}

	/** A new fix is in getCurrentLocation(). */
	protected abstract void whenLocationSucess();

	/** A message for the user about the positioning. */
	protected abstract void showHint(String hint);

	public void startLocation()
	{
		locationClient.startLocation();
	}

	public void stopLocation()
	{
		locationClient.stopLocation();
	}

	public void onDestroy()
	{
		locationClient.onDestroy();
	}

	/** @return the last good fix, null before the first one */
	public AMapLocation getCurrentLocation()
	{
		return currentLocation;
	}

	private void onLocationChanged(AMapLocation location)
	{
		if(location == null || parentActivity.isFinishing())
			return;
		if(location.getErrorCode() != 0)
		{
			Log.w(TAG, "location failed: " + location.getErrorCode() + " " + location.getErrorInfo());
			showHint(LocationUtils.getLocationErrorDesc(location.getErrorCode()));
			LocationUtils.showLocationError(parentActivity, location.getErrorCode());
			return;
		}
		if(!needRegeocode)
		{
			currentLocation = location;
			whenLocationSucess();
			return;
		}

		GeocodeSearch search = new GeocodeSearch(parentActivity);
		search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener()
		{
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode)
			{
				if(rCode == 1000 && result != null && result.getRegeocodeAddress() != null)
				{
					RegeocodeAddress ra = result.getRegeocodeAddress();
					location.setAddress(ra.getFormatAddress());
					location.setProvince(ra.getProvince());
					location.setCity(ra.getCity());
					location.setCityCode(ra.getCityCode());
					location.setDistrict(ra.getDistrict());
					location.setAdCode(ra.getAdCode());
					location.setStreet(ra.getTownship());
				}
				else
					Log.w(TAG, LocationUtils.getSearchResponseErrorCodeDesc(rCode));
				// The position is good even when its address could not be found.
				currentLocation = location;
				whenLocationSucess();
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode)
			{
				// Only reverse geocoding is requested here.
			}
		});
		search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()), 200, GeocodeSearch.AMAP));
	}
}
