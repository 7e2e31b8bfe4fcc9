package com.oblezo.sip.stack.transport;

import com.oblezo.uri.LocationUri;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolved next hop: the destinations found for a URL (tried in order, next() moves on), the
 * listen point used for them and, on TCP, the connection. Incoming messages carry a
 * TransportInfo naming their source, so responses go back the same way.
 */
public class TransportInfo {
	private final List<LocationUri> targets;
	private int current;
	volatile TcpConnection connection;
	private ConnectionClosedCallback closedCallback;

	TransportInfo(List<LocationUri> targets) {
		this.targets = new ArrayList<LocationUri>(targets);
	}

	TransportInfo(LocationUri target, TcpConnection connection) {
		this.targets = new ArrayList<LocationUri>();
		targets.add(target);
		this.connection = connection;
	}

	public synchronized LocationUri getCurrentTarget() {
		return targets.get(current);
	}

	public InetSocketAddress getCurrentAddress() {
		LocationUri u = getCurrentTarget();
		String h = u.getHost();
		if (h.startsWith("[")) {
			h = h.substring(1, h.length() - 1);
		}
		return new InetSocketAddress(h, u.getPort());
	}

	public Transport getTransport() {
		return Transport.fromString(getCurrentTarget().getTransport());
	}

	public ListenPoint getCurrentListenPoint() {
		return TransportManager.getListenPoint(getTransport());
	}

	public boolean isTCP() {
		return getTransport() == Transport.TCP;
	}

	public boolean isTLS() {
		return getTransport() == Transport.TLS;
	}

	/** Moves to the next destination; false (staying) when this was the last. */
	public synchronized boolean next() {
		if (current + 1 >= targets.size()) {
			return false;
		}
		current++;
		connection = null;
		return true;
	}

	/** Back to the first destination. */
	public synchronized void reset() {
		current = 0;
		connection = null;
	}

	synchronized ConnectionClosedCallback getClosedCallback() {
		return closedCallback;
	}

	synchronized void setClosedCallback(ConnectionClosedCallback cb) {
		closedCallback = cb;
	}

	@Override
	public synchronized String toString() {
		return "TI" + targets + " current=" + current;
	}
}
