/*
 * Version 4 remote calls, each taking the device request params directly or inside the UI info
 * wrapper. The info, keep-alive, SMS and callback replies all carry the shared result fields:
 * token, server token, result and failure reason.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

/**
 * Remote distribution service (v4), served at {cms}/DistributionHessianClientServiceV4.
 */
public interface DistributionHessianClientService {

    ClientInfoResultWrapper getInfo(MobileDeviceRequestParams requestParams);

    CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams requestParams);

    CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo requestParams);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams requestParams);

    SmsResultWrapper sendSms(MobileDeviceRequestParams requestParams, String text, String destination);

    TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams requestParams, String destination);

    /**
     * The address-book flag only travels with the request; what it triggers is decided remotely.
     */
    ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams requestParams,
            ApplicationUsersQueryRequest request, boolean sendSmsToAddressBook);
}
