/*
 * Mutable result holder with two strings, a success flag and a failure reason, each behind a plain
 * getter and setter with no checks.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

/**
 * Result of fetching a client language resource: its version and language code, as the server's
 * headers give them, and whether it succeeded.
 */
public class ClientLanguageResourceResultWrapper implements Serializable {

    /**
     * Holds the version text exactly as received; it is null until set.
     */
    private String languageVerion;
    private String languageCode;
    /**
     * False until set, so a freshly built instance reads as a failure.
     */
    private boolean operationResult;
    /**
     * Null until set, even when operationResult is false; nothing here keeps the flag and the
     * reason consistent.
     */
    private LanguageResourceFailureReason failureReason;

    /**
     * Leaves every field at its default: the strings and reason null, the flag false.
     */
    public ClientLanguageResourceResultWrapper() {
    }

    public String getLanguageVerion() {
        return languageVerion;
    }

    public void setLanguageVerion(String languageVerion) {
        this.languageVerion = languageVerion;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public LanguageResourceFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(LanguageResourceFailureReason failureReason) {
        this.failureReason = failureReason;
    }
}
