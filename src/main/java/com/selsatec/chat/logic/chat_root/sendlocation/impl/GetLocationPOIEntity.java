/*
 * A place made from the device's own position or a reverse-geocoding answer (not from a place
 * search), with the text to show under its title in the place list.
 */
package com.selsatec.chat.logic.chat_root.sendlocation.impl;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class GetLocationPOIEntity extends PoiItem
{
	private String contentForShow;

	public GetLocationPOIEntity(String id, LatLonPoint point, String title, String snippet)
	{
		super(id, point, title, snippet);
	}

	public String getContentForShow()
	{
		return contentForShow;
	}

	public void setContentForShow(String contentForShow)
	{
		this.contentForShow = contentForShow;
	}
}
