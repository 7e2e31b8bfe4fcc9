package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * The last error of a CMS call: its text and, when the CMS gave one, the failure reason.
 */
public class BCmsError {

    private final String error;
    private final OperationFailureReasons failureReason;

    public BCmsError(String error) {
        this(error, null);
    }

    /**
     * A null text (as from an exception without message) is kept as "", so getError is never null.
     */
    public BCmsError(String error, OperationFailureReasons failureReason) {
        this.error = error == null ? "" : error;
        this.failureReason = failureReason;
    }

    public String getError() {
        return error;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    @Override
    public String toString() {
        return error + " (" + failureReason + ")";
    }
}
