/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): the controller of one
 * MapView. It remembers the camera and the markers, and reports camera moves, taps and screenshots
 * through the SDK's listener interfaces, always asynchronously on the main Looper as the SDK does.
 * Camera moves are applied at once (no animation).
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap
{
	/** Camera changes after a user drag or tap. */
	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface OnMapScreenShotListener
	{
		void onMapScreenShot(Bitmap bitmap);
		/** status: 1 when the map was fully drawn. */
		void onMapScreenShot(Bitmap bitmap, int status);
	}

	private final MapView mapView;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings;
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.908823, 116.397470), 10f);
	private boolean myLocationEnabled = false;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;

	AMap(MapView mapView)
	{
		this.mapView = mapView;
		this.uiSettings = new UiSettings(mapView::invalidate);
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		this.myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		this.cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		this.mapClickListener = listener;
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(new CameraPosition(update.target, clampZoom(update.zoom)), true);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker m = new Marker(options, mapView::invalidate);
		markers.add(m);
		mapView.invalidate();
		return m;
	}

	/** Draws the map into a bitmap and hands it over on the main Looper. */
	public void getMapScreenShot(OnMapScreenShotListener listener)
	{
		Bitmap shot = mapView.renderToBitmap();
		mainHandler.post(() -> listener.onMapScreenShot(shot, 1));
	}

	// ---- used by MapView ----

	CameraPosition getCameraPosition()
	{
		return camera;
	}

	List<Marker> getMarkers()
	{
		return markers;
	}

	/** Sets the camera; finished=true also reports the end of the move. */
	void moveCamera(CameraPosition newCamera, boolean finished)
	{
		camera = newCamera;
		mapView.invalidate();
		final CameraPosition reported = newCamera;
		mainHandler.post(() -> {
			if(cameraChangeListener != null)
			{
				cameraChangeListener.onCameraChange(reported);
				if(finished)
					cameraChangeListener.onCameraChangeFinish(reported);
			}
		});
	}

	void finishCameraMove()
	{
		final CameraPosition reported = camera;
		mainHandler.post(() -> {
			if(cameraChangeListener != null)
				cameraChangeListener.onCameraChangeFinish(reported);
		});
	}

	void click(LatLng at)
	{
		mainHandler.post(() -> {
			if(mapClickListener != null)
				mapClickListener.onMapClick(at);
		});
	}

	void restoreCamera(CameraPosition saved)
	{
		camera = saved;
		mapView.invalidate();
	}

	void release()
	{
		markers.clear();
		cameraChangeListener = null;
		mapClickListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}

	static float clampZoom(float zoom)
	{
		return Math.max(3f, Math.min(20f, zoom));
	}
}
