/*
 * Keeps one SIP event subscription for an account. The constructor builds the initial SUBSCRIBE
 * and wraps it in a client dialog, but does not send it. The client registers itself as the
 * dialog's callbacks, as the hook that runs before each send, and as the source of credentials.
 * subscribe(true) starts the dialog or sends an in-dialog refresh, and subscribe(false)
 * unsubscribes. Each incoming NOTIFY is answered 200 and its Call-Info appearance parameters are
 * passed to listeners. A failed subscribe is retried on the client's timer after 20 s, and close()
 * stops both the timer and the dialog.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.CallInfo;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubscriptionClient implements NIDialogCallbacks,
		NIDialogPreSendCallback, ClientAuthenticationCallbacks {

	final static String TAG = "SubsClient"; //$NON-NLS-1$

	String event;

	/**
	 * A separate Timer thread for each client; retries call subscribe(true) on that thread, not on
	 * the caller's.
	 */
	Timer timer;

	NIDialog dialog;

	Account account;

	/**
	 * Seconds placed in Expires; subscribe(false) sends 0 instead, which wasUnsubscribe later
	 * tests for.
	 */
	int subscriptionInterval;
	
	/**
	 * Static list shared by every instance; ArrayList allows the same callback to be added twice
	 * and then called twice, and remove drops one occurrence.
	 */
	private static final List<CallInfoCallback> callInfoCallbacks = new ArrayList<CallInfoCallback>();
	
	public static void registerCallInfoCallback(CallInfoCallback callback) {
		callInfoCallbacks.add(callback);
	}

	public static void unregisterCallInfoCallback(CallInfoCallback callback) {
		callInfoCallbacks.remove(callback);
	}
	
	/**
	 * Calls each registered callback in registration order with the same two arrays; an exception
	 * stops the rest.
	 */
	public static void startInfoCallBacks(String [] appearanceIndex, String [] appearanceState) {
		for (CallInfoCallback callback : callInfoCallbacks) {
			callback.callInfo(appearanceIndex, appearanceState);
		}
	}	

	/**
	 * The dialog stays CREATED until subscribe(true) is called. If createSubscribe throws, no
	 * timer is created.
	 */
	public SubscriptionClient(String event, Account account, int subscriptionInterval)
			throws SipException {
		this.event = event;
		this.account = account;
		this.subscriptionInterval = subscriptionInterval;

		SipRequest subscribe = createSubscribe();
		this.dialog = NIDialog.createClientDialog(subscribe, account.getTI(),
				this, this, false);
		dialog.setClientAuthenticationCallbacks(this);
		this.timer = new Timer();
		Log.d(TAG, "CREATED " + toString()); //$NON-NLS-1$
	}

	/**
	 * Request-URI, From and To all carry the same sip URI, built from the account domain and user
	 * name. Only From gets a fresh tag, and CSeq starts at 100.
	 */
	private SipRequest createSubscribe() throws SipException {
		SipURL proxy = new SipURL(account.getDomain());
		proxy.setProtocol("sip"); //$NON-NLS-1$
		proxy.setUserName(account.getUserName());
		NameAddress proxyNA = new NameAddress(account.getDisplayName(), proxy);

		SipRequest r = new SipRequest();
		r.setRequestURL(proxy);
		r.setMethod("SUBSCRIBE"); //$NON-NLS-1$
		From from = new From(proxyNA);
		from.setTag(MiniphoneUtils.generateTag());
		r.setFrom(from);
		r.setTo(new To(proxyNA));
		r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
		r.setCSeq(new CSeq(100, "SUBSCRIBE")); //$NON-NLS-1$
		r.setUserAgent(Phone.getUserAgent());
		r.setEvent(new Event(event));
		r.setExpires(new Expires(subscriptionInterval));
		return r;
	}

	/**
	 * Timer.cancel discards tasks that are still scheduled, so no pending retry fires after close.
	 */
	public void close() {
		timer.cancel();
		if (dialog != null) {
			dialog.close();
		}
	}

	/**
	 * In CREATED state nothing has been sent yet: true sends the initial SUBSCRIBE, and false
	 * closes without sending. Otherwise a bare request with only method, User-Agent, Event and
	 * Expires goes to the dialog. Expires is the interval, or 0 to unsubscribe.
	 */
	public void subscribe(boolean subscribe) throws SipException {
		DialogState state = dialog.getState();
		if (state == DialogState.CREATED) {
			if (subscribe) {
				dialog.startClientDialog();
			} else {
				dialog.close();
			}
		} else {
			SipRequest r = new SipRequest();
			r.setMethod("SUBSCRIBE"); //$NON-NLS-1$
			r.setUserAgent(Phone.getUserAgent());
			r.setEvent(new Event(event));
			r.setExpires(new Expires(subscribe ? subscriptionInterval : 0));
			dialog.createClientTransaction(r, true, this);
		}
	}

	public String toString() {
		return "SubscriptionClient " //$NON-NLS-1$
				+ (dialog != null ? dialog.toString() : " no dialog"); //$NON-NLS-1$
	}

	// //////////////////////////////////////////////////////////
	// NIDialogCallbacks implementation
	// //////////////////////////////////////////////////////////

	public void incomingRequest(NIDialog dialog, ServerTransaction trn,
			SipRequest request, TransportInfo ti) {
		Log.d(TAG, "incoming NOTIFY (within dialog) " + request); //$NON-NLS-1$
		try {
			SipResponse ok = SipUtil.createResponse(request, 200, "OK", null); //$NON-NLS-1$
			// No-op handlers, since there is nothing to undo for a NOTIFY on cancel or transport
			// error.
			trn.setCallbacks(new ServerTransactionCallbacks() {

				public void incomingCancel(ServerTransaction transaction,
						SipMessage cancel, TransportInfo ti) {
				}

				public void transportError(ServerTransaction transaction,
						Throwable error) {
				}

			});
			trn.sendResponse(ok);

			// Parallel arrays: index[i] and state[i] come from the same Call-Info header. For
			// example, two headers give arrays of length 2.
			CallInfo[] cis = request.getCallInfos();
			String[] index = new String[cis.length];
			String[] state = new String[cis.length];
			for (int i = 0; i < cis.length; i++) {
				index[i] = cis[i].getParameter("appearance-index"); //$NON-NLS-1$
				state[i] = cis[i].getParameter("appearance-state"); //$NON-NLS-1$
			}
			// SIPAdapter's static callback runs first, then the registered listeners; an exception
			// in either is caught below and skips what follows.
			SIPAdapter.callInfoCallback.callInfo(index, state);
			startInfoCallBacks(index, state);

		} catch (Throwable e) {
			Log.e(TAG, "error in incoming notify callback", e); //$NON-NLS-1$
		}
	}

	public void incomingResponse(NIDialog dialog, ClientTransaction trn,
			SipResponse response, TransportInfo ti) {
		int statusCode = response.getStatusCode();
		// A missing Expires in a 2xx is only logged. A final error to a subscribe is retried
		// in 20 s, as on timeout; a failed unsubscribe is dropped.
		if (response.isStatusCode2xx() == true) {
			try {
				Expires expires = response.getExpires();
				if (expires == null) {
					Log.w(TAG, "no Expires header in SUBSCRIBE OK"); //$NON-NLS-1$
				}
			} catch (Throwable e) {
				Log.e(TAG, "error during SUBSCRIBE OK processing", e); //$NON-NLS-1$
			}
		} else if (statusCode >= 300 && !wasUnsubscribe(trn)) {
			Log.e(TAG, "subscription - error " + statusCode + " - try again later"); //$NON-NLS-1$ //$NON-NLS-2$
			tryAgainLater(20000);
		}
	}

	/**
	 * True only when the transaction's first request is a SUBSCRIBE with Expires 0. Any other
	 * method, or any exception while checking, gives false, so the failure is treated as a
	 * subscribe and retried.
	 */
	private boolean wasUnsubscribe(Transaction trn) {
		boolean unsusbribe = false;
		try {
			SipRequest req = trn.getInitialRequest();
			if (req.getMethod().equals("SUBSCRIBE") == true) { //$NON-NLS-1$
				Expires expires = req.getExpires();
				unsusbribe = expires.getExpires() == 0;
			}
		} catch (Throwable e) {
			Log.e(TAG, "cannot check if there is subscribe or unsubscribe", e); //$NON-NLS-1$
		}
		return unsusbribe;
	}

	/**
	 * The returned flag is true only for an unsubscribe; a subscribe instead gets a retry in 20 s.
	 */
	public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
		boolean remove = false;
		if (wasUnsubscribe(trn)) {
			Log.e(TAG, "subscription - no response"); //$NON-NLS-1$
			remove = true;
		} else {
			Log.e(TAG, "subscription - no response - try again later"); //$NON-NLS-1$
			tryAgainLater(20000);
		}
		return remove;
	}

	public boolean transportError(NIDialog dialog, Transaction trn) {
		boolean remove = false;
		if (wasUnsubscribe(trn)) {
			Log.e(TAG, "subscription - transport error"); //$NON-NLS-1$
			remove = true;
		} else {
			Log.e(TAG, "subscription - transport error - try again later"); //$NON-NLS-1$
			tryAgainLater(20000);
		}
		return remove;
	}

	/**
	 * Always false; refreshing relies on subscribe() and the retry timer.
	 */
	public boolean resubscribeTimeout(NIDialog dialog) {
		return false;
	}

	/**
	 * Schedules a one-shot task, so each failure adds its own retry. When the retry runs,
	 * subscribe(true) sees a dialog past CREATED and sends an in-dialog refresh. Exceptions are
	 * caught inside the task because an uncaught one ends the Timer thread.
	 */
	private void tryAgainLater(int delayMs) {
		TimerTask tryAgainTask = new TimerTask() {
			public void run() {
				try {
					Log.d(TAG, "try again subscribe..."); //$NON-NLS-1$
					subscribe(true);
				} catch (Throwable e) {
					Log.e(TAG, "error in try again subscribe", e); //$NON-NLS-1$
				}
			}
		};
		timer.schedule(tryAgainTask, delayMs);
	}

	// ////////////////////////////////////////////////////////////
	// NIDialogPreSendCallback implementation
	// ////////////////////////////////////////////////////////////

	public boolean preSend(NIDialog dialog, ClientTransaction transaction,
			SipRequest request, TransportInfo ti) {

		// Sets a Contact taken from the outgoing transport for each request. If this fails it is
		// logged and the request is still sent, since the method returns true.
		try {
			Contact contact = TransportManager.getLocalContact(ti, account
					.getUserName());
			request.setContact(contact);
		} catch (SipException e) {
			Log.e(TAG, "cannot set contact to SUBSCRIBE", e); //$NON-NLS-1$
		}

		return true;
	}
	
	// //////////////////////////////////////////////////////////
	// ClientAuthenticationCallbacks implementation
	// //////////////////////////////////////////////////////////

	public SecurityTriad getSecurityTriad(String realm) {
		// The account picks the credentials for the realm of each challenge.
		return account.getSecurityTriad(realm);
	}
}
