/*
 * Turns each incoming group chat Message into app state. It derives the room and the sender from
 * the from address and drops messages the user sent. When the room itself sends a message, it
 * updates that conference's locked and joined flags. It then stores the conversation and the
 * message, adds a new-message notification, and plays the sound. Packets that are not Messages are
 * ignored. The listener keeps no state of its own and writes only to shared singletons.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Implements the PacketListener interface and handles group chat messages.
 * 
 */

class GroupChatMessageListener implements PacketListener {

	private static final String TAG = "GroupChatMessageListener";

	@Override
	public void processPacket(Packet packet) {
		Log.d(TAG, "processPacket");

		if (packet instanceof Message) {
			Message message = (Message) packet;

			Log.d(TAG, message.toXML());

			PacketExtension pe = message.getExtension("urn:xmpp:delay");
			// A delay extension is only logged, so delayed messages are stored and notified like
			// live ones.
			if (pe != null) {
				Log.d(TAG, "this is a delayed message");
			}

			String from = message.getFrom();
			String room = XMPPAdapter.getRoomNameFromJid(from);
			String userName = XMPPAdapter.getNameFromSlash(from);
			String localJid = XMPPAdapter.getLocalJid();

			// Messages whose sender nickname equals the local JID are dropped here, so they are
			// neither stored nor notified as incoming.
			if (localJid.equals(userName)) {
				Log.d(TAG, "Got message from myself");
				return;
			}

			String sender = userName;
			String body = message.getBody();

			// Looks like room is locked, sender is room...
			if (from.equals(userName)) {
				// This is reached only when the extracted name equals the whole from address,
				// meaning the room itself is speaking. The exact locking text shortens the body
				// and marks the conference locked and not joined. Any other room text marks it
				// unlocked and joined. A room with no known conference changes nothing.
				Conference conf = ConferenceList.getInstance().getConference(room);
				if (conf != null) {
					if (body.equals("Room is locked. Please configure.")) {
						body = "Room is locked.";
						Log.d(TAG, "locked room");

						conf.setLocked(true);
						conf.setJoind(false);
					} else {
						Log.d(TAG, "unlocked room");

						conf.setLocked(false);
						conf.setJoind(true);
					}
				}
			}

			// set selected going from conversation menu to new msg notification
			ConversationTypeList.getInstance().setSelectedConversationNotification(room);

			// The conversation is keyed by room name and stamped with the current time. The
			// message keeps the sender nickname and either the original body or the shortened lock
			// text.
			ConversationsTable.addConversation(room, XMPPAdapter.getLocalJid(), System.currentTimeMillis(), true, true);
			MessageList.getInstance().addMessage(room, body, false, false, sender, "", "");
			BSNotifications.getInstance().addNotification(BSNotifications.NotificationInfoType.NEW_MESSAGE);

			// now play sound and notify
			ConversationTypeList.makeMessageSoundAndNotification(room);
		}
	}
}
