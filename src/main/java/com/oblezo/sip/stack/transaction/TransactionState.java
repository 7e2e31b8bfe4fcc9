package com.oblezo.sip.stack.transaction;

/**
 * Transaction states in lifetime order (COMPLETED and later = final response seen). An INVITE
 * client transaction's "Calling" is TRYING; a server INVITE's "Confirmed" stays COMPLETED.
 */
public enum TransactionState {
	TRYING, PROCEEDING, COMPLETED, TERMINATED
}
