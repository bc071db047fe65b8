/*
 * Stand-in for the AMap search SDK (not served by any registry here): the result type of forward
 * geocoding (address → point). It only appears in the listener interface: the stand-in offers no
 * forward geocoding, so no instance is ever made.
 */
package com.amap.api.services.geocoder;

public final class GeocodeResult
{
}
