/*
 * Declares the remote calls of the integration client: user activation, listing the domains
 * available to a device, and a first and second authentication. Each call takes the device's
 * MobileDeviceRequestParams and returns a result wrapper whose operationResult flag tells success
 * and whose failureReason tells why it failed.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

/**
 * 
 * main interface of Hostlynx integration client services
 * 
 * 
 */
public interface IntegrationHessianClientService {

    public abstract ActivateResultWrapperV2 activateV2(
	    String uniqueUserIdentifier, String firstName, String lastName,
	    Integer orderCode, MobileDeviceRequestParams requestParams);

    public abstract AvailableDomainsResultWrapperV2 getAvailableDomainsV2(
	    MobileDeviceRequestParams requestParams);

    /**
     * Takes an authorizationToken and a serverToken, the same pair of values that
     * AuthenticateResultWrapper carries back from firstAuthenticate.
     */
    public abstract AuthenticateResultWrapper secondAuthenticate(
	    String authorizationToken, String serverToken,
	    String uniqueUserIdentifier, MobileDeviceRequestParams requestParams);

    public abstract AuthenticateResultWrapper firstAuthenticate(
	    String username, String password, String uniqueUserIdentifier,
	    MobileDeviceRequestParams requestParams);

}
