package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

/**
 * 
 * specific object used for reflecting result of successful authentication method invoke
 * 
 * @see com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService
 * 
 */
public class AuthenticateResultWrapper implements Serializable {

    /**
     * the t-server authorization token string to be used in next invocations of services
     */
    private String authorizationToken;

    /**
     * the Token Manager token that represent the authentication token that has been obtained from the Manager
     */
    private String serverToken;

    /**
     * the customer id of the user
     */
    private Integer customerId;

    /**
     * describes the reason of the failure. This status is taken into consideration only if the operation fails (e.g. operationResult is false)
     */
    private OperationFailureReasons failureReason;

    /**
     * a boolean value that tells if the authentication has been successful {@code true} and if the operation has not been successful {@code false}
     */
    private boolean operationResult;

    /**
     * method that returns the authorization token. It is to be used for next invocations of services.
     * 
     * @return string that represents the authorization token of current login session
     */
    public String getAuthorizationToken() {
	// There is no constructor taking values, so each field is null or false until its setter runs.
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
     * method used to return the value of serverToken of this wrapper
     * 
     * @return string that represents the server token of current login session
     */
    public String getServerToken() {
	return serverToken;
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
     * method used to return the value of customerId of this wrapper
     * 
     * @return an Integer representing the customer id of the user
     */
    public Integer getCustomerId() {
	// This is an Integer, not an int, so null can mark an unset customer id apart from zero.
	// Unboxing a null value into an int throws NullPointerException.
	return customerId;
    }

    /**
     * method used to set the customer id of user
     * 
     * @param customerId
     */
    public void setCustomerId(Integer customerId) {
	this.customerId = customerId;
    }

    /**
     * method used to return the status of the authentication operation
     * 
     * @return a boolean value that tells if the authentication has been successful {@code true} and if the operation has not been successful {@code false}
     */
    public boolean isOperationResult() {
	// This is false by default, so an unset wrapper counts as a failed authentication.
	return operationResult;
    }

    /**
     * method used to set operation result
     * 
     * @param operationResult
     *            is a boolean value that tells if the authentication has been successful {@code true} and if the operation has not been successful {@code false}
     */
    public void setOperationResult(boolean operationResult) {
	this.operationResult = operationResult;
    }

    /**
     * Meaningful only when isOperationResult() is false. It may be null on success or if never
     * set.
     */
    public OperationFailureReasons getFailureReason() {
	return failureReason;
    }

    /**
     * Stored with no check against operationResult.
     */
    public void setFailureReason(OperationFailureReasons failureReason) {
	this.failureReason = failureReason;
    }

    /**
     * customerId takes the second slot here, where the activate wrappers print
     * uniqueUserIdentifier. This class has no such field.
     */
    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	sb.append("AuthenticateResultWrapper");
	sb.append("{");
	sb.append("operationResult=").append(this.operationResult);
	sb.append(", customerId=").append(this.customerId);
	sb.append(", authorizationToken=").append(this.authorizationToken);
	sb.append(", serverToken=").append(this.serverToken);
	sb.append(", failureReason=").append(this.failureReason);
	sb.append('}');
	return sb.toString();
    }
}
