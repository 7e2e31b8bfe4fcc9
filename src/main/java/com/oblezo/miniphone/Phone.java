/*
 * Runs the single-account phone on the SIP stack as a process-wide singleton. init makes it the
 * stack's request listener; it keeps the account list, the open calls and the MWI subscription.
 * incomingRequest hands ACKs and in-dialog requests to the matching Session and new INVITEs to
 * incomingInvite. It answers MESSAGE, OPTIONS and unsolicited message-summary NOTIFY with 200, and
 * anything else with 405. Calls, transfers and MESSAGEs build their target with targetURL, so a
 * bare number becomes number@domain. Sessions added by makeCall or incomingInvite stay listed
 * until freeSession.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.RequestListener;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone: one account, its registration, the calls (Session) and the MWI subscription, on the
 * SIP stack. Receives the requests no subscription dialog takes.
 */
public class Phone implements RequestListener {
	private static final String TAG = "Phone";
	/** The program's own SIP port (any free one if taken). */
	static final int SIP_PORT = 5090;
	private static final Phone phone = new Phone();
	/**
	 * Static and copy-on-write, so loops over it do not fail while updateAccount or clearAccounts
	 * replace entries; updateAccount leaves exactly one entry.
	 */
	private static final List<Account> accounts = new CopyOnWriteArrayList<Account>();
	private static String userAgent;
	private static boolean addUserAgentToAllMessages;

	PhoneListener phoneListener;
	Runnable resetNetworkConnection;
	RegisterRedirectCallback registerRedirectCallback;
	TransferCallbacks transferCallbacks;
	MWICallback mwiCallback;
	public List<SupportedCodec> supportedAudioCodecs = new CopyOnWriteArrayList<SupportedCodec>();
	public List<SupportedCodec> supportedDtmfCodecs = new CopyOnWriteArrayList<SupportedCodec>();
	int audioPTime = 20;
	boolean zeroHostHold;
	/**
	 * incomingInvite answers 486 once this many sessions are listed, unless the INVITE has a
	 * Replaces header; makeCall does not check it.
	 */
	private int maxOpenSessions = 2;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private SubscriptionClient mwiClient;
	private int rtpPorts;

	public static Phone instance() {
		return phone;
	}

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setAddUserAgentToAllMessages() {
		addUserAgentToAllMessages = true;
	}

	/**
	 * Adds User-Agent only after setAddUserAgentToAllMessages has been called; nothing sets the
	 * flag back to false.
	 */
	static void addUserAgent(SipMessage m) {
		if (addUserAgentToAllMessages)
			m.setUserAgent(userAgent);
	}

	/** Sets the single account (replacing an earlier one and closing its registration). */
	public static void updateAccount(String user, String userId, String password, String displayName, String domain,
			boolean ipv6, Transport transport, String proxyIP, int proxyPort) {
		// Each old registration client is closed before the list is cleared, since the old Account
		// object is no longer reachable afterwards.
		for (Account a : accounts) {
			if (a.getRegistrationClient() != null)
				a.getRegistrationClient().close();
		}
		accounts.clear();
		accounts.add(new Account(user, userId, password, displayName, domain, ipv6, transport, proxyIP, proxyPort));
	}

	public void init() {
		TransactionManager.setRequestListener(this);
	}

	public void setPhoneListener(PhoneListener l) {
		phoneListener = l;
	}

	public void setTransferCallbacks(TransferCallbacks cb) {
		transferCallbacks = cb;
	}

	public void setMWICallback(MWICallback cb) {
		mwiCallback = cb;
	}

	public void setRegisterRedirectCallback(RegisterRedirectCallback cb) {
		registerRedirectCallback = cb;
	}

	public void setResetNetworkConnection(Runnable r) {
		resetNetworkConnection = r;
	}

	public void setMaxOpenSessions(int max) {
		maxOpenSessions = max;
	}

	public void setZeroHostHold(boolean zero) {
		zeroHostHold = zero;
	}

