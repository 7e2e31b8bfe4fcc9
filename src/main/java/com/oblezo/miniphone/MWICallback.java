package com.oblezo.miniphone;

/**
 * Told of every message-summary NOTIFY (voice mail counts).
 */
public interface MWICallback {
	void mwiNotification(Account account, MWIParser mwi);
}
