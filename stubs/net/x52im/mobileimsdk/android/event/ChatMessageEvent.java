/*
 * Stand-in for the IM SDK client library (no registry here serves it): callbacks for data the
 * server delivers. Both run on the main thread.
 */
package net.x52im.mobileimsdk.android.event;

public interface ChatMessageEvent {
	/** A data packet: its fingerprint, the sender's user id ("0" = the server), content, app type. */
	void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu);

	/** The server refused a packet of this client. */
	void onErrorResponse(int errorCode, String errorMsg);
}
