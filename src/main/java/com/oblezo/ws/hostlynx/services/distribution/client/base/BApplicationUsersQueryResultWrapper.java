/*
 * Serializable reply bean with two tokens, a success flag, a failure reason and the matching
 * entries; every field is set through a setter and the getters return it unchanged.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

/**
 * Reply to an application users query: the address book entries whose numbers belong to users of the service.
 */
public class BApplicationUsersQueryResultWrapper implements Serializable {

    private String authorizationToken;
    private String serverToken;
    /**
     * false until setOperationResult(true) is called.
     */
    private boolean operationResult;
    /**
     * Stays null unless a reason is set; nothing here ties it to the value of operationResult.
     */
    private OperationFailureReasons failureReason;
    /**
     * null until set; the getter hands out the stored list itself rather than a copy.
     */
    private List<BNativeAddressBookEntry> applicationUsers;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    public List<BNativeAddressBookEntry> getApplicationUsers() {
        return applicationUsers;
    }

    public void setApplicationUsers(List<BNativeAddressBookEntry> applicationUsers) {
        this.applicationUsers = applicationUsers;
    }
}
