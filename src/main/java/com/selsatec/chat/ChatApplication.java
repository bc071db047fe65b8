/*
 * The app's Application, named in the manifest: the concrete MyApplication, whose id is the
 * prefix of the app's own intent actions (e.g. "<id>.main" opens the main screen).
 */
package com.selsatec.chat;

public class ChatApplication extends MyApplication
{
	@Override
	public String getApplicationId()
	{
		return getPackageName();
	}
}
