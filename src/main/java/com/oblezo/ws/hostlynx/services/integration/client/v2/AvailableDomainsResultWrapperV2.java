package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * result object returned by getAvailableDomainsV2 method
 * 
 * @see com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService
 * 
 *
 */
public class AvailableDomainsResultWrapperV2 implements Serializable {

    /**
     * the t-server authorization token string to be used in next invocations of services
     */
    private String authorizationToken;

    /**
     * the list of IntegrationDomain objects representing the available domains
     */
    private List<IntegrationDomain> availableDomain;

    /**
     * the Token Manager token that represent the authentication token that has been obtained from the Manager
     */
    private String serverToken;

    /**
     * a boolean value that tells if the operation has been successful
     */
    private boolean operationResult;

    /**
     * describes the reason of the failure. This status is taken into consideration only if the operation fails (e.g. operationResult is false)
     */
    private OperationFailureReasons failureReason;

    /**
     * Declaring the token constructor removes Java's implicit no-argument one. This constructor
     * must stay for code that creates the wrapper empty.
     */
    public AvailableDomainsResultWrapperV2() {
    }

    /**
     * construct a new available domain result object
     * 
     * @param authorizationToken
     */
    public AvailableDomainsResultWrapperV2(String authorizationToken) {
	// This goes through the setter, not the field, so anything later added to
	// setAuthorizationToken also applies at construction.
	setAuthorizationToken(authorizationToken);
    }

    /**
     * method that returns the server token obtained from the Manager
     * 
     * @return string that represents the server token of current login session
     */
    public String getServerToken() {
	return serverToken;
    }

    /**
     * method used to set the server token of this service
     * 
     * @param serverToken
     *            is the server token of current login session
     */
    public void setServerToken(String serverToken) {
	this.serverToken = serverToken;
    }

    /**
     * 
     * method used to return a list of IntegrationDomain objects that represent the available domains
     * 
     * @return a list of IntegrationDomain available for current user
     */
    public List<IntegrationDomain> getAvailableDomain() {
	// This returns the stored list itself, not a copy, so changes the caller makes show up in this
	// wrapper. The value is null until set, which differs from an empty list of domains.
	return availableDomain;
    }

    /**
     * method used to set the available domains as list of IntegrationDomain objects
     * 
     * @param availableDomain
     */
    public void setAvailableDomain(List<IntegrationDomain> availableDomain) {
	// The reference is stored as given, and null is accepted.
	this.availableDomain = availableDomain;
    }

    /**
     * method used to check the operation result of current service
     * 
     * @return true if the operation has succeeded and false otherwise
     */
    public boolean isOperationResult() {
	return operationResult;
    }

    /**
     * method used to set the operation result
     * 
     * @param operationResult
     *            is true if the operation has succeeded and false otherwise
     */
    public void setOperationResult(boolean operationResult) {
	this.operationResult = operationResult;
    }

    /**
     * @return the failure reason
     */
    public OperationFailureReasons getFailureReason() {
	return failureReason;
    }

    /**
     * @param failureReason
     *            the failure reason to set
     */
    public void setFailureReason(OperationFailureReasons failureReason) {
	this.failureReason = failureReason;
    }

    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();
	// The label drops the V2 suffix, so log text reads like the non-V2 name.
	sb.append("AvailableDomainsResultWrapper");
	sb.append("{");
	sb.append("operationResult=").append(this.operationResult);
	// The list prints through its own toString, so each IntegrationDomain appears through its
	// toString.
	sb.append(", availableDomain=").append(this.availableDomain);
	sb.append(", authorizationToken=").append(this.getAuthorizationToken());
	sb.append(", serverToken=").append(this.serverToken);
	sb.append(", failureReason=").append(this.failureReason);
	sb.append('}');
	return sb.toString();
    }

    public void setAuthorizationToken(String authorizationToken) {
	this.authorizationToken = authorizationToken;
    }

    public String getAuthorizationToken() {
	return authorizationToken;
    }

}
