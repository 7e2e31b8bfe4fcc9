/*
 * Resolves a SIP domain, port and transport into LocationUri destinations, and its static setters
 * forward the DNS timeout and A-query mode to DNSHandler. getUriList builds a URI-style string
 * that is used only in logs and errors. It then runs LocationResolver in non-E.164 mode with the
 * domain as NAPTR matcher. Any failure, including an empty result, reaches the caller as
 * UnknownHostException.
 */
package com.oblezo.sip.resolver;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNSMode;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;

import java.net.UnknownHostException;
import java.util.List;

public class SipDnsResolver implements SipDnsResolverInterface {
	private static final String TAG = "DnsResolver";
	
	public static void setTimeout(int timeout) {
        DNSHandler.setTimeout(timeout);
    }
     
	public static void setAQueryMode(DNSMode mode) {
        DNSHandler.setAQueryMode(mode);
    }

	public List<LocationUri> getUriList(boolean ipv6, String protocol, String domainName, int targetPort, String transport) throws UnknownHostException {
        
        if (protocol == null)
            protocol  = "sip";
        
        StringBuilder url = new StringBuilder();
            // For example sips, example.com, 5061 and tls give
            // sips:example.com:5061;transport=tls.
            url.append(protocol).append(':').append(domainName);
            
        if (targetPort > 0)
            url.append(':').append(targetPort); 
        
        if (transport != null)
            url.append(";transport=").append(transport);
        
        Log.d(TAG, (ipv6 ? "IPv6" : "IPv4") + " DNS request to resolve: " + url.toString());
        
        try {
			long time = System.currentTimeMillis();
			//Use only D2x
			LocationResolver resolver = new LocationResolver(ipv6, protocol, domainName, targetPort, transport);
	        // The domain itself serves as the NAPTR next-hop matcher.
	        resolver.setRegExpMatcher(domainName);
	        List<LocationUri> uris = resolver.resolve(false);

	        if (uris.isEmpty()) {
	        	Log.d(TAG, "DNS resolver did not find any entries, returns unknown host");
	        	throw new UnknownHostException(url.toString());
	        }
	        else {
	        	Log.d(TAG, "DNS resolver time=" + (System.currentTimeMillis() - time));
	        }
	
	        Log.d(TAG, "resolving result: " + uris);
        
	        return uris;
		} catch (Exception e) {
			// The empty-result exception above is also caught here, so every failure is rethrown
			// with the domain:port text and the cause's toString.
			throw new UnknownHostException(domainName + ":" + targetPort + " ==> " + domainName + ":" + targetPort + " " + e.toString());
		}
	}
}
