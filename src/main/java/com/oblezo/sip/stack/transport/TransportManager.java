/*
 * Opens the UDP and TCP sockets, resolves next hops into TransportInfo target lists, sends
 * requests and responses, and feeds every received message into TransactionManager. Reader threads
 * (one per UDP socket, one TCP acceptor, one per TCP connection) parse messages and call received.
 * received stamps the top Via of requests and queues the message on a single dispatcher thread, so
 * transactions handle one message at a time in arrival order. TCP connections are cached by remote
 * address and reused by send, and getListenPoint falls back to the UDP listen point.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipParser;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.uri.LocationUri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sockets of the stack (RFC 3261 §18). The phone layer calls openListenPoints(local, port,
 * transport) once (UDP plus TCP on the same port), getTI(ipv6, url) for a next hop, and
 * getLocalContact(..) for its Contact. Received messages go, in order, to TransactionManager on
 * one dispatcher thread; requests get received/rport set on their top Via (RFC 3581).
 */
public class TransportManager {
	private static final Logger LOG = Logger.getLogger("SipTransport");
	private static SipDnsResolverInterface resolver;
	/**
	 * Read and changed only in synchronized methods; at most one listen point per transport.
	 */
	private static final Map<Transport, ListenPoint> listenPoints = new EnumMap<Transport, ListenPoint>(Transport.class);
	private static Transport defaultTransport = Transport.UDP;
	/**
	 * Shared by incoming (acceptor) and outgoing (connect) connections; a connection removes
	 * itself through connectionClosed.
	 */
	private static final Map<InetSocketAddress, TcpConnection> connections = new ConcurrentHashMap<InetSocketAddress, TcpConnection>();
	/**
	 * A single thread, so TransactionManager.received never runs for two messages at once.
	 */
	private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SipDispatcher");
		t.setDaemon(true);
		return t;
	});

	public static void setResolver(SipDnsResolverInterface r) {
		resolver = r;
	}

	/**
	 * Opens UDP and TCP listen points on local:port (port 0 = any free port, TCP then takes the
	 * port UDP got; null local = all interfaces, advertised as 127.0.0.1). Closes earlier ones.
	 * transport is the default for URLs naming none.
	 */
	public static synchronized void openListenPoints(InetAddress local, int port, Transport transport)
			throws SipException {
		// Earlier sockets and every TCP connection are closed first, so a second call rebinds from
		// scratch.
		closeListenPoints();
		if (transport == Transport.TLS) {
			throw new SipException("TLS transport is not supported");
		}
		defaultTransport = transport == null ? Transport.UDP : transport;
		// A null local binds all interfaces, but loopback is what Via and Contact then advertise.
		InetAddress adv = local != null ? local : InetAddress.getLoopbackAddress();
		try {
			// A null address binds the wildcard; port 0 lets the system choose.
			DatagramSocket udp = new DatagramSocket(new InetSocketAddress(local, port));
			try {
				udp.setTrafficClass(SipConfiguration.getUdpTrafficClass());
			} catch (Exception e) {
				// not every system lets it be set
			}
			ListenPoint lp = new ListenPoint(Transport.UDP, adv, udp.getLocalPort(), udp, null);
			listenPoints.put(Transport.UDP, lp);
			startUdpReader(lp);
		} catch (IOException e) {
			throw new SipException("cannot open UDP " + adv + ":" + port, e);
		}
		// TCP takes the port UDP actually got: with port 0, UDP may get 54321 and TCP then binds
		// 54321 as well.
		int p = listenPoints.get(Transport.UDP).getPort();
		try {
			ServerSocket ss = new ServerSocket();
			try {
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(local, p));
			} catch (IOException e) {
				// Closes the unbound server socket before rethrowing, so a failed bind leaves no
				// socket open.
				ss.close();
				throw e;
			}
			ListenPoint lp = new ListenPoint(Transport.TCP, adv, p, null, ss);
			listenPoints.put(Transport.TCP, lp);
			startAcceptor(lp);
		} catch (IOException e) {
			// A TCP failure is fatal only when TCP is the default transport, and then UDP is
			// closed as well; otherwise the stack runs on UDP only and getListenPoint(TCP) returns
			// the UDP listen point.
			if (defaultTransport == Transport.TCP) {
				closeListenPoints();
				throw new SipException("cannot open TCP " + adv + ":" + p, e);
			}
			LOG.warning("no TCP listen point: " + e);
		}
	}

	public static synchronized void closeListenPoints() {
		for (ListenPoint lp : listenPoints.values()) {
			lp.close();
		}
		listenPoints.clear();
		for (TcpConnection c : new ArrayList<TcpConnection>(connections.values())) {
			c.close();
		}
		connections.clear();
	}

	/** The listen point of that transport, else the UDP one; null before openListenPoints. */
	public static synchronized ListenPoint getListenPoint(Transport t) {
		ListenPoint lp = listenPoints.get(t);
		return lp != null ? lp : listenPoints.get(Transport.UDP);
	}

	public static Transport getDefaultTransport() {
		return defaultTransport;
	}

	/**
	 * Next hop for a URL: an IP literal is used as it is (port 5060 when none); a name goes
	 * through the resolver (SRV/A lookups). transport from the URL, else the default one.
	 */
	public static TransportInfo getTI(boolean ipv6, SipURL url) throws SipException {
		String host = url.getHost();
		String transport = url.getTransport();
		String protocol = url.getProtocol() == null ? "sip" : url.getProtocol();
		// Brackets go so that isIpLiteral and LocationUri see the bare IPv6 address.
		String bare = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
		List<LocationUri> list = new ArrayList<LocationUri>();
		if (isIpLiteral(bare)) {
			int port = url.getPort() > 0 ? url.getPort() : ("sips".equals(protocol) ? 5061 : 5060);
			String tr = transport != null ? transport : defaultTransport.name().toLowerCase();
			list.add(new LocationUri(bare, port, tr, protocol));
		} else if (resolver != null) {
			try {
				// The URL's port and transport go to the resolver as given, including 0 or null;
				// the order of the list it returns is the failover order of TransportInfo.next.
				list.addAll(resolver.getUriList(ipv6, protocol, host, url.getPort(), transport));
			} catch (UnknownHostException e) {
				throw new SipException("cannot resolve " + url, e);
			}
		} else {
			try {
				// Without a resolver, each address of the name becomes one target in the order
				// returned, with the same port and transport defaults as an IP literal.
				for (InetAddress a : InetAddress.getAllByName(host)) {
					list.add(new LocationUri(a.getHostAddress(),
							url.getPort() > 0 ? url.getPort() : ("sips".equals(protocol) ? 5061 : 5060),
							transport != null ? transport : defaultTransport.name().toLowerCase(), protocol));
				}
			} catch (UnknownHostException e) {
				throw new SipException("cannot resolve " + url, e);
			}
		}
		if (list.isEmpty()) {
			throw new SipException("no destination for " + url);
		}
		return new TransportInfo(list);
	}

	static boolean isIpLiteral(String h) {
		if (h.indexOf(':') >= 0) {
			return true;
		}
		String[] p = h.split("\\.");
		if (p.length != 4) {
			return false;
		}
		for (String s : p) {
			if (s.length() == 0 || s.length() > 3) {
				return false;
			}
			for (int i = 0; i < s.length(); i++) {
				if (!Character.isDigit(s.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Contact &lt;sip:user@ip:port[;transport=tcp]&gt; of a listen point. */
	public static Contact getLocalContact(ListenPoint lp, String user) throws SipException {
		if (lp == null) {
			throw new SipException("no listen point");
		}
		SipURL u = new SipURL("sip:" + lp.getHost() + ":" + lp.getPort());
		if (user != null && user.length() > 0) {
			u.setUserName(user);
		}
		// Only a non-UDP listen point adds a transport parameter, e.g. ;transport=tcp.
		if (lp.getTransport() != Transport.UDP) {
			u.setParameter("transport", lp.getTransport().name().toLowerCase());
		}
		return new Contact(new NameAddress(null, u));
	}

	public static Contact getLocalContact(TransportInfo ti, String user) throws SipException {
		return getLocalContact(ti.getCurrentListenPoint(), user);
	}

	/** cb is told when the TCP connection used by ti closes. */
	public static void setConnectionClosedCallback(ConnectionClosedCallback cb, TransportInfo ti)
			throws SipException {
		TcpConnection c = ti.connection;
		// Works only after a send or receive has attached a connection to ti; the callback fires
		// from TcpConnection.close.
		if (c == null || c.isClosed()) {
			throw new SipException("no open connection in " + ti);
		}
		ti.setClosedCallback(cb);
		c.watch(ti);
	}

	/** Top Via for a request sent through ti (sent-by = our listen point, rport if configured). */
	public static Via createVia(TransportInfo ti, String branch) throws SipException {
		ListenPoint lp = ti.getCurrentListenPoint();
		if (lp == null) {
			throw new SipException("no listen point");
		}
		// The Via transport is that of the current target, and the port is that of its listen
		// point, which is the UDP one when that transport has none.
		Via v = new Via(ti.getTransport().name(), lp.getHost(), lp.getPort(), branch);
		if (SipConfiguration.isViaRPortCheck()) {
			// A valueless rport asks the next hop to report the source port (RFC 3581).
			v.setParameter("rport", null);
		}
		return v;
	}

	/** Sends a message to the current destination of ti (opening a TCP connection if needed). */
	public static void send(SipMessage m, TransportInfo ti) throws IOException {
		byte[] data = m.toBytes();
		Transport t = ti.getTransport();
		if (t == Transport.UDP) {
			// UDP always leaves from the UDP listen socket, so replies come back to the port named
			// in Via.
			ListenPoint lp = getListenPoint(Transport.UDP);
			if (lp == null) {
				throw new IOException("no UDP listen point");
			}
			lp.udpSocket.send(new DatagramPacket(data, data.length, ti.getCurrentAddress()));
		} else if (t == Transport.TCP) {
			TcpConnection c = ti.connection;
			// A missing or closed connection is replaced, possibly by an open one taken from the
			// shared map; it is stored in ti so later sends use the same socket.
			if (c == null || c.isClosed()) {
				c = connect(ti.getCurrentAddress());
				ti.connection = c;
			}
			c.write(data);
		} else {
			throw new IOException("transport " + t + " not supported");
		}
		LOG.fine("sent to " + ti + ":\n" + m);
	}

	/**
	 * Sends a response to a request received through ti: on the same TCP connection while it is
	 * open, else to received/rport or the Via sent-by (RFC 3261 §18.2.2, RFC 3581).
	 */
	public static void sendResponse(SipResponse r, TransportInfo ti) throws IOException {
		TcpConnection c = ti.connection;
		// A response to a request received over TCP goes back on that connection while it is open.
		if (c != null && !c.isClosed()) {
			c.write(r.toBytes());
			return;
		}
		Via v = r.getTopVia();
		if (v == null) {
			throw new IOException("response without Via");
		}
		String host = v.getReceived() != null ? v.getReceived() : v.getHost();
		int port = v.getRPort() > 0 ? v.getRPort() : (v.getPort() > 0 ? v.getPort() : 5060);
		if (host.startsWith("[")) {
			host = host.substring(1, host.length() - 1);
		}
		String tr = v.getTransport().toLowerCase();
		// The new TransportInfo has no connection, so on TCP send opens one or reuses one from the
		// map.
		send(r, new TransportInfo(new LocationUri(host, port, tr, "sip"), null));
	}

	private static TcpConnection connect(InetSocketAddress to) throws IOException {
		// Reuses any open connection to that address, including one the peer opened to us.
		TcpConnection c = connections.get(to);
		if (c != null && !c.isClosed()) {
			return c;
		}
		Socket s = new Socket();
		ListenPoint lp = getListenPoint(Transport.TCP);
		// Waits at most 5 s to connect; the TCP listen point is only logged, and the socket is not
		// bound to it.
		s.connect(to, 5000);
		c = new TcpConnection(s);
		// Replaces any closed entry for that address; the new reader thread is already running.
		connections.put(to, c);
		LOG.fine("connected " + to + " from " + (lp == null ? "?" : lp.toString()));
		return c;
	}

	static void connectionClosed(TcpConnection c) {
		// Conditional remove, so a newer connection to the same address stays.
		connections.remove(c.remote, c);
	}

	private static void startUdpReader(final ListenPoint lp) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				// 65535 bytes covers the largest UDP payload; the one buffer is reused for each
				// datagram.
				byte[] buf = new byte[65535];
				while (!lp.udpSocket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						lp.udpSocket.receive(p);
					} catch (IOException e) {
						// receive fails once closeListenPoints closes the socket, which ends this
						// thread.
						break;
					}
					// A datagram of only CR, LF or NUL bytes is a keep-alive and is skipped; an
					// empty datagram counts too.
					if (isKeepAlive(buf, p.getLength())) {
						continue;
					}
					try {
						SipMessage m = SipParser.parse(buf, 0, p.getLength());
						received(m, (InetSocketAddress) p.getSocketAddress(), Transport.UDP, null);
					} catch (SipException e) {
						LOG.log(Level.WARNING, "dropped bad datagram from " + p.getSocketAddress(), e);
					}
				}
			}
		}, "SipUdp-" + lp.getPort());
		t.setDaemon(true);
		t.start();
	}

	private static boolean isKeepAlive(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			if (b[i] != '\r' && b[i] != '\n' && b[i] != 0) {
				return false;
			}
		}
		return true;
	}

	private static void startAcceptor(final ListenPoint lp) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!lp.serverSocket.isClosed()) {
					try {
						Socket s = lp.serverSocket.accept();
						TcpConnection c = new TcpConnection(s);
						connections.put(c.remote, c);
					} catch (IOException e) {
						// accept errors while the socket is still open are ignored, and the loop
						// goes on.
						if (lp.serverSocket.isClosed()) {
							break;
						}
					}
				}
			}
		}, "SipTcpAccept-" + lp.getPort());
		t.setDaemon(true);
		t.start();
	}

	static void received(final SipMessage m, InetSocketAddress from, Transport t, TcpConnection c) {
		String src = from.getAddress().getHostAddress();
		if (m instanceof SipRequest) {
			Via v = m.getTopVia();
			if (v == null) {
				LOG.warning("request without Via dropped");
				return;
			}
			String vh = v.getHost().startsWith("[") ? v.getHost().substring(1, v.getHost().length() - 1) : v.getHost();
			if (v.hasParameter("rport")) {
				v.setParameter("rport", Integer.toString(from.getPort()));
				v.setParameter("received", src);
			} else if (!vh.equals(src)) {
				v.setParameter("received", src);
			}
		}
		LOG.fine("received from " + from + ":\n" + m);
		// Names the sender and, for TCP, the connection, so a response sent through this
		// TransportInfo returns on that connection.
		final TransportInfo ti = new TransportInfo(new LocationUri(src, from.getPort(), t.name().toLowerCase(), "sip"), c);
		// Any exception is logged inside the task, so the dispatcher thread goes on to later
		// messages.
		dispatcher.execute(new Runnable() {
			public void run() {
				try {
					TransactionManager.received(m, ti);
				} catch (Throwable e) {
					LOG.log(Level.WARNING, "error handling " + m.getStartLine(), e);
				}
			}
		});
	}
}
