/*
 * The reply of the HTTP server to one DataFromClient call: whether the call succeeded, an error
 * code (1 = token invalid) and the return value, which the server always sends as a string (nested
 * JSON is double-encoded) and callers parse further.
 */
package com.selvanor.framework.dto;

import java.io.Serializable;

/**
 * 服务端返回给客户端的数据
 */
public class DataFromServer implements Serializable {

	private static final long serialVersionUID = -5870475463621950343L;
	protected boolean success = false;
	protected int code = 0;
	protected Object returnValue;

	/**
	 * 一个失败的默认返回对象（未能与服务端正常交互时使用）。
	 */
	public static DataFromServer createDefaultFailed() {
		return new DataFromServer().setSuccess(false);
	}

	public boolean isSuccess() {
		return success;
	}

	public DataFromServer setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public int getCode() {
		return code;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	@Override
	public String toString() {
		return "[success=" + success + ",code=" + code + ",returnValue=" + returnValue + "]";
	}
}
