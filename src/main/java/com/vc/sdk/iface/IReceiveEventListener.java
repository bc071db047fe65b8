/*
 * Listener for call events from P2PController (ids in VcConstants: requests, accepts, rejects,
 * closes, switches, connection results). P2PController calls it on the thread the native layer
 * reports on, so implementations post to their own Handler.
 */
package com.vc.sdk.iface;

public interface IReceiveEventListener {

    void onReceiveEvent(int eventId, long fromAccount, byte[] detail);
}
