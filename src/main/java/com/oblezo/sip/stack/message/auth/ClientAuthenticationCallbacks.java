package com.oblezo.sip.stack.message.auth;

/**
 * Gives the credentials for a challenge's realm; null = unknown realm (no retry).
 */
public interface ClientAuthenticationCallbacks {
	SecurityTriad getSecurityTriad(String realm);
}
