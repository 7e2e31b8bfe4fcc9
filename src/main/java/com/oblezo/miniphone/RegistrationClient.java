/*
 * Keeps one account registered with its SIP registrar by sending REGISTER requests through client
 * transactions and reacting to their outcomes. login and logout call sendRegister, which builds
 * the request with createRegister, adds the local Contact and any cached credentials, and starts a
 * ClientTransaction with this object as its callback. The transaction calls back into response,
 * responseTimeout or transportError. Success schedules a refresh on SipTimer, a first 401/407
 * leads to one authorized retry, and failures are reported through callListener and followed by a
 * delayed relogin. The callbacks and the public methods share ct, timerTask, cSequence and
 * lastAuthorization, and only some of these methods are synchronized.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ConnectionClosedCallback;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.SocketException;

import org.xbill.DNS.Lookup;

public class RegistrationClient implements ClientTransactionCallbacks,
		ConnectionClosedCallback {
	private static final String TAG = "MVRegClnt";

	/**
	 * If a 401/407 arrives more than 350 s after the REGISTER was sent, the challenge is not
	 * answered; the login is reported failed and a failover relogin is scheduled instead.
	 */
	private static final long BIG_DELAY_MS = 350000L;
	
	/**
	 * When true, REGISTER requests carry the account's preconfigured route set and Path, and
	 * challenge responses also refresh both.
	 */
	private static boolean testImsMode;
	/**
	 * When true, each final response received over TCP or TLS registers this client for
	 * connection-closed notice, so connectionClosed can schedule a relogin.
	 */
	private static boolean useConnectionFailedRelogin;

	/** failover delay in seconds */
	private static int failoverDelaySec = 20;

	/** delay in TCP connection close in milliseconds (used in failover) */
	private static int connectionClosedDelayMs = 1000;

	/**
	 * A nonzero value replaces the computed refresh delay, in seconds, in
	 * scheduleWhenSendNextRegister.
	 */
	private static int overrideExpires = 0;

	public static void setUseConnectionFailedRelogin(boolean b) {
		useConnectionFailedRelogin = b;
	}
	
	public static void setConnectionFailedDelay(int ms) {
		connectionClosedDelayMs = ms;
	}
	
	public static void setFailoverDelay(int seconds) {
		failoverDelaySec = seconds;
	}
	
	private static String sipInstance;
	
	/**
	 * Stores the uuid as a quoted URN for the +sip.instance Contact parameter; while this was
	 * never called the value is null and no instance parameter is added.
	 */
	public static void setSipInstance(String uuid) {
		sipInstance = "\"<urn:uuid:" + uuid + ">\"";
	}
	
	private static String getSipInstance() {
		return sipInstance;
	}

	public static void setOverrideExpires(int expires) {
		overrideExpires = expires;
	}

	/**
	 * Only the account's current registration client counts as valid, so a client that has been
	 * replaced stops sending REGISTER.
	 */
	private boolean isValidClient(RegistrationClient current) {
		return current == account.getRegistrationClient(); 
	}

	@Override
	public String toString() {
		return "RegistrationClient callId=" + callId + " account="
				+ account.getUserName();
	}

	private final Account account;

	/**
	 * Call-ID and From tag are fixed for the client's lifetime, so refreshes, authorized retries
	 * and the unregister share one identity, while CSeq starts at 100 and grows by one per
	 * request.
	 */
	RegistrationClient(Account account) throws SipException {
		super();
		this.account = account;
		callId = MiniphoneUtils.generateCallId(account.getSignature());
		fromTag = MiniphoneUtils.generateTag();
		cSequence = 100;

		proxyURL = new SipURL(account.getDomain());
		proxyURL.setProtocol("sip");

		// address used in "From" and "To" headers.

		SipURL userAtProxyURL = (SipURL) proxyURL.clone();
		userAtProxyURL.setUserName(account.getUserName());
		userAtProxyNA = new NameAddress(account.getDisplayName(), userAtProxyURL);
		phone = Phone.instance();

		Log.d(TAG, "Going to update last client");
		Log.d(TAG, "CREATED " + toString());
	}

	private final String callId;
	private final String fromTag;
	private long cSequence;
	private ClientTransaction ct;
	private RegistrationTimerTask timerTask;

	private boolean login;
	private SipURL proxyURL;
	private NameAddress userAtProxyNA;
	private Phone phone;
	private long sendRegisterTime;
	private SipHeader lastAuthorization;
	private boolean sendFirstTime;
	private boolean closed;
	
	private boolean inProgress;
	
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * Relies on the enum order: any state at or after COMPLETED means a final response or an end,
	 * so only an unfinished login transaction counts as in progress.
	 */
	public synchronized boolean isRegistrationInProgress() {
		if (ct == null) {
			return false;
		}
		TransactionState ctState = ct.getState();
		if (ctState.ordinal() >= TransactionState.COMPLETED.ordinal()) {
			return false;
		}

		return login;
	}
	
	/**
	 * Cancelling first keeps a pending refresh or relogin timer from firing on top of this login;
	 * a send failure is only logged.
	 */
	public synchronized void login() {
		cancelTimerTask();
		try {
			Log.d(TAG, "before send REGISTER");
			sendRegister(true, false);
			Log.d(TAG, "after send REGISTER");
		} catch (SipException e) {
			Log.e(TAG, "login: Can't send REGISTER", e);
		}
	}

	void cancelTimerTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Without an outbound proxy the transport is resolved from the registrar URL and the IPv6
	 * flag; with one, the account's own transport is used.
	 */
	private static TransportInfo getTransportInfo(Account account, SipURL url)
			throws SipException {
		return !account.isUseProxy() ? TransportManager.getTI(account.isIPv6(),
				url) : account.getTI();
	}


	protected synchronized void sendRegister(boolean login, boolean quick) throws SipException {
		// Resetting sendFirstTime lets the first 401/407 to this request be answered; the send
		// time feeds the BIG_DELAY_MS check in response.
		sendRegisterTime = System.currentTimeMillis();
		inProgress = true;
		sendFirstTime = true;

		if (isClosed()) {
			Log.d(TAG, "sendRegister - is closed()");
		} else if (!isValidClient(this)) {
			Log.d(TAG, "client is invalid, exist newer client");
		} else {
			if (login) {
				Log.d(TAG, "login in progress...");
				phone.phoneListener.loginInProgress(account);
			}
			Log.d(TAG, "before create register");
			// createRegister takes a CSeq number even if transport resolution below then fails.
			SipRequest register = createRegister(login);
			
			TransportInfo proxyTI;
			// Any failure while resolving transport or building the Contact goes to transportError
			// with a null transaction, which isLogin treats as a login, so a failover relogin
			// follows.
			try {
				proxyTI = getTransportInfo(account, proxyURL);
				if (testImsMode) {
					if (account.hasPreconfRouteSet()) {
						register.setRoutes(account.getPreconfRouteSet());
					}
					if (account.hasPath()) {
						register.setPaths(account.getPath());
					}
				}
				ListenPoint listenPoint = proxyTI.getCurrentListenPoint();
				Contact contact = TransportManager.getLocalContact(listenPoint, account.getUserName());
				// With an instance id set, the display name is blanked and +sip.instance is added
				// to the Contact.
				if (getSipInstance() != null) {
					contact.getNameAddress().setDisplayName("");
					contact.setParameter("+sip.instance", getSipInstance());
				}
				register.setHeader(contact);
			} catch (Throwable e) {
				Log.e(TAG,  "cannot resolve dns", e);
				transportError(null, e);
				return;
			}
			Log.d(TAG, "after createRegister");
			
			// Credentials from the last challenge are sent up front so a refresh can pass without
			// a new challenge.
			if (lastAuthorization != null) {
				register.addHeader(lastAuthorization, true);
			}

			account.insertAdditionalHeadersToMessage("REGISTER", register);

			ct = ClientTransaction.create(register, proxyTI, this, false, null);
			// Recorded per request; isRegistrationInProgress reads it to tell a login from an
			// unregister.
			this.login = login;
			// shorter timers for a quick request
			if(quick) {
				ct.setTimers(5000, 500, 1000, 1000, 1000);
			}
			Log.d(TAG, "before start initial request");
			ct.startInitialRequestTransmission();

			Log.d(TAG,
					"SEND " + (login ? "REGISTER" : "UnREGISTER")
							+ getCallIdAndCSeq(register));
		}
	}

	private String getCallIdAndCSeq(SipRequest request) {
		String callIdCSeq;
		try {
			callIdCSeq = " Call-Id: " + request.getCallId() + " CSeq: "
					+ request.getCSeq().getSequenceNumber();
		} catch (Throwable e) {
			Log.e(TAG, "cannot get CallId: and CSeq:", e);
			callIdCSeq = "";
		}
		return callIdCSeq;
	}

	private SipRequest createRegister(boolean login) throws SipException {
		SipRequest r = new SipRequest();
		// Expires carries the intent: account expires for a login, 0 for an unregister. isLogin
		// and response later read it back from the request. The post-increment gives CSeq 100 to
		// the first request and 101 to the next.
		r.setRequestURL(proxyURL);
		r.setMethod("REGISTER");

		From from = new From(userAtProxyNA);
		from.setTag(fromTag);
		r.setFrom(from);

		r.setTo(new To(userAtProxyNA));
		r.setCallId(callId);
		r.setCSeq(new CSeq(cSequence++, "REGISTER"));
		r
				.setExpires(new Expires(login ? account.getRegisterExpires()
						: 0));

		r.setUserAgent(Phone.getUserAgent());
		return r;
	}

	public synchronized void logout(boolean quick) {
		Log.d(TAG,
				"Starting logout of RegistrationClient " + account.toString());
		// The account is marked closed and reported logged out (state 0, reason 1) right after the
		// unregister is sent, without waiting for its response; from then on failoverRelogin and
		// connectionClosed return early.
		cancelTimerTask();
		try {
			sendRegister(false, quick);
		} catch (SipException e) {
			Log.e(TAG, "Can't send REGISTER with Expires: 0", e);
		}
		Log.d(TAG, "logout & close " + toString());
		closed = true;
		int prvState = account.getState();
		int newState = 0;
		account.setState(newState);
		phone.phoneListener.loginStateChanged(account, newState, prvState,
				1, null);
		Log.d(TAG,
				"Done logout of RegistrationClient " + account.toString());
	}

	// not synchronized, reads the current transaction state only
	public boolean isReceivedOK() {
		// Reads ct once into a local so a concurrent close() setting it to null cannot break the
		// later checks; only the first final response is inspected.
		final ClientTransaction t = RegistrationClient.this.ct;
		if(t==null)
			return false;
		final TransactionState ctState = t.getState();

		// no final response yet
		if (ctState.ordinal() < TransactionState.COMPLETED.ordinal()) {
			return false;
		}
		final SipResponse[] r = t.getFinalResponses();
		if(r.length==0) {
			return false;
		}
		final SipResponse response = r[0];
		return response.isStatusCode2xx();
	}

	/**
	 * not a synchronized method.
	 */
	public void close() {
		// closed is set before the transaction is cleaned, so a login transaction aborted while
		// TRYING or PROCEEDING reports its failure through transportError, but failoverRelogin
		// then returns without scheduling.
		if (isClosed()) {
			Log.d(TAG, "No need to close, registration client is already closed");
			return;
		}
		Log.d(TAG, "CLOSED " + toString());
		try {
			cancelTimerTask();
			closed = true;
			if(ct!=null) {
				final TransactionState ctState = ct.getState();
				ct.clean();
				TransactionManager.removeTransaction(ct);
				if (ctState == TransactionState.TRYING || ctState == TransactionState.PROCEEDING) {
					ct.getCallbacks().transportError(ct, new RuntimeException("terminated by SIP stack"));
				}
				ct = null;
			}
		} catch (Throwable e) {
			Log.e(TAG, "error during close()", e);
		}
	}

	public boolean preSend(ClientTransaction ct, SipRequest sipMessage,
			TransportInfo ti) {
		return true;
	}

	/**
	 * A timeout while proceeding is handled exactly like no response at all.
	 */
	public void proceedingTimeout(ClientTransaction ct) {
		responseTimeout(ct);
	}

	/**
	 * Reports reason 2; only a login gets a relogin, while an unregister timeout just wakes
	 * waiters.
	 */
	public void responseTimeout(ClientTransaction ct) {
		Log.w(TAG, "proxy response timeout");

		cancelTimerTask();
		boolean isLogin = isLogin(ct);
		callListener(isLogin, false, 2, null);
		if (isLogin) {
			failoverRelogin();
		}
	}

	public void transportError(ClientTransaction ct, Throwable th) {
		Log.w(TAG, "proxy transport error " + th);

		cancelTimerTask();
		boolean isLogin = isLogin(ct);
		callListener(isLogin, false, 6, null);
		if (isLogin) {
			// On a socket failure during login the phone's network reset hook runs before the
			// relogin is scheduled.
			if (th instanceof SocketException && phone.resetNetworkConnection != null) {
				phone.resetNetworkConnection.run();
			}
			failoverRelogin();
		}
	}

	/**
	 * Clears inProgress and wakes waitLoginDone in every case. For a login the account state
	 * becomes 1 on success and 0 on failure even on a replaced client, but only the current client
	 * notifies the listener. Reasons used here: 1 success, 2 timeout or 404, 3 authentication, 5
	 * slow challenge, 6 transport, 7 other.
	 */
	private void callListener(boolean isLogin, boolean r, int reason,
			SipResponse sipResponse) {
		inProgress = false;
		synchronized (this) {
			notifyAll();
		}
		if (isLogin) {
			int prvState = account.getState();
			int state = r ? 1 : 0;
			account.setState(state);
			if(account.getRegistrationClient()==this) {
				phone.phoneListener.loginStateChanged(account, state, prvState,
						reason, sipResponse);
			}
		}
	}

	/**
	 * A null transaction comes from the transport-resolution path and counts as a login; an
	 * Expires that cannot be read counts as an unregister.
	 */
	private boolean isLogin(final ClientTransaction trn) {
		if (trn == null) {
			return true;
		}

		boolean isLogin = false;
		try {
			SipRequest register = trn.getInitialRequest();
			Expires expires = register.getExpires();
			isLogin = expires.getExpires() != 0;
		} catch (SipException e) {
			Log.e(TAG, "response timeout, can't check register expire ", e);
		}
		
		return isLogin;
	}

	public void response(ClientTransaction ct, SipResponse response,
			TransportInfo ti) {
		int m = response.getStatusCode();

		// Provisional responses are ignored; only final ones drive state.
		if (m < 200) {
			return;
		}

		if (useConnectionFailedRelogin && (ti.isTCP() || ti.isTLS())) {
			try {
				TransportManager.setConnectionClosedCallback(this, ti);
			} catch (SipException e) {
				Log.e(TAG, "cannot set connection closed callback", e);
			}
		}
		SipRequest register=ct.getInitialRequest();
		Expires registerExpires = null;
		try {
			registerExpires=register.getExpires();
		} catch (SipException e) {
			Log.e(TAG, "can't get Expires from our REGISTER ", e);
		}
		
		// A request without Expires is handled as an unregister, so no refresh is scheduled and no
		// login state changes.
		boolean isLogin = registerExpires!=null&&registerExpires.getExpires()!=0;
		if (response.isStatusCode2xx()) {
			if (registerExpires!=null&&registerExpires.getExpires() != 0) {
				scheduleWhenSendNextRegister(register, response);
			}
			updateGr(response);
			updatePreconfRoutes(response);
			updatePath(response);
			callListener(isLogin, true, 1, response);
		} else {
			int code = response.getStatusCode();
			// sendFirstTime allows one answer per sendRegister: after REGISTER, 401, authorized
			// REGISTER, a second 401 falls to the branch below and is reported with reason 3
			// followed by a relogin.
			if ((code == 401 || code == 407) && sendFirstTime) {
				long dt = System.currentTimeMillis() - sendRegisterTime;
				if (dt > BIG_DELAY_MS) {
					Log.w(TAG, "delta time between 1st register " +
							"and autorization is " + dt +
							" ms (>" + BIG_DELAY_MS + " ms )");
					
					callListener(isLogin, false, 5, null);
					failoverRelogin();
				} else {
					if (testImsMode) {
						updatePreconfRoutes(response);
						updatePath(response);
					}
					try {
						sendRegisterWithAuthorization(registerExpires, response);
					} catch (SipException e) {
						Log.w(TAG, "unknown realm ", e);
						callListener(isLogin, false, 3, null);
					}
				}
			} else if (code == 423) {
				// Min-Expires becomes the account's new expires, with 180 s when the header is
				// unreadable, and the request is resent as a login.
				int min = 180;
				try {
					min = (int) response.getMinExpires().getMinExpires();
				} catch (Throwable e) {
					Log.w(TAG,  "cannot get Min-Expires header from 423 response", e);
				}
				account.setRegisterExpires(min);
				try {
					sendRegister(true, false);
				} catch(Throwable e) {
					Log.e(TAG, "cannot send register after response 423");
				}
			} else if (code == 401 || code == 407) {
				callListener(isLogin, false, 3, response);
				if(isLogin) {
					failoverRelogin();
				}
			} else if(code == 404) {
				callListener(isLogin, false, 2, response);
				if (isLogin) {
					failoverRelogin();
				}
			} else if(response.isStatusCode3xx() && phone.registerRedirectCallback != null) {
				phone.registerRedirectCallback.response3xx(account, response);
				return;
			} else {
				callListener(isLogin, false, 7, response);
				if (isLogin) {
					failoverRelogin();
				}
			}
		}
	}

	/**
	 * Stores the gr parameter of the top Contact in the account; read failures are only logged.
	 */
	private void updateGr(SipResponse response) {
		try {
			Contact contact = response.getContact(true);

			if (contact != null) {
				String gr = contact.getParameter("gr");
				account.setGR(gr);
			}
		} catch (Throwable t) {
			Log.e(TAG, "cannot update ;gr= ", t);
		}
	}
	
	/**
	 * Service-Route headers become the account's route set, and their absence clears it; skipped
	 * once closed.
	 */
	private void updatePreconfRoutes(SipResponse response) {
		if(isClosed()) {
			return;
		}
		try {
			if (response.hasServiceRoute()) {
				ServiceRoute[] sr = response.getServiceRoutes();
				Route[] routes = SipUtil.createRoutes(sr);
				account.setPreconfRouteSet(routes);
			} else {
				account.setPreconfRouteSet(null);
			}
		} catch (Throwable t) {
			Log.e(TAG, "cannot update account preconf.routes ", t);
		}
	}

	private void updatePath(SipResponse response) {
		try {
			if (response.hasPath()) {
				account.setPath(response.getPaths());
			} else {
				account.setPath(null);
			}
		} catch (Throwable t) {
			Log.e(TAG, "cannot update account Path");
		}
	}

	/**
	 * Resetting the proxy transport and refreshing the dnsjava default resolver makes the next
	 * attempt resolve afresh. The delay is computed in long, e.g. 20 s gives 20000 ms.
	 */
	private void failoverRelogin() {
		if(isClosed()) {
			return;
		}
		
		// wait failoverDelaySec before relogin again
		Log.e(TAG, "proxy is failed, relogin after " + failoverDelaySec + " sec");

		try {
			account.resetProxyTI();
			Lookup.refreshDefault();
		} catch (Throwable e) {
			Log.e(TAG, "rebuildTI error", e);
		}
		cancelTimerTask();
		timerTask = new RegistrationTimerTask(this);
		SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true), failoverDelaySec*1000L);
	}

	/**
	 * Same relogin as failover but after connectionClosedDelayMs (default 1000 ms) and without
	 * resetting DNS or the proxy transport.
	 */
	public void connectionClosed(TransportInfo ti) {
		if (isClosed()) {
			return;
		}
		// wait connectionClosedDelayMs before relogin
		Log.w(TAG, "TCP connection closed, relogin after "+connectionClosedDelayMs +" ms");
		cancelTimerTask();
		timerTask = new RegistrationTimerTask(this);
		SipTimer.insert(new MVRunnableTimerJob(timerTask,false, true), connectionClosedDelayMs);
	}

	/**
	 * The lifetime comes from the response Contact that matches ours, else the top Contact, else
	 * the Expires header, else the account's configured value. The refresh runs at 75 % of it with
	 * a floor of 10 s: 3600 gives 2700 s, while 10 gives 7, raised to 10. A nonzero
	 * overrideExpires is applied after the floor, so 5 gives 5 s.
	 */
	void scheduleWhenSendNextRegister(SipRequest register,
			SipResponse response) {

		long seconds = -1;
		try {
			Contact requestContact = register.getContact(true);
			Contact respConts[] = response.getContacts();
			Contact respContact = getCorrespondingContact(requestContact, respConts);
			if (respContact == null) {
				Log.w(TAG, "Can't get Contact from response corresponding REGISTER contact, use top");
				// no matching contact, use the top one
				respContact = response.getContact(true);
			}
			if (respContact != null && respContact.hasExpires()) {
				seconds = respContact.getExpires();
			} else {
				if (response.hasExpires()) {
					seconds = response.getExpires().getExpires();
				}
			}

		} catch (SipException e) {
			Log.e(TAG,
					"Can't get Expires from REGISTER OK:"
							+ response, e);
		}
		if (seconds == -1) {
			Log.w(TAG,
					"Proxy did not set expires in REGISTER response: "
							+ response);
			seconds = account.getRegisterExpires();
			Log.d(TAG, "Get expires from phone account, expires (sec)="
					+ seconds);
		}

		// register again after 75% of the expires value.
		long resendRegister = (long) (seconds * 0.75);
		if (resendRegister < 10) {
			Log.w(TAG, "resendRegister is less than 10 second, set 10 second");
			resendRegister = 10;
		}
		if(overrideExpires!=0) {
			resendRegister = overrideExpires;
		}
		cancelTimerTask();
		timerTask = new RegistrationTimerTask(this);
		Log.d(TAG, "Next REGISTER will be sent after " + resendRegister
				+ " seconds");
		SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true), resendRegister * 1000);
	}

	/**
	 * A response Contact matches on an equal host string and an equal user name, two null user
	 * names counting as equal; ports and parameters are ignored, the first match wins, and null
	 * means none matched.
	 */
	private Contact getCorrespondingContact(Contact requestContact,
			Contact contacts[]) {

		SipURL sipURL = requestContact.getNameAddress().getAddress();

		String requestUserName = sipURL.getUserName();
		String requestHost = sipURL.getHost();

		for (int i = 0; i < contacts.length; i++) {
			Contact respContact = contacts[i];
			SipURL _sipURL = respContact.getNameAddress().getAddress();
			String _username = _sipURL.getUserName();
			String _host = _sipURL.getHost();

			if (!requestHost.equals(_host)) {
				continue;
			}

			if (requestUserName != null ? !requestUserName.equals(_username)
					: _username != null) {
				continue;
			}
			return respContact;
		}
		return null;
	}

	/**
	 * sends REGISTER with authorization header built from the challenge
	 * @throws SipException 
	 */
	private synchronized void sendRegisterWithAuthorization(
			Expires previousExpires, SipResponse response) throws SipException {
		
		// The challenge comes from WWW-Authenticate for 401 and Proxy-Authenticate otherwise. A
		// missing header, an unknown realm or a missing Expires throws SipException, which
		// response reports with reason 3. The new request keeps the earlier login or unregister
		// intent but gets a fresh CSeq.
		DigestChallenge drc;
		int code = response.getStatusCode();// previous response
		if (code == 401) {
			WWWAuthenticate wa = response.getWWWAuthenticate(true);
			if(wa==null)
				throw new SipException("No WWWAuthenticate in response 401");
			drc = wa.getChallenge();
		} else {
			ProxyAuthenticate pa = response.getProxyAuthenticate(true);
			if(pa==null)
				throw new SipException("No ProxyAuthenticate in response 407");
			drc = pa.getChallenge();
		}
		
		String realm = drc.getRealm();
		SecurityTriad st = account.getSecurityTriad(realm);
		if(st==null)
			throw new SipException("Unknown realm:"+realm);
		if(previousExpires==null)
			throw new SipException("Previous REGISTER without Expires ?");
		long exp = previousExpires.getExpires();

		SipRequest register = createRegister(exp != 0);
		TransportInfo proxyTI;
		try {
			proxyTI = getTransportInfo(account, proxyURL);
			if (testImsMode) {
				if (account.hasPreconfRouteSet()) {
					register.setRoutes(account.getPreconfRouteSet());
				}
				if (account.hasPath()) {
					register.setPaths(account.getPath());
				}
			}
			
			ListenPoint listenPoint = proxyTI.getCurrentListenPoint();
			Contact contact = TransportManager.getLocalContact(listenPoint, account.getUserName());
			if (getSipInstance() != null) {
				contact.getNameAddress().setDisplayName("");
				contact.setParameter("+sip.instance", getSipInstance());
			}
			register.setHeader(contact);
		} catch (Throwable e) {
			Log.e(TAG,  "cannot resolve dns", e);
			transportError(null, e);
			return;
		}
		
		// The credential is computed from the finished request, after the Contact is set, and is
		// kept as lastAuthorization for later sendRegister calls.
		DigestCredential dc = new DigestCredential(register, drc,
				st.getUserId(), st.getPassword());

		if (code == 401) {
			lastAuthorization = new Authorization(dc);
		} else {
			lastAuthorization = new ProxyAuthorization(dc);
		}
		register.addHeader(lastAuthorization, true);
		account.insertAdditionalHeadersToMessage("REGISTER", register);
		sendFirstTime = false;
		// After close only an unregister retry (Expires 0) is still sent; a login retry is
		// dropped.
		if (isClosed()&&exp!=0) {
			Log.d(TAG, "only UnREGISTER can be send in closed state");
		} else {
			ct = ClientTransaction.create(register, proxyTI, this, true, null);
			Log.d(TAG, "send register with authorization");
		}
	}

	/**
	 * Returns at once if nothing is pending, otherwise waits up to timeoutMS for callListener's
	 * notifyAll; by Object.wait rules 0 waits without limit, and an interrupt ends the wait early.
	 */
	public void waitLoginDone(int timeoutMS) {
		synchronized(this) {
			if(!inProgress) {
				return;
			}
			try {
				wait(timeoutMS);
			} catch (InterruptedException e) {
				
			}
		}
	}
}
