/*
 * Tests the app's IM session end to end under Robolectric against an in-process chat server,
 * started once for the JVM. Each test drives the app through its real screens with AppDriver,
 * while a ServerPeer holds a second user's IM link outside the app. The peer both observes what
 * reaches it, awaiting packets by typeu, and injects the packets the app must react to. Releasing
 * the SDK singleton after every test makes each test's login build a new link.
 */
package com.selsatec.chat.network.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.utils.MessageHelper;
import com.selsatec.chat.logic.main.LoginActivity;
import com.selsatec.chat.logic.main.loginimpl.LoginHelper;
import com.selsatec.chat.network.http.HttpRestHelper;
import com.selsatec.chat.cache.AlarmsProvider;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selvanor.chat.http.logic.dto.UserRegisterDTO;
import com.selvanor.chat.im.dto.CMDBody4ProcessFriendRequest;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The app's IM session against the server: register, log in and out, kick-out, friend request. */
@RunWith(RobolectricTestRunner.class)
public class ImSessionTest
{
	/**
	 * One password is shared by every user these tests register.
	 */
	private static final String PSW = "secret1";
	private static final Gson GSON = new Gson();

	@BeforeClass
	public static void server()
	{
		// The early return on the port property means only the first call starts the server.
		TestServer.ensureStarted();
	}

	/** The IM link is a JVM-wide singleton: the next test's app starts without it. */
	@After
	public void dropLink()
	{
		ClientCoreSDK.getInstance().release();
	}

	/**
	 * Alarms, friend requests and friends are read from this manager of the app's current
	 * application instance.
	 */
	private static IMClientManager imc()
	{
		return MyApplication.getInstance2().getIMClientManager();
	}

