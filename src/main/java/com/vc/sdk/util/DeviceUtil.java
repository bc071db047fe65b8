/*
 * Decides video support from the device's manufacturer and model, logging both along with the
 * build's incremental version; it returns DEVICE_NOT_SUPPORT for three listed manufacturer/model
 * pairs and DEVICE_SUPPORT for every other device.
 */
package com.vc.sdk.util;

import android.util.Log;

public class DeviceUtil {
    
	private static String TAG = DeviceUtil.class.getSimpleName();  
	/**
	 * Result codes that callers compare against the value returned by getDeviceVideoSupport.
	 */
	public static final int DEVICE_SUPPORT=0;
	public static final int DEVICE_NOT_SUPPORT=1;
	public static final int SDK_NOT_SUPPORT=2;
	
	
	//判断设备是否支持视频
    public static int getDeviceVideoSupport()
    {
    	String DEV_MODEL = android.os.Build.MODEL;
    	String DEV_VERSION = android.os.Build.VERSION.INCREMENTAL; 
    	String DEV_MANUFACTURER = android.os.Build.MANUFACTURER;
    	Log.d(TAG, "Model: "+DEV_MODEL+"\nVersion: "+DEV_VERSION+"\nManufacturer: "+DEV_MANUFACTURER);
    	int currentapiVersion=android.os.Build.VERSION.SDK_INT;    
        // Both fields are compared ignoring case, and a device is blocked only when its
        // manufacturer and its model both match the same listed pair.
        if(DEV_MANUFACTURER.equalsIgnoreCase("HUAWEI") && DEV_MODEL.equalsIgnoreCase("C8500")) //华为C8500不支持视频
        {
        	Log.d(TAG, "DEVICE_NOT_SUPPORT");
        	return DEVICE_NOT_SUPPORT;
        }
        if(DEV_MANUFACTURER.equalsIgnoreCase("Samsung") && DEV_MODEL.equalsIgnoreCase("GT-I5508"))
        {
        	Log.d(TAG, "DEVICE_NOT_SUPPORT");
        	return DEVICE_NOT_SUPPORT;
        }
        if(DEV_MANUFACTURER.equalsIgnoreCase("FIH") && DEV_MODEL.equalsIgnoreCase("SH8128U"))
        {
        	Log.d(TAG, "DEVICE_NOT_SUPPORT");
        	return DEVICE_NOT_SUPPORT;
        }
        return DEVICE_SUPPORT; 
    }
    
}
