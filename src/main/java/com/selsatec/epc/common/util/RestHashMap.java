/*
 * A String-keyed map built fluently (RestHashMap.n().p("user_uid", uid).p(...)) to form the JSON
 * object of a REST request's newData; Gson writes it as a plain JSON object.
 */
package com.selsatec.epc.common.util;

import java.util.HashMap;

public class RestHashMap extends HashMap<String, Object>
{
	private static final long serialVersionUID = -6406213546283702190L;

	public static RestHashMap n()
	{
		return new RestHashMap();
	}

	/**
	 * 放入一个键值对并返回自身，便于连续调用。
	 */
	public RestHashMap p(String key, Object value)
	{
		put(key, value);
		return this;
	}
}
