/*
 * Keeps one SIP SUBSCRIBE subscription for a single event on behalf of an account, with the
 * subscriber receiving each outcome through SubscriptionCallbacks. The constructor builds the
 * initial SUBSCRIBE and wraps it in a client NIDialog, with this object as the dialog, pre-send
 * and authentication callbacks. subscribe() either starts that dialog or sends a refresh or
 * unsubscribe inside it. The dialog then calls back here for NOTIFYs, responses, timeouts and
 * transport errors, which become subscriptionChanged reasons. Bad answers, timeouts and transport
 * errors schedule a new subscribe(true) on SipTimer, gated by the isClosed and tryAgain fields
 * that the timer job reads later.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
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
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * Incapsulates 'SUBSCRIBE' client.
 * User of this class should provide 'Accept' header and additional SUBSCRIBE headers.
 * Every specific client should provide callback implementation
 * User can specify subscribe mode (refresh call) or unsubscribe mode (unsubscription)
 * Subscription is refreshing in background, user should call 'subscribe(true)' for the first time.
 * If subscribe is failled user will got callback with the reason and subscription will be tried again later automatically in 20 sec.
 * User should use 'close' method for closing subscription. 
 */
public class SubscriptionClient implements NIDialogCallbacks, 
	NIDialogPreSendCallback, ClientAuthenticationCallbacks {
	static final String TAG = "SubsClient";


	/**
	 * Delay used by tryAgainLater before the retry job calls subscribe(true).
	 */
	static final long FAILOVER_DELAY_MS = 20000; // 20 sec
	String eventName;
	int expiresSec;
	SubscriptionCallbacks callbacks;
	String accept;
	Account account;
	NIDialog dialog;
	/**
	 * Set only by close(); subscribe and tryAgainLater both check it, so a retry job already
	 * queued does nothing after close.
	 */
	boolean isClosed;
	/**
	 * When false, failures are still reported to the callbacks but no retry job is scheduled.
	 */
	boolean tryAgain = true;
	
	/**
	 * @param callbacks
	 * @param eventName
	 * @param account
	 * @param uri
	 * @param expiresSec
	 * @param accept
	 * @throws SipException
	 */
	public SubscriptionClient(SubscriptionCallbacks callbacks, String eventName,
			Account account, String uri, int expiresSec, String accept) throws SipException {
		this.eventName = eventName;
		this.account = account;
		this.expiresSec = expiresSec;
		this.accept = accept;
		// createSubscribe reads eventName, expiresSec, accept and account, so those fields must be
		// assigned before this call.
		SipRequest subscribe = createSubscribe(uri);
		// The transport info returned for the preconfigured routes is used both to create the
		// dialog and as the outbound proxy when the account asks for one.
		TransportInfo ti = account.usePreconfRoutes(subscribe);
		dialog = NIDialog.createClientDialog(subscribe, ti, 
				this, this, false);
		if (account.isUseOutboundProxy()) {
			dialog.setOutboundProxy(ti);
		}
		dialog.setClientAuthenticationCallbacks(this);
		this.callbacks = callbacks;
		Log.d(TAG, "CREATED " + toString());
	}	
	
	public SubscriptionClient(SubscriptionCallbacks callbacks, String eventName,
			Account account, int expiresSec) throws SipException {
		// With a null uri and accept, the request targets the account's own user at its domain and
		// carries no Accept header.
		this(callbacks, eventName, account, null, expiresSec, null);
	}	
	
	public void setTryAgain(boolean set) {
		tryAgain = set;
	}
	
	/**
	 * Uses account.getTI() rather than the route-derived transport info that the constructor used.
	 */
	public void useOutboundProxy() throws SipException {
		dialog.setOutboundProxy(account.getTI());
	}
	
	
	public Account getAccount() {
		return account;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	/**
	 * Returns initial subscribe status code, or 0 if there was no response
	 * TRANSACTION TIMEOUT is 408
	 * @return
	 */
	public int getInitialSubscribeStatus() {
    	if (dialog == null) {
    		return 0;
    	}
		ClientTransaction ct = 
			(ClientTransaction)dialog.getInitialTransaction();
		if (ct == null) {
			return 0;
		}
		SipResponse[] responses = ct.getFinalResponses();
		// No final response on a TERMINATED transaction is treated as a timeout and gives 408;
		// with no response while the transaction is still running it gives 0; otherwise the first
		// final response's code, e.g. 200 or 403.
		return responses.length == 0 ? ((ct.getState() == TransactionState.TERMINATED) ? 408 : 0) : 
			                           responses[0].getStatusCode();
	}
	
	private SipRequest createSubscribe(String requestUri) throws SipException  {
        SipURL url = null;
        NameAddress to = null;
        // Without a uri, the request URI and To are the account user at the account domain with
        // the display name; a given uri gets an empty display name. The protocol is forced to sip
        // in both cases.
        if (requestUri == null) {
        	url = new SipURL(account.getDomain());
        	url.setProtocol("sip");
        	url.setUserName(account.getUserName());
        	to = new NameAddress(account.getDisplayName(), url);
        } else {
        	url = new SipURL(requestUri);
        	url.setProtocol("sip");
        	to = new NameAddress("", url);
        }

        
        SipURL fromURL = new SipURL(account.getDomain());
        fromURL.setProtocol("sip");
        fromURL.setUserName(account.getUserName());
        NameAddress from = new NameAddress(account.getDisplayName(), fromURL);

        SipRequest r = new SipRequest();
        r.setRequestURL(url);
        r.setMethod("SUBSCRIBE");
        From f = new From(from);
        // A fresh From tag, Call-ID and CSeq of 100 give each client instance its own dialog.
        f.setTag(MiniphoneUtils.generateTag());
        r.setFrom(f);
        r.setTo(new To(to));
        r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
        r.setCSeq(new CSeq(100, "SUBSCRIBE"));
        r.setUserAgent(Phone.getUserAgent());
        r.setEvent(new Event(eventName));
        r.setExpires(new Expires(expiresSec));
        if (accept != null) {
        	r.addHeader(new SipHeader("Accept", accept), false);        	
        }
        // Extra headers are looked up under the key "SUBSCRIBE/" followed by the event name, and
        // the same key is used again for in-dialog requests in subscribe().
        account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+ eventName, r);
        return r;
	}
	
	/**
	 * Close client
	 */
	public void close() {
		// The flag is set even when there is no dialog, so later subscribe calls and retry jobs
		// return at once.
		isClosed = true;
		if (dialog != null) {
			dialog.close();
		}
	}
	
	/**
	 * Also reports closed when the dialog has reached TERMINATED, e.g. after a terminating NOTIFY,
	 * even if close() was never called.
	 */
	public boolean isClosed() {
		if (isClosed) {
			return true;
		}
		// Reads the field once into a local so the null check and getState use the same reference.
		NIDialog dlg = dialog;
		if (dlg == null) {
			return true;
		}
		return dlg.getState() == DialogState.TERMINATED;
	}
	
	/**
	 * user should call this method as first entrance in subscription
	 * @param subscribe
	 * @throws SipException
	 */
	public void subscribe(boolean subscribe) throws SipException {
		// Returns silently after close, which is what stops a queued retry job from sending
		// anything.
		if (isClosed) {
			return;
		}
		final DialogState state = dialog.getState();
		// While the dialog is still CREATED, subscribe(true) starts it with the request built in
		// the constructor, and subscribe(false) just closes it.
		if (state == DialogState.CREATED) {
			if (subscribe) {
				dialog.startClientDialog();
			} else {
				dialog.close();
			}
		} else {
			// An established dialog gets a new in-dialog SUBSCRIBE with only method, User-Agent,
			// Event, Expires and the extra headers set here; no Accept header is added. Expires is
			// expiresSec for a refresh and 0 for an unsubscribe.
			SipRequest r = new SipRequest();
	        r.setMethod("SUBSCRIBE");
	        r.setUserAgent(Phone.getUserAgent());
	        r.setEvent(new Event(eventName));
            Expires expires = new Expires(subscribe ? expiresSec : 0L);
	        r.setExpires(expires);
	        account.insertAdditionalHeadersToMessage("SUBSCRIBE/"+eventName, r);
	        dialog.createClientTransaction(r, true, this);
		}
	}
	
	@Override
	public String toString() {
		return  "SubsClient " + eventName + " " + 
	            (dialog != null ? dialog.toString() : " no dialog");
	}
	
	@Override
	public void incomingRequest(NIDialog dialog, ServerTransaction stran,
		SipRequest request, TransportInfo ti) {
		Log.d(TAG, "incoming NOTIFY (within dialog) " + request);
		try {
			// The 200 OK is sent before the subscriber sees the NOTIFY, so a failing callback
			// cannot change the answer. The transaction callbacks ignore CANCEL and transport
			// errors.
			SipResponse okFor = SipUtil.createResponse(request, 
				200, "OK", null);
			stran.setCallbacks(new ServerTransactionCallbacks() {
				
				@Override
				public void incomingCancel(ServerTransaction transaction,
						SipMessage cancelRequest, TransportInfo ti) {
				}
				
				@Override
				public void transportError(ServerTransaction transaction,
						Throwable error) {
				}
			});
			stran.sendResponse(okFor);
			callbacks.incomingNOTIFY(this, request);
			// A terminating NOTIFY is reported a second time, as a lost subscription.
			if (NIDialog.isTerminatedNotify(request)) {
				callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.NOTIFY_SUBSCRIPTION_TERMINATED);
			}
		} catch (Throwable e) {
			Log.e(TAG, "error in incoming notify callback", e);
		}
	}

	@Override
	public void incomingResponse(NIDialog dialog,
			ClientTransaction trn, SipResponse response, TransportInfo ti) {
		try {
			SipRequest initialRequest = trn.getInitialRequest();
			// Responses to a SUBSCRIBE that NIDialog flags as terminating are not reported to the
			// subscriber.
			boolean isTerminate = NIDialog.isTerminatedSubscribe(initialRequest);
			if (isTerminate) {
				return;
			}
			int statusCode = response.getStatusCode();
			if (response.isStatusCode2xx()) {
				callbacks.subscriptionChanged(this, true, SubscriptionCallbacks.Reason.SUBSCRIBE_OK);
			} else if (statusCode == 401 || statusCode == 407) {
				callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_AUTH_FAILED);
			} else {
				callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_BAD_ANSWER);
				tryAgainLater();
			}
		} catch (Throwable e) {
			Log.e(TAG, "error during SUBSCRIBE OK processing", e);
		}
		
	}
	
	@Override
	public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
		// For a terminating request it only logs and returns true. Otherwise it reports
		// SUBSCRIBE_NO_ANSWER, schedules a retry and returns false.
		boolean isTerminate = NIDialog.isTerminatedSubscribe(trn.getInitialRequest());
		if (isTerminate) {
			Log.e(TAG, "subscription - no response");
			return true;
		}
		Log.e(TAG, "subscription - no response");
		callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_NO_ANSWER);
		tryAgainLater();
		return false;
	}

	@Override
	public boolean transportError(NIDialog dialog, Transaction trn) {
		// Follows the same pattern as responseTimeout, using the transport-error reason.
		boolean isTerminate = NIDialog.isTerminatedSubscribe(
				trn.getInitialRequest());
		if (isTerminate) {
			Log.e(TAG, "subscription - transport error");
			return true;
		}
		Log.e(TAG, "subscription - transport error");
		callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBCRRIBE_TRANSPORT_ERROR);
		tryAgainLater();
		return false;
	}

	@Override
	public boolean resubscribeTimeout(NIDialog dialog) {
		// Returns true for every resubscribe timeout and does no other work.
		return true;
	}
	
	private void tryAgainLater() {
		// Each failure queues its own job, and earlier jobs are never cancelled. A failure at time
		// t leads to subscribe(true) at t+20 s, and if that also fails, another retry is queued.
		if (isClosed || !tryAgain) {
			return;
		}
		Log.e(TAG, "subscribe is failed, try again after 20 sec");
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					subscribe(true);
				} catch (Throwable e) {
					Log.e(TAG, "subscription exception", e);
				}
			}
		};					
		SipTimer.insert(new MVRunnableTimerJob(r, false, true), 
				FAILOVER_DELAY_MS); 							
	}

	@Override
	public boolean preSend(NIDialog dialog, ClientTransaction trn,
			SipRequest request, TransportInfo ti) {
		try {
			// The Contact is rebuilt from the transport of each send so that it matches the
			// interface being used. If it cannot be built, the error is logged and the request
			// still goes out, because true is returned.
			Contact contact = TransportManager.getLocalContact(ti, account.getUserName());
			request.setContact(contact);
		} catch (SipException e) {
			Log.e(TAG, "cannot set contact to SUBSCRIBE", e);
		}
		return true;
	}

    @Override
    public SecurityTriad getSecurityTriad(String realm) {
            // Credentials come from the account for whatever realm the server challenges with.
            return account.getSecurityTriad(realm);
    }	
}
