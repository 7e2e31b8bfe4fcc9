package com.oblezo.sip.resolver;

import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Resolves a SIP target (domain or IP, port, transport) to the destinations to try in order.
 */
public interface SipDnsResolverInterface {
	List<LocationUri> getUriList(boolean ipv6, String protocol, String domainName, int targetPort, String transport) throws UnknownHostException;
}
