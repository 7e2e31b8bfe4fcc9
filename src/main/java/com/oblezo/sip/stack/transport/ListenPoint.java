/*
 * Pairs a transport with the address advertised for it, its bound port and the socket that serves
 * it: a UDP listen point carries only the datagram socket, and a TCP one only the server socket.
 * TransportManager creates and closes listen points, and its reader threads use the
 * package-private sockets.
 */
package com.oblezo.sip.stack.transport;

import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A local socket the stack listens on: transport, advertised address and bound port (used in Via
 * and Contact).
 */
public class ListenPoint {
	private final Transport transport;
	private final InetAddress address;
	private final int port;
	final DatagramSocket udpSocket;
	final ServerSocket serverSocket;

	ListenPoint(Transport transport, InetAddress address, int port, DatagramSocket udpSocket,
			ServerSocket serverSocket) {
		this.transport = transport;
		this.address = address;
		this.port = port;
		this.udpSocket = udpSocket;
		this.serverSocket = serverSocket;
	}

	public Transport getTransport() {
		return transport;
	}

	public InetAddress getAddress() {
		return address;
	}

	/** Advertised host, IPv6 in brackets. */
	public String getHost() {
		String h = address.getHostAddress();
		// Drops an IPv6 scope id after '%' and brackets IPv6, so fe80::1%2 becomes [fe80::1],
		// ready for host:port in Via or Contact.
		int pct = h.indexOf('%');
		if (pct >= 0) {
			h = h.substring(0, pct);
		}
		return address instanceof Inet6Address ? "[" + h + "]" : h;
	}

	public int getPort() {
		return port;
	}

	void close() {
		// Closing a socket makes the blocked receive or accept in its reader thread fail, which
		// ends that thread.
		try {
			if (udpSocket != null) {
				udpSocket.close();
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			// closing anyway
		}
	}

	@Override
	public String toString() {
		return transport + " " + getHost() + ":" + port;
	}
}
