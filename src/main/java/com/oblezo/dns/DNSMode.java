package com.oblezo.dns;

/**
 * Where A/AAAA lookups go: the DNS server, the local resolver (InetAddress), or one with the
 * other as fallback.
 */
public enum DNSMode {
	DNS, LOCAL, DNS_LOCAL, LOCAL_DNS
}
