/*
 * Stand-in for the IM SDK client library (no registry here serves it): the SDK singleton.
 * It holds the app's three event listeners and answers whether the IM link is logged in and as
 * whom; the link itself (socket, keep-alive, QoS, re-login) is core.IMLink.
 */
package net.x52im.mobileimsdk.android;

import android.content.Context;

import net.x52im.mobileimsdk.android.core.IMLink;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

public class ClientCoreSDK {
	/** When true, the link logs every packet to System.out. */
	public static boolean DEBUG = false;

	private static final ClientCoreSDK instance = new ClientCoreSDK();

	private volatile Context context;
	private volatile ChatBaseEvent chatBaseEvent;
	private volatile ChatMessageEvent chatMessageEvent;
	private volatile MessageQoSEvent messageQoSEvent;

	public static ClientCoreSDK getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Closes the link without telling the server or the listeners, drops login info and pending packets. */
	public void release() {
		IMLink.getInstance().shutdown();
		this.context = null;
	}

	/** True once init ran and until release. */
	public boolean isInitialed() {
		return context != null;
	}

	public void setChatBaseEvent(ChatBaseEvent e) {
		this.chatBaseEvent = e;
	}

	public void setChatMessageEvent(ChatMessageEvent e) {
		this.chatMessageEvent = e;
	}

	public void setMessageQoSEvent(MessageQoSEvent e) {
		this.messageQoSEvent = e;
	}

	public ChatBaseEvent getChatBaseEvent() {
		return chatBaseEvent;
	}

	public ChatMessageEvent getChatMessageEvent() {
		return chatMessageEvent;
	}

	public MessageQoSEvent getMessageQoSEvent() {
		return messageQoSEvent;
	}

	/** True while the link is up and the server accepted the login. */
	public boolean isConnectedToServer() {
		return IMLink.getInstance().isLoggedIn();
	}

	public PLoginInfo getCurrentLoginInfo() {
		return IMLink.getInstance().getLoginInfo();
	}

	public String getCurrentLoginUserId() {
		PLoginInfo li = getCurrentLoginInfo();
		return li == null ? null : li.getLoginUserId();
	}
}
