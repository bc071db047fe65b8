/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): a marker placed on the map.
 * Changing its position or visibility asks the owning map to redraw.
 */
package com.amap.api.maps.model;

public final class Marker
{
	private final MarkerOptions options;
	private final Runnable onChanged;
	private LatLng position;
	private boolean visible = true;

	/** Created by the map; onChanged redraws the map after a change. */
	public Marker(MarkerOptions options, Runnable onChanged)
	{
		this.options = options;
		this.onChanged = onChanged;
		this.position = options.getPosition();
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
		onChanged.run();
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		onChanged.run();
	}

	public boolean isVisible()
	{
		return visible;
	}

	public MarkerOptions getOptions()
	{
		return options;
	}
}
