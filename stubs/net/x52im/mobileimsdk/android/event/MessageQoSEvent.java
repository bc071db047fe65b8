/*
 * Stand-in for the IM SDK client library (no registry here serves it): delivery outcome of
 * packets sent with QoS. Both run on the main thread.
 */
package net.x52im.mobileimsdk.android.event;

import java.util.ArrayList;

import net.x52im.mobileimsdk.server.protocal.Protocal;

public interface MessageQoSEvent {
	/** Packets that got no receipt after every resend. */
	void messagesLost(ArrayList<Protocal> lostMessages);

	/** The receipt of the packet with this fingerprint arrived. */
	void messagesBeReceived(String theFingerPrint);
}
