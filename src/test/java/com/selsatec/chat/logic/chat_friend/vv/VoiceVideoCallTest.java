/*
 * Voice and video calls from the app's start: the app logs in, opens the chat with a friend who is
 * on line as a ServerPeer, and the two speak the call signalling over IM (typeu 14-20, 31-35).
 */
package com.selsatec.chat.logic.chat_friend.vv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.ServerPeer;
import com.selsatec.chat.testing.TestServer;
import com.selsatec.chat.utils.IntentFactory;
import com.vc.sdk.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test drives the real app under Robolectric against the shared test server, with the
 * friend's account logged in as a ServerPeer: the app's outgoing signalling is read at the friend
 * through fromApp, and the friend's side of the call is played by friend.send(me, typeu, buddy).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceVideoCallTest
{
	/**
	 * One password for both accounts, which are registered anew in every test so no test sees
	 * another test's friends or calls.
	 */
	private static final String PSW = "secret1";
	/** Positions of the call buttons in the chat's plus panel (MoreUIWrapperX's order). */
	private static final int VOICE_CALL = 2, VIDEO_CALL = 3;

	/**
	 * Parses packet bodies and the JSON text of call records into JsonObject and VoipRecordMeta.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Uids of the app's user and of the friend, set by logInWithFriend; they are numeric strings,
	 * since tests compare them through Long.parseLong with the call intent and AccountManager.
	 */
	private String me, buddy;
	/**
	 * The friend's live connection, null until logInWithFriend logs him in; closePeer closes it
	 * after each test.
	 */
	private ServerPeer friend;

	@BeforeClass
	public static void server()
	{
		// Starts the test server before the first test of the class runs.
		TestServer.ensureStarted();
	}

	/** The ring and end tones play on the device's speaker: Robolectric's player needs their length. */
	@Before
	public void speaker()
	{
		// Every data source is reported as 600,000 ms long with no preparation delay, so the tones
		// the app plays can prepare without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
	}

	/** Each test is a new start of the app: the call state its screens keep in statics goes with it. */
	@After
	public void closePeer() throws Exception
	{
		// The friend is null when a test failed before logInWithFriend logged him in.
		if (friend != null)
			friend.close();
		// Tries each of the three flag names on each of the three classes, nine lookups in all; a
		// class that lacks a name is skipped, and each flag found is set back to false.
		for (Class<?> c : new Class<?>[] {VideoActivityNew.class, RealTimeVoiceWrapper.class, VoiceCallComeDialog.class})
			for (String name : new String[] {"chatting", "talking", "beCalling"})
				try
				{
					// getDeclaredField reaches private fields, but only those declared on that
					// class itself, not inherited ones.
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					// The receiver is null because the flags are static; a flag left true would
					// carry a call over into the next test's app start.
					f.setBoolean(null, false);
				}
				catch (NoSuchFieldException e)
				{
					// not a flag of that class
				}
	}

	/** Two new friends; the friend stays on line; the app logs in (camera and microphone allowed): the main screen. */
	private Activity logInWithFriend() throws Exception
	{
		// Fresh accounts each time, befriended on the server before either of them logs in.
		me = ServerPeer.registerNew("Me", PSW);
		buddy = ServerPeer.registerNew("Buddy", PSW);
		ServerPeer.befriend(me, PSW, buddy, PSW);
		// The friend logs in before the app, so he is on line when the app connects.
		friend = ServerPeer.login(buddy, PSW);
		Activity main = AppDriver.loginThroughApp(me, PSW);
		// Permissions are granted on the application's shadow after login and before any call
		// button is clicked.
		shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		return main;
	}

	/** As logInWithFriend, then the chat with the friend. */
	private Activity openChat() throws Exception
	{
		// The chat intent is built from the main screen and started as the next activity.
		return AppDriver.start(IntentFactory.createChatIntent(logInWithFriend(), buddy));
	}

	/** Opens the chat's plus panel and clicks the function at that position. */
	private static void clickFunction(Activity chat, int position)
	{
		chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
		// Lets the looper run 200 ms so the panel and its grid are shown before they are searched.
		AppDriver.idle(200);
		GridView grid = findGrid(chat.findViewById(R.id.chatting_list_view_bottomContentFL));
		// Clicks through the grid's item listener with no item view and the position doubling as
		// the id; VIDEO_CALL (3), for example, clicks the fourth cell.
		grid.performItemClick(null, position, position);
	}

	/**
	 * Depth-first search: returns the view itself if it is a GridView, else the first GridView
	 * found among its children in order, or null when the subtree holds none.
	 */
	private static GridView findGrid(View v)
	{
		if (v instanceof GridView)
			return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				GridView g = findGrid(((ViewGroup) v).getChildAt(i));
				if (g != null)
					return g;
			}
		return null;
	}

	/** The app calls the friend by video from the chat; he accepts (typeu 19): the call screen. */
	private Activity videoCall(Activity chat) throws Exception
	{
		clickFunction(chat, VIDEO_CALL);
		Activity out = AppDriver.followNext(chat, 5000);
		// The call request (typeu 17) must reach the friend with the app user's uid as its
		// content.
		assertEquals(me, fromApp(17));
		// The friend accepts with typeu 19, which is expected to move the app from the calling
		// screen to the call screen and finish the calling screen.
		friend.send(me, 19, buddy);
		Activity call = AppDriver.followNext(out, 5000);
		assertTrue(out.isFinishing());
		return call;
	}

	/** The app calls the friend by voice from the chat: the calling dialog, the friend gets typeu 31. */
	private Dialog voiceCall(Activity chat) throws Exception
	{
		clickFunction(chat, VOICE_CALL);
		// A voice call shows a dialog over the chat, not a new activity, so the looper just runs
		// 300 ms instead of followNext.
		AppDriver.idle(300);
		assertEquals(me, fromApp(31));
		// The newest dialog is taken as the calling dialog; callers check its class where it
		// matters.
		return ShadowDialog.getLatestDialog();
	}

	/** The friend calls the app by voice while the chat is open: the incoming call dialog. */
	private Dialog incomingVoiceCall(Activity chat)
	{
		friend.send(me, 31, buddy);
		// Polls until the newest dialog is the incoming call dialog, failing after 5000 ms.
		AppDriver.waitFor("the incoming voice call", 5000, () -> ShadowDialog.getLatestDialog() instanceof VoiceCallComeDialog);
		return ShadowDialog.getLatestDialog();
	}

	/** Waits (the app running meanwhile) for the next packet of that typeu at the friend: its content. */
	private String fromApp(int typeu)
	{
		// A one-element array lets the lambda hand its result out, since a lambda cannot assign a
		// local variable.
		JsonObject[] got = new JsonObject[1];
		// Each poll waits up to 30 ms for the packet; a timeout (AssertionError) or an interrupt
		// counts as not yet, so the app keeps running between polls until 8000 ms pass.
		AppDriver.waitFor("typeu " + typeu + " at the friend", 8000, () -> {
			try
			{
				got[0] = friend.await(typeu, 30);
				return true;
			}
			catch (AssertionError | InterruptedException e)
			{
				return false;
			}
		});
		// Only the dataContent string is returned; for signalling packets the tests compare it
		// with the sender's uid, as in fromApp(17) returning me.
		return got[0].get("dataContent").getAsString();
	}

	/** Lets the app run a second: the friend got no packet of that typeu meanwhile. */
	private void assertNotFromApp(int typeu)
	{
		// The app gets a full second to send first, so a late packet is not missed.
		AppDriver.idle(1000);
		boolean got;
		try
		{
			// Waits only 100 ms more; a packet of that typeu fails the test, while a timeout or
			// interrupt means none came.
			got = friend.await(typeu, 100) != null;
		}
		catch (AssertionError | InterruptedException e)
		{
			got = false;
		}
		assertFalse("typeu " + typeu + " sent", got);
	}

	private static void clickOk(Dialog confirm)
	{
		// Confirms the app's alert dialog through its positive button.
		confirm.findViewById(R.id.widget_alert_dialog_positiveBtn).performClick();
	}

	/** The call records (message type 9) of the chat list. */
	private static List<VoipRecordMeta> records(Activity chat)
	{
		// Reads from the list's adapter, so it sees every message the adapter holds, whether shown
		// on screen or not.
		ListAdapter a = ((ListView) chat.findViewById(R.id.chatting_list_view_listView)).getAdapter();
		List<VoipRecordMeta> r = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			if (((Message) a.getItem(i)).getMsgType() == 9)
				r.add(GSON.fromJson(((Message) a.getItem(i)).getText(), VoipRecordMeta.class));
		return r;
	}

	/** The call record (message type 9) the friend gets: its VoipRecordMeta. */
	private VoipRecordMeta recordAtFriend() throws Exception
	{
		// The record reaches the friend as a typeu 3 packet whose content is itself JSON: ty must
		// be 9, and m holds the record's JSON as a string, so it is parsed twice.
		JsonObject body = GSON.fromJson(fromApp(3), JsonObject.class);
		assertEquals(9, body.get("ty").getAsInt());
		return GSON.fromJson(body.get("m").getAsString(), VoipRecordMeta.class);
	}

	@Test
	public void videoCallFromChatAcceptedOpensCallScreen() throws Exception
	{
		Activity call = videoCall(openChat());
		assertTrue(call instanceof VideoActivityNew);
		// On the caller's side the call screen is started with receive true and toAccount set to
		// the friend's uid as a long.
		assertTrue(call.getIntent().getBooleanExtra("receive", false));
		assertEquals(Long.parseLong(buddy), call.getIntent().getLongExtra("toAccount", 0));
		assertTrue(VideoActivityNew.isChatting());
		// The SDK's account is the app user's own uid.
		assertEquals(Long.parseLong(me), AccountManager.myAccount);
	}

	@Test
	public void voiceCallFromChatAcceptedStartsTalking() throws Exception
	{
		Activity chat = openChat();
		Dialog calling = voiceCall(chat);
		assertTrue(calling instanceof VoiceCallOutDialog);
		// The friend answers with typeu 33; the app then talks, closes the calling dialog and
		// shows the voice bar in the chat.
		friend.send(me, 33, buddy);
		AppDriver.waitFor("the voice call", 5000, RealTimeVoiceWrapper::isTalkingImpl);
		assertFalse(calling.isShowing());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_list_view_realTimeVoiceLL).getVisibility());
	}

	@Test
	public void incomingVideoCallAcceptedOpensCallScreen() throws Exception
	{
		Activity chat = openChat();
		// The friend calls by video (typeu 17), and the app opens the incoming call screen over
		// the chat.
		friend.send(me, 17, buddy);
		Activity come = AppDriver.followNext(chat, 5000);
		assertTrue(come instanceof VideoCallComeActivity);
		come.findViewById(R.id.video_call_come_acceptBtn).performClick();
		// Accepting sends typeu 19, then the call screen opens with receive false, the reverse of
		// the caller's side.
		assertEquals(me, fromApp(19));
		Activity call = AppDriver.followNext(come, 5000);
		assertTrue(call instanceof VideoActivityNew);
		assertFalse(call.getIntent().getBooleanExtra("receive", true));
		assertTrue(come.isFinishing());
	}

	@Test
	public void incomingVoiceCallAcceptedStartsTalking() throws Exception
	{
		Activity chat = openChat();
		Dialog come = incomingVoiceCall(chat);
		come.findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn).performClick();
		assertEquals(me, fromApp(33));
		AppDriver.waitFor("the voice call", 5000, RealTimeVoiceWrapper::isTalkingImpl);
		assertFalse(come.isShowing());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_list_view_realTimeVoiceLL).getVisibility());
	}

	@Test
	public void incomingCallsRejected() throws Exception
	{
		Activity chat = openChat();
		friend.send(me, 17, buddy);
		Activity come = AppDriver.followNext(chat, 5000);
		come.findViewById(R.id.video_call_come_rejectBtn).performClick();
		// Rejecting the video call sends typeu 20 and rejecting the voice call typeu 34; each
		// rejected call leaves a REQUEST_REJECT record in the chat, two in all.
		assertEquals(me, fromApp(20));
		assertTrue(come.isFinishing());

		Dialog voice = incomingVoiceCall(chat);
		voice.findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn).performClick();
		assertEquals(me, fromApp(34));
		assertFalse(voice.isShowing());
		AppDriver.waitFor("both calls recorded in the chat", 5000, () -> records(chat).size() == 2);
		for (VoipRecordMeta r : records(chat))
			assertEquals(VoipRecordMeta.RECORD_TYPE_REQUEST_REJECT, r.getRecordType());
	}

	@Test
	public void incomingCallsRingOut() throws Exception
	{
		Activity chat = openChat();
		friend.send(me, 17, buddy);
		Activity come = AppDriver.followNext(chat, 5000);
		Dialog voice = incomingVoiceCall(chat);
		// With both calls ringing, the main looper's clock moves on 31 s; the test expects this to
		// close both and send typeu 34.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(come.isFinishing());
		assertFalse(voice.isShowing());
		assertEquals(me, fromApp(34));
	}

	@Test
	public void callerCancels() throws Exception
	{
		Activity chat = openChat();
		clickFunction(chat, VIDEO_CALL);
		Activity out = AppDriver.followNext(chat, 5000);
		// Waits until the call request has reached the friend before it is cancelled.
		fromApp(17);
		out.findViewById(R.id.video_call_out_endBtn).performClick();
		assertEquals(me, fromApp(18));
		// Cancelling sends typeu 18 and then a REQUEST_CANCEL call record to the friend.
		assertEquals(VoipRecordMeta.RECORD_TYPE_REQUEST_CANCEL, recordAtFriend().getRecordType());

		Dialog calling = voiceCall(chat);
		calling.findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn).performClick();
		// Cancelling the voice call sends typeu 32, and the record that follows is marked as a
		// voice call.
		assertEquals(me, fromApp(32));
		assertFalse(calling.isShowing());
		assertEquals(VoipRecordMeta.VOIP_TYPE_VOICE, recordAtFriend().getVoipType());
	}

	@Test
	public void eitherSideEndsCall() throws Exception
	{
		Activity chat = openChat();
		Activity call = videoCall(chat);
		// The friend ends the video call with typeu 14, and the call screen must finish.
		friend.send(me, 14, buddy);
		AppDriver.waitFor("the call screen to close", 5000, call::isFinishing);

		// A voice call in the same chat follows, accepted with 33 and ended this time from the
		// app's side.
		voiceCall(chat);
		friend.send(me, 33, buddy);
		AppDriver.waitFor("the voice call", 5000, RealTimeVoiceWrapper::isTalkingImpl);
		chat.findViewById(R.id.chatting_list_view_realTimeVoice_endBtn).performClick();
		// Ending asks for confirmation; only after OK is typeu 35 expected and the voice bar
		// hidden.
		clickOk(ShadowDialog.getLatestDialog());
		assertEquals(me, fromApp(35));
		assertFalse(RealTimeVoiceWrapper.isTalkingImpl());
		assertEquals(View.GONE, chat.findViewById(R.id.chatting_list_view_realTimeVoiceLL).getVisibility());
	}

	@Test
	public void switchBetweenVideoAndVoice() throws Exception
	{
		Activity call = videoCall(openChat());
		CheckBox voiceOnly = call.findViewById(R.id.video_room_videoOrOnlyVoiceSwitchBtn);
		// Switching to voice only sends typeu 15 and shows the voice-only hint.
		voiceOnly.performClick();
		assertEquals(me, fromApp(15));
		AppDriver.waitFor("voice only", 5000, () -> call.findViewById(R.id.video_room_voiceOnlyHintRL).getVisibility() == View.VISIBLE);

		// The friend's typeu 16 brings video back: the box unchecks and the video layout shows,
		// and a second switch sends typeu 15 again.
		friend.send(me, 16, buddy);
		AppDriver.waitFor("video again", 5000, () -> !voiceOnly.isChecked());
		assertEquals(View.VISIBLE, call.findViewById(R.id.video_room_voiceAndVideoRL).getVisibility());
		voiceOnly.performClick();
		assertEquals(me, fromApp(15));
	}

	@Test
	public void endedCallLeavesRecordInChat() throws Exception
	{
		Activity chat = openChat();
		Activity call = videoCall(chat);
		// The call runs 1.5 s of looper time before the app hangs up.
		AppDriver.idle(1500);
		call.findViewById(R.id.video_room_exitChattingBtn).performClick();
		clickOk(ShadowDialog.getLatestDialog());
		// Hanging up after OK sends typeu 14, then a CHATTING_DURATION record that reaches the
		// friend and shows once in the app's chat.
		assertEquals(me, fromApp(14));
		VoipRecordMeta rec = recordAtFriend();
		assertEquals(VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION, rec.getRecordType());
		assertTrue(call.isFinishing());
		AppDriver.waitFor("the record in the chat", 5000, () -> records(chat).size() == 1);
		assertEquals(VoipRecordMeta.RECORD_TYPE_CHATTING_DURATION, records(chat).get(0).getRecordType());
	}

	@Test
	public void incomingCallsOnMainScreen() throws Exception
	{
		Activity main = logInWithFriend();
		friend.send(me, 17, buddy);
		// With no chat open, an incoming video call still opens its screen from the main activity.
		assertTrue(AppDriver.followNext(main, 5000) instanceof VideoCallComeActivity);

		// a voice call opens the chat with the caller, which rings
		friend.send(me, 31, buddy);
		// The next activity from the main screen is a chat whose first parsed intent value is the
		// caller's uid.
		Activity chat = AppDriver.followNext(main, 5000);
		assertEquals(buddy, IntentFactory.parseChatIntent(chat.getIntent()).get(0));
		AppDriver.waitFor("the incoming voice call", 5000, () -> ShadowDialog.getLatestDialog() instanceof VoiceCallComeDialog);
	}

	@Test
	public void callerCancelClosesIncomingScreensWithoutReject() throws Exception
	{
		Activity chat = openChat();
		friend.send(me, 17, buddy);
		Activity come = AppDriver.followNext(chat, 5000);
		// The caller cancels with typeu 18: the incoming screen closes and the app must not answer
		// with a reject (typeu 20); the voice case pairs 32 with 34 in the same way.
		friend.send(me, 18, buddy);
		AppDriver.waitFor("the incoming call screen to close", 5000, come::isFinishing);
		assertNotFromApp(20);

		Dialog voice = incomingVoiceCall(chat);
		friend.send(me, 32, buddy);
		AppDriver.waitFor("the incoming call dialog to close", 5000, () -> !voice.isShowing());
		assertNotFromApp(34);
	}

	@Test
	public void friendRejectingClosesCallerScreens() throws Exception
	{
		Activity chat = openChat();
		clickFunction(chat, VIDEO_CALL);
		Activity out = AppDriver.followNext(chat, 5000);
		fromApp(17);
		// The friend rejects with typeu 20 or 34: the calling screen or dialog closes, no cancel
		// (18 or 32) is sent back and no voice talk starts.
		friend.send(me, 20, buddy);
		AppDriver.waitFor("the calling screen to close", 5000, out::isFinishing);
		assertNotFromApp(18);

		Dialog calling = voiceCall(chat);
		friend.send(me, 34, buddy);
		AppDriver.waitFor("the calling dialog to close", 5000, () -> !calling.isShowing());
		assertNotFromApp(32);
		assertFalse(RealTimeVoiceWrapper.isTalkingImpl());
	}

	@Test
	public void unansweredCallsTimeOutAtCaller() throws Exception
	{
		Activity chat = openChat();
		clickFunction(chat, VIDEO_CALL);
		Activity out = AppDriver.followNext(chat, 5000);
		fromApp(17);
		Dialog calling = voiceCall(chat);
		// Neither call is answered; after 31 s of looper time both calling screens close, typeu 32
		// goes out and both calls are recorded as CALLING_TIMEOUT.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(out.isFinishing());
		assertFalse(calling.isShowing());
		assertEquals(me, fromApp(32));
		AppDriver.waitFor("both calls recorded in the chat", 5000, () -> records(chat).size() == 2);
		for (VoipRecordMeta r : records(chat))
			assertEquals(VoipRecordMeta.RECORD_TYPE_CALLING_TIMEOUT, r.getRecordType());
	}
}
