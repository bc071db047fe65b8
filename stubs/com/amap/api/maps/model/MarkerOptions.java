/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): the settings a marker is
 * created from (chainable setters as the SDK has them). The anchor is the point of the icon, as a
 * fraction of its width and height, that sits on the marker's position.
 */
package com.amap.api.maps.model;

public final class MarkerOptions
{
	private LatLng position;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private BitmapDescriptor icon;
	private boolean draggable;
	private float zIndex;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions zIndex(float zIndex)
	{
		this.zIndex = zIndex;
		return this;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public float getAnchorU()
	{
		return anchorU;
	}

	public float getAnchorV()
	{
		return anchorV;
	}

	public BitmapDescriptor getIcon()
	{
		return icon;
	}

	public boolean isDraggable()
	{
		return draggable;
	}

	public float getZIndex()
	{
		return zIndex;
	}
}
