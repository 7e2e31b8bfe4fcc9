package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * INVITE dialog state (RFC 3261 §12): Call-ID, tags, CSeqs, remote target, route set.
 * Phone layer use: createClientDialog(invite) before sending an INVITE (setState(OPENING) once
 * sent, then responseReceived for each response), createServerDialog(invite, toTag) for a received one (then responseSent for
 * each response sent); findDialog(request) for in-dialog requests, requestReceived(request) to
 * check/refresh them; createRequest(method) builds BYE/re-INVITE/INFO/REFER/NOTIFY, createAck(2xx)
 * the ACK; getNextHopTI() is where to send them; terminate() at the end.
 */
public class Dialog {
	private static final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();

	protected final String callId;
	protected final String localTag;
	protected volatile String remoteTag;
	protected long localSeq;
	protected long remoteSeq = -1;
	protected final NameAddress localAddress;
	protected final NameAddress remoteAddress;
	protected SipURL remoteTarget;
	protected List<Route> routeSet = new ArrayList<Route>();
	protected volatile DialogState state = DialogState.CREATED;
	private final boolean server;
	protected volatile Transaction initialTransaction;
	protected TransportInfo outboundProxy;

	protected Dialog(boolean server, String callId, String localTag, String remoteTag, NameAddress local,
			NameAddress remote, SipURL remoteTarget) {
		this.server = server;
		this.callId = callId;
		this.localTag = localTag;
		this.remoteTag = remoteTag;
		this.localAddress = local;
		this.remoteAddress = remote;
		this.remoteTarget = remoteTarget;
		dialogs.put(callId + "|" + localTag, this);
	}

	/** Dialog of an INVITE we send (its From tag is the local tag). State CREATED. */
	public static Dialog createClientDialog(SipRequest invite) {
		Dialog d = new Dialog(false, invite.getCallId(), invite.getFrom().getTag(), null,
				invite.getFrom().getNameAddress(), invite.getTo().getNameAddress(), invite.getRequestURL());
		d.localSeq = invite.getCSeq().getSequenceNumber();
		return d;
	}

	/**
	 * Dialog of a received INVITE; localTag goes into the To of our responses. State OPENING,
	 * route set = Record-Route in order, remote target = Contact.
	 */
	public static Dialog createServerDialog(SipRequest invite, String localTag) {
		Contact c = invite.getContact(true);
		Dialog d = new Dialog(true, invite.getCallId(), localTag, invite.getFrom().getTag(),
				invite.getTo().getNameAddress(), invite.getFrom().getNameAddress(),
				c != null && c.getNameAddress() != null ? c.getNameAddress().getAddress() : null);
		d.remoteSeq = invite.getCSeq().getSequenceNumber();
		d.localSeq = 0;
		d.routeSet = routes(invite.getRecordRoutes(), false);
		d.state = DialogState.OPENING;
		return d;
	}

	/** The dialog an incoming in-dialog request belongs to (Call-ID, To tag, From tag), or null. */
	public static Dialog findDialog(SipRequest request) {
		String toTag = request.getTo().getTag();
		if (toTag == null) {
			return null;
		}
		Dialog d = dialogs.get(request.getCallId() + "|" + toTag);
		if (d == null || (d.remoteTag != null && !d.remoteTag.equals(request.getFrom().getTag()))) {
			return null;
		}
		return d;
	}

	private static List<Route> routes(RecordRoute[] rr, boolean reverse) {
		List<Route> out = new ArrayList<Route>();
		for (RecordRoute r : rr) {
			try {
				Route route = Route.parse(r.getValue());
				if (reverse) {
					out.add(0, route);
				} else {
					out.add(route);
				}
			} catch (SipException e) {
				// a Record-Route we cannot parse is left out
			}
		}
		return out;
	}

	public DialogId getDialogId() {
		return new DialogId(callId, localTag, remoteTag);
	}

	public DialogState getState() {
		return state;
	}

	public void setState(DialogState state) {
		this.state = state;
		if (state == DialogState.TERMINATED) {
			dialogs.remove(callId + "|" + localTag, this);
		}
	}

	public boolean isOpenAsServer() {
		return server;
	}

	public boolean isOpenAsClient() {
		return !server;
	}

	public Transaction getInitialTransaction() {
		return initialTransaction;
	}

	public void setInitialTransaction(Transaction t) {
		initialTransaction = t;
	}

	public String getCallId() {
		return callId;
	}

