package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.enums.TransportType;

/**
 * SIP transport protocol.
 */
public enum Transport {
	UDP, TCP, TLS;

	public static Transport fromTransportType(TransportType type) {
		return type == null ? UDP : valueOf(type.name());
	}

	/** "udp", "TCP" ... to the enum; null or unknown gives UDP. */
	public static Transport fromString(String s) {
		if (s != null) {
			for (Transport t : values()) {
				if (t.name().equalsIgnoreCase(s)) {
					return t;
				}
			}
		}
		return UDP;
	}

	public boolean isReliable() {
		return this != UDP;
	}
}
