/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here; map tiles come from the
 * vendor's servers): a plain placeholder map. It draws a neutral background with a coordinate grid
 * that moves with the camera, the markers at their projected places (Web Mercator), the camera's
 * centre coordinates and zoom, and optional scale bar and +/- zoom buttons. Dragging pans the
 * camera, a tap reports a map click. The camera survives onSaveInstanceState/onCreate.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Drawing and touch handling share the camera and marker list held by the AMap instance this view
 * creates. The camera's centre and zoom feed worldSize and mercatorY, which project points both
 * ways between the screen and coordinates. Drags, taps and the +/- buttons go back through AMap's
 * moveCamera, finishCameraMove and click. Everything is drawn on a Canvas with no tiles, so
 * nothing is fetched.
 */
public class MapView extends View
{
	private static final String STATE_LAT = "com.amap.api.maps.MapView.lat";
	private static final String STATE_LON = "com.amap.api.maps.MapView.lon";
	private static final String STATE_ZOOM = "com.amap.api.maps.MapView.zoom";

	private final AMap map;
	private final float density;
	private final int touchSlop;
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF zoomInRect = new RectF();
	private final RectF zoomOutRect = new RectF();
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	/**
	 * Only the layout constructor exists in this stub, while the SDK's MapView can also be built
	 * from a Context alone.
	 */
	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.density = context.getResources().getDisplayMetrics().density;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.map = new AMap(this);
		gridPaint.setColor(Color.rgb(0xCF, 0xCA, 0xBA));
		gridPaint.setStrokeWidth(Math.max(1f, density));
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(12 * density);
		buttonPaint.setColor(Color.WHITE);
		setClickable(true);
	}

	public AMap getMap()
	{
		return map;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if(savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM))
		{
			map.restoreCamera(new CameraPosition(new LatLng(savedInstanceState.getDouble(STATE_LAT)
					, savedInstanceState.getDouble(STATE_LON)), savedInstanceState.getFloat(STATE_ZOOM)));
		}
	}

	public void onResume()
	{
		invalidate();
	}

	public void onPause()
	{
		// A drag does not survive the screen going to the background.
		dragging = false;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		CameraPosition c = map.getCameraPosition();
		outState.putDouble(STATE_LAT, c.target.latitude);
		outState.putDouble(STATE_LON, c.target.longitude);
		outState.putFloat(STATE_ZOOM, c.zoom);
	}

	public void onDestroy()
	{
		map.release();
	}

	// ---------------------------------------------------------------- projection

	/** World width in pixels at the camera's zoom (256 dp tiles). */
	private double worldSize()
	{
		return 256d * density * Math.pow(2, map.getCameraPosition().zoom);
	}

	private static double mercatorY(double lat)
	{
		double r = Math.toRadians(Math.max(-85d, Math.min(85d, lat)));
		return Math.log(Math.tan(Math.PI / 4 + r / 2));
	}

	private float[] toScreen(LatLng p)
	{
		LatLng c = map.getCameraPosition().target;
		double ws = worldSize();
		double x = (p.longitude - c.longitude) / 360d * ws + getWidth() / 2d;
		double y = (mercatorY(c.latitude) - mercatorY(p.latitude)) / (2 * Math.PI) * ws + getHeight() / 2d;
		return new float[]{(float) x, (float) y};
	}

	private LatLng fromScreen(float x, float y)
	{
		LatLng c = map.getCameraPosition().target;
		double ws = worldSize();
		double lon = c.longitude + (x - getWidth() / 2d) / ws * 360d;
		double my = mercatorY(c.latitude) - (y - getHeight() / 2d) / ws * 2 * Math.PI;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(my)) - Math.PI / 2);
		return new LatLng(lat, lon);
	}

	// ---------------------------------------------------------------- drawing

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawMap(canvas, getWidth(), getHeight());
	}

	private void drawMap(Canvas canvas, int w, int h)
	{
		canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xDF));
		if(!MapsInitializer.isPrivacyAccepted())
		{
			canvas.drawText("Map unavailable: privacy consent not given", 8 * density, h / 2f, textPaint);
			return;
		}

		// Grid lines every 64 dp, shifted with the camera so panning is visible.
		CameraPosition cam = map.getCameraPosition();
		double ws = worldSize();
		float step = 64 * density;
		float offX = (float) (((cam.target.longitude + 180d) / 360d * ws) % step);
		float offY = (float) (((Math.PI - mercatorY(cam.target.latitude)) / (2 * Math.PI) * ws) % step);
		for(float x = w / 2f - offX; x > -step; x -= step) canvas.drawLine(x, 0, x, h, gridPaint);
		for(float x = w / 2f - offX + step; x < w + step; x += step) canvas.drawLine(x, 0, x, h, gridPaint);
		for(float y = h / 2f - offY; y > -step; y -= step) canvas.drawLine(0, y, w, y, gridPaint);
		for(float y = h / 2f - offY + step; y < h + step; y += step) canvas.drawLine(0, y, w, y, gridPaint);

		// Markers, lowest zIndex first.
		List<Marker> sorted = new ArrayList<>(map.getMarkers());
		sorted.sort((a, b) -> Float.compare(a.getOptions().getZIndex(), b.getOptions().getZIndex()));
		for(Marker m : sorted)
		{
			if(!m.isVisible() || m.getPosition() == null)
				continue;
			float[] pt = toScreen(m.getPosition());
			MarkerOptions o = m.getOptions();
			Bitmap icon = o.getIcon() != null ? o.getIcon().getBitmap() : null;
			if(icon != null)
				canvas.drawBitmap(icon, pt[0] - icon.getWidth() * o.getAnchorU(), pt[1] - icon.getHeight() * o.getAnchorV(), null);
			else
				canvas.drawCircle(pt[0], pt[1], 6 * density, textPaint);
		}

		canvas.drawText(String.format(Locale.US, "%.6f, %.6f  z%.1f", cam.target.latitude, cam.target.longitude, cam.zoom)
				, 8 * density, h - 8 * density, textPaint);

		if(map.getUiSettings().isScaleControlsEnabled())
		{
			// Metres per pixel at the centre latitude, shown for a 64 dp bar.
			double metresPerPx = 40075016.686 * Math.cos(Math.toRadians(cam.target.latitude)) / ws;
			double barMetres = metresPerPx * step;
			String label = barMetres >= 1000 ? String.format(Locale.US, "%.1f km", barMetres / 1000) : String.format(Locale.US, "%.0f m", barMetres);
			float y = h - 26 * density;
			canvas.drawLine(8 * density, y, 8 * density + step, y, textPaint);
			canvas.drawText(label, 8 * density, y - 4 * density, textPaint);
		}

		if(map.getUiSettings().isZoomControlsEnabled())
		{
			float s = 36 * density, r = w - 8 * density;
			zoomInRect.set(r - s, h / 2f - s - 2 * density, r, h / 2f - 2 * density);
			zoomOutRect.set(r - s, h / 2f + 2 * density, r, h / 2f + s + 2 * density);
			canvas.drawRect(zoomInRect, buttonPaint);
			canvas.drawRect(zoomOutRect, buttonPaint);
			canvas.drawText("+", zoomInRect.centerX() - 4 * density, zoomInRect.centerY() + 4 * density, textPaint);
			canvas.drawText("-", zoomOutRect.centerX() - 3 * density, zoomOutRect.centerY() + 4 * density, textPaint);
		}
		else
		{
			zoomInRect.setEmpty();
			zoomOutRect.setEmpty();
		}
	}

	/** The map as it is drawn now (a default size when the view has not been laid out yet). */
	Bitmap renderToBitmap()
	{
		int w = getWidth() > 0 ? getWidth() : (int) (360 * density);
		int h = getHeight() > 0 ? getHeight() : (int) (240 * density);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawMap(new Canvas(bm), w, h);
		return bm;
	}

	// ---------------------------------------------------------------- gestures

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only a one-finger drag and a tap are handled here; pinch zoom, rotation and tilt
		// gestures, which the SDK's map supports, do nothing in this stub.
		switch(ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = lastY = ev.getY();
				dragging = false;
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if(!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop)
					dragging = true;
				if(dragging)
				{
					// The point under the finger stays under it: the new centre is the old centre
					// moved by the finger's travel in the opposite direction.
					LatLng c = fromScreen(getWidth() / 2f - (ev.getX() - lastX), getHeight() / 2f - (ev.getY() - lastY));
					map.moveCamera(new CameraPosition(c, map.getCameraPosition().zoom), false);
					lastX = ev.getX();
					lastY = ev.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if(dragging)
					map.finishCameraMove();
				else
				{
					performClick();
					CameraPosition cam = map.getCameraPosition();
					if(zoomInRect.contains(ev.getX(), ev.getY()))
						map.moveCamera(new CameraPosition(cam.target, AMap.clampZoom(cam.zoom + 1)), true);
					else if(zoomOutRect.contains(ev.getX(), ev.getY()))
						map.moveCamera(new CameraPosition(cam.target, AMap.clampZoom(cam.zoom - 1)), true);
					else
						map.click(fromScreen(ev.getX(), ev.getY()));
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if(dragging)
					map.finishCameraMove();
				dragging = false;
				return true;
		}
		return super.onTouchEvent(ev);
	}
}
