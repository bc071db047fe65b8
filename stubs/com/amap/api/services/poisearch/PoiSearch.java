/*
 * Stand-in for the AMap search SDK (not served by any registry here; its place database is on the
 * vendor's servers). A keyword is looked up with the platform's android.location.Geocoder when the
 * device has one; a keyword written as coordinates ("39.9,116.4") is echoed as a place at that
 * point. A search with no keyword (places around a point) finds nothing: there is no local place
 * database. The stand-in answers everything on one page (later pages are empty), asynchronously on
 * the main Looper with code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PoiSearch
{
	private static final String TAG = PoiSearch.class.getSimpleName();
	private static final Pattern COORDINATES = Pattern.compile("\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*[,，]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");

	public interface OnPoiSearchListener
	{
		void onPoiSearched(PoiResult result, int rCode);
		void onPoiItemSearched(PoiItem item, int rCode);
	}

	/** What to search: keyword, category and city (as the SDK takes them), page size and page number. */
	public static class Query
	{
		private final String query;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String query, String category, String city)
		{
			this.query = query;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize)
		{
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum)
		{
			this.pageNum = pageNum;
		}
	}

	/** Limits a search to a circle (radius in metres) around a point. */
	public static class SearchBound
	{
		private final LatLonPoint center;
		private final int radiusInMeters;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort)
		{
			this.center = center;
			this.radiusInMeters = radiusInMeters;
		}
	}

	private final Context context;
	private final Query query;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPoiSearchListener listener;
	private SearchBound bound;

	public PoiSearch(Context context, Query query)
	{
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener)
	{
		this.listener = listener;
	}

	public void setBound(SearchBound bound)
	{
		this.bound = bound;
	}

	public void searchPOIAsyn()
	{
		new Thread(() -> {
			ArrayList<PoiItem> found = query.pageNum == 0 ? find() : new ArrayList<>();
			PoiResult result = new PoiResult(query, found.isEmpty() ? 0 : 1, found);
			mainHandler.post(() -> {
				if(listener != null)
					listener.onPoiSearched(result, 1000);
			});
		}, "PoiSearch").start();
	}

	private ArrayList<PoiItem> find()
	{
		ArrayList<PoiItem> found = new ArrayList<>();
		String kw = query.query == null ? "" : query.query.trim();
		if(kw.isEmpty())
			return found;

		Matcher m = COORDINATES.matcher(kw);
		if(m.matches())
		{
			found.add(new PoiItem(null, new LatLonPoint(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))), kw, kw));
			return found;
		}

		try
		{
			if(Geocoder.isPresent())
			{
				String where = query.city == null || query.city.isEmpty() ? kw : kw + ", " + query.city;
				List<Address> addresses = new Geocoder(context).getFromLocationName(where, Math.max(1, query.pageSize));
				for(Address a : addresses == null ? new ArrayList<Address>() : addresses)
				{
					if(!a.hasLatitude() || !a.hasLongitude() || !inBound(a))
						continue;
					String title = a.getFeatureName() != null ? a.getFeatureName() : kw;
					String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
					PoiItem p = new PoiItem(null, new LatLonPoint(a.getLatitude(), a.getLongitude()), title, line);
					p.setProvinceName(a.getAdminArea());
					p.setCityName(a.getLocality());
					p.setAdName(a.getSubLocality());
					found.add(p);
				}
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "place search failed: " + e);
		}
		return found;
	}

	private boolean inBound(Address a)
	{
		if(bound == null)
			return true;
		float[] d = new float[1];
		android.location.Location.distanceBetween(bound.center.getLatitude(), bound.center.getLongitude(), a.getLatitude(), a.getLongitude(), d);
		return d[0] <= bound.radiusInMeters;
	}
}
