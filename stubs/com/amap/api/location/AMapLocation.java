/*
 * Stand-in for the AMap location SDK (com.amap.api:location is not served by any registry here): a
 * location fix, which like the SDK's is an android.location.Location with address details and an
 * error code (0 = success).
 */
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix that adds address fields and an error code to android.location.Location, each
 * read and set through plain accessors; errorCode starts at 0 and errorInfo at "success", and
 * buildingId has no setter, so it stays null.
 */
public class AMapLocation extends Location
{
	private String city;
	private String description;
	private String poiName;
	private String street;
	private String buildingId;
	private String address;
	private String adCode;
	private String district;
	private String cityCode;
	private String province;
	private int errorCode = 0;
	private String errorInfo = "success";

	public AMapLocation(String provider)
	{
		super(provider);
	}

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	public String getPoiName() { return poiName; }
	public void setPoiName(String poiName) { this.poiName = poiName; }

	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }

	public String getBuildingId() { return buildingId; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public String getAdCode() { return adCode; }
	public void setAdCode(String adCode) { this.adCode = adCode; }

	public String getDistrict() { return district; }
	public void setDistrict(String district) { this.district = district; }

	public String getCityCode() { return cityCode; }
	public void setCityCode(String cityCode) { this.cityCode = cityCode; }

	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }

	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

	public String getErrorInfo() { return errorInfo; }
	public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
}
