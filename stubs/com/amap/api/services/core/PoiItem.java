/*
 * Stand-in for the AMap search SDK (not served by any registry here): a point of interest (a named
 * place with its position and administrative names), passed between screens as a Parcelable.
 */
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only these ten fields are carried and parcelled in this stub, and poiId has no getter, whereas
 * the SDK's PoiItem offers getPoiId() and more data such as getTel() and getDistance().
 */
public class PoiItem implements Parcelable
{
	private final String poiId;
	private final LatLonPoint latLonPoint;
	private final String title;
	private final String snippet;
	private String adCode;
	private String adName;
	private String provinceName;
	private String cityName;
	private String cityCode;
	private String businessArea;

	public PoiItem(String id, LatLonPoint point, String title, String snippet)
	{
		this.poiId = id;
		this.latLonPoint = point;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLonPoint getLatLonPoint() { return latLonPoint; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }

	public String getAdCode() { return adCode; }
	public void setAdCode(String adCode) { this.adCode = adCode; }

	public String getAdName() { return adName; }
	public void setAdName(String adName) { this.adName = adName; }

	public String getProvinceName() { return provinceName; }
	public void setProvinceName(String provinceName) { this.provinceName = provinceName; }

	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }

	public String getCityCode() { return cityCode; }
	public void setCityCode(String cityCode) { this.cityCode = cityCode; }

	public String getBusinessArea() { return businessArea; }
	public void setBusinessArea(String businessArea) { this.businessArea = businessArea; }

	@Override
	public String toString()
	{
		return title;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(poiId);
		dest.writeParcelable(latLonPoint, flags);
		dest.writeString(title);
		dest.writeString(snippet);
		dest.writeString(adCode);
		dest.writeString(adName);
		dest.writeString(provinceName);
		dest.writeString(cityName);
		dest.writeString(cityCode);
		dest.writeString(businessArea);
	}

	public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>()
	{
		@Override
		public PoiItem createFromParcel(Parcel in)
		{
			PoiItem p = new PoiItem(in.readString(), in.readParcelable(LatLonPoint.class.getClassLoader())
					, in.readString(), in.readString());
			p.adCode = in.readString();
			p.adName = in.readString();
			p.provinceName = in.readString();
			p.cityName = in.readString();
			p.cityCode = in.readString();
			p.businessArea = in.readString();
			return p;
		}

		@Override
		public PoiItem[] newArray(int size)
		{
			return new PoiItem[size];
		}
	};
}
