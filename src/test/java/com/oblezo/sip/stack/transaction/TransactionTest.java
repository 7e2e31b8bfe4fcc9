/*
 * Drives client and server SIP transactions, an INVITE dialog and a subscription dialog over real
 * sockets on loopback. Each test opens a UDP listen point in TransportManager on a free port, plus
 * a plain DatagramSocket as the remote peer. The peer reads what the stack sends with receive and
 * answers with reply, while callbacks push responses, timeout markers, transactions and errors
 * onto the shared events queue. Tests poll that queue with time limits. Short setTimers values
 * keep retransmission and timeout checks within a few hundred milliseconds, and close resets the
 * static resolver, listener and listen points.
 */
package com.oblezo.sip.stack.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipParser;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Transactions and a subscription against a UDP peer on 127.0.0.1. */
public class TransactionTest {
	private static final InetAddress LO = InetAddress.getLoopbackAddress();
	private DatagramSocket peer;
	/**
	 * Port the stack's UDP listen point got; reply always sends here.
	 */
	private int stackPort;
	/**
	 * Filled by every callback in arrival order; poll with a time limit returns null when an
	 * expected event never comes.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

	@Before
	public void open() throws Exception {
		// Port 0 lets the system pick a free port, which is read back on the next line.
		TransportManager.openListenPoints(LO, 0, Transport.UDP);
		stackPort = TransportManager.getListenPoint(Transport.UDP).getPort();
		peer = new DatagramSocket(0, LO);
		// The receive timeout makes a missing message fail the test with SocketTimeoutException
		// instead of hanging.
		peer.setSoTimeout(3000);
	}

	@After
	public void close() {
		// The resolver and request listener are reset so one test's hooks cannot affect the next.
		TransportManager.setResolver(null);
		TransactionManager.setRequestListener(null);
		TransportManager.closeListenPoints();
		peer.close();
	}

	private SipMessage receive() throws Exception {
		// 65535 bytes is enough for any UDP datagram, so nothing is cut off.
		byte[] b = new byte[65535];
		DatagramPacket p = new DatagramPacket(b, b.length);
		peer.receive(p);
		// Only the received length is parsed; the rest of the buffer is not part of the message.
		return SipParser.parse(b, 0, p.getLength());
	}

	private void reply(SipMessage m) throws Exception {
		byte[] d = m.toBytes();
		// Every message goes to the stack's listen port, whatever its Via or Request-URI says.
		peer.send(new DatagramPacket(d, d.length, LO, stackPort));
	}

	private SipRequest request(String method) throws Exception {
		// The Request-URI names the peer socket, so the stack sends straight to it.
		SipURL to = new SipURL("sip:bob@127.0.0.1:" + peer.getLocalPort());
		SipRequest r = new SipRequest(method, to);
		From f = new From(new NameAddress("Alice", new SipURL("sip:alice@127.0.0.1")));
		// A random From tag and Call-ID make each request independent of earlier ones.
		f.setTag(SipUtil.randomToken(4));
		r.setFrom(f);
		r.setTo(new To(new NameAddress(null, to)));
		r.setCallId(SipUtil.randomToken(8));
		r.setCSeq(new CSeq(1, method));
		return r;
	}

	/**
	 * Lets every send through and records each outcome on events: the response itself, the string
	 * timeout or proceeding, or the error.
	 */
	private ClientTransactionCallbacks recorder() {
		return new ClientTransactionCallbacks() {
			public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti) {
				return true;
			}

			public void response(ClientTransaction ct, SipResponse response, TransportInfo ti) {
				events.add(response);
			}

			public void responseTimeout(ClientTransaction ct) {
				events.add("timeout");
			}

			public void proceedingTimeout(ClientTransaction ct) {
				events.add("proceeding");
			}

			public void transportError(ClientTransaction ct, Throwable error) {
				events.add(error);
			}
		};
	}

	@Test
	public void nonInviteRetransmitsUntilAnsweredAndMatchesByBranch() throws Exception {
		SipRequest msg = request("MESSAGE");
		TransportInfo ti = TransportManager.getTI(false, msg.getRequestURL());
		ClientTransaction ct = ClientTransaction.create(msg, ti, recorder(), false, null);
		// Short timers: the checks below expect a retransmission after 100 ms, the next 200 ms
		// later, and termination within 300 ms of the final response.
		ct.setTimers(5000, 100, 400, 100, 1000);
		long t0 = System.currentTimeMillis();
		ct.startInitialRequestTransmission();
		SipRequest first = (SipRequest) receive();
		// The stack adds a branch with the z9hG4bK prefix, an rport parameter and Max-Forwards 70.
		assertTrue(first.getTopVia().getBranch().startsWith("z9hG4bK"));
		assertTrue(first.getTopVia().hasParameter("rport"));
		assertEquals("70", first.getHeaderValue("Max-Forwards"));
		receive();
		receive(); // Timer E: 100 ms, then 200 ms
		// Three copies mean the 100 and 200 ms gaps have passed; checking 250 rather than 300
		// leaves slack for timer jitter.
		assertTrue(System.currentTimeMillis() - t0 >= 250);
		// a response of another branch does not match
		SipResponse stray = SipUtil.createResponse((SipRequest) SipParser.parse(first.toString()), 200, "OK", null);
		stray.getTopVia().setParameter("branch", "z9hG4bKother");
		reply(stray);
		reply(SipUtil.createResponse(first, 180, "Ringing", null));
		// Only the 180 is reported, because the stray 200 with the other branch did not match this
		// transaction.
		assertEquals(180, ((SipResponse) events.poll(2, TimeUnit.SECONDS)).getStatusCode());
		assertEquals(TransactionState.PROCEEDING, ct.getState());
		reply(SipUtil.createResponse(first, 200, "OK", null));
		assertEquals(200, ((SipResponse) events.poll(2, TimeUnit.SECONDS)).getStatusCode());
		// The 200 is the single stored final response.
		assertEquals(1, ct.getFinalResponses().length);
		Thread.sleep(300); // Timer K
		// The transaction has terminated after Timer K, and nothing else was reported in the
		// meantime.
		assertEquals(TransactionState.TERMINATED, ct.getState());
		assertNull(events.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void tcpResponseOnSameConnectionAndClosedCallback() throws Exception {
		// A plain ServerSocket plays the TCP peer.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5, LO)) {
			SipRequest msg = request("MESSAGE");
			// transport=tcp in the Request-URI makes getTI choose TCP, which the received Via then
			// shows.
			msg.setRequestURL(new SipURL("sip:bob@127.0.0.1:" + server.getLocalPort() + ";transport=tcp"));
			msg.setBody("text/plain", "hi".getBytes("UTF-8"));
			// A one-element array lets the anonymous callback pass out the TransportInfo the
			// response came in on.
			final TransportInfo[] respTi = new TransportInfo[1];
			ClientTransactionCallbacks cb = recorder();
			ClientTransaction ct = ClientTransaction.create(msg, TransportManager.getTI(false, msg.getRequestURL()),
					new ClientTransactionCallbacks() {
						public boolean preSend(ClientTransaction c, SipRequest r, TransportInfo ti) {
							return true;
						}

						public void response(ClientTransaction c, SipResponse r, TransportInfo ti) {
							respTi[0] = ti;
							cb.response(c, r, ti);
						}

						public void responseTimeout(ClientTransaction c) {
							cb.responseTimeout(c);
						}

						public void proceedingTimeout(ClientTransaction c) {
						}

						public void transportError(ClientTransaction c, Throwable e) {
							cb.transportError(c, e);
						}
					}, false, null);
			ct.setTimers(3000, 100, 400, 100, 1000);
			ct.startInitialRequestTransmission();
			java.net.Socket s = server.accept();
			SipRequest got = (SipRequest) SipParser.read(s.getInputStream());
			assertEquals("TCP", got.getTopVia().getTransport());
			assertEquals("hi", got.getBodyAsString());
			// Over TCP the stack must not retransmit, so a second read must time out within 300 ms
			// even though the retransmit timer is 100 ms.
			s.setSoTimeout(300);
			try {
				SipParser.read(s.getInputStream());
				throw new AssertionError("retransmitted on TCP");
			} catch (SocketTimeoutException expected) {
			}
			// The 200 is written back on the accepted connection, and the stack must match it
			// there.
			s.getOutputStream().write(SipUtil.createResponse(got, 200, "OK", null).toBytes());
			assertEquals(200, ((SipResponse) events.poll(2, TimeUnit.SECONDS)).getStatusCode());
			assertTrue(respTi[0].isTCP());
			// The callback is registered for the connection the response came in on, and closing
			// the server side must fire it.
			TransportManager.setConnectionClosedCallback(ti -> events.add("closed"), respTi[0]);
			s.close();
			assertEquals("closed", events.poll(2, TimeUnit.SECONDS));
		}
	}

	@Test
	public void timeoutTriesNextDestinationThenReports() throws Exception {
		DatagramSocket second = new DatagramSocket(0, LO);
		second.setSoTimeout(3000);
		try {
			final int p1 = peer.getLocalPort();
			final int p2 = second.getLocalPort();
			// The resolver ignores its inputs and returns two UDP locations, one for each socket,
			// for any target.
			TransportManager.setResolver((ipv6, protocol, domain, port, transport) -> java.util.Arrays.asList(
					new com.oblezo.uri.LocationUri("127.0.0.1", p1, "udp", "sip"),
					new com.oblezo.uri.LocationUri("127.0.0.1", p2, "udp", "sip")));
			SipRequest reg = request("REGISTER");
			ClientTransaction ct = ClientTransaction.create(reg,
					TransportManager.getTI(false, new SipURL("sip:example.invalid")), recorder(), false, null);
			// Neither socket answers. The request moves from the first location to the second, and
			// timeout is reported only after that, with no final response.
			ct.setTimers(300, 100, 200, 100, 1000);
			ct.startInitialRequestTransmission();
			assertEquals("timeout", events.poll(3, TimeUnit.SECONDS));
			assertEquals(TransactionState.TERMINATED, ct.getState());
			assertEquals(0, ct.getFinalResponses().length);
			byte[] b = new byte[65535];
			DatagramPacket p = new DatagramPacket(b, b.length);
			// The second socket got the REGISTER, which shows the move to the next destination.
			second.receive(p);
			assertEquals("REGISTER", ((SipRequest) SipParser.parse(b, 0, p.getLength())).getMethod());
		} finally {
			second.close();
		}
	}

	@Test
	public void inviteErrorIsAckedAndCancelWaitsForProvisional() throws Exception {
		SipRequest inv = request("INVITE");
		ClientInviteTransaction ct = (ClientInviteTransaction) ClientTransaction.create(inv,
				TransportManager.getTI(false, inv.getRequestURL()), recorder(), true, null);
		// cancel is called before any provisional response; the CANCEL goes out only after the 180
		// arrives.
		ct.cancel();
		SipRequest got = (SipRequest) receive();
		reply(SipUtil.createResponse(got, 180, "Ringing", "t1"));
		SipRequest cancel = (SipRequest) receive();
		// INVITE retransmissions may arrive before the CANCEL and are skipped.
		while (cancel.isMethod("INVITE")) {
			cancel = (SipRequest) receive();
		}
		assertEquals("CANCEL", cancel.getMethod());
		// The CANCEL reuses the INVITE's branch and has no To tag, even though the 180 carried t1.
		assertEquals(got.getTopVia().getBranch(), cancel.getTopVia().getBranch());
		assertNull(cancel.getTo().getTag());
		reply(SipUtil.createResponse(got, 487, "Request Terminated", "t1"));
		// For a non-2xx final response the transaction sends the ACK itself, with the INVITE's
		// branch and CSeq number 1 and the response's To tag.
		SipRequest ack = (SipRequest) receive();
		assertEquals("ACK", ack.getMethod());
		assertEquals(got.getTopVia().getBranch(), ack.getTopVia().getBranch());
		assertEquals("t1", ack.getTo().getTag());
		assertEquals(1, ack.getCSeq().getSequenceNumber());
		// After the ACK the transaction stays COMPLETED instead of ending at once.
		assertEquals(TransactionState.COMPLETED, ct.getState());
		assertEquals(487, ct.getFinalResponses()[0].getStatusCode());
	}

	@Test
	public void inviteDialogAcksTwoHundredAgainAndBuildsInDialogRequests() throws Exception {
		SipRequest inv = request("INVITE");
		// The dialog is created from the INVITE first so that it can take the transaction and the
		// responses.
		com.oblezo.sip.stack.dialog.Dialog d = com.oblezo.sip.stack.dialog.Dialog.createClientDialog(inv);
		ClientInviteTransaction ct = (ClientInviteTransaction) ClientTransaction.create(inv,
				TransportManager.getTI(false, inv.getRequestURL()), recorder(), true, null);
		d.setInitialTransaction(ct);
		SipRequest got = (SipRequest) receive();
		SipResponse ok = SipUtil.createResponse(got, 200, "OK", "b1");
		// A Record-Route to the peer's port and a Contact on another host mean the ACK must go to
		// the peer through the route while its Request-URI names the contact.
		ok.addHeader(new SipHeader("Record-Route", "<sip:127.0.0.1:" + peer.getLocalPort() + ";lr>"), false);
		ok.addHeader(new SipHeader("Contact", "<sip:bob@192.0.2.7:5099>"), false);
		// Reparsing gives a message built from text, like one read from the wire.
		ok = (SipResponse) SipParser.parse(ok.toString());
		reply(ok);
		SipResponse r = (SipResponse) events.poll(2, TimeUnit.SECONDS);
		// The test hands the 2xx to the dialog, which confirms the dialog; the INVITE transaction
		// has already terminated.
		d.responseReceived(r);
		assertEquals(DialogState.CONFIRMED, d.getState());
		assertEquals(TransactionState.TERMINATED, ct.getState());
		// The 2xx ACK is built by the dialog: Request-URI from the Contact, Route from the
		// Record-Route, CSeq of the INVITE and a new branch. It is sent to the dialog's next hop,
		// which is the peer.
		ct.sendAck(d.createAck(r), d.getNextHopTI());
		SipRequest ack = (SipRequest) receive();
		assertEquals("ACK sip:bob@192.0.2.7:5099 SIP/2.0", ack.getStartLine());
		assertEquals("<sip:127.0.0.1:" + peer.getLocalPort() + ";lr>", ack.getHeaderValue("Route"));
		assertEquals(1, ack.getCSeq().getSequenceNumber());
		assertTrue(!ack.getTopVia().getBranch().equals(got.getTopVia().getBranch()));
		reply(ok); // retransmitted 2xx: the same ACK again, not reported
		assertEquals(ack.getTopVia().getBranch(), ((SipRequest) receive()).getTopVia().getBranch());
		// The repeated 2xx is answered with the same ACK and never reaches the callbacks.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		SipRequest bye = d.createRequest("BYE");
		// The next in-dialog request takes CSeq 2, the remote tag b1 from the 200 and the local
		// From tag.
		assertEquals(2, bye.getCSeq().getSequenceNumber());
		assertEquals("b1", bye.getTo().getTag());
		assertEquals(inv.getFrom().getTag(), bye.getFrom().getTag());
	}

	@Test
	public void serverTransactionAnswersRepeatsAndCancel() throws Exception {
		// The listener records each new server transaction, so a repeat that reached it would show
		// up as an extra event.
		TransactionManager.setRequestListener((st, request, ti) -> events.add(st));
		SipRequest msg = request("MESSAGE");
		msg.addHeader(new com.oblezo.sip.stack.message.Via("UDP", "192.0.2.1", 9, "z9hG4bKs1"), true);
		msg.getTopVia().setParameter("rport", null);
		reply(msg);
		ServerTransaction st = (ServerTransaction) events.poll(2, TimeUnit.SECONDS);
		assertEquals("192.0.2.1", st.getInitialRequest().getTopVia().getHost());
		st.sendResponse(SipUtil.createResponse(st.getInitialRequest(), 200, "OK", null));
		SipResponse ok = (SipResponse) receive(); // to the source port (rport), not to 192.0.2.1:9
		// The stack fills rport with the peer's port and received with its source address.
		assertEquals(Integer.toString(peer.getLocalPort()), ok.getTopVia().getParameter("rport"));
		assertEquals("127.0.0.1", ok.getTopVia().getReceived());
		// The repeated request gets the stored 200 again, and no second transaction is reported.
		reply(msg);
		assertEquals(200, ((SipResponse) receive()).getStatusCode());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));

		SipRequest inv = request("INVITE");
		inv.addHeader(new com.oblezo.sip.stack.message.Via("UDP", "127.0.0.1", peer.getLocalPort(), "z9hG4bKi1"), true);
		reply(inv);
		// The INVITE server transaction answers 100 by itself before the application gets it.
		assertEquals(100, ((SipResponse) receive()).getStatusCode());
		ServerTransaction ist = (ServerTransaction) events.poll(2, TimeUnit.SECONDS);
		ist.setCallbacks(new ServerTransactionCallbacks() {
			public void incomingCancel(ServerTransaction t, SipMessage c, TransportInfo ti) {
				events.add("cancel");
			}

			public void transportError(ServerTransaction t, Throwable e) {
			}
		});
		// The CANCEL copies the INVITE's top Via, so its branch matches the pending INVITE.
		SipRequest cancel = new SipRequest("CANCEL", inv.getRequestURL());
		cancel.addHeader(inv.getTopVia(), true);
		cancel.setFrom(inv.getFrom());
		cancel.setTo(inv.getTo());
		cancel.setCallId(inv.getCallId());
		cancel.setCSeq(new CSeq(1, "CANCEL"));
		reply(cancel);
		// The CANCEL gets 200 and the pending INVITE gets 487, in that order.
		SipResponse a = (SipResponse) receive();
		SipResponse b = (SipResponse) receive();
		assertEquals("200 CANCEL", a.getStatusCode() + " " + a.getCSeq().getMethod());
		assertEquals("487 INVITE", b.getStatusCode() + " " + b.getCSeq().getMethod());
		// The application is told about the CANCEL through incomingCancel.
		assertEquals("cancel", events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void serverInviteRepeatsTwoHundredUntilAck() throws Exception {
		// A request that arrives without a server transaction, such as this 2xx ACK, is recorded
		// as the request itself.
		TransactionManager.setRequestListener((st, request, ti) -> events.add(st != null ? st : request));
		SipRequest inv = request("INVITE");
		inv.addHeader(new com.oblezo.sip.stack.message.Via("UDP", "127.0.0.1", peer.getLocalPort(), "z9hG4bKi2"), true);
		reply(inv);
		assertEquals(100, ((SipResponse) receive()).getStatusCode());
		ServerTransaction st = (ServerTransaction) events.poll(2, TimeUnit.SECONDS);
		st.sendResponse(SipUtil.createResponse(st.getInitialRequest(), 200, "OK", "u1"));
		assertEquals(200, ((SipResponse) receive()).getStatusCode());
		assertEquals("u1", ((SipResponse) receive()).getTo().getTag()); // repeated after T1
		SipRequest ack = request("ACK");
		// The ACK shares the Call-ID with the INVITE but has a new branch of its own.
		ack.addHeader(new com.oblezo.sip.stack.message.Via("UDP", "127.0.0.1", peer.getLocalPort(), "z9hG4bKa2"), true);
		ack.setCallId(inv.getCallId());
		reply(ack);
		assertEquals("ACK", ((SipRequest) events.poll(2, TimeUnit.SECONDS)).getMethod());
		// The ACK terminates the transaction, and no 200 repeat follows within 1.2 s.
		assertEquals(TransactionState.TERMINATED, st.getState());
		peer.setSoTimeout(1200);
		try {
			receive();
			throw new AssertionError("2xx repeated after ACK");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void subscriptionAnswersChallengeAndTakesNotify() throws Exception {
		SipRequest sub = request("SUBSCRIBE");
		sub.setEvent(new Event("message-summary"));
		sub.setExpires(new Expires(600));
		// Client dialog for SUBSCRIBE. Its callbacks answer in-dialog requests with 200, record
		// responses and requests on events, and return true from the timeout and error hooks.
		NIDialog d = NIDialog.createClientDialog(sub, TransportManager.getTI(false, sub.getRequestURL()),
				new NIDialogCallbacks() {
					public void incomingRequest(NIDialog dialog, ServerTransaction st, SipRequest request, TransportInfo ti) {
						try {
							st.sendResponse(SipUtil.createResponse(request, 200, "OK", null));
						} catch (Exception e) {
							events.add(e);
						}
						events.add(request);
					}

					public void incomingResponse(NIDialog dialog, ClientTransaction ct, SipResponse response, TransportInfo ti) {
						events.add(response);
					}

					public boolean responseTimeout(NIDialog dialog, ClientTransaction ct) {
						return true;
					}

					public boolean transportError(NIDialog dialog, Transaction t) {
						return true;
					}

					public boolean resubscribeTimeout(NIDialog dialog) {
						return true;
					}
				}, null, false);
		// Credentials are made for whatever realm a challenge names.
		d.setClientAuthenticationCallbacks(realm -> new SecurityTriad("alice", "secret", realm));
		assertEquals(DialogState.CREATED, d.getState());
		d.startClientDialog();
		// startClientDialog sends the first SUBSCRIBE with CSeq 1.
		SipRequest s1 = (SipRequest) receive();
		SipResponse challenge = SipUtil.createResponse(s1, 401, "Unauthorized", null);
		challenge.addHeader(new SipHeader("WWW-Authenticate", "Digest realm=\"lab\", nonce=\"abc\", qop=\"auth\""), false);
		reply(challenge);
		SipRequest s2 = (SipRequest) receive();
		while (s2.getCSeq().getSequenceNumber() == 1) {
			s2 = (SipRequest) receive(); // the ACK-less 401 may be followed by a retransmission
		}
		assertEquals(2, s2.getCSeq().getSequenceNumber());
		// The authenticated retry is a new transaction, with CSeq 2 and a new branch.
		assertTrue(!s2.getTopVia().getBranch().equals(s1.getTopVia().getBranch()));
		// substring(7) drops the scheme word and its trailing space before the parameters are
		// parsed.
		Map<String, String> p = DigestChallenge.parseParams(s2.getHeaderValue("Authorization").substring(7));
		String ha1 = md5("alice:lab:secret");
		String ha2 = md5("SUBSCRIBE:" + s2.getRequestURL());
		// The response must follow the qop=auth formula, using the nc and cnonce the client chose.
		assertEquals(md5(ha1 + ":abc:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2), p.get("response"));
		SipResponse ok = SipUtil.createResponse(s2, 200, "OK", "srv");
		// This Contact becomes the dialog's remote target, which the later unsubscribe is sent to.
		ok.addHeader(new com.oblezo.sip.stack.message.Contact(new NameAddress(null,
				new SipURL("sip:mwi@127.0.0.1:" + peer.getLocalPort()))), false);
		reply(ok);
		assertEquals(200, ((SipResponse) events.poll(2, TimeUnit.SECONDS)).getStatusCode());
		assertEquals(DialogState.CONFIRMED, d.getState());
		// NOTIFY inside the dialog, terminating it
		SipRequest notify = new SipRequest("NOTIFY", new SipURL("sip:alice@127.0.0.1:" + stackPort));
		notify.addHeader(new com.oblezo.sip.stack.message.Via("UDP", "127.0.0.1", peer.getLocalPort(), "z9hG4bKn1"), true);
		// The NOTIFY swaps the SUBSCRIBE's From and To and uses the server tag srv as its From
		// tag, so it matches the dialog.
		From nf = new From(s2.getTo().getNameAddress());
		nf.setTag("srv");
		notify.setFrom(nf);
		To nt = new To(s2.getFrom().getNameAddress());
		nt.setTag(s2.getFrom().getTag());
		notify.setTo(nt);
		notify.setCallId(s2.getCallId());
		notify.setCSeq(new CSeq(7, "NOTIFY"));
		// A terminated Subscription-State ends the dialog once the NOTIFY is handled.
		notify.addHeader(new SipHeader("Subscription-State", "terminated;reason=timeout"), false);
		notify = (SipRequest) SipParser.parse(notify.toString());
		reply(notify);
		// This is the 200 sent from incomingRequest.
		assertEquals(200, ((SipResponse) receive()).getStatusCode());
		assertEquals("NOTIFY", ((SipRequest) events.poll(2, TimeUnit.SECONDS)).getMethod());
		assertEquals(DialogState.TERMINATED, d.getState());
		// an unsubscribe in the dialog carries its tags and the next CSeq
		d.createClientTransaction(unsubscribe(), true, null);
		SipRequest u = (SipRequest) receive();
		assertEquals("srv", u.getTo().getTag());
		// The dialog's third request takes CSeq 3. Its Request-URI is the Contact from the 200,
		// and it carries an Authorization header again.
		assertEquals(3, u.getCSeq().getSequenceNumber());
		assertEquals("sip:mwi@127.0.0.1:" + peer.getLocalPort(), u.getRequestURL().toString());
		// Expires 0 makes it a terminating SUBSCRIBE.
		assertTrue(NIDialog.isTerminatedSubscribe(u));
		assertNotNull(u.getHeader("Authorization"));
	}

	private static SipRequest unsubscribe() {
		// A bare request: the dialog fills in the Request-URI, the tags and the CSeq.
		SipRequest r = new SipRequest();
		r.setMethod("SUBSCRIBE");
		r.setEvent(new Event("message-summary"));
		r.setExpires(new Expires(0));
		return r;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 text, computed separately from DigestCredential to check
	 * digest responses.
	 */
	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			// b & 0xff turns the signed byte into 0 to 255, so %02x always prints two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
