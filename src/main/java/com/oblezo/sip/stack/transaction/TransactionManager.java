/*
 * Routes each received message to a transaction. Responses are looked up in the client map by
 * branch and CSeq method, and requests in the server map by branch, Via sent-by and method. A
 * known request only repeats its stored response, and an ACK ends its INVITE server transaction.
 * CANCEL is answered here. Any other new request is registered as a ServerTransaction and is then
 * offered to NIDialog, then to the listener, and is otherwise refused. Both maps are static and
 * shared across threads; a transaction leaves them through removeTransaction when it terminates.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Matches received messages to transactions (RFC 3261 §17.1.3, §17.2.3): responses by branch and
 * CSeq method; requests by branch, sent-by and method (ACK to its INVITE, a 2xx ACK by Call-ID and
 * CSeq). CANCEL is answered here (200, and 487 for the INVITE). New requests get a server
 * transaction and go to a matching NIDialog, else to the RequestListener (phone layer); without
 * one they are refused (481 in a dialog, 405 otherwise).
 */
public class TransactionManager {
	private static final Logger LOG = Logger.getLogger("SipTransaction");
	private static final Map<String, ClientTransaction> clients = new ConcurrentHashMap<String, ClientTransaction>();
	private static final Map<String, ServerTransaction> servers = new ConcurrentHashMap<String, ServerTransaction>();
	private static volatile RequestListener listener;

	public static void setRequestListener(RequestListener l) {
		listener = l;
	}

	public static void removeTransaction(Transaction t) {
		if (t.key != null) {
			if (t instanceof ClientTransaction) {
				// The two-argument remove drops the entry only while it still maps to t, so a
				// newer transaction under the same key stays.
				clients.remove(t.key, t);
			} else {
				servers.remove(t.key, t);
			}
		}
	}

	static void add(ClientTransaction ct) {
		// A branch b and CSeq method REGISTER give "b|REGISTER"; received rebuilds the same string
		// from each response's top Via and CSeq.
		ct.key = ct.getBranch() + "|" + ct.request.getCSeq().getMethod();
		clients.put(ct.key, ct);
	}

	private static String serverKey(SipRequest r, String method) {
		Via v = r.getTopVia();
		// The method is passed separately so that an ACK or CANCEL can find its INVITE: same
		// branch and sent-by, with "INVITE" in place of its own method.
		return v.getBranch() + "|" + v.getHost() + ":" + v.getPort() + "|" + method;
	}

	public static void received(SipMessage m, TransportInfo ti) throws SipException {
		if (m instanceof SipResponse) {
			SipResponse r = (SipResponse) m;
			Via v = r.getTopVia();
			// A response without a top Via or CSeq cannot match and is logged as stray.
			ClientTransaction ct = v == null || r.getCSeq() == null ? null
					: clients.get(v.getBranch() + "|" + r.getCSeq().getMethod());
			if (ct != null) {
				ct.receiveResponse(r, ti);
			} else {
				LOG.fine("stray response dropped: " + r.getStartLine());
			}
			return;
		}
		SipRequest req = (SipRequest) m;
		if (req.getCSeq() == null || req.getCallId() == null || req.getFrom() == null || req.getTo() == null) {
			LOG.warning("request without CSeq/Call-ID/From/To dropped");
			return;
		}
		String method = req.getMethod();
		if (method.equals("ACK")) {
			ServerTransaction st = servers.get(serverKey(req, "INVITE"));
			// Only an ACK for a non-2xx final response is matched by key; an ACK for a 2xx carries
			// its own branch, so it falls through to the Call-ID and CSeq search.
			if (st != null && !st.isAccepted()) {
				st.ackReceived();
				return;
			}
			// Linear scan of all server transactions; each accepted INVITE with an equal Call-ID
			// and CSeq number is marked acked, and the ACK still goes to the listener with st
			// null.
			for (ServerTransaction s : servers.values()) {
				if (s.isAccepted() && req.getCallId().equals(s.request.getCallId())
						&& s.request.getCSeq().getSequenceNumber() == req.getCSeq().getSequenceNumber()) {
					s.ackReceived();
				}
			}
			RequestListener l = listener;
			if (l != null) {
				l.incomingRequest(null, req, ti);
			}
			return;
		}
		String key = serverKey(req, method);
		ServerTransaction old = servers.get(key);
		// A request with a known key is a retransmission and never reaches NIDialog or the
		// listener again.
		if (old != null) {
			old.retransmission();
			return;
		}
		ServerTransaction st = new ServerTransaction(req, ti);
		st.key = key;
		servers.put(key, st);
		if (method.equals("CANCEL")) {
			cancel(st, req, ti);
			return;
		}
		if (method.equals("INVITE")) {
			// The 100 becomes lastResponse, so retransmitted INVITEs get it repeated, and the
			// state stays PROCEEDING for a later final response or a CANCEL.
			st.sendResponse(SipUtil.createResponse(req, 100, "Trying", null));
		}
		if (NIDialog.dispatch(st, req, ti)) {
			return;
		}
		RequestListener l = listener;
		if (l != null) {
			l.incomingRequest(st, req, ti);
		} else if (req.getTo().getTag() != null) {
			st.sendResponse(SipUtil.createResponse(req, 481, "Call/Transaction Does Not Exist", null));
		} else {
			st.sendResponse(SipUtil.createResponse(req, 405, "Method Not Allowed", null));
		}
	}

	private static void cancel(ServerTransaction st, SipRequest cancel, TransportInfo ti) throws SipException {
		ServerTransaction inv = servers.get(serverKey(cancel, "INVITE"));
		if (inv == null) {
			st.sendResponse(SipUtil.createResponse(cancel, 481, "Call/Transaction Does Not Exist", null));
			return;
		}
		SipResponse last = inv.getLastResponse();
		// The tag of the INVITE's last response is reused, so the 200 for CANCEL and the 487 carry
		// the same To tag; it is null when no response exists.
		String tag = last == null ? null : last.getTo().getTag();
		st.sendResponse(SipUtil.createResponse(cancel, 200, "OK", tag));
		// Only while PROCEEDING: once the INVITE has a final response, sendResponse would throw,
		// so the CANCEL then only gets its 200.
		if (inv.getState() == TransactionState.PROCEEDING) {
			inv.sendResponse(SipUtil.createResponse(inv.request, 487, "Request Terminated", tag));
			ServerTransactionCallbacks cb = inv.getCallbacks();
			if (cb != null) {
				cb.incomingCancel(inv, cancel, ti);
			}
		}
	}
}
