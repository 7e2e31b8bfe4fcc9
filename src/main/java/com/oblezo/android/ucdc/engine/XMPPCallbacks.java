/*
 * Contract for XMPP event delivery: messages, presence, connection state, roster changes,
 * subscription requests, typing and group-chat presence. XMPPCallbackHandler implements every
 * method.
 */
package com.oblezo.android.ucdc.engine;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface XMPPCallbacks {
	void incomingMessage(String jid, String msg);
	void presenceChanged(String jid, Presence presence);
	void setConnectionState(boolean isConnected);
	void entriesAdded(java.util.Collection<String> addresses);
	void entriesUpdated(Collection<String> collection);
	void entriesDeleted(Collection<String> collection);
	void subscriptionRequest(String jid,  final Presence presence);
	void isTyping(String jid, boolean isTyping);
	void groupChatPresenceChanged(String jid, Presence presence);
}