	/**
	 * Listens on local:port (port 0 = the program's port, or any free one when it is taken); no
	 * local address (no network) closes the listen points.
	 */
	public void setListenPoint(InetAddress local, int port, Transport transport) throws SipException {
		if (local == null) {
			TransportManager.closeListenPoints();
			return;
		}
		try {
			// Port 0 first tries SIP_PORT; if that fails it retries with port 0. An explicit port
			// that fails rethrows.
			TransportManager.openListenPoints(local, port != 0 ? port : SIP_PORT, transport);
		} catch (SipException e) {
			if (port != 0)
				throw e;
			TransportManager.openListenPoints(local, 0, transport);
		}
	}

	public void resetAccountsProxyTI() {
		for (Account a : accounts)
			a.resetProxyTI();
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	public void clearAccounts() {
		closeAccountsRegistrationClients();
		accounts.clear();
	}

	public void closeAccountsRegistrationClients() {
		for (Account a : accounts) {
			if (a.getRegistrationClient() != null)
				a.getRegistrationClient().close();
		}
	}

	/** true: (re)registers with a new RegistrationClient; false: unregisters. */
	public void login(Account account, boolean login) {
		RegistrationClient old = account.getRegistrationClient();
		if (!login) {
			// Unlike logout(), this passes false, does not wait for the answer and leaves the MWI
			// subscription open.
			if (old != null)
				old.logout(false);
			return;
		}
		try {
			// The new client is stored before the old one is closed. If the constructor throws,
			// the old client stays on the account; if rc.login throws, the new one stays and the
			// old one is already closed.
			RegistrationClient rc = new RegistrationClient(account);
			account.setRegistrationClient(rc);
			if (old != null)
				old.close();
			rc.login();
		} catch (SipException e) {
			Log.e(TAG, "cannot login", e);
		}
	}

	/** Unregisters (quick timers), waits up to timeoutMs for the answer, then runs done. */
	public void logout(Account account, int timeoutMs, Runnable done) {
		RegistrationClient rc = account.getRegistrationClient();
		// The MWI subscription is closed even when the account has no registration client, and
		// done runs in every case after the wait.
		if (mwiClient != null) {
			mwiClient.close();
			mwiClient = null;
		}
		if (rc != null) {
			rc.logout(true);
			rc.waitLoginDone(timeoutMs);
		}
		if (done != null)
			done.run();
	}

	public List<Session> getSessions() {
		return sessions;
	}

	/** Calls uriOrNumber (a number goes to number@domain). */
	public Session makeCall(Account account, String uriOrNumber, String displayName) throws SipException {
		// Passes no extra headers and sends the INVITE at once; the seven-argument form only
		// prepares the Session.
		Session s = makeCall(account, uriOrNumber, displayName, null, null, false, false);
		s.startCalling();
		return s;
	}

	/** Prepares a call with extra INVITE headers (e.g. Replaces); startCalling() sends it. */
	public Session makeCall(Account account, String uri, String displayName, Object reserved,
			Map<String, List<SipHeader>> headers, boolean reserved1, boolean reserved2) throws SipException {
		// The session is listed before startCalling, so from then on it counts in incomingInvite's
		// limit check.
		Session s = Session.outgoing(this, account, targetURL(account, uri), displayName, headers);
		sessions.add(s);
		return s;
	}

	public void freeSession(Session s) {
		sessions.remove(s);
	}

	/** newCall was made for a REFER received in transferor: its outcome is reported back there. */
	public void setTransfer(Session transferor, Session newCall) {
		newCall.transferor = transferor;
	}

	/** REFER to the other party of s: call target (blind transfer). */
	public void blindTransfer(Session s, String target) throws SipException {
		s.refer(new NameAddress(null, targetURL(s.getAccount(), target)).toString());
	}

	/** REFER to held: call the party of active, replacing our call with it (attended transfer). */
	public void attendedTransfer(Session held, Session active) throws SipException {
		Dialog d = active.getDialog();
		// The URL is cloned so that setHeaders changes a copy and not the dialog's own remote
		// address object.
		SipURL url = (SipURL) d.getRemoteAddress().getAddress().clone();
		// The party of active receives this Replaces, so its to-tag is our remote tag and its
		// from-tag is our local tag. The whole value is URL-encoded, so ';' becomes %3B and '='
		// becomes %3D.
		url.setHeaders("Replaces=" + URLEncoder.encode(d.getCallId() + ";to-tag=" + d.getRemoteTag()
				+ ";from-tag=" + d.getLocalTag(), StandardCharsets.UTF_8));
		held.refer("<" + url + ">");
	}

	/** Subscribes to the account's message-summary (voice mail); NOTIFYs go to the MWI callback. */
	public void subscribeMWI(final Account account, int expiresSec) throws SipException {
		// Only one MWI subscription is kept; a new call closes the previous one before replacing
		// it.
		if (mwiClient != null)
			mwiClient.close();
		mwiClient = new SubscriptionClient(new SubscriptionCallbacks() {
			public void incomingNOTIFY(SubscriptionClient client, SipRequest notify) {
				// NOTIFYs without a body are not passed on, so the callback only gets parsed
				// bodies.
				if (mwiCallback != null && notify.hasBody())
					mwiCallback.mwiNotification(account, new MWIParser(notify.getBodyAsString()));
			}

			public void subscriptionChanged(SubscriptionClient client, boolean subscribed, Reason reason) {
				Log.d(TAG, "MWI subscription " + subscribed + " " + reason);
			}
		}, "message-summary", account, null, expiresSec, "application/simple-message-summary");
		mwiClient.subscribe(true);
	}

	/** Sends a MESSAGE (RFC 3428) to a number or URI. */
	public void sendMessage(Account account, String to, byte[] body, String contentType, Object reserved1,
			Object reserved2) throws SipException {
		SipURL target = targetURL(account, to);
		// The MESSAGE goes out of dialog: each call gets a new From tag, a new Call-ID and CSeq 1,
		// and the To has no tag.
		SipRequest r = new SipRequest("MESSAGE", target);
		From from = new From(new NameAddress(account.getDisplayName(), ownURL(account)));
		from.setTag(MiniphoneUtils.generateTag());
		r.setFrom(from);
		r.setTo(new To(new NameAddress(null, target)));
		r.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
		r.setCSeq(new CSeq(1, "MESSAGE"));
		r.setBody(contentType, body);
		addUserAgent(r);
		// Route set and next hop come from the account, as for other out-of-dialog requests.
		TransportInfo ti = account.usePreconfRoutes(r);
		ClientTransaction.create(r, ti, null, true, null);
	}

	public void clearSupportedAudioCodecs() {
		supportedAudioCodecs.clear();
	}

	public void addSupportedAudioCodec(SupportedCodec c) {
		supportedAudioCodecs.add(c);
	}

	public boolean hasSupportedAudioCodecs() {
		return !supportedAudioCodecs.isEmpty();
	}

	public void setSupportedAudioPTime(int ptime) {
		audioPTime = ptime;
	}

	public void clearSupportedDtmfCodecs() {
		supportedDtmfCodecs.clear();
	}

	public void addSupportedDtmfCodec(SupportedCodec c) {
		supportedDtmfCodecs.add(c);
	}

	static SipURL ownURL(Account account) throws SipException {
		SipURL u = new SipURL("sip:" + account.getDomain());
		u.setUserName(account.getUserName());
		return u;
	}

	/** sip:/sips: URI as it is (without ?headers), user@host, or number@domain of the account. */
	static SipURL targetURL(Account account, String uri) throws SipException {
		String u = uri.trim();
		int q = u.indexOf('?');
		if (q >= 0)
			u = u.substring(0, q);
		String lower = u.toLowerCase();
		// The scheme test ignores case, but the URI is passed on with its case as given.
		if (lower.startsWith("sip:") || lower.startsWith("sips:"))
			return new SipURL(u);
		if (u.indexOf('@') >= 0)
			return new SipURL("sip:" + u);
		SipURL url = ownURL(account);
		url.setUserName(u);
		return url;
	}

	/** The ?headers of a URI as SIP headers (e.g. Replaces of an attended transfer). */
	static void addUriHeaders(String uri, Map<String, List<SipHeader>> map) {
		int q = uri.indexOf('?');
		if (q < 0)
			return;
		// '>' is removed anywhere, so a URI copied from angle brackets still decodes. Parts
		// without '=' or with an empty name are skipped, and a repeated name adds to the same
		// list.
		for (String h : uri.substring(q + 1).replace(">", "").split("&")) {
			int e = h.indexOf('=');
			if (e <= 0)
				continue;
			try {
				String name = h.substring(0, e);
				List<SipHeader> l = map.get(name);
				if (l == null) {
					l = new ArrayList<SipHeader>();
					map.put(name, l);
				}
				l.add(new SipHeader(name, URLDecoder.decode(h.substring(e + 1), StandardCharsets.UTF_8)));
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "bad header in " + uri);
			}
		}
	}

