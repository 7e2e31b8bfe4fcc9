package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

/**
 * 
 * specific object used for reflecting result of successful activate method invoke
 * 
 * @see com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService
 * 
 */
public class ActivateResultWrapperV2 implements Serializable {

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
     * the optional encryption key used for this authentication session
     */
    private String encryptionKey;

    /**
     * describes the reason of the failure. This status is taken into consideration only if the operation fails (e.g. operationResult is false)
     */
    private OperationFailureReasons failureReason;

    /**
     * method that returns the authorization token. It is to be used for next invocations of services.
     * 
     * @return string that represents the authorization token of current login session
     */
    public String getAuthorizationToken() {
	// There is no constructor taking values, so every field is filled through setters. A fresh
	// instance reads as a failed activation with a null failure reason.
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
	// This is false until setOperationResult(true) runs. An unset wrapper therefore counts as
	// failed.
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
    public OperationFailureReasons getFailureReason() {
	// This uses OperationFailureReasons from the distribution client package, the same type as
	// BTokenResultWrapper, and not ActivateResultWrapper's OperationFailureReason.
	return failureReason;
    }

    /**
     * @param failureReason
     *            the failure reason to set
     */
    public void setFailureReason(OperationFailureReasons failureReason) {
	this.failureReason = failureReason;
    }

    /**
     * The output matches ActivateResultWrapper's field order and only adds encryptionKey at the
     * end. Keep that order so logs from both versions line up.
     */
    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	sb.append("ActivateResultWrapperV2");
	sb.append("{");
	sb.append("operationResult=").append(this.operationResult);
	sb.append(", uniqueUserIdentifier=").append(this.uniqueUserIdentifier);
	sb.append(", authorizationToken=").append(this.authorizationToken);
	sb.append(", serverToken=").append(this.serverToken);
	sb.append(", failureReason=").append(this.failureReason);
	// The key is optional and prints as null when none was set.
	sb.append(", encryptionKey=").append(this.encryptionKey);
	sb.append('}');
	return sb.toString();
    }

    /**
     * @param encryptionKey
     *            the encryption key to set
     */
    public void setEncryptionKey(String encryptionKey) {
	// The key is optional for the session, so null is a valid value here.
	this.encryptionKey = encryptionKey;
    }

    /**
     * @return the encryption key used for this authentication session
     */
    public String getEncryptionKey() {
	// This returns the last value set, or null if setEncryptionKey was never called.
	return encryptionKey;
    }

}
