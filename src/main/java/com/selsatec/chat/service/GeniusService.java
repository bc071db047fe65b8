/*
 * Local service the main screen binds to (BIND_AUTO_CREATE) for as long as it exists. Being bound
 * by the app's foreground UI keeps the process, and with it the IM link and its listeners, at the
 * priority of a process with a running service. The binder hands the service object to the
 * binding activity.
 */
package com.selsatec.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class GeniusService extends Service
{
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/** Binder of this in-process service. */
	public class LocalBinder extends Binder
	{
		public GeniusService getService()
		{
			return GeniusService.this;
		}
	}
}