	public String getLocalTag() {
		return localTag;
	}

	public String getRemoteTag() {
		return remoteTag;
	}

	public NameAddress getLocalAddress() {
		return localAddress;
	}

	public NameAddress getRemoteAddress() {
		return remoteAddress;
	}

	public synchronized SipURL getRemoteTarget() {
		return remoteTarget;
	}

	public void setOutboundProxy(TransportInfo ti) {
		outboundProxy = ti;
	}

	/** Client side: takes tag, route set and target from a response to our INVITE or re-INVITE. */
	public synchronized void responseReceived(SipResponse r) {
		int code = r.getStatusCode();
		String tag = r.getTo() == null ? null : r.getTo().getTag();
		boolean initial = state == DialogState.CREATED || state == DialogState.OPENING || state == DialogState.EARLY;
		if (initial) {
			if (code >= 300) {
				setState(DialogState.TERMINATED);
			} else if (code > 100 && tag != null) {
				if (code >= 200 || state != DialogState.EARLY) {
					remoteTag = tag;
					routeSet = routes(r.getRecordRoutes(), true);
					refreshTarget(r);
				}
				state = code >= 200 ? DialogState.CONFIRMED : DialogState.EARLY;
			}
		} else if (r.isStatusCode2xx()) {
			refreshTarget(r);
		}
	}

	/** Server side: moves the state as we answer the INVITE (or re-INVITE). */
	public synchronized void responseSent(SipResponse r) {
		int code = r.getStatusCode();
		if (state == DialogState.OPENING || state == DialogState.EARLY) {
			if (code >= 300) {
				setState(DialogState.TERMINATED);
			} else if (code >= 200) {
				state = DialogState.CONFIRMED;
			} else if (code > 100) {
				state = DialogState.EARLY;
			}
		}
	}

	/**
	 * Checks an in-dialog request's CSeq (false: lower than the last one, answer 500) and takes a
	 * new remote target from its Contact.
	 */
	public synchronized boolean requestReceived(SipRequest r) {
		long seq = r.getCSeq().getSequenceNumber();
		if (!r.isMethod("ACK") && !r.isMethod("CANCEL")) {
			if (remoteSeq >= 0 && seq < remoteSeq) {
				return false;
			}
			remoteSeq = seq;
		}
		if (r.isMethod("INVITE") || r.isMethod("UPDATE") || r.isMethod("NOTIFY")) {
			refreshTarget(r);
		}
		return true;
	}

	private void refreshTarget(SipMessage m) {
		Contact c = m.getContact(true);
		if (c != null && c.getNameAddress() != null) {
			remoteTarget = c.getNameAddress().getAddress();
		}
	}

	/** A request inside the dialog with the next local CSeq (Contact and body are the caller's). */
	public synchronized SipRequest createRequest(String method) {
		return fill(new SipRequest(), method, ++localSeq);
	}

	/** Next local CSeq number (e.g. for a request re-sent with credentials). */
	public synchronized long nextLocalSequenceNumber() {
		return ++localSeq;
	}

	/** ACK for a 2xx to our INVITE (CSeq number of that INVITE). */
	public synchronized SipRequest createAck(SipResponse ok) {
		return fill(new SipRequest(), "ACK", ok.getCSeq().getSequenceNumber());
	}

	protected SipRequest fill(SipRequest r, String method, long seq) {
		r.setMethod(method);
		r.setRequestURL((SipURL) remoteTarget.clone());
		From f = new From(localAddress);
		f.setTag(localTag);
		r.setFrom(f);
		To t = new To(remoteAddress);
		t.setTag(remoteTag);
		r.setTo(t);
		r.setCallId(callId);
		r.setCSeq(new CSeq(seq, method));
		r.setHeader(new SipHeader("Max-Forwards", "70"));
		r.setRoutes(routeSet.toArray(new Route[0]));
		return r;
	}

	/** Where in-dialog requests go: the outbound proxy, else the first Route, else the target. */
	public TransportInfo getNextHopTI() throws SipException {
		if (outboundProxy != null) {
			return outboundProxy;
		}
		SipURL next;
		synchronized (this) {
			next = routeSet.isEmpty() ? remoteTarget : routeSet.get(0).getNameAddress().getAddress();
		}
		return TransportManager.getTI(false, next);
	}

	public void terminate() {
		setState(DialogState.TERMINATED);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getDialogId() + " " + state;
	}
}
