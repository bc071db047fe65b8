/*
 * Stand-in for the IM SDK client library (no registry here serves it): why the server closed
 * this session. Code 1 = the same user logged in elsewhere, 2 = kicked by an administrator, other
 * codes carry a reason text. Built by the SDK's link from the server's kickout packet.
 */
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo {
	private final int code;
	private final String reason;

	public PKickoutInfo(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}
}
