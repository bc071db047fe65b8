/*
 * Extends the client call data for web interfaces with the reply format, json by default or jsonp,
 * and the callback name that a jsonp reply needs.
 */
package com.selvanor.framework.dto;

/**
 * 接口调用传递的数据，适用于Web接口
 */
public class DataFromClient4Web extends DataFromClient {
	public static final String RET_FORMAT_JSON = "json";
	public static final String RET_FORMAT_JSONP = "jsonp";

	private static final long serialVersionUID = 1L;
	
	protected String format = RET_FORMAT_JSON;//返回的数据格式,支持json和jsonp
	protected String jsoncallback = null;//返回数据jsonp格式需要的回调函数的方法名
	
	public String getFormat() {
		return format;
	}
	public DataFromClient4Web setFormat(String retFormat) {
		this.format = retFormat;
		return this;
	}
	public String getJsoncallback() {
		return jsoncallback;
	}
	public DataFromClient4Web setJsoncallback(String retCallBack) {
		this.jsoncallback = retCallBack;
		return this;
	}
	
	/**
	 * Hides the parent's n() so the builder chain starts with the web subtype.
	 */
	public static DataFromClient4Web n() {
		return new DataFromClient4Web();
	}
}