	int nextRtpPort() {
		// Even ports from 40000 to 41998 in turn: the 1st call gives 40000, the 2nd 40002, and the
		// 1001st 40000 again.
		return 40000 + 2 * (rtpPorts++ % 1000);
	}

	private Session find(Dialog d) {
		for (Session s : sessions) {
			// Matched by identity, so only the Dialog object the Session holds counts.
			if (s.getDialog() == d)
				return s;
		}
		return null;
	}

	public void incomingRequest(ServerTransaction st, SipRequest request, TransportInfo ti) {
		try {
			String method = request.getMethod();
			Dialog d = Dialog.findDialog(request);
			Session s = d == null ? null : find(d);
			// A request with no server transaction gets no response; it goes to the matching
			// session as an ACK, or is dropped.
			if (st == null) {
				if (s != null)
					s.ackReceived(request);
				return;
			}
			// A To tag marks an in-dialog request: an unknown dialog gets 481, and a dialog whose
			// requestReceived returns false gets 500.
			if (request.getTo().getTag() != null) {
				if (s == null) {
					respond(st, request, 481, "Call/Transaction Does Not Exist");
				} else if (!d.requestReceived(request)) {
					respond(st, request, 500, "Server Internal Error");
				} else {
					s.inDialogRequest(st, request);
				}
			} else if (method.equals("INVITE")) {
				incomingInvite(st, request);
			} else if (method.equals("MESSAGE") || method.equals("OPTIONS")) {
				respond(st, request, 200, "OK");
			} else if (method.equals("NOTIFY") && request.getEvent() != null
					&& "message-summary".equals(request.getEvent().getEventType())) {
				// unsolicited MWI
				respond(st, request, 200, "OK");
				// Unsolicited MWI is credited to the first account; the 200 is sent first, even
				// when no callback is set.
				if (mwiCallback != null && !accounts.isEmpty())
					mwiCallback.mwiNotification(accounts.get(0), new MWIParser(request.getBodyAsString()));
			} else {
				respond(st, request, 405, "Method Not Allowed");
			}
		} catch (Throwable e) {
			// Any error, including one thrown by respond, is logged here, so none leaves
			// incomingRequest.
			Log.e(TAG, "error in incoming request", e);
		}
	}

