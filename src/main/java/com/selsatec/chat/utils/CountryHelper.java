/*
 * Tells whether the device is set up for mainland China, from the country of the default locale
 * (region "CN"), so Chinese-only texts and pages are shown only there.
 */
package com.selsatec.chat.utils;

import java.util.Locale;

public class CountryHelper
{
	/** True when the default locale's country is China (CN). */
	public static boolean isChina()
	{
		return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
	}
}