	/** Waits until the app starts the login screen from anywhere; returns its intent. */
	private static Intent awaitLoginScreen()
	{
		// A one-element array lets the lambda keep the intent it polls, because
		// getNextStartedActivity removes each intent it returns.
		Intent[] i = new Intent[1];
		// Intents for other activities are consumed and skipped until one names LoginActivity.
		AppDriver.waitFor("the login screen", 10000, () -> (i[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null
				&& LoginActivity.class.getName().equals(i[0].getComponent().getClassName()));
		return i[0];
	}

	@Test
	public void registerThenLogInAndOut() throws Exception
	{
		// Registers through the app's own REST code, and nanoTime keeps the mail unique across
		// tests on the same server.
		UserRegisterDTO r = new UserRegisterDTO();
		r.setUser_mail("eve_" + System.nanoTime() + "@test.local");
		r.setUser_psw(PSW);
		r.setNickname("Eve");
		r.setUser_sex("0");
		String me = HttpRestHelper.parseRegisterFromServer((String) HttpRestHelper.submitRegisterToServer(r).getReturnValue());
		// A positive uid is the only sign of success checked here.
		assertTrue(Long.parseLong(me) > 0);

		String friend = ServerPeer.registerNew("Finn", PSW);
		// Befriending first lets the peer, now a friend, receive the app's typeu 1 packet on login
		// and typeu 2 on logout, each carrying the app's uid.
		ServerPeer.befriend(me, PSW, friend, PSW);
		try (ServerPeer peer = ServerPeer.login(friend, PSW))
		{
			Activity main = AppDriver.loginThroughApp(me, PSW);
			assertTrue(ClientCoreSDK.getInstance().isConnectedToServer());
			assertEquals(me, peer.await(1, 5000).get("dataContent").getAsString());

			// the app's own log-out path ("me" → log out): REST logout, IM logout, back to the login screen
			LoginHelper.exitAndGotoLogin(main);
			assertEquals(me, peer.await(2, 10000).get("dataContent").getAsString());
			Intent login = awaitLoginScreen();
			// Checked after the login screen appears, by which point the IM logout has taken
			// effect.
			assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());

			// and in again on that login screen: the released IM SDK comes back
			AppDriver.logIn(AppDriver.start(login), me, PSW);
			assertEquals(me, peer.await(1, 10000).get("dataContent").getAsString());
		}
	}

	@Test
	public void loginElsewhereKicksTheAppOut() throws Exception
	{
		String me = ServerPeer.registerNew("Gus", PSW);
		AppDriver.loginThroughApp(me, PSW);
		// The same uid logging in from the peer makes the server end the app's session.
		try (ServerPeer other = ServerPeer.login(me, PSW))
		{
			String text = AppDriver.app().getString(R.string.kickout_prompt_comtent_duplicate_login);
			// Matching the dialog's message to the duplicate-login string keeps any other
			// AlertDialog from satisfying the wait.
			AppDriver.waitFor("the kick-out alert", 10000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && text.equals(
					((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_alert_dialog_message)).getText().toString()));
			Dialog d = ShadowDialog.getLatestDialog();
			assertFalse(ClientCoreSDK.getInstance().isConnectedToServer());
			// Confirming the alert is what leads the app back to its login screen.
			d.findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
			awaitLoginScreen();
		}
	}

	@Test
	public void friendRequestsRejectedAgreedAndRefused() throws Exception
	{
		// Two fresh users who are not yet friends.
		String me = ServerPeer.registerNew("Hana", PSW), ivo = ServerPeer.registerNew("Ivo", PSW);
		AppDriver.loginThroughApp(me, PSW);
		try (ServerPeer peer = ServerPeer.login(ivo, PSW))
		{
			// the app asks, Ivo rejects (9) → the app gets 12 and shows the rejection alarm
			MessageHelper.sendAddFriendRequestToServerMessage(AppDriver.app(), ivo, "hi Ivo");
			// The typeu 7 payload is JSON whose user_uid names the asker.
			assertEquals(me, GSON.fromJson(peer.await(7, 5000).get("dataContent").getAsString(), Map.class).get("user_uid"));
			// Packets to "0" are addressed to the server, which relays the outcome to the asker.
			peer.send("0", 9, GSON.toJson(Map.of("localUserUid", ivo, "srcUserUid", me, "localUserNickName", "Ivo")));
			AppDriver.waitFor("the rejection alarm", 10000, () -> imc().getAlarmsProvider().getAlarmDto(AlarmsProvider.ALARM_TYPE_FRIEND_REJECT, ivo) != null);

			// Ivo asks (5 → 7 at the app), the app agrees (8) → both get 10
			peer.send("0", 5, GSON.toJson(Map.of("localUserUid", ivo, "friendUserUid", me, "desc", "hi Hana")));
			AppDriver.waitFor("the friend-request alarm", 10000, () -> imc().getFriendsReqProvider().getUnreadCount() == 1);
			// Requests are merged into one alarm keyed "0", whose content names the asker's
			// nickname.
			assertTrue(imc().getAlarmsProvider().getAlarmDto(AlarmsProvider.ALARM_TYPE_FRIEND_REQ_MERGE, "0").getAlarmContent().contains("Ivo"));
			CMDBody4ProcessFriendRequest agree = new CMDBody4ProcessFriendRequest();
			agree.setLocalUserUid(me);
			agree.setSrcUserUid(ivo);
			agree.setLocalUserNickName("Hana");
			MessageHelper.sendProcessAdd$Friend$Req_B$To$Server_AGREEMessage(AppDriver.app(), agree);
			// The peer's typeu 10 names the app's user as the new friend.
			assertEquals(me, GSON.fromJson(peer.await(10, 5000).get("dataContent").getAsString(), Map.class).get("user_uid"));
			AppDriver.waitFor("the new friend in the app", 10000, () -> imc().getFriendsListProvider().getFriendInfoByUid2(ivo) != null);

			// asking a friend again is refused by the server (6) → an error notification
			MessageHelper.sendAddFriendRequestToServerMessage(AppDriver.app(), ivo, "again");
			NotificationManager nm = AppDriver.app().getSystemService(NotificationManager.class);
			// The notification text is compared exactly, so the wording includes Ivo's nickname.
			AppDriver.waitFor("the refusal notification", 10000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(
					n -> "Ivo is already your friend.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
		}
	}
}
