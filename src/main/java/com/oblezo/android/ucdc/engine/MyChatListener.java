/*
 * Records each newly created one-to-one chat in XMPPAdapter's chat map under its participant
 * address, then attaches a fresh MyMessageListener. This happens whether the chat was opened
 * locally or by the peer.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * Listens to newly created XMPP chats.
 * 
 */
class MyChatListener implements ChatManagerListener {

	private static final String TAG = "XMPPChat";

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(TAG, "chat created: " + chat + (createdLocally ? "outgoing" : "incoming"));
		String participant = chat.getParticipant();
		Log.d(TAG, "chat created for " + participant);
		XMPPAdapter.self.chatMap.put(participant, chat);
		chat.addMessageListener(new MyMessageListener());
	}
}
