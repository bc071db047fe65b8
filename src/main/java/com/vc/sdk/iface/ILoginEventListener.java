/*
 * Listener for the outcome of P2PController.userLogin (events TYPE_REPORT_SUCC / TYPE_REPORT_FAIL).
 */
package com.vc.sdk.iface;

public interface ILoginEventListener {

    void onLoginSucc(long account, byte[] detail);

    void onLoginFail(long account, byte[] detail);
}
