/*
 * Converts between the app's own presence model and Smack XMPP presence values, in both
 * directions. ShowType is the state the app works with, and PresenceType is a coarse available,
 * unavailable or error verdict. Outgoing presence is built from a ShowType by pairing
 * getModeFromShowType with getTypeFromShowType. Incoming presence goes through
 * getShowTypeFromPresence, which uses getPresenceTypeFromPresence only when the packet has no
 * mode.
 */
package com.oblezo.android.ucdc.app.data;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.packet.RosterPacket.ItemType;

public class BSPresence {
    public enum ShowType {
        AVAILABLE, CHAT, BRB, AWAY, DND, INVISIBLE, OFFLINE, ERROR;

            /**
             * Returns the localized label for a state by reading a string resource through the
             * application context. CHAT reuses the "available" label, and INVISIBLE has no case,
             * so it returns null.
             */
            public String getStatusTypeAsString() {
                String str = null;
                switch (this) {
                case AVAILABLE:
                    str = AndroidAdapter.getContext().getString(R.string.available);
                    break;
                case CHAT:
                    str = AndroidAdapter.getContext().getString(R.string.available);
                    break;
                case BRB:
                    str = AndroidAdapter.getContext().getString(R.string.brb);
                    break;
                case AWAY:
                    str = AndroidAdapter.getContext().getString(R.string.away);
                    break;
                case DND:
                    str = AndroidAdapter.getContext().getString(R.string.dnd);
                    break;
                case OFFLINE:
                    str = AndroidAdapter.getContext().getString(R.string.offline);
                    break;
                case ERROR:
                    str = AndroidAdapter.getContext().getString(R.string.error_in_contact);
            }
            return str;
        }
    }

    /**
     * The fixed numbers 0, 1 and 2 are what getPresenceType exposes; callers holding an int get
     * this value rather than the ordinal.
     */
    public enum PresenceType {
        AVAILABLE(0), UNAVAILABLE(1), ERROR(2);

        private final int type;

        private PresenceType(int type) {
            this.type = type;
        }

        public int getPresenceType() {
            return type;
        }
    }
    
    
    /**
     * Gives the Smack mode that goes with a state: BRB maps to Mode.xa, the reverse of the xa to
     * BRB rule in getShowTypeFromPresence. INVISIBLE, OFFLINE and ERROR have no mode and yield
     * null.
     */
    public static Mode getModeFromShowType(ShowType type) {
        switch (type) {
        case AVAILABLE:
            return Mode.available;
        case BRB:
            return Mode.xa;
        case AWAY:
            return Mode.away;
        case DND:
            return Mode.dnd;
        case CHAT:
            return Mode.chat;
        case INVISIBLE:
            return null;
        default:
            return null;
        }
    }

    /**
     * The five online states (AVAILABLE, CHAT, BRB, AWAY, DND) all map to Type.available, since
     * mode alone tells them apart. INVISIBLE keeps its own type, and OFFLINE and ERROR both become
     * unavailable.
     */
    public static Type getTypeFromShowType(ShowType type) {
        Type tp = null;
        switch (type) {
        case AVAILABLE:
            tp = Type.available;
            break;
        case CHAT:
            tp = Type.available;
            break;
        case BRB:
            tp = Type.available;
            break;
        case AWAY:
            tp = Type.available;
            break;
        case DND:
            tp = Type.available;
            break;
        case INVISIBLE:
            tp = Type.invisible;
            break;
        case OFFLINE:
            tp = Type.unavailable;
            break;
        case ERROR:
            tp = Type.unavailable;
            break;
        }
        return tp;
    }

    /**
     * A null presence counts as OFFLINE. With no mode set, online or offline comes from the packet
     * type and roster relation instead. For example, an available packet with no mode from a
     * roster item of type none gives UNAVAILABLE, so the result is OFFLINE.
     */
    public static ShowType getShowTypeFromPresence(Presence presence, ItemType itemType) {
        ShowType showType;
        if (presence == null) {
            showType = ShowType.OFFLINE;
        } else {
            Mode mode = presence.getMode();
            if (mode == null) {
                PresenceType type = getPresenceTypeFromPresence(presence, itemType);
                if (type == PresenceType.AVAILABLE) {
                    showType = ShowType.AVAILABLE;
                } else {
                    showType = ShowType.OFFLINE;
                }
            } else {
                switch (mode) {
                case chat:
                    showType = ShowType.CHAT;
                    break;
                case available:
                    showType = ShowType.AVAILABLE;
                    break;
                case away:
                    showType = ShowType.AWAY;
                    break;
                case xa:
                    showType = ShowType.BRB;
                    break;
                case dnd:
                    showType = ShowType.DND;
                    break;
                default:
                    showType = ShowType.AVAILABLE;
                    break;
                }
            }
            // These type checks run after the mode mapping and override it, so an invisible or
            // error packet wins over any mode it carries. Error is checked last.
            if(presence.getType() == Presence.Type.invisible) {
                showType = ShowType.INVISIBLE;
            }
            if(presence.getType() == Presence.Type.error) {
                showType = ShowType.ERROR;
            }
        }
        return showType;
    }

    /**
     * Without a subscription in either direction (item type not from, to or both), a contact is
     * never reported as available. Only an error packet gives ERROR; anything else, including
     * available, gives UNAVAILABLE. With a subscription, an error packet counts as UNAVAILABLE
     * instead.
     */
    public static PresenceType getPresenceTypeFromPresence(Presence presence, ItemType itemType) {
        Type type = presence.getType();
        PresenceType presenceType;
        if (!((itemType == ItemType.from) || (itemType == ItemType.to) || (itemType == ItemType.both))) {
            if (presence.getType() == Presence.Type.error) {
                presenceType = PresenceType.ERROR;
            } else {
                presenceType = PresenceType.UNAVAILABLE;
            }
        } else {
            // Subscription requests and approvals count as available, and their negative forms
            // count as unavailable. Any other type falls to the default, which is available.
            switch (type) {
            case available:
                presenceType = PresenceType.AVAILABLE;
                break;
            case unavailable:
                presenceType = PresenceType.UNAVAILABLE;
                break;
            case subscribe:
                presenceType = PresenceType.AVAILABLE;
                break;
            case unsubscribe:
                presenceType = PresenceType.UNAVAILABLE;
                break;
            case subscribed:
                presenceType = PresenceType.AVAILABLE;
                break;
            case unsubscribed:
                presenceType = PresenceType.UNAVAILABLE;
                break;
            case error:
                presenceType = PresenceType.UNAVAILABLE;
                break;
            default:
                presenceType = PresenceType.AVAILABLE;
                break;
            }
        }
        return presenceType;
    }
    
}
