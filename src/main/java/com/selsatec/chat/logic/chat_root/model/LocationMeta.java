/*
 * Holds a shared location's title, description, coordinates and preview image file name, and
 * rebuilds one from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置分享功能的元数据结构.
 */
public class LocationMeta implements Serializable
{
	private String locationTitle;
	
	private String locationContent;
		
	private double latitude;
	private double longitude;
	
	private String prewviewImgFileName;
	
	public void setLocationTitle(String title)
	{
		this.locationTitle = title;
	}
	
	public void setLocationContent(String content)
	{
		this.locationContent = content;
	}
	
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public String getLocationTitle()
	{
		return locationTitle;
	}

	public String getLocationContent()
	{
		return locationContent;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
	
	public void setPrewviewImgFileName(String prewviewImgFileName)
	{
		this.prewviewImgFileName = prewviewImgFileName;
	}

	public String getPrewviewImgFileName()
	{
		return prewviewImgFileName;
	}

	/**
	 * 根据一个JSON字串反序列化出一个LocationMeta对象.
	 * 
	 * @param jsonOfLocationMeta LocationMeta的JSON格式字串
	 * @return 反序列化出的对象
	 */
	public static LocationMeta fromJSON(String jsonOfLocationMeta)
	{
		// Gson matches JSON keys to these field names, so renaming a field changes the JSON this
		// accepts. Keys absent from the string leave their field at its default, null or 0.0.
		Gson gson = new Gson();
		return gson.fromJson(jsonOfLocationMeta, LocationMeta.class);
	}
}
