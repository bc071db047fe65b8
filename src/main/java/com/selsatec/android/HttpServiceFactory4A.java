/*
 * Result checks shared by the screens and tasks that call the HTTP server: a reply counts as
 * successful only when the server says so; a failed reply is logged with its code and the
 * server's message (a token-invalid reply is already reported to the user by HttpRestHelper).
 */
package com.selsatec.android;

import android.content.Context;
import android.util.Log;

import com.selvanor.framework.dto.DataFromServer;

public class HttpServiceFactory4A
{
	private final static String TAG = HttpServiceFactory4A.class.getSimpleName();

	/**
	 * 服务端返回的结果是否成功。
	 *
	 * @param dfs 服务端返回的数据
	 * @param context 发起请求的上下文（仅用于日志）
	 */
	public static boolean isSuccess(DataFromServer dfs, Context context)
	{
		if(dfs == null)
		{
			Log.w(TAG, "[" + (context != null ? context.getClass().getSimpleName() : null) + "] no reply from the server");
			return false;
		}
		if(!dfs.isSuccess())
			Log.w(TAG, "[" + (context != null ? context.getClass().getSimpleName() : null) + "] the server answered with a failure: code="
					+ dfs.getCode() + ", returnValue=" + dfs.getReturnValue());
		return dfs.isSuccess();
	}
}
