/*
 * Forwards Smack roster events to XMPPAdapter.xmppCallbacks after logging them. Additions,
 * deletions and updates pass their address collections through unchanged, while presence changes
 * are first reduced to the sender's bare JID.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

class MyRosterListener implements RosterListener {

    static final String TAG = "Roster";

    @Override
    public void entriesAdded(Collection<String> addresses) {
        Log.d(TAG, "entriesAdded " + addresses);
        XMPPAdapter.xmppCallbacks.entriesAdded( addresses);
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
        Log.d(TAG, "entriesDeleted " + addresses);
        XMPPAdapter.xmppCallbacks.entriesDeleted( addresses);
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
        Log.d(TAG, "entriesUpdated " + addresses);
        XMPPAdapter.xmppCallbacks.entriesUpdated( addresses);
    }

    @Override
    public void presenceChanged(Presence presence) {
        String user = presence.getFrom();
        Log.d(TAG, "presenceChanged user=" + user);
        // The full sender address with its resource is logged, but callbacks receive the bare JID,
        // so presences from different resources of one contact arrive under the same key.
        XMPPAdapter.xmppCallbacks.presenceChanged( XMPPAdapter.getShortJid( user), presence);
    }
}
