/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): the map's on-screen controls
 * and gestures. The stand-in map draws a scale bar when scale controls are on and +/- zoom buttons
 * when zoom controls are on; tilt and the my-location button have nothing to act on in a flat
 * placeholder map and are only kept.
 */
package com.amap.api.maps;

public final class UiSettings
{
	private final Runnable onChanged;
	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = false;
	private boolean scaleControlsEnabled = false;
	private boolean tiltGesturesEnabled = true;

	UiSettings(Runnable onChanged)
	{
		this.onChanged = onChanged;
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
		zoomControlsEnabled = enabled;
		onChanged.run();
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		myLocationButtonEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled)
	{
		scaleControlsEnabled = enabled;
		onChanged.run();
	}

	public void setTiltGesturesEnabled(boolean enabled)
	{
		tiltGesturesEnabled = enabled;
	}

	boolean isZoomControlsEnabled()
	{
		return zoomControlsEnabled;
	}

	boolean isScaleControlsEnabled()
	{
		return scaleControlsEnabled;
	}
}
