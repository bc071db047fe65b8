/*
 * Stand-in for the AMap search SDK (not served by any registry here): the address found for a
 * point. Fields the platform geocoder could not supply stay null (lists stay empty).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress
{
	String formatAddress;
	String province;
	String city;
	String cityCode;
	String district;
	String adCode;
	String township;
	String neighborhood;
	String building;
	final List<BusinessArea> businessAreas = new ArrayList<>();
	final List<PoiItem> pois = new ArrayList<>();

	public String getFormatAddress() { return formatAddress; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	public String getCityCode() { return cityCode; }
	public String getDistrict() { return district; }
	public String getAdCode() { return adCode; }
	public String getTownship() { return township; }
	public String getNeighborhood() { return neighborhood; }
	public String getBuilding() { return building; }
	public List<BusinessArea> getBusinessAreas() { return businessAreas; }
	public List<PoiItem> getPois() { return pois; }
}
