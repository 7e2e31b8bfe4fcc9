package com.oblezo.mvutil.enums;

/**
 * Transport of the SIP soft switch, as named by the provisioning data (upper case).
 */
public enum TransportType {
	UDP,
	TCP,
	TLS
}
