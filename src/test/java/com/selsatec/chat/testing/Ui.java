/*
 * Small look-ups for screen tests: the app's latest alert dialog (its message, its buttons), the
 * latest pop-up window, a view by its text, the intent an activity starts (without starting it),
 * handing a finished activity's result back to its caller as the platform does, and what the chat
 * server wrote to its log (SMS codes and mails are only logged there).
 */
package com.selsatec.chat.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ui
{
	private Ui() {}

	/** The message of the app's latest alert dialog (widget.alert.AlertDialog), "" if the latest is another. */
	public static String dialogMessage()
	{
		TextView m = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_message);
		return m == null ? "" : m.getText().toString();
	}

	/** Clicks a button (R.id.widget_alert_dialog_positiveBtn …) of the latest alert dialog. */
	public static void clickDialog(int buttonId)
	{
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	/** A view of the latest pop-up window. */
	public static View popup(int id)
	{
		return shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The first view under root whose text is text, or null. */
	public static View withText(View root, String text)
	{
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first view under root (root included) that matches, or null. */
	public static View find(View root, Predicate<View> match)
	{
		if (match.test(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = find(((ViewGroup) root).getChildAt(i), match);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Waits until the activity starts another one and returns that intent (not started). */
	public static Intent started(Activity from, long timeoutMs)
	{
		Intent[] next = new Intent[1];
		AppDriver.waitFor("an intent from " + from.getClass().getSimpleName(), timeoutMs,
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Delivers the finished child's result to the parent that started it with intent. */
	public static void returnResult(Activity child, Activity parent, Intent intent)
	{
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The chat server's data folder: the newest one whose log names this JVM's ports. */
	public static File serverDir()
	{
		String started = "HTTP 127.0.0.1:" + System.getProperty("chat.server.http.port") + ", IM 127.0.0.1:" + System.getProperty("chat.server.im.port") + ",";
		File[] dirs = new File(System.getProperty("chat.test.dir", "target")).listFiles((d, n) -> n.startsWith("test-chatserver-"));
		Arrays.sort(dirs, Comparator.comparingLong(File::lastModified).reversed());
		for (File d : dirs)
			if (serverLog(d).contains(started))
				return d;
		throw new AssertionError("no data folder of this test's server");
	}

	/** The latest SMS code the server logged for the phone. */
	public static String smsCode(String phone)
	{
		Matcher m = Pattern.compile("SMS code (\\d{6}) for phone " + phone).matcher(serverLog(serverDir()));
		String code = null;
		while (m.find())
			code = m.group(1);
		return code;
	}

	public static String serverLog(File dir)
	{
		try
		{
			File log = new File(dir, "server.log");
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
