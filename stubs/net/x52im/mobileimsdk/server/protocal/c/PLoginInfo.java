/*
 * Stand-in for the IM SDK client library (no registry here serves it): the login request of
 * the IM link, i.e. the user id and the token the REST login returned. LocalDataSender sends it as
 * the login packet; ClientCoreSDK keeps it as the current login info.
 */
package net.x52im.mobileimsdk.server.protocal.c;

public class PLoginInfo {
	private final String loginUserId;
	private final String loginToken;

	public PLoginInfo(String loginUserId, String loginToken) {
		this.loginUserId = loginUserId;
		this.loginToken = loginToken;
	}

	public String getLoginUserId() {
		return loginUserId;
	}

	/** The token sent in the login packet (read by the SDK's own link). */
	public String getLoginToken() {
		return loginToken;
	}
}
