/*
 * Robolectric tests of the login screen. They log in by mail, log out from the My tab and log back
 * in by uid. Phone accounts log in with an SMS code, and the get-code button counts down and is
 * enabled again after a minute. Empty fields and a wrong password are refused, an unregistered
 * phone is offered registration, and back on the login screen ends the process.
 */
package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.register.RegisterActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.IntentFactory;
import com.selsatec.chat.utils.PreferencesToolkits;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@BeforeClass
	public static void server()
	{
		// Starts the shared test server once for the class.
		TestServer.ensureStarted();
	}

	static EditText edit(Activity a, int id)
	{
		return a.findViewById(id);
	}

	@Test
	public void logInByMailLogOutFromMeAndLogInByUid()
	{
		// nanoTime in the address keeps each run's mail unique on the shared server.
		String mail = "carol_" + System.nanoTime() + "@test.local", uid = ServerPeer.register(mail, "pw1", "Carol");
		Activity main = AppDriver.logIn(AppDriver.openApp(), mail, "pw1");
		assertEquals(uid, MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid());

		main.findViewById(R.id.main_activity_tab_my).performClick();
		main.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
		Ui.popup(R.id.main_my_exit_popmenu_dialog_btn_confirm).performClick();
		// A one-element array lets the lambda below keep the intent it found, since lambdas
		// capture only effectively final locals.
		Intent[] next = new Intent[1];
		// The login screen is started on the application's shadow, not the main activity's.
		AppDriver.waitFor("login screen", 10000, () -> (next[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null);
		assertTrue(main.isFinishing());
		assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
		// Logging out clears auto-login, so the next launch will not sign in by itself.
		assertFalse(PreferencesToolkits.getDefaultLoginName(main).isAutoLogin());
		// The server log must record the REST logout for this uid.
		AppDriver.waitFor("REST logout", 5000, () -> Ui.serverLog(Ui.serverDir()).contains("REST logout of " + uid));

		Activity login = AppDriver.start(next[0]);
		// The login form is prefilled with the uid of the account that just logged out.
		assertEquals(uid, edit(login, R.id.login_form_uidEdit).getText().toString());
		assertTrue(AppDriver.logIn(login, uid, "pw1") instanceof MainActivity);
		// the "connecting to the chat server" progress shows on both logins
		String connecting = login.getString(R.string.login_form_connect_chat_server);
		// Counts the shown dialogs carrying the connecting text: one for the mail login and one
		// for the uid login.
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> Ui.withText(d.getWindow().getDecorView(), connecting) != null).count());
	}

	@Test
	public void logInByPhoneWithSmsCode()
	{
		// A 139 prefix plus the last 8 digits of nanoTime, zero-padded; a nanoTime ending 00012345
		// gives 13900012345.
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
		// These REST calls take place through the server peer before the app is opened; the login
		// below expects the phone account they set up.
		ServerPeer.rest(1008, 1, 27, Map.of("phone_num", phone, "biz_type", "1"));
		ServerPeer.rest(1008, 1, 7, Map.of("neadPhone", true, "phoneNum", phone, "phoneSms", Ui.smsCode(phone),
				"user_mail", "p" + phone + "@test.local", "user_psw", "pw1", "nickname", "Dave", "user_sex", "1"));

		Activity login = AppDriver.openApp();
		login.findViewById(R.id.login_form_switchLoginTypeBtn).performClick();
		edit(login, R.id.login_form_phoneEdit).setText(phone);
		Button getCode = login.findViewById(R.id.login_form_getSmsBtn);
		getCode.performClick();
		// After a code is requested, the button label starts a "Resend in" countdown and the
		// button is disabled.
		AppDriver.waitFor("countdown", 5000, () -> getCode.getText().toString().startsWith("Resend in"));
		assertFalse(getCode.isEnabled());
		edit(login, R.id.login_form_smsEdit).setText(Ui.smsCode(phone));
		login.findViewById(R.id.login_form_submigBtn).performClick();
		assertTrue(AppDriver.followNext(login, 20000) instanceof MainActivity);

		// Advancing the main looper by 61 s runs the countdown out, so the button is enabled again
		// with its original label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(getCode.isEnabled());
		assertEquals(login.getString(R.string.login_form_btn_getsms), getCode.getText().toString());
	}

	@Test
	public void passwordLoginRefusesEmptyFieldsAndWrongPassword()
	{
		String uid = ServerPeer.registerNew("Erin", "pw1");
		Activity login = AppDriver.openApp();
		Button submit = login.findViewById(R.id.login_form_submigBtn);
		// Submitting with every field empty flags the login name first.
		submit.performClick();
		assertEquals(login.getString(R.string.login_form_validate_login_name_empty), edit(login, R.id.login_form_uidEdit).getError().toString());
		edit(login, R.id.login_form_uidEdit).setText(uid);
		submit.performClick();
		// With a uid present, the empty password is flagged as shorter than six characters.
		assertEquals(login.getString(R.string.login_form_validate_login_psw_length_less_six), edit(login, R.id.login_form_passwordEdit).getError().toString());
		edit(login, R.id.login_form_passwordEdit).setText("wrong");
		submit.performClick();
		// The refusal comes back from the server as a dialog message, so the test waits for it.
		AppDriver.waitFor("refusal", 5000, () -> login.getString(R.string.login_form_return_not_exists_account).equals(Ui.dialogMessage()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void smsLoginWithUnregisteredPhoneOffersRegistering()
	{
		// A 138 prefix and the nanoTime digits aim at a phone number that was never registered.
		String phone = "138" + String.format("%08d", System.nanoTime() % 100000000);
		Activity login = AppDriver.openApp();
		login.findViewById(R.id.login_form_switchLoginTypeBtn).performClick();
		login.findViewById(R.id.login_form_submigBtn).performClick();
		// In SMS mode an empty phone number is flagged before anything is sent.
		assertEquals(login.getString(R.string.register_form_phone_empty), edit(login, R.id.login_form_phoneEdit).getError().toString());

		edit(login, R.id.login_form_phoneEdit).setText(phone);
		Button getCode = login.findViewById(R.id.login_form_getSmsBtn);
		getCode.performClick();
		AppDriver.waitFor("offer", 5000, () -> Ui.dialogMessage().contains(phone));
		// For an unregistered phone no countdown starts, so the button stays enabled.
		assertTrue(getCode.isEnabled());

		Ui.clickDialog(R.id.widget_alert_dialog_negativeBtn);
		edit(login, R.id.login_form_smsEdit).setText("123456");
		login.findViewById(R.id.login_form_submigBtn).performClick();
		// The message is the resource text with its "{0}" placeholder replaced by the phone
		// number.
		AppDriver.waitFor("offer", 5000, () -> Ui.dialogMessage().equals(AppDriver.app().getString(R.string.login_form_return_phone_no_register).replace("{0}", phone)));
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		Intent register = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// The register intent carries the phone number as its second parsed value.
		assertEquals(phone, IntentFactory.parseRegisterIntent(register).get(1));
	}

	@Test
	public void backOnLoginScreenLeavesTheApp()
	{
		Activity login = AppDriver.openApp();
		login.onBackPressed();
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		// Confirming the exit dialog kills the app's own process.
		AppDriver.waitFor("exit", 5000, () -> ShadowProcess.wasKilled(Process.myPid()));
	}
}
