/*
 * Holds the login record saved to preferences after a successful authentication. It is converted
 * to and from JSON with Gson. `Login$CheckUpdateAsyc` fills it with the server uid, the typed
 * password (null for SMS login) and the encrypted password returned by the server.
 */
package com.selsatec.chat.logic.main.loginimpl;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 本类用于保存用户的登陆信息，以便以后可以免登陆就进行认证。
 * 
 */
public class LoginInfoToSave implements Serializable {

	public static final String TAG = LoginInfoToSave.class.getSimpleName();
	
	private String loginName = null;
	@Deprecated
	private String loginPsw = null;
	private String loginPswCrypt = null;
	/**
	 * The constructor leaves this true; only `setAutoLogin` changes it.
	 */
	private boolean autoLogin = true;
	
	public LoginInfoToSave(String loginName, String loginPsw, String loginPswCrypt)
	{
		this.loginName = loginName;
		this.loginPsw = loginPsw;
		this.loginPswCrypt = loginPswCrypt;
	}
	
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public void setLoginPsw(String loginPsw) {
		this.loginPsw = loginPsw;
	}
	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
	public String getLoginName() {
		return loginName;
	}
	public String getLoginPsw() {
		return loginPsw;
	}
	public String getLoginPswCrypt() {
		return loginPswCrypt;
	}
	public void setLoginPswCrypt(String loginPswCrypt) {
		this.loginPswCrypt = loginPswCrypt;
	}
	public boolean isAutoLogin() {
		return autoLogin;
	}
	
	public static String toJSON(LoginInfoToSave li)
	{
		Gson gson=new Gson();
		return gson.toJson(li);
	}
	
	public static LoginInfoToSave fromJSON(String json)
	{
		LoginInfoToSave out = null;
		try
		{
			Gson gson=new Gson();
			// Parse errors are caught and logged, so callers receive null instead of an exception
			// and must check for it.
			out = gson.fromJson(json, LoginInfoToSave.class);
		}
		catch(Exception e)
		{
			Log.w(LoginInfoToSave.TAG, e);
		}
		return out;
	}
}
