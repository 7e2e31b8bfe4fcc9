/*
 * Owns one TCP socket. The constructor starts a daemon reader thread that parses messages in turn
 * and passes each one to TransportManager.received. write is synchronized so messages from
 * different threads do not interleave. close takes effect once: it unregisters the connection from
 * TransportManager and notifies each TransportInfo registered through watch.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One TCP connection: a reader thread framing messages by Content-Length, synchronized writes.
 */
class TcpConnection implements Runnable {
	private static final Logger LOG = Logger.getLogger("SipTcp");
	final Socket socket;
	final InetSocketAddress remote;
	private final OutputStream out;
	/**
	 * TransportInfos whose closed callback fires on close; guarded by this object's monitor.
	 */
	private final List<TransportInfo> watchers = new ArrayList<TransportInfo>();
	private volatile boolean closed;

	TcpConnection(Socket socket) throws IOException {
		this.socket = socket;
		socket.setTcpNoDelay(true);
		this.remote = (InetSocketAddress) socket.getRemoteSocketAddress();
		this.out = socket.getOutputStream();
		// Started inside the constructor, so run may begin before the caller has stored the
		// connection in a map.
		Thread t = new Thread(this, "SipTcp-" + remote);
		t.setDaemon(true);
		t.start();
	}

	boolean isClosed() {
		return closed;
	}

	synchronized void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	synchronized void watch(TransportInfo ti) {
		watchers.add(ti);
	}

	public void run() {
		try {
			InputStream in = socket.getInputStream();
			while (!closed) {
				SipMessage m;
				try {
					m = SipParser.read(in);
				} catch (com.oblezo.sip.stack.SipException e) {
					LOG.log(Level.WARNING, "bad message on " + remote + ", closing", e);
					break;
				}
				// null from the parser means end of stream and ends the loop, as a parse error
				// does.
				if (m == null) {
					break;
				}
				TransportManager.received(m, remote, Transport.TCP, this);
			}
		} catch (IOException e) {
			if (!closed) {
				LOG.fine("tcp read " + remote + ": " + e);
			}
		}
		// Reached after end of stream, a bad message or a read error, so the reader's end always
		// closes the connection.
		close();
	}

	void close() {
		List<TransportInfo> w;
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			// The watchers are copied under the lock and notified outside it, so a callback can
			// call watch or write without holding this monitor.
			w = new ArrayList<TransportInfo>(watchers);
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		TransportManager.connectionClosed(this);
		for (TransportInfo ti : w) {
			ConnectionClosedCallback cb = ti.getClosedCallback();
			if (cb != null) {
				cb.connectionClosed(ti);
			}
		}
	}
}
