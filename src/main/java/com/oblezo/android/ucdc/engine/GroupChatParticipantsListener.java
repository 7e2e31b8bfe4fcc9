/*
 * Forwards presence packets from the group chat service to the XMPP callbacks, so the app can
 * track room participants. The sender address is shortened first and kept only if it contains the
 * MUC host. While no MUC host is known, every presence is ignored.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Listens to Group Chat participant changes.
 *
 */
class GroupChatParticipantsListener implements PacketListener {

	private static final String TAG = "GroupChatParticipantsListener";

	@Override
	public void processPacket(Packet packet) {
		Log.d(TAG, "GroupChatParticipantsListener processPacket: " + packet.getClass());
		if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			Log.d(TAG, "presence: " + presence.toXML());
			Log.d(TAG, "from: " + presence.getFrom());

			String from = XMPPAdapter.getShortJid(presence.getFrom());

			if ((XMPPAdapter.mucHost != null) && from.contains(XMPPAdapter.mucHost)) {
				Log.d(TAG, "Muc presence received");
				XMPPAdapter.xmppCallbacks.groupChatPresenceChanged(from, presence);
			}
		}
	}
}
