/*
 * Pairs each language-resource failure outcome with a message and an HTTP-style status code, and
 * maps a numeric code back to its constant.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

public enum LanguageResourceFailureReason {

    NONE("OK", 200),
    NOT_MODIFIED("not modified", 304),
    RECONDITION_FAILED("recondition failed", 412),
    NOT_FOUND("not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error",
	    500);

    private final String message;
    private final int code;

    private LanguageResourceFailureReason(String message, int status) {
	this.message = message;
	this.code = status;
    }

    public String getMessage() {
	return message;
    }

    public int getCode() {
	return code;
    }

    /**
     * Scans the constants in declared order and returns the one with this code, so findValue(304)
     * gives NOT_MODIFIED. Any code with no constant, such as 401, falls back to
     * INTERNAL_SERVER_ERROR, so the result is never null.
     */
    public static LanguageResourceFailureReason findValue(int code) {
	for (LanguageResourceFailureReason value : values()) {
	    if (value.getCode() == code)
		return value;
	}

	return LanguageResourceFailureReason.INTERNAL_SERVER_ERROR;
    }
}
