/*
 * Holds the numeric account of the user logged in to the A/V call layer. VVP2PProvider.login sets
 * it from the chat uid; the call screens and VcCamera pass it as "my account" to P2PController.
 */
package com.vc.sdk;

public class AccountManager {

    /** 0 until the A/V login has run. */
    public static long myAccount = 0;
}
