package com.oblezo.sip.stack.dialog;

/**
 * CREATED (nothing sent), OPENING (initial request sent or received), EARLY (provisional with
 * To tag), CONFIRMED (2xx, or NOTIFY for a subscription), TERMINATED.
 */
public enum DialogState {
	CREATED, OPENING, EARLY, CONFIRMED, TERMINATED
}