	static void respond(ServerTransaction st, SipRequest request, int code, String reason) throws SipException {
		SipResponse r = SipUtil.createResponse(request, code, reason, null);
		addUserAgent(r);
		st.sendResponse(r);
	}

	private void incomingInvite(ServerTransaction st, SipRequest invite) throws SipException {
		// a call that replaces one of ours does not count against the limit
		if (accounts.isEmpty() || sessions.size() >= maxOpenSessions && invite.getHeaderValue("Replaces") == null) {
			respond(st, invite, 486, "Busy Here");
			return;
		}
		Session replaced = null;
		String replaces = invite.getHeaderValue("Replaces");
		if (replaces != null) {
			// The Call-ID is the first ';'-separated part. Tags are matched by substring from the
			// sender's view: its to-tag is our local tag. If several sessions match, the last one
			// wins.
			String[] p = replaces.split(";");
			for (Session s : sessions) {
				Dialog d = s.getDialog();
				if (d.getCallId().equals(p[0].trim()) && replaces.contains("to-tag=" + d.getLocalTag())
						&& replaces.contains("from-tag=" + d.getRemoteTag()))
					replaced = s;
			}
			if (replaced == null) {
				respond(st, invite, 481, "Call/Transaction Does Not Exist");
				return;
			}
		}
		// New calls always go to the first account. phoneListener is called without a null check,
		// so it must be set before an INVITE arrives.
		Session s = Session.incoming(this, accounts.get(0), st, invite);
		sessions.add(s);
		phoneListener.incomingSession(s, replaced);
	}
}
