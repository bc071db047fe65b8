/*
 * Drives the registration and forgotten-password screens under Robolectric against the shared test
 * server, clicking real views and following the intents each screen starts. The static helpers
 * read and write TextViews by id and fill the common register form. fillAndSubmit always ticks the
 * licence box, so any refusal seen afterwards comes from the fields. Each test derives its phone
 * number or mail from System.nanoTime, so a run does not reuse an account left by an earlier one.
 */
package com.selsatec.chat.logic.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.main.MainActivity;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.IntentFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/**
	 * The cast means the id must name a TextView or a subclass such as EditText, or a
	 * ClassCastException is thrown.
	 */
	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void set(Activity a, int id, String text)
	{
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Sets nickname, mail and password, ticks the licence box, then submits. The phone, SMS and
	 * confirm-password fields keep whatever the caller set before.
	 */
	static void fillAndSubmit(Activity reg, String nick, String mail, String psw)
	{
		set(reg, R.id.resigter_form_nicknameEdit, nick);
		set(reg, R.id.register_form_emailEdit, mail);
		set(reg, R.id.register_form_passwordEdit, psw);
		((CheckBox) reg.findViewById(R.id.register_form_agreeLisenseCb)).setChecked(true);
		reg.findViewById(R.id.register_form_submitBtn).performClick();
	}

	@Test
	public void registerWithPhoneReturnsToAFilledLogin()
	{
		// Builds an 11-digit number: 137 plus the nanosecond clock mod 10^8, zero-padded to 8
		// digits. For example, nanoTime 123456789012 gives 56789012 and phone 13756789012. The
		// mail reuses the number, so both are fresh together.
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000), mail = "f" + phone + "@test.local";
		Activity login = AppDriver.openApp();
		login.findViewById(R.id.login_form_registerBtn).performClick();
		// The register intent is kept so that register's result can be handed back to login at the
		// end.
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		Activity reg = AppDriver.start(toRegister);
		set(reg, R.id.resigter_form_phonenumEdit, phone);
		set(reg, R.id.resigter_form_smsEdit, "000000");
		fillAndSubmit(reg, "Frank", mail, "pw1");
		// The made-up code is submitted before any code was requested; the refusal dialog is
		// expected to name it.
		AppDriver.waitFor("wrong code", 5000, () -> Ui.dialogMessage().contains("000000"));

		// Only now is a code requested. Ui.smsCode is polled until the server holds one for this
		// phone, and that code is typed in before submitting again.
		reg.findViewById(R.id.register_form_getSmsBtn).performClick();
		AppDriver.waitFor("code", 5000, () -> Ui.smsCode(phone) != null);
		set(reg, R.id.resigter_form_smsEdit, Ui.smsCode(phone));
		reg.findViewById(R.id.register_form_submitBtn).performClick();
		// Waits up to 5 s for the register screen to start the success screen, and keeps that
		// intent for returning its result.
		Intent toSuccess = Ui.started(reg, 5000);
		Activity done = AppDriver.start(toSuccess);
		// The uid the server assigned is read here so the login form can be compared with it after
		// the results come back.
		String uid = text(done, R.id.register_sucess_uid_text);
		assertEquals(phone, text(done, R.id.register_sucess_phone_text));
		done.findViewById(R.id.register_success_go_btn).performClick();
		// Results go back by hand, innermost first: success to register, then register to login.
		// The login form fills its uid field from what arrives.
		Ui.returnResult(done, reg, toSuccess);
		Ui.returnResult(reg, login, toRegister);

		assertEquals(uid, text(login, R.id.login_form_uidEdit));
		login.findViewById(R.id.login_form_submigBtn).performClick();
		// Logging in with the new uid must reach MainActivity within 20 s.
		assertTrue(AppDriver.followNext(login, 20000) instanceof MainActivity);
	}

	@Test
	public void registerWithMailOnlyChecksPasswordsAndTakenMail()
	{
		// Two fresh mails: one registered beforehand through the server so it is refused as taken,
		// one for the registration that succeeds.
		String taken = "taken_" + System.nanoTime() + "@test.local", mail = "h" + System.nanoTime() + "@test.local";
		ServerPeer.register(taken, "pw1", "Taken");
		Activity login = AppDriver.openApp();
		// Opens the register screen straight from IntentFactory with false as the second argument;
		// the next assert expects the phone layout hidden then.
		Activity reg = AppDriver.start(IntentFactory.createRegisterIntent(login, false, null, null));
		assertEquals(View.GONE, reg.findViewById(R.id.register_form_phonenumLayout).getVisibility());
		reg.findViewById(R.id.register_form_to_clause).performClick();
		// The terms link starts a web screen whose first parsed intent value must be the agreement
		// URL from Config.
		assertEquals(Config.RBCHAT_REGISTER_AGREEMENT_EN_URL, IntentFactory.parseCommonWeb2Intent(shadowOf(reg).getNextStartedActivity()).get(0));

		set(reg, R.id.register_form_conformPswEdit, "other");
		// The confirm field holds "other" while the password is "pw1", so submit sets the not-same
		// error on the confirm field.
		fillAndSubmit(reg, "Hana", taken, "pw1");
		assertEquals(reg.getString(R.string.register_form_valid_psw_not_same), ((TextView) reg.findViewById(R.id.register_form_conformPswEdit)).getError().toString());
		set(reg, R.id.register_form_conformPswEdit, "pw1");
		// With matching passwords the request goes on, and the taken mail is refused in a dialog
		// that names it.
		reg.findViewById(R.id.register_form_submitBtn).performClick();
		AppDriver.waitFor("mail in use", 5000, () -> Ui.dialogMessage().contains(taken));

		// spaces around the mail, as a keyboard leaves them, are not part of it
		set(reg, R.id.register_form_emailEdit, " " + mail + " ");
		reg.findViewById(R.id.register_form_submitBtn).performClick();
		// The screen register starts next is the success screen.
		Activity done = AppDriver.followNext(reg, 5000);
		assertEquals(mail, text(done, R.id.register_sucess_email_text));
		done.findViewById(R.id.register_success_go_btn).performClick();
		// The result the success screen sets for the login form carries the new uid as its first
		// value.
		assertEquals(text(done, R.id.register_sucess_uid_text), IntentFactory.parseLoginFormIntent(shadowOf(done).getResultIntent()).get(0));
	}

	@Test
	public void forgotPasswordMailsANewPasswordThatLogsIn()
	{
		String mail = "ivy_" + System.nanoTime() + "@test.local";
		// The account starts with password pw1, which the reset must replace.
		ServerPeer.register(mail, "pw1", "Ivy");
		Activity login = AppDriver.openApp();
		login.findViewById(R.id.login_form_forgotPswBtn).performClick();
		Activity forgot = AppDriver.followNext(login, 2000);
		set(forgot, R.id.register_forget_password_mailEdit, "not a mail");
		forgot.findViewById(R.id.register_forget_password_submitBtn).performClick();
		// A value without mail shape is refused with an error on the field itself.
		assertEquals(forgot.getString(R.string.register_forget_password_mail_invalid), ((TextView) forgot.findViewById(R.id.register_forget_password_mailEdit)).getError().toString());

		set(forgot, R.id.register_forget_password_mailEdit, mail.toUpperCase());
		forgot.findViewById(R.id.register_forget_password_submitBtn).performClick();
		AppDriver.waitFor("sent", 5000, () -> Ui.dialogMessage().contains(mail));
		// The server log line for the outgoing mail holds the new password as 8 digits, captured
		// by group 1. Pattern.quote keeps the dots in the mail literal.
		Matcher m = Pattern.compile("to " + Pattern.quote(mail) + ": your password was reset, new password: (\\d{8})").matcher(Ui.serverLog(Ui.serverDir()));
		assertTrue(m.find());
		Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
		// Confirming the dialog finishes the forgot screen, leaving the login screen in front.
		assertTrue(forgot.isFinishing());

		set(login, R.id.login_form_uidEdit, mail);
		set(login, R.id.login_form_passwordEdit, "pw1");
		login.findViewById(R.id.login_form_submigBtn).performClick();
		// The old password pw1 must now be refused with the not-exists-account message.
		AppDriver.waitFor("old password refused", 5000, () -> login.getString(R.string.login_form_return_not_exists_account).equals(Ui.dialogMessage()));
		// The captured 8-digit password then logs in.
		assertTrue(AppDriver.logIn(login, mail, m.group(1)) instanceof MainActivity);
	}
}
