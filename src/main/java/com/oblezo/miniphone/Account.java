/*
 * Keeps one SIP identity and what registration learns for it, and works out where its requests go.
 * getTI resolves the proxy next hop lazily and caches it until resetProxyTI. setProxyDnsURL calls
 * resetProxyTI, so a redirect proxy is used on the next getTI and takes precedence over the
 * configured IP and port. usePreconfRoutes applies the stored route set to a request and picks the
 * proxy or the request's own host as next hop. getTI and resetProxyTI lock the account.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Path;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

/**
 * A SIP account: user@domain, credentials, the proxy requests go through and the registration
 * state (0 = not registered, 1 = registered).
 */
public class Account {
	private final String userName;
	private final String userId;
	private final String password;
	private final String displayName;
	private String domain;
	private final boolean ipv6;
	private final Transport transport;
	private final String proxyIP;
	private final int proxyPort;
	private String proxyDnsURL;
	private TransportInfo proxyTI;
	/**
	 * Volatile so that a state set on one thread is seen by getState on another without locking.
	 */
	private volatile int state;
	private int registerExpires = 3600;
	private String signature;
	private RegistrationClient registrationClient;
	private Route[] preconfRouteSet;
	private Path[] path;
	private String gr;

	Account(String userName, String userId, String password, String displayName, String domain, boolean ipv6,
			Transport transport, String proxyIP, int proxyPort) {
		this.userName = userName;
		// A null or empty userId falls back to the user name, so getSecurityTriad then
		// authenticates with the user name.
		this.userId = userId != null && userId.length() > 0 ? userId : userName;
		this.password = password;
		this.displayName = displayName;
		this.domain = domain;
		this.ipv6 = ipv6;
		this.transport = transport;
		this.proxyIP = proxyIP;
		this.proxyPort = proxyPort;
		// The signature comes from userName and domain, here and in generateSignature only;
		// setDomain leaves it unchanged.
		generateSignature();
	}

	public static String getStateName(int state) {
		return state == 1 ? "REGISTERED" : "NOT_REGISTERED";
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getRegisterExpires() {
		return registerExpires;
	}

	public void setRegisterExpires(int registerExpires) {
		this.registerExpires = registerExpires;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/** Proxy given by a REGISTER redirect; used instead of the configured one. */
	public void setProxyDnsURL(String url) {
		this.proxyDnsURL = url;
		resetProxyTI();
	}

	public String getSignature() {
		return signature;
	}

	public void generateSignature() {
		// Hex of String.hashCode: a hash of 255 gives "ff", and a negative hash such as -1 gives
		// "ffffffff". MiniphoneUtils.generateCallId puts it after the @ of each Call-ID.
		signature = Integer.toHexString((userName + "@" + domain).hashCode());
	}

	public boolean isUseProxy() {
		// True with a redirect proxy or a non-empty configured proxy IP; when false,
		// usePreconfRoutes does not call getTI.
		return proxyDnsURL != null || (proxyIP != null && proxyIP.length() > 0);
	}

	public boolean isIPv6() {
		return ipv6;
	}

	Transport getTransport() {
		return transport;
	}

	/** Next hop of the proxy (resolved once, until resetProxyTI). */
	public synchronized TransportInfo getTI() throws SipException {
		if (proxyTI == null) {
			SipURL url;
			if (proxyDnsURL != null) {
				url = new SipURL(proxyDnsURL);
			} else {
				// Any colon marks an IPv6 literal and gets brackets. The port is added only when
				// positive: "2001:db8::1" with 5060 gives sip:[2001:db8::1]:5060, and with 0 gives
				// sip:[2001:db8::1].
				url = new SipURL("sip:" + (proxyIP.indexOf(':') >= 0 ? "[" + proxyIP + "]" : proxyIP)
						+ (proxyPort > 0 ? ":" + proxyPort : ""));
				// UDP or no transport leaves the URI without a transport parameter; any other
				// transport adds its lower-cased enum name.
				if (transport != null && transport != Transport.UDP)
					url.setParameter("transport", transport.name().toLowerCase());
			}
			// Resolution runs inside the lock, so concurrent callers wait for the first one and
			// share its cached result.
			proxyTI = TransportManager.getTI(ipv6, url);
		}
		return proxyTI;
	}

	public synchronized void resetProxyTI() {
		proxyTI = null;
	}

	public boolean isUseOutboundProxy() {
		return isUseProxy();
	}

	/**
	 * Puts the route set learnt at registration into an out-of-dialog request and gives its next
	 * hop: the proxy, else the Request-URI's host.
	 */
	public TransportInfo usePreconfRoutes(SipRequest request) throws SipException {
		// Routes are set only when the set is non-empty; null or an empty array leaves the
		// request's routes as they were.
		if (hasPreconfRouteSet())
			request.setRoutes(preconfRouteSet);
		return isUseProxy() ? getTI() : TransportManager.getTI(ipv6, request.getRequestURL());
	}

	public RegistrationClient getRegistrationClient() {
		return registrationClient;
	}

	public void setRegistrationClient(RegistrationClient registrationClient) {
		this.registrationClient = registrationClient;
	}

	public boolean hasPreconfRouteSet() {
		return preconfRouteSet != null && preconfRouteSet.length > 0;
	}

	public Route[] getPreconfRouteSet() {
		return preconfRouteSet;
	}

	public void setPreconfRouteSet(Route[] routes) {
		this.preconfRouteSet = routes;
	}

	public boolean hasPath() {
		return path != null && path.length > 0;
	}

	public Path[] getPath() {
		return path;
	}

	public void setPath(Path[] path) {
		this.path = path;
	}

	public void setGR(String gr) {
		this.gr = gr;
	}

	public SecurityTriad getSecurityTriad(String realm) {
		return new SecurityTriad(userId, password, realm);
	}

	/** Adds the headers configured for a request kind ("REGISTER", "SUBSCRIBE/&lt;event&gt;"); none are. */
	public void insertAdditionalHeadersToMessage(String key, SipRequest request) {
	}

	@Override
	public String toString() {
		return "Account " + userName + "@" + domain + " " + getStateName(state) + (gr != null ? " gr=" + gr : "");
	}
}
