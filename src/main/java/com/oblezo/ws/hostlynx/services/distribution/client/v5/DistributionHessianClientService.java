package com.oblezo.ws.hostlynx.services.distribution.client.v5;

/**
 * Remote distribution service (v5), served at {cms}/DistributionHessianClientServiceV5. Every call
 * carries the device request params; a reply with AUTHORIZATION_REQUIRED carries the token to retry with.
 */
public interface DistributionHessianClientService {

    SignupResultWrapper signup(String uniqueUserIdentifier, MobileDeviceRequestParams requestParams);

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams requestParams);

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo requestParams);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams requestParams);

    SmsResultWrapper sendSms(MobileDeviceRequestParams requestParams, String text, String destination);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams requestParams, String destination);

    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams requestParams,
            ApplicationUsersQueryRequest request, boolean sendSmsToAddressBook);
}
