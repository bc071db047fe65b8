/*
 * Stand-in for the IM SDK client library (no registry here serves it): what the app sends on
 * the IM link. sendCommonData / sendLoginout block briefly on the socket write (call them off the
 * main thread); SendLoginDataAsync connects and sends the login in the background, then reports on
 * the main thread whether the login packet went out (the server's answer comes later through
 * ChatBaseEvent.onLoginResponse).
 */
package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.utils.MBThreadPoolExecutor;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

public class LocalDataSender {
	private static final LocalDataSender instance = new LocalDataSender();

	public static LocalDataSender getInstance() {
		return instance;
	}

	/** Tells the server this user logs out and closes the link. 0 = sent. */
	public int sendLoginout() {
		return IMLink.getInstance().logout();
	}

	/**
	 * Sends app data to a user (or to "0", the server). With QoS the packet is resent until the
	 * receipt comes (MessageQoSEvent.messagesBeReceived) or reported lost. fingerPrint null = a new
	 * one is made. 0 = sent.
	 */
	public int sendCommonData(String dataContent, String toUserId, boolean QoS, String fingerPrint, int typeu) {
		if (!ClientCoreSDK.getInstance().isInitialed())
			return IMLink.ERR_NOT_INITIALED;
		String from = ClientCoreSDK.getInstance().getCurrentLoginUserId();
		if (from == null)
			return IMLink.ERR_NOT_LOGGED_IN;
		String fp = fingerPrint != null ? fingerPrint : (QoS ? Protocal.genFingerPrint() : null);
		return IMLink.getInstance().send(new Protocal(2, dataContent, from, toUserId, QoS, fp, typeu));
	}

	/** Connects to ConfigEntity.serverIP:serverPort and sends the login (run with execute()). */
	public abstract static class SendLoginDataAsync {
		private final PLoginInfo loginInfo;

		public SendLoginDataAsync(PLoginInfo loginInfo) {
			this.loginInfo = loginInfo;
		}

		public void execute() {
			MBThreadPoolExecutor.runInBackground(() -> {
				int code = ClientCoreSDK.getInstance().isInitialed()
						? IMLink.getInstance().login(loginInfo) : IMLink.ERR_NOT_INITIALED;
				MBThreadPoolExecutor.runOnMainThread(() -> fireAfterSendLogin(code));
			});
		}

		/** On the main thread: 0 = the login packet was sent, else the link could not be opened. */
		protected abstract void fireAfterSendLogin(int code);
	}
}
