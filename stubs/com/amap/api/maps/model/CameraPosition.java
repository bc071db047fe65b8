/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): where the map camera looks,
 * as a centre point and a zoom level (3 = whole world … 20 = street).
 */
package com.amap.api.maps.model;

public final class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
