/*
 * Receives a session's STUN outcome as a code: zero on success, negative constants for failures.
 */
package com.oblezo.miniphone;

public interface STUNCallback {
	public final static int RESPONSE_TIMEOUT = -1;
	public final static int SUCCESS = 0;
	public final static int BAD_RESPONSE = -2;
	public final static int CANNOT_SEND_REQUEST = -3;

	boolean stunResponse(final Session session, final int code);
}
