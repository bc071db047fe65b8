/*
 * Robolectric tests of app start-up. With no saved account the launcher ends on the login screen.
 * A saved account with the right password logs in to the main screen, and one with a stale
 * password returns to login with the no-such-account toast. Denying the notification permission on
 * the splash screen ends in an exit dialog whose button finishes the activity.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.selsatec.chat.MyApplication;

import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.loginimpl.LoginInfoToSave;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.PreferencesToolkits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	@Test
	public void launcherOpensLoginWithoutSavedAccount()
	{
		assertTrue(AppDriver.openApp() instanceof LoginActivity);
	}

	@Test
	public void savedAccountLogsInAutomatically()
	{
		String uid = ServerPeer.registerNew("Auto", "pw1");
		// Saves the uid and password as the default login before the app opens, so start-up finds
		// them.
		PreferencesToolkits.saveDefaultLoginName(AppDriver.app(), new LoginInfoToSave(uid, "pw1", null));
		Activity main = AppDriver.openApp();
		assertTrue(main instanceof MainActivity);
		// The logged-in local user must be the saved uid.
		assertEquals(uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());
	}

	@Test
	public void savedAccountWithStalePasswordFallsBackToLogin()
	{
		String uid = ServerPeer.registerNew("Stale", "pw1");
		// "old" does not match the registered "pw1".
		PreferencesToolkits.saveDefaultLoginName(AppDriver.app(), new LoginInfoToSave(uid, "old", null));
		assertTrue(AppDriver.openApp() instanceof LoginActivity);
		assertEquals(AppDriver.app().getString(R.string.login_form_return_not_exists_account), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedNotificationsEndInExitDialog()
	{
		Activity splash = AppDriver.launch();
		// The splash screen asks for permissions asynchronously, so the test waits until a request
		// is recorded.
		AppDriver.waitFor("permission request", 5000, () -> shadowOf(splash).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
		// One denial per requested permission, so the result arrays have equal length.
		int[] denied = new int[asked.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// The test delivers the denial itself, since the shadow does not answer the request.
		splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
		AppDriver.idle(200);
		Button exit = ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_positiveBtn);
		assertEquals(splash.getString(R.string.general_exit_app), exit.getText().toString());
		exit.performClick();
		assertTrue(splash.isFinishing());
	}
}
