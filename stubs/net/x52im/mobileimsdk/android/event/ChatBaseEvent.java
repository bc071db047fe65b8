/*
 * Stand-in for the IM SDK client library (no registry here serves it): callbacks about the
 * IM link itself. All of them run on the main thread.
 */
package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ChatBaseEvent {
	/** Answer to a login (first one or an automatic re-login): 0 = ok, 1025 = token refused. */
	void onLoginResponse(int code);

	/** The link to a logged-in server was lost; the SDK keeps trying to log in again. */
	void onLinkClose(int errorCode);

	/** The server closed this session (e.g. the same user logged in elsewhere). */
	void onKickout(PKickoutInfo kickoutInfo);
}
