/*
 * Stand-in for the AMap 3D map SDK (not served by any registry here): records the privacy consent
 * the SDK demands before any map is used. A MapView created without the user's agreement draws a
 * notice instead of the map.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer
{
	private static boolean privacyShown = false;
	private static boolean privacyAgreed = false;

	/** Tells the SDK whether the privacy policy was shown (isContains) to the user (isShow). */
	public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow)
	{
		privacyShown = isContains && isShow;
	}

	public static void updatePrivacyAgree(Context context, boolean isAgree)
	{
		privacyAgreed = isAgree;
	}

	static boolean isPrivacyAccepted()
	{
		return privacyShown && privacyAgreed;
	}
}
