/*
 * Joins every room the user is invited to, without asking. The inviter, reason, password and
 * message are only logged, and XMPPAdapter.joinRoom receives just the room name.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

/**
 * Listens for group chat invitations: auto-joins the invited room.
 * 
 */
class MyInvitationListener implements InvitationListener {

	private static final String TAG = "MyInvitationListener";

	@Override
	public void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
			Message message) {
		Log.d(TAG, "Invitation received: " + room + " , " + inviter + " , " + password + " , " + message);

		XMPPAdapter.joinRoom(room);
	}
}
