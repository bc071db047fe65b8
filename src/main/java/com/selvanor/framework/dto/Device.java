/*
 * Records which client platform a call came from as an int code, and turns that code into yes/no
 * checks and a display name.
 */
package com.selvanor.framework.dto;

public class Device {
	public static final int OS_TYPE_ANDRIOD = 0;
	public static final int OS_TYPE_IOS     = 1;
	public static final int OS_TYPE_WEB     = 2;
	
	/**
	 * Starts at -1, which matches no platform, so all three checks return false and the name is
	 * "未知" until it is set.
	 */
	protected int device = -1;
	public int getDevice() {
		return device;
	}
	public void setDevice(int device) {
		this.device = device;
	}
	
	public boolean isAndroid() {
		return device == OS_TYPE_ANDRIOD ? true : false;
	}
	
	public boolean isIOS() {
		return (OS_TYPE_IOS == device) ? true : false;
	}
	
	public boolean isWeb() {
		return (OS_TYPE_WEB == device) ? true : false;
	}
	
	public String getDeviceName() {
		return printOS(device);
	}
	
	public static String printOS(int osType) {
		if (osType == OS_TYPE_ANDRIOD) {
			return "Android";
		} else if (OS_TYPE_IOS == osType){
			return "iOS";
		} else if (OS_TYPE_WEB == osType) {
			return "Web";
		} 
		return "未知";
	}
}
