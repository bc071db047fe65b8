/*
 * Drives the app under Robolectric the way a user does: starts it from the launcher intent the
 * manifest declares, lets the main looper and the app's background threads run, and follows the
 * activities the app starts.
 */
package com.selsatec.chat.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selsatec.chat.R;

import org.robolectric.RuntimeEnvironment;

import com.selsatec.chat.service.GeniusService;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AppDriver
{
	private AppDriver() {}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run for ms of its clock, with short real pauses for background threads. */
	public static void idle(long ms)
	{
		for (long done = 0; done < ms; done += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/** Runs the looper until the condition holds, at most timeoutMs of real time. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
	}

	/** Starts the activity that the launcher would: the manifest's MAIN/LAUNCHER one. */
	public static Activity launch()
	{
		// Robolectric hands a bound service's binder over only when told which one it is
		GeniusService service = Robolectric.setupService(GeniusService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GeniusService.class), service.onBind(null));
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Grants what the app asks for at its start, starts it from its launcher and returns the screen
	 *  the splash screen leads to (the login screen when no account is saved). */
	public static Activity openApp()
	{
		shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		return followNext(launch(), 15000);
	}

	/** Logs in on the app's login screen with uid (or email) and password; returns the main screen. */
	public static Activity logIn(Activity login, String uid, String psw)
	{
		((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(uid);
		((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(psw);
		login.findViewById(R.id.login_form_submigBtn).performClick();
		Activity main = followNext(login, 20000);
		idle(500);
		return main;
	}

	/** Starts the app and logs in from its start; returns the main screen. */
	public static Activity loginThroughApp(String uid, String psw)
	{
		return logIn(openApp(), uid, psw);
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent)
	{
		try
		{
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity starts another one, then starts that one. */
	public static Activity followNext(Activity from, long timeoutMs)
	{
		Intent[] next = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(), timeoutMs,
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return start(next[0]);
	}

	private static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}
}
