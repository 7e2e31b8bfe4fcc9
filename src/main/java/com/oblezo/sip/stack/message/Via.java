/*
 * Keeps the transport, sent-by host and port of a Via header beside the parameters held by
 * ParametersHeader. The package constructor parses them from the main value, and formatMainValue
 * writes them back.
 */
package com.oblezo.sip.stack.message;

/**
 * Via header: SIP/2.0/transport sent-by with branch, received, rport (RFC 3261 §20.42, RFC 3581).
 */
public class Via extends ParametersHeader {
	/** Magic cookie starting every RFC 3261 branch. */
	public static final String MAGIC = "z9hG4bK";

	private String transport;
	private String host;
	private int port = -1;

	public Via(String transport, String host, int port, String branch) {
		super("Via", "");
		// The transport is upper-cased, so "udp" and "UDP" compare alike and print as
		// "SIP/2.0/UDP".
		this.transport = transport.toUpperCase();
		this.host = host;
		this.port = port;
		setParameter("branch", branch);
	}

	Via(String value) {
		super("Via", value);
		// mainValue: SIP / 2.0 / UDP host:port
		String[] proto = mainValue.split("/", 3);
		String rest = proto[2].trim();
		int sp = 0;
		while (sp < rest.length() && !Character.isWhitespace(rest.charAt(sp))) {
			sp++;
		}
		transport = rest.substring(0, sp).toUpperCase();
		String hp = rest.substring(sp).trim();
		// For a bracketed IPv6 host, the port colon is searched for after ']'.
		int pc = hp.startsWith("[") ? hp.indexOf(':', hp.indexOf(']')) : hp.indexOf(':');
		host = pc < 0 ? hp : hp.substring(0, pc).trim();
		if (pc >= 0) {
			port = Integer.parseInt(hp.substring(pc + 1).trim());
		}
	}

	public String getTransport() {
		return transport;
	}

	public String getHost() {
		return host;
	}

	/** sent-by port, -1 when absent. */
	public int getPort() {
		return port;
	}

	public String getBranch() {
		return getParameter("branch");
	}

	public String getReceived() {
		return getParameter("received");
	}

	/** rport value, -1 when absent or empty. */
	public int getRPort() {
		String r = getParameter("rport");
		return r == null || r.length() == 0 ? -1 : Integer.parseInt(r);
	}

	@Override
	protected String formatMainValue() {
		// A port of 0 or -1 is left out of the sent-by.
		return "SIP/2.0/" + transport + " " + host + (port > 0 ? ":" + port : "");
	}
}
