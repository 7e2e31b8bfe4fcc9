package com.oblezo.sip.stack.transport;

/**
 * Told when the TCP connection of a TransportInfo closes.
 */
public interface ConnectionClosedCallback {
	void connectionClosed(TransportInfo ti);
}
