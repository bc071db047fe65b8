/*
 * The login request sent to the HTTP server (processor 1009), serialized with fastjson through its
 * getters: login type ("0" account or mail + password, "1" phone + SMS code), login name, password
 * or SMS code, the saved encrypted password for auto-login, client version, device info and the
 * app key.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

/**
 * 客户端登录信息
 */
public class LoginInfo2 implements Serializable {

	private static final long serialVersionUID = 1803226541092861234L;
	/** 登录类型：0 账号/邮箱+密码，1 手机号+短信验证码 */
	private String loginType = "0";
	private String loginName;
	/** 密码（短信登录时为短信验证码） */
	private String loginPsw;
	/** 已保存的加密密码（用于自动登录） */
	private String loginPswCrypt;
	private String clientVersion;
	private String deviceInfo;
	private String appKey;

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPsw() {
		return loginPsw;
	}

	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}

	public String getLoginPswCrypt() {
		return loginPswCrypt;
	}

	public void setLoginPswCrypt(String loginPswCrypt) {
		this.loginPswCrypt = loginPswCrypt;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * 是否是手机号+短信验证码登录。
	 */
	public boolean isSMSLogin() {
		return "1".equals(loginType);
	}
}
