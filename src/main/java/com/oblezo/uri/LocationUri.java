/*
 * Immutable value for one resolved destination. The constructors normalise transport and protocol
 * to lower case with defaults, and equals, hashCode and toString work on the stored values.
 */
package com.oblezo.uri;

/**
 * One resolved destination: host (IP), port, transport and protocol, with the SRV priority and
 * weight it was found with (priority -1 = found without SRV).
 */
public class LocationUri {
	private final String host;
	private final int port;
	private final String transport;
	private final String protocol;
	private final int priority;
	private final int weight;

	public LocationUri(String host, int port, String transport, String protocol) {
		// Sets both priority and weight to 0.
		this(host, port, transport, protocol, 0, 0);
	}

	public LocationUri(String host, int port, String transport, String protocol, int priority, int weight) {
		this.host = host;
		this.port = port;
		// A null transport becomes "udp" and a null protocol "sip"; "TCP" is stored as "tcp",
		// which lets equals compare these two fields case-sensitively.
		this.transport = transport != null ? transport.toLowerCase() : "udp";
		this.protocol = protocol != null ? protocol.toLowerCase() : "sip";
		this.priority = priority;
		this.weight = weight;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getTransport() {
		return transport;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getPriority() {
		return priority;
	}

	public int getWeight() {
		return weight;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LocationUri))
			return false;
		LocationUri l = (LocationUri) o;
		// Host is compared ignoring case, while priority and weight are not compared, so the same
		// address found through different SRV records counts as equal.
		return host.equalsIgnoreCase(l.host) && port == l.port && transport.equals(l.transport) && protocol.equals(l.protocol);
	}

	@Override
	public int hashCode() {
		return host.toLowerCase().hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		// An IPv6 literal contains ':' and is bracketed: host "::1", port 5060 and default values
		// give "sip:[::1]:5060;transport=udp (0/0)".
		String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
		return protocol + ":" + h + ":" + port + ";transport=" + transport + " (" + priority + "/" + weight + ")";
	}
}
