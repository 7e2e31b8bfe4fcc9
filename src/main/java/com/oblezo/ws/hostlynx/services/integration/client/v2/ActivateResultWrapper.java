package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

/**
 * 
 * specific object used for reflecting result of successful activate method invoke
 * 
 *
 */
public class ActivateResultWrapper implements Serializable {

    /**
     * the t-server authorization token string to be used in next invocations of services
     */
    private String authorizationToken;

    /**
     * the unique identifier of the user that has been successfully created
     */
    private String uniqueUserIdentifier;

    /**
     * the Token Manager token that represent the authentication token that has been obtained from the Manager
     */
    private String serverToken;

    /**
     * a boolean value that tells if the activation has been successful
     */
    private boolean operationResult;

    /**
     * describes the reason of the failure. This status is taken into consideration only if the operation fails (e.g. operationResult is false)
     */
    private OperationFailureReason failureReason;

    /**
     * method that returns the authorization token. It is to be used for next invocations of services.
     * 
     * @return string that represents the authorization token of current login session
     */
    public String getAuthorizationToken() {
	// There is no constructor taking values, so every field is filled through setters. Each field
	// stays null or false until its setter runs.
	return authorizationToken;
    }

    /**
     * method used to set the authorization token of this service
     * 
     * @param authorizationToken
     *            is token of current login session
     */
    public void setAuthorizationToken(String authorizationToken) {
	this.authorizationToken = authorizationToken;
    }

    /**
     * method used to set the server authorization token.
     * 
     * @param serverToken
     *            is the Token Manager token that represent the authentication token that has been obtained from the Manager
     */
    public void setServerToken(String serverToken) {
	this.serverToken = serverToken;
    }

    /**
     * method used to return the value of serverToken of this wrapper
     * 
     * @return string that represents the server token of current login session
     */
    public String getServerToken() {
	return serverToken;
    }

    /**
     * method used to set the unique user identifier
     * 
     * @param uniqueUserIdentifier
     *            is the unique name of the user
     */

    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
	this.uniqueUserIdentifier = uniqueUserIdentifier;
    }

    /**
     * method used to return the unique user identifier
     * 
     * @return the unique user identifier
     */
    public String getUniqueUserIdentifier() {
	return uniqueUserIdentifier;
    }

    /**
     * method used to return operation result
     * 
     * @return {@code true} if the operation succeeded and {@code false} otherwise
     */
    public boolean isOperationResult() {
	// This is false by default, so a wrapper whose result was never set counts as a failed
	// activation.
	return operationResult;
    }

    /**
     * method used to set operation result
     * 
     * @param operationResult
     *            is {@code true} if the operation succeeded and {@code false} otherwise
     */
    public void setOperationResult(boolean operationResult) {
	this.operationResult = operationResult;
    }

    /**
     * @return the failure reason
     */
    public OperationFailureReason getFailureReason() {
	// This may be null on success, because the reason only applies when operationResult is false.
	// The type is OperationFailureReason from this package, not the OperationFailureReasons used
	// by the V2 wrappers, so values do not carry across.
	return failureReason;
    }

    /**
     * @param failureReason
     *            the failure reason to set
     */
    public void setFailureReason(OperationFailureReason failureReason) {
	// Stored as given, with no check against operationResult.
	this.failureReason = failureReason;
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	sb.append("ActivateResultWrapper");
	sb.append("{");
	// Fields print in a fixed order with the result first. A null field shows as the text null.
	// Keep this order in step with ActivateResultWrapperV2 so log lines compare easily.
	sb.append("operationResult=").append(this.operationResult);
	sb.append(", uniqueUserIdentifier=").append(this.uniqueUserIdentifier);
	sb.append(", authorizationToken=").append(this.authorizationToken);
	sb.append(", serverToken=").append(this.serverToken);
	sb.append(", failureReason=").append(this.failureReason);
	sb.append('}');
	return sb.toString();
    }
}
