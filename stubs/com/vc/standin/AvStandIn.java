/*
 * Stand-in for the native A/V library that com.vc loads (com.vc.core.P2PController and
 * com.vc.audio.AudioMain load it with System.loadLibrary). That library is a device layer
 * (video encoder fed with camera frames, OpenSL audio engine) plus the client of a P2P media
 * server; neither ships with the app, so it is a stand-in. stubs/native/av_standin.c builds a
 * library of that name whose JNI functions only forward each native method of those two classes to the
 * static method of the same name here, where the stand-in's logic lives (com.vc's classes keep
 * their native declarations).
 *
 * What it does: keeps the call layer's state (set up or not, the logged-in account, the calls in
 * progress per peer and their type, the parts of the audio engine) and answers each action with a
 * native result code: 0 done, -1 refused because the state does not allow it (e.g. a request
 * before login, or a switch with no call to that peer). A login is accepted and reported to the
 * login listener as TYPE_REPORT_SUCC from the library's callback thread. No media server can be
 * reached from here: a request reaches no peer and no peer event comes back, so the app signals
 * calls through its IM messages and the media stays on the device (frames and audio go nowhere).
 */
package com.vc.standin;

import android.util.Log;

import com.vc.core.P2PController;
import com.vc.core.VcConstants;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvStandIn {

	private static final String TAG = "AvStandIn";

	/** The native layer reports events on its own thread; this one plays that part. */
	private static final ExecutorService CALLBACK_THREAD = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "AvStandIn-callback");
		t.setDaemon(true);
		return t;
	});

	private static boolean initialised = false;
	private static String serverAddress = null;
	/** 0 while nobody is logged in. */
	private static long account = 0;
	/** Peer account to call type (VcConstants.AUDIO / VIDEO) of each call in progress. */
	private static final Map<Long, Integer> calls = new HashMap<>();

	private static boolean engine, recorder, player, recording, playing;

	private AvStandIn() {
	}

	// ------------------------------------------------------------------ P2PController natives

	public static synchronized int init(P2PController ctrl, String serverIp, int port, boolean forward, int timeout) {
		serverAddress = serverIp + ":" + port;
		initialised = true;
		Log.i(TAG, "init server=" + serverAddress + ",forward=" + forward + ",timeout=" + timeout);
		return 0;
	}

	public static synchronized int uninit(P2PController ctrl) {
		initialised = false;
		account = 0;
		calls.clear();
		return 0;
	}

	public static synchronized int login(final P2PController ctrl, final long acc, String passwd) {
		if (!initialised || acc <= 0)
			return -1;
		account = acc;
		Log.i(TAG, "login account=" + acc + " at " + serverAddress);
		CALLBACK_THREAD.execute(() -> callback(ctrl, VcConstants.TYPE_REPORT_SUCC, acc, null));
		return 0;
	}

	public static synchronized int logout(P2PController ctrl, long acc) {
		if (acc != account)
			return -1;
		account = 0;
		calls.clear();
		return 0;
	}

	public static synchronized int setIpAndPort(P2PController ctrl, int ip, int port) {
		if (!initialised)
			return -1;
		Log.i(TAG, "local address " + com.vc.sdk.util.NetworkUtil.intToIp(ip) + ":" + port);
		return 0;
	}

	public static synchronized int request(P2PController ctrl, long me, long peer, int apn, int type) {
		return startCall(me, peer, type);
	}

	public static synchronized int receive(P2PController ctrl, long me, long peer, int apn, int type, int cmd) {
		return startCall(me, peer, type);
	}

	public static synchronized int close(P2PController ctrl, long me, long peer, int type) {
		if (me != account || calls.remove(peer) == null)
			return -1;
		return 0;
	}

	public static synchronized int switchToAudio(P2PController ctrl, long peer) {
		return switchCall(peer, VcConstants.AUDIO);
	}

	public static synchronized int switchToVideo(P2PController ctrl, long peer) {
		return switchCall(peer, VcConstants.VIDEO);
	}

	public static synchronized int setCameraAngleFix(P2PController ctrl, int cameraId, int angle) {
		if (!initialised)
			return -1;
		Log.d(TAG, "camera " + cameraId + " angle " + angle);
		return 0;
	}

	/** A camera frame to encode and send: accepted only while a video call runs. */
	public static synchronized int sendVideoData(P2PController ctrl, long me, byte[] data, int colorType, int width, int height
			, int angle, long timeout, boolean front, int cameraId, int bitrate, long timestamp) {
		if (me != account || data == null || !calls.containsValue(VcConstants.VIDEO))
			return -1;
		return 0;
	}

	private static int startCall(long me, long peer, int type) {
		if (!initialised || me == 0 || me != account || peer <= 0
				|| (type != VcConstants.AUDIO && type != VcConstants.VIDEO))
			return -1;
		calls.put(peer, type);
		Log.i(TAG, "call with " + peer + " type=" + type + " (no media server: the peer is not reached)");
		return 0;
	}

	private static int switchCall(long peer, int type) {
		if (!calls.containsKey(peer))
			return -1;
		calls.put(peer, type);
		return 0;
	}

	/** Hands an event to P2PController the way the native layer does (its private callback). */
	private static void callback(P2PController ctrl, int eventId, long from, byte[] detail) {
		try {
			Method m = P2PController.class.getDeclaredMethod("callbackOnEvent", int.class, long.class, byte[].class);
			m.setAccessible(true);
			m.invoke(ctrl, eventId, from, detail);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	// ------------------------------------------------------------------ AudioMain natives

	public static synchronized boolean createEngine() {
		engine = true;
		return true;
	}

	public static synchronized boolean createAudioRecorder() {
		recorder = engine;
		return recorder;
	}

	public static synchronized boolean createAudioPlayer() {
		player = engine;
		return player;
	}

	public static synchronized void startRecording() {
		recording = recorder;
	}

	public static synchronized void stopRecording() {
		recording = false;
	}

	public static synchronized void startPlaying() {
		playing = player;
	}

	public static synchronized void stopPlaying() {
		playing = false;
	}

	public static synchronized void shutdown() {
		engine = recorder = player = recording = playing = false;
	}
}
