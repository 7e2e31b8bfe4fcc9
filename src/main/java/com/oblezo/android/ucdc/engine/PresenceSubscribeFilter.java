/*
 * A packet filter that accepts every presence packet, of any presence type, and rejects all other
 * packet types.
 */
package com.oblezo.android.ucdc.engine;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

class PresenceSubscribeFilter implements PacketFilter {

    @Override
    public boolean accept( Packet packet) {
        return packet instanceof Presence;
    }
}
