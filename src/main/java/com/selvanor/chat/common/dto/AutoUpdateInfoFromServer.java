/*
 * Version-update information sent by the HTTP server (the "update_info" part of the login reply
 * and the reply of the check-update call, parsed with Gson by field name): whether a newer APK
 * exists, its version code, size in bytes and download URL.
 */
package com.selvanor.chat.common.dto;

import java.io.Serializable;

/**
 * 客户端版本更新信息
 */
public class AutoUpdateInfoFromServer implements Serializable {

	private static final long serialVersionUID = -3018923432116593270L;
	private boolean needUpdate = false;
	private int latestClientAPKVercionCode;
	private long latestClientAPKFileSize;
	private String latestClientAPKURL;

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public int getLatestClientAPKVercionCode() {
		return latestClientAPKVercionCode;
	}

	public long getLatestClientAPKFileSize() {
		return latestClientAPKFileSize;
	}

	public String getLatestClientAPKURL() {
		return latestClientAPKURL;
	}
}
