/*
 * Joins the app to the A/V call layer (com.vc). login runs once the IM login has succeeded: it sets
 * AccountManager.myAccount from the chat uid, points the P2P layer at the chat server's host, sets
 * its network up, registers the IM listener (ChatMessageEventListener) for the call events it
 * handles, and logs the account in. release logs out and tears the P2P layer down again (IM
 * logout). startAVChat and acceptRequest open the call screen VideoActivityNew: the first on the
 * friend who accepted a call (he makes the P2P request), the second on the caller once the friend
 * accepted (he answers that request).
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsatec.chat.Config;
import com.selsatec.chat.IMClientManager;
import com.selsatec.chat.MyApplication;
import com.vc.core.P2PController;
import com.vc.core.VcConstants;
import com.vc.core.VcController;
import com.vc.sdk.AccountManager;
import com.vc.sdk.iface.ILoginEventListener;

public class VVP2PProvider
{
	private static final String TAG = VVP2PProvider.class.getSimpleName();

	private static VVP2PProvider instance = null;

	private final Context appContext;

	private final ILoginEventListener loginEventListener = new ILoginEventListener()
	{
		@Override
		public void onLoginSucc(long account, byte[] detail)
		{
			Log.i(TAG, "【VV】A/V login ok, account=" + account);
		}

		@Override
		public void onLoginFail(long account, byte[] detail)
		{
			Log.w(TAG, "【VV】A/V login failed, account=" + account);
		}
	};

	private VVP2PProvider(Context context)
	{
		this.appContext = context.getApplicationContext();
	}

	public static synchronized VVP2PProvider getInstance(Context context)
	{
		if(instance == null)
			instance = new VVP2PProvider(context);
		return instance;
	}

	/** Logs uid (numeric) in to the A/V layer. */
	public void login(String uid)
	{
		AccountManager.myAccount = Long.parseLong(uid);
		// The P2P server runs beside the chat server.
		VcConstants.SERVER_IP = Config.SERVER_HOST;
		P2PController p2p = getP2PController();
		p2p.setLoginEventListener(loginEventListener);
		// Accept events (the friend's P2P request) reach the calling screens through the IM listener.
		p2p.registryRequestEventListener(imc().getTransDataListener());
		int code = p2p.userLogin(AccountManager.myAccount, IMClientManager.getTokenSafe());
		Log.i(TAG, "【VV】userLogin(" + uid + ") = " + code);
	}

	/** Logs out of the A/V layer (may run on a background thread). */
	public void release()
	{
		if(!P2PController.isInit)
			return;
		P2PController p2p = P2PController.getInstance();
		p2p.unRegistryRequestEventListener(imc().getTransDataListener());
		if(AccountManager.myAccount != 0)
			p2p.userLogOut(AccountManager.myAccount);
		p2p.uinit();
		AccountManager.myAccount = 0;
	}

	public VcController getVcController()
	{
		return VcController.getInstance();
	}

	/** The P2P controller, its network set up so that listeners can be registered at once. */
	public P2PController getP2PController()
	{
		P2PController p2p = P2PController.getInstance();
		p2p.initNet(appContext);
		return p2p;
	}

	/** On the friend who accepted a call: opens the call screen, which makes the P2P request. */
	public static void startAVChat(Activity activity, int type, long toAccount, String toNickName)
	{
		openCallScreen(activity, false, type, toAccount, toNickName);
	}

	/** On the caller once the friend accepted: opens the call screen, which answers his request. */
	public static void acceptRequest(Activity activity, int type, long toAccount, String toNickName)
	{
		openCallScreen(activity, true, type, toAccount, toNickName);
	}

	// Callers may be on a background thread: the screen is started from the main thread.
	private static void openCallScreen(Activity activity, boolean receive, int type, long toAccount, String toNickName)
	{
		Log.i(TAG, "【VV】call screen with " + toNickName + "(" + toAccount + "), type=" + type + ", receive=" + receive);
		final Intent intent = new Intent(activity, VideoActivityNew.class);
		intent.putExtra("receive", receive);
		intent.putExtra("toAccount", toAccount);
		intent.putExtra("type", type);
		activity.runOnUiThread(() -> activity.startActivity(intent));
	}

	private IMClientManager imc()
	{
		return MyApplication.getInstance(appContext).getIMClientManager();
	}
}
