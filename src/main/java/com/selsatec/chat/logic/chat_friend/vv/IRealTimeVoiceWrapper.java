/*
 * The voice call shown inside the friend chat screen (a panel over the chat, not a screen of its
 * own), as FriendChattingActivity and ObserverFactory drive it.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.view.ViewGroup;

public interface IRealTimeVoiceWrapper
{
	boolean isTalking();

	/**
	 * Starts the call with friendUid. receive is true on the caller once the friend accepted (it
	 * answers the friend's P2P request) and false on the friend who accepted (it makes the P2P
	 * request). loginReq is unused by the P2P layer (-1).
	 */
	void start(boolean receive, String friendUid, int loginReq);

	/** Ends the call at once; notifyPeer also tells the friend and records the call. */
	void stopNoConfirm(boolean notifyPeer);

	/** The call's panel in the chat screen's layout (GONE while there is no call). */
	ViewGroup getLayoutOfRealTimeVoiceOpr();
}
