/*
 * Runs the subscriber end of a subscription on top of client transactions, and registers itself as
 * the callbacks of every transaction it creates, so all responses, timeouts and transport errors
 * return to response, responseTimeout and transportError here. The remote tag, route set and
 * remote target are fixed by whichever comes first: an in-dialog request through dispatch, or a
 * 2xx to a SUBSCRIBE. Anything that arrives later leaves them alone. New requests and challenge
 * retries share localSeq and always raise it under the dialog lock. Each 2xx to a SUBSCRIBE
 * schedules one timer, and that timer sends the next refresh, so refreshes chain from one
 * successful response to the next.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.ParametersHeader;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Subscriber side of a SUBSCRIBE/NOTIFY dialog (RFC 6665). createClientDialog keeps the initial
 * SUBSCRIBE (sent by startClientDialog, or at once when startNow); later SUBSCRIBEs (refresh,
 * Expires 0) go through createClientTransaction, which fills Request-URI, From, To, Call-ID,
 * CSeq and Route. NOTIFYs of the subscription reach callbacks.incomingRequest (also before the
 * 2xx); a NOTIFY with Subscription-State terminated ends the dialog. 401/407 are answered once
 * per request with the ClientAuthenticationCallbacks' credentials. Before the subscription
 * expires callbacks.resubscribeTimeout is asked, and on false a refresh SUBSCRIBE is sent.
 */
public class NIDialog extends Dialog implements ClientTransactionCallbacks {
	/**
	 * Used for the first send, and as the template for the Event, User-Agent and Accept headers of
	 * each refresh.
	 */
	private final SipRequest initialRequest;
	/**
	 * The next hop used only while no outbound proxy is set and the remote tag is still unknown.
	 */
	private final TransportInfo ti;
	private final NIDialogCallbacks callbacks;
	/**
	 * The hook for the initial SUBSCRIBE and for every timer-driven refresh.
	 */
	private final NIDialogPreSendCallback preSend;
	private ClientAuthenticationCallbacks authCallbacks;
	/**
	 * The single pending refresh; it is replaced on each 2xx and cancelled by close.
	 */
	private ScheduledFuture<?> refreshTimer;
	/**
	 * The last granted subscription length in seconds; the next refresh sends it again as its
	 * Expires.
	 */
	private long expires;
	/**
	 * Lets preSend(ct, ...) find the hook of each transaction; with weak keys, an entry drops out
	 * once its transaction is no longer referenced elsewhere.
	 */
	private final Map<ClientTransaction, NIDialogPreSendCallback> preSends = Collections
			.synchronizedMap(new WeakHashMap<ClientTransaction, NIDialogPreSendCallback>());
	/**
	 * Holds transactions that are already answers to a challenge, so a second 401/407 on them goes
	 * to the callbacks instead of being retried.
	 */
	private final Set<ClientTransaction> authRetries = Collections.synchronizedSet(new HashSet<ClientTransaction>());

	private NIDialog(SipRequest request, TransportInfo ti, NIDialogCallbacks callbacks, NIDialogPreSendCallback preSend) {
		super(false, request.getCallId(), request.getFrom().getTag(), null, request.getFrom().getNameAddress(),
				request.getTo().getNameAddress(), request.getRequestURL());
		this.initialRequest = request;
		this.ti = ti;
		this.callbacks = callbacks;
		this.preSend = preSend;
		// Starts from the initial request's CSeq, so with CSeq 1 the first refresh or challenge
		// retry carries 2.
		this.localSeq = request.getCSeq().getSequenceNumber();
	}

	/**
	 * With startNow false, nothing is sent until startClientDialog is called, which leaves room to
	 * set the authentication callbacks first.
	 */
	public static NIDialog createClientDialog(SipRequest request, TransportInfo ti, NIDialogCallbacks callbacks,
			NIDialogPreSendCallback preSend, boolean startNow) throws SipException {
		NIDialog d = new NIDialog(request, ti, callbacks, preSend);
		if (startNow) {
			d.startClientDialog();
		}
		return d;
	}

