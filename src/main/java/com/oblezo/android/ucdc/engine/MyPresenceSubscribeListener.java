/*
 * Handles incoming XMPP presence packets and routes them by presence type. Subscribe and
 * subscribed requests go to XMPPAdapter.xmppCallbacks, and unsubscribe requests get an immediate
 * unsubscribed reply. Available, unavailable and error presences are acted on only when they come
 * from the local account's own bare JID, where they refresh the stored avatar hash and the local
 * presence. All state is shared static state on XMPPAdapter, UserInfoTable and the local UserInfo.
 * selfPresence1 holds separate logic for presences from another resource of the same account.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.android.ucdc.app.data.UserInfoTable;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

class MyPresenceSubscribeListener implements PacketListener {

    private static final String TAG = "MyPresSubList";

    public void processPacket(Packet packet) {
        // The unchecked cast throws ClassCastException for any non-Presence packet, so this
        // listener must only be fed presence packets.
        Presence presence = (Presence) packet;
        Type presenceType = presence.getType();

        // Both the request and the acceptance are reported through the same subscriptionRequest
        // callback, keyed by the sender's bare JID with the full packet attached.
        if ((presenceType == Type.subscribe) || (presenceType == Type.subscribed)) {
            String contact = XMPPAdapter.getShortJid(presence.getFrom());
            XMPPAdapter.xmppCallbacks.subscriptionRequest(contact, presence);
        } else if (presenceType == Type.unsubscribe) {
            // The unsubscribe is acknowledged here without asking the callbacks, and the reply
            // goes to the sender's full address as received.
            Presence respond = new Presence(Type.unsubscribed);
            respond.setTo(presence.getFrom());
            XMPPAdapter.self.xmppConnection.sendPacket(respond);
        } else if ((presenceType == Type.available) || (presenceType == Type.unavailable)
                        || (presenceType == Type.error)) {
            String contact = XMPPAdapter.getShortJid(presence.getFrom());
            // Presences from any other contact fall through this branch untouched; only echoes of
            // the local account are handled.
            if (contact.equals(XMPPAdapter.getLocalJid())) {
                Presence currentPresence = UserInfo.getLocalUser().getPresence();
                // The avatar check runs before the invisibility test, so picture changes are
                // picked up even while the local user is invisible.
                checkSelfHush(presence);
                // While the locally stored presence is invisible, incoming self presences are not
                // applied, so the invisible state is kept.
                if (currentPresence.getType() != Type.invisible) {
                    XMPPAdapter.setSelfPresence( presence, presence.getFrom());
                }
            }

        } else {
            // Any other type, such as unsubscribed, is only logged.
            Log.d(TAG, "MyPresenceSubscribeListener: " + presenceType);
        }
    }

    /**
     * Compares the avatar hash carried by a self presence with the stored one. A null hash means
     * the packet carries no avatar information and nothing happens. The "NO_HASH" value clears the
     * stored hash and vCard picture without any download. Any other value triggers a download only
     * when it differs from the database value.
     */
    private void checkSelfHush(Presence presence) {

        String newHash = XMPPAdapter.getAvatarHash(presence);

        if (newHash == null) {
            // we dont have a hash from the packet, don't care
        } else if (newHash.equals("NO_HASH")) {
            // its an empty hash, which means we should delete any existing picture,
            // we can do that without downloading a new one
            UserInfoTable.updateHash(XMPPAdapter.getLocalJid(), null);
            UserInfoTable.updateUserVCard(XMPPAdapter.getLocalJid(), null, null);
            // Listeners are notified only after both database rows are cleared, so they read the
            // emptied values.
            UserInfo.getLocalUser().localUserChanged();
        } else {
            String db_hash = UserInfoTable.getHash(XMPPAdapter.getLocalJid());

            // When no hash is stored yet, db_hash is null and equals returns false, so the picture
            // is downloaded.
            if (!newHash.equals(db_hash)) {
                // its a new hash, we need to download the new bitmap(no matter if the old one exists)
                UserInfo.getLocalUser().downloadPicture(newHash);
            }
        }

    }

    /**
     * Applies a presence sent by another resource of the same account to the local user. The
     * sender's full JID is compared with the local bare JID plus "/" plus the configured resource,
     * for example "me@host/phone", and presences from this device's own resource are ignored.
     */
    private void selfPresence1(Presence presence) {

        String myResource = XMPPAdapter.getLocalJid() + "/" + Prefs.getXmppResource();

        // If the presence notification is coming from another resource,
        // change my presence.
        if (!presence.getFrom().equals( myResource)) {

            if (presence.getType() == Presence.Type.available) {

                Presence currentPresence = UserInfo.getLocalUser().getPresence();
                String s1 = presence.getStatus();
                String s2 = currentPresence.getStatus();
                // The update is skipped only when the modes match and both statuses are equal and
                // non-null; a null incoming status always counts as a change.
                if (presence.getMode() == currentPresence.getMode() && s1 != null && s1.equals(s2)) {
                    // the status is the same, and the mode is the same, so nothing changed, skip it
                } else {
                    // set my new presence with no from
                    presence.setFrom(null);
                    UserInfo.getLocalUser().setPresence( presence);
                    XMPPAdapter.setMyPresence( presence, false);
                }

            } else  if (presence.getType() == Presence.Type.unavailable) {

                // An unavailable presence flagged as invisible switches the local user to
                // invisible, keeping the current status and priority and using mode available. The
                // switch is skipped when the user is already invisible.
                final PacketExtension ext = presence.getExtension( "invisibleFlag");
                 if (ext instanceof InvisibleFlagExtension) {
                    final InvisibleFlagExtension invisibleFlagExt = (InvisibleFlagExtension)ext;
                    if (invisibleFlagExt.isInvisible()) {
                        Presence currentPresence = UserInfo.getLocalUser().getPresence();
                        if (currentPresence.getType() != Type.invisible) {
                            Presence myPresence = new Presence( Type.invisible, currentPresence.getStatus(),
                                                            currentPresence.getPriority(), Mode.available);
                            UserInfo.getLocalUser().setPresence( myPresence);
                            XMPPAdapter.setMyPresence( myPresence, false);
                        }
                    }
                }
            }
        }
    }
}
