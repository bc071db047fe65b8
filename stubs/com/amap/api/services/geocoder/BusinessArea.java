/*
 * Stand-in for the AMap search SDK (not served by any registry here): a named business district
 * near a reverse-geocoded point.
 */
package com.amap.api.services.geocoder;

public class BusinessArea
{
	private final String name;

	BusinessArea(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
