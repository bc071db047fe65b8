/*
 * Robolectric tests that drive the "me" tab of the app against a shared test server. Each test
 * registers a new user through me(), logs in through the app and opens the tab. It then clicks
 * settings, about, wallet or version buttons and checks toasts, stored preferences, the intents
 * that were started, the activities that follow, or dialog messages. tap() is for rows whose text
 * view is not itself clickable: it climbs to the nearest clickable ancestor. The update test puts
 * a file into the server directory for as long as the offer is needed and removes it in a finally
 * block.
 */
package com.selsatec.chat.logic.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.king.zxing.util.CodeUtils;
import com.selsatec.chat.Config;
import com.selsatec.chat.R;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.testing.Ui;
import com.selsatec.chat.utils.PreferencesToolkits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest
{
	/**
	 * Runs once before any test in the class, because every helper here registers or logs in
	 * against this server.
	 */
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	/** Logs a new user in through the app and opens the "me" tab. */
	static Activity me(String nick)
	{
		// Registers with password pw1 and logs in with the same password; the tab click needs the
		// main activity that the login returns.
		Activity main = AppDriver.loginThroughApp(ServerPeer.registerNew(nick, "pw1"), "pw1");
		main.findViewById(R.id.main_activity_tab_my).performClick();
		return main;
	}

	/** Clicks the clickable view that holds the text. */
	static void tap(Activity a, String text)
	{
		// The text must sit inside a clickable ancestor, since the loop climbs parents until one
		// is clickable.
		View v = Ui.withText(a.getWindow().getDecorView(), text);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
	}

	@Test
	public void toneSwitchAndNotificationSettings()
	{
		Activity main = me("Olga");
		// A single click is expected to turn the message tone off: both the toast and the stored
		// preference are checked.
		main.findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
		assertEquals(main.getString(R.string.main_more_msg_tone_closed_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(PreferencesToolkits.isAPPMsgToneOpen(main));
		main.findViewById(R.id.main_more_settings_permissionBtn).performClick();
		// getNextStartedActivity takes the intent that the permission button fired, which must
		// target this package's notification settings.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void helpAboutPagesMailUsAndShare() throws Exception
	{
		Activity main = me("Paul");
		main.findViewById(R.id.main_more_settings_helpBtn).performClick();
		// followNext waits up to 2000 ms for the next activity; the help screen is recognised by
		// its title.
		assertEquals(main.getString(R.string.main_help_title_tutorial), AppDriver.followNext(main, 2000).getTitle().toString());
		main.findViewById(R.id.main_more_settings_aboutBtn).performClick();
		Activity about = AppDriver.followNext(main, 2000);
		assertEquals("1.0(1)", ((TextView) about.findViewById(R.id.main_about_versionView)).getText().toString());

		about.findViewById(R.id.main_about_privacy_policy).performClick();
		Activity web = AppDriver.followNext(about, 2000);
		assertEquals(Config.RBCHAT_PRIVACY_EN_URL, shadowOf((WebView) web.findViewById(R.id.common_web_view2_webview)).getLastLoadedUrl());
		// Besides checking what the WebView loaded, reads the page behind the same URL directly
		// and checks its text.
		assertTrue(new String(new URL(Config.RBCHAT_PRIVACY_EN_URL).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Privacy policy"));

		about.findViewById(R.id.main_about_mail).performClick();
		Activity mail = AppDriver.followNext(about, 2000);
		((EditText) mail.findViewById(R.id.sns_send_mail_contentEdit)).setText("Nice app");
		mail.findViewById(R.id.sns_send_mail_sendBtn).performClick();
		// The intent that was started carries the mail intent in its EXTRA_INTENT extra, so it is
		// unwrapped before the checks.
		Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", send.getDataString());
		// Only the start of the body is checked: the typed text must lead it.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nice app"));

		about.findViewById(R.id.main_about_twitter).performClick();
		Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text must end with the official website address.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Config.RBCHAT_OFFICAL_WEBSITE));
	}

	@Test
	public void walletDemoCodesAreNotPayable()
	{
		Activity main = me("Quinn");
		main.findViewById(R.id.main_more_payment_demo).performClick();
		Activity wallet = AppDriver.followNext(main, 2000);
		tap(wallet, wallet.getString(R.string.wallet_receive));
		tap(wallet, wallet.getString(R.string.wallet_set_amount));
		// The latest dialog is the amount dialog that the set-amount tap opened.
		AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = (EditText) Ui.find(amount.getWindow().getDecorView(), v -> v instanceof EditText);
		// An amount of zero is refused with an error on the field, so the same field can be typed
		// into again afterwards.
		input.setText("0");
		amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(wallet.getString(R.string.payment_amount_error), input.getError().toString());
		input.setText("12.5");
		amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The receive QR image is found among the wallet's image views by its "Receive" content
		// description.
		ImageView qr = (ImageView) Ui.find(wallet.getWindow().getDecorView(), v -> v instanceof ImageView && "Receive".contentEquals(String.valueOf(v.getContentDescription())));
		// The decoded payload carries the amount with two decimals, so 12.5 becomes 12.50.
		assertEquals("LOCAL_ONLY_NOT_PAYABLE|RECEIVE|CNY|12.50", CodeUtils.parseQRCode(((BitmapDrawable) qr.getDrawable()).getBitmap()));

		// Back leaves the receive page, but the test keeps using the same wallet activity for the
		// next tap.
		wallet.onBackPressed();
		tap(wallet, wallet.getString(R.string.wallet_personal));
		// A newly registered user's personal page shows a balance formatted through the currency
		// string as 0.00.
		assertTrue(Ui.withText(wallet.getWindow().getDecorView(), wallet.getString(R.string.wallet_currency, "0.00")) != null);
	}

	@Test
	public void updateOfferedInLoginReplyAndFromMe() throws Exception
	{
		// Registered first, because the login form below is filled in by hand with this uid.
		String uid = ServerPeer.registerNew("Rita", "pw1");
		// This test relies on a file at apk/2.apk in the server directory for the update offer;
		// the finally block deletes it so that the last check sees none.
		File apk = new File(Ui.serverDir(), "apk/2.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "new version".getBytes(StandardCharsets.UTF_8));
		Activity main;
		try
		{
			Activity login = AppDriver.openApp();
			((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(uid);
			((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText("pw1");
			login.findViewById(R.id.login_form_submigBtn).performClick();
			// Polls for up to 10 s until the dialog message equals the latest-version description,
			// that is, the update offer.
			AppDriver.waitFor("update offer", 10000, () -> login.getString(R.string.login_form_have_latest_version_descrption).equals(Ui.dialogMessage()));
			// Declining the offer lets the login go on to the main screen, which can take up to 20
			// s.
			Ui.clickDialog(R.id.widget_alert_dialog_negativeBtn);
			main = AppDriver.followNext(login, 20000);
			AppDriver.idle(500);
			main.findViewById(R.id.main_activity_tab_my).performClick();
			main.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
			AppDriver.waitFor("update offer", 10000, () -> main.getString(R.string.login_form_have_latest_version_descrption).equals(Ui.dialogMessage()));
			Ui.clickDialog(R.id.widget_alert_dialog_positiveBtn);
			// Waits up to 10 s for an activity start; after accepting, the started intent carries
			// the package-archive MIME type.
			Intent install = Ui.started(main, 10000);
			assertEquals("application/vnd.android.package-archive", install.getType());
		}
		finally
		{
			// Runs even when an assertion fails, so the file never outlives this test.
			apk.delete();
		}
		// With the file gone, the same button must now report that the version is the latest.
		main.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
		AppDriver.waitFor("latest", 10000, () -> main.getString(R.string.main_more_version_check_is_latest).equals(Ui.dialogMessage()));
	}
}
