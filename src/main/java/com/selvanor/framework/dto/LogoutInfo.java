/*
 * Holds what a logout needs: the user's uid, device info, and a flag string saying whether the
 * device token should be kept.
 */
package com.selvanor.framework.dto;

public class LogoutInfo {
	protected String uid             = null;
	protected String deviceInfo      = null;
	protected String dontClearDeviceToken = null; //1-注销处理时，不需要置空token信息
	
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getDeviceInfo() {
		return deviceInfo;
	}
	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public String getDontClearDeviceToken() {
		return dontClearDeviceToken;
	}
	public void setDontClearDeviceToken(String dontClearDeviceToken) {
		this.dontClearDeviceToken = dontClearDeviceToken;
	}
	/**
	 * Only the exact string "1" counts as true; null or any other value returns false.
	 */
	public boolean isDontClearDeviceToken() {
		return "1".equals(this.dontClearDeviceToken);
	}
}