	public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks cb) {
		authCallbacks = cb;
	}

	/** Sends the initial SUBSCRIBE. */
	public void startClientDialog() throws SipException {
		state = DialogState.OPENING;
		ClientTransaction ct = send(initialRequest, preSend, false);
		// Recorded before transmission starts, so that a response to ct is already recognised as
		// the initial transaction when a challenge retry replaces it.
		initialTransaction = ct;
		ct.startInitialRequestTransmission();
	}

	/** Sends an in-dialog request (method, Event, Expires ... set by the caller). */
	public ClientTransaction createClientTransaction(SipRequest request, boolean startNow, NIDialogPreSendCallback pre)
			throws SipException {
		// Locked because response() also raises localSeq for challenge retries, possibly on
		// another thread.
		synchronized (this) {
			fill(request, request.getMethod(), ++localSeq);
		}
		// Reuses the credentials header captured from the last challenge retry, so later requests
		// carry it without a new challenge round.
		if (authorization != null) {
			request.setHeader(authorization);
		}
		return send(request, pre, startNow);
	}

	private SipHeader authorization;

	private ClientTransaction send(SipRequest request, NIDialogPreSendCallback pre, boolean startNow)
			throws SipException {
		// Precedence: the outbound proxy first, then the constructor's hop while no remote tag is
		// known, and the dialog's next hop after that.
		TransportInfo hop = outboundProxy != null ? outboundProxy : (remoteTag == null ? ti : getNextHopTI());
		ClientTransaction ct = ClientTransaction.create(request, hop, this, false, null);
		// Registered before transmission can start, so preSend already finds the hook for the
		// first send.
		if (pre != null) {
			preSends.put(ct, pre);
		}
		if (startNow) {
			ct.startInitialRequestTransmission();
		}
		return ct;
	}

	public void close() {
		synchronized (this) {
			if (refreshTimer != null) {
				// cancel(false) stops a refresh that has not started and does not interrupt one
				// that is running.
				refreshTimer.cancel(false);
			}
		}
		terminate();
	}

	/** NOTIFY with Subscription-State: terminated. */
	public static boolean isTerminatedNotify(SipRequest request) {
		SipHeader h = request.getHeader("Subscription-State");
		// Subscription-State is parsed as a ParametersHeader, so "terminated;reason=timeout" gives
		// "terminated"; a missing header gives null and thus false.
		String v = h instanceof ParametersHeader ? ((ParametersHeader) h).getMainValue() : null;
		return "terminated".equalsIgnoreCase(v);
	}

	/** SUBSCRIBE with Expires 0 (an unsubscribe). */
	public static boolean isTerminatedSubscribe(SipRequest request) {
		// A non-numeric Expires makes getExpires throw, and that case counts as no unsubscribe.
		try {
			Expires e = request.getExpires();
			return request.isMethod("SUBSCRIBE") && e != null && e.getExpires() == 0;
		} catch (SipException e) {
			return false;
		}
	}

	/** Hands a request of one of our subscriptions to it; false when none matches. */
	public static boolean dispatch(ServerTransaction st, SipRequest request, TransportInfo rti) throws SipException {
		Dialog d = findDialog(request);
		// A terminated subscription also returns false, so the caller answers the request some
		// other way.
		if (!(d instanceof NIDialog) || d.getState() == DialogState.TERMINATED) {
			return false;
		}
		((NIDialog) d).incomingRequest(st, request, rti);
		return true;
	}

	private void incomingRequest(ServerTransaction st, SipRequest request, TransportInfo rti) throws SipException {
		synchronized (this) {
			// A request rejected by requestReceived gets 500 and never reaches the callbacks.
			if (!requestReceived(request)) {
				st.sendResponse(SipUtil.createResponse(request, 500, "Server Internal Error", null));
				return;
			}
			// A NOTIFY that arrives before the 2xx fixes the remote tag from its From tag, and the
			// route set from its Record-Routes in the order received.
			if (remoteTag == null) {
				remoteTag = request.getFrom().getTag();
				routeSet.clear();
				for (com.oblezo.sip.stack.message.RecordRoute rr : request.getRecordRoutes()) {
					routeSet.add(com.oblezo.sip.stack.message.Route.parse(rr.getValue()));
				}
			}
			if (state != DialogState.TERMINATED) {
				state = DialogState.CONFIRMED;
			}
		}
		// close runs after the lock is released, because it takes the lock itself; the application
		// still receives the final NOTIFY so it can answer it.
		if (request.isMethod("NOTIFY") && isTerminatedNotify(request)) {
			close();
		}
		callbacks.incomingRequest(this, st, request, rti);
	}

	public boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo hop) {
		NIDialogPreSendCallback p = preSends.get(ct);
		return p == null || p.preSend(this, ct, request, hop);
	}

	public void response(ClientTransaction ct, SipResponse r, TransportInfo rti) {
		// Provisional responses are dropped here and are never reported to the callbacks.
		if (r.isProvisional()) {
			return;
		}
		int code = r.getStatusCode();
		if ((code == 401 || code == 407) && !authRetries.contains(ct)) {
			SipRequest retry;
			synchronized (this) {
				// The retry copies the challenged request with a new CSeq: if localSeq is 5, the
				// retry carries 6.
				retry = SipUtil.createAuthorizedRequest(ct.getInitialRequest(), r, authCallbacks, ++localSeq);
			}
			// A null retry falls through, so the 401/407 is reported to the callbacks as a normal
			// final response.
			if (retry != null) {
				try {
					// Keeps the header that matches the challenge (401 gives Authorization, 407
					// gives Proxy-Authorization) for createClientTransaction to add later.
					authorization = retry.getHeader(code == 401 ? "Authorization" : "Proxy-Authorization");
					ClientTransaction again = send(retry, preSends.get(ct), false);
					authRetries.add(again);
					if (ct == initialTransaction) {
						initialTransaction = again;
					}
					// Started only after the retry is in authRetries and initialTransaction, so a
					// quick second challenge is already recognised.
					again.startInitialRequestTransmission();
					return;
				} catch (SipException e) {
					// reported below as the challenge itself
				}
			}
		}
		SipRequest req = ct.getInitialRequest();
		if (r.isStatusCode2xx() && req.isMethod("SUBSCRIBE")) {
			synchronized (this) {
				// If a NOTIFY set the remote tag first, this 2xx changes neither the route set nor
				// the remote target.
				if (remoteTag == null) {
					remoteTag = r.getTo().getTag();
					routeSet.clear();
					for (com.oblezo.sip.stack.message.RecordRoute rr : r.getRecordRoutes()) {
						try {
							// Inserting at 0 reverses the order: Record-Routes A, B give the route
							// set B, A. Entries that fail to parse are dropped.
							routeSet.add(0, com.oblezo.sip.stack.message.Route.parse(rr.getValue()));
						} catch (SipException e) {
							// left out
						}
					}
					Contact c = r.getContact(true);
					if (c != null && c.getNameAddress() != null) {
						remoteTarget = c.getNameAddress().getAddress();
					}
				}
				if (state != DialogState.TERMINATED) {
					state = DialogState.CONFIRMED;
				}
			}
			// Runs outside the lock, because scheduleRefresh locks on its own; refresh 2xx
			// responses reschedule the timer this way too.
			scheduleRefresh(req, r);
		}
		// A challenge that was retried returned earlier and is not reported here.
		callbacks.incomingResponse(this, ct, r, rti);
	}

	private void scheduleRefresh(SipRequest req, SipResponse r) {
		long sec = -1;
		try {
			// The response's Expires wins over the request's. A non-numeric value in the response
			// ends the lookup with -1.
			Expires e = r.getExpires();
			if (e == null) {
				e = req.getExpires();
			}
			sec = e == null ? -1 : e.getExpires();
		} catch (SipException e) {
			// no refresh without a valid Expires
		}
		synchronized (this) {
			// The old timer is cancelled even when no new one follows, so at most one refresh is
			// ever pending.
			if (refreshTimer != null) {
				refreshTimer.cancel(false);
				refreshTimer = null;
			}
			if (sec <= 0 || state == DialogState.TERMINATED) {
				return;
			}
			expires = sec;
			// Over 64 s, the refresh is due 32 s before expiry; otherwise at half the time. For
			// example, 3600 gives 3568000 ms and 60 gives 30000 ms.
			long delay = sec > 64 ? (sec - 32) * 1000 : sec * 500;
			refreshTimer = SipTimer.schedule(this::refresh, delay);
		}
	}

	private void refresh() {
		// The timer can still fire after the dialog has terminated.
		if (state == DialogState.TERMINATED) {
			return;
		}
		if (callbacks.resubscribeTimeout(this)) {
			close();
			return;
		}
		// Only Event, User-Agent, the granted Expires and Accept are copied;
		// createClientTransaction adds the dialog's own headers.
		SipRequest r = new SipRequest();
		r.setMethod("SUBSCRIBE");
		r.setEvent(initialRequest.getEvent());
		r.setUserAgent(initialRequest.getHeaderValue("User-Agent"));
		r.setExpires(new Expires(expires));
		r.copyHeaders(initialRequest, "Accept");
		try {
			createClientTransaction(r, true, preSend);
		} catch (SipException e) {
			// No transaction was created, so the failure is reported against the initial
			// transaction.
			if (callbacks.transportError(this, initialTransaction)) {
				close();
			}
		}
	}

	public void responseTimeout(ClientTransaction ct) {
		if (callbacks.responseTimeout(this, ct)) {
			close();
		}
	}

	public void proceedingTimeout(ClientTransaction ct) {
	}

	public void transportError(ClientTransaction ct, Throwable error) {
		if (callbacks.transportError(this, ct)) {
			close();
		}
	}
}
