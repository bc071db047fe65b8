/*
 * Stand-in for the AMap location SDK (not served by any registry here): receives location fixes
 * (check getErrorCode() == 0 for success).
 */
package com.amap.api.location;

public interface AMapLocationListener
{
	void onLocationChanged(AMapLocation location);
}
