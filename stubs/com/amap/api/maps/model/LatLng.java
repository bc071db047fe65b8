/*
 * Stand-in for the AMap 3D map SDK (com.amap.api:3dmap is not served by any registry here): a
 * geographic point in degrees. Latitude is clamped to [-90, 90] and longitude wrapped into
 * [-180, 180), as map coordinates are.
 */
package com.amap.api.maps.model;

public final class LatLng
{
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude)
	{
		this.latitude = Math.max(-90d, Math.min(90d, latitude));
		double lon = ((longitude + 180d) % 360d + 360d) % 360d - 180d;
		this.longitude = lon;
	}

	@Override
	public String toString()
	{
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
