/*
 * Version 6 offers only the two login calls and keep-alive. The logins return the base combined
 * login type directly, while keep-alive returns the v6 reply subclass.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Remote distribution service (v6), served at {cms}/DistributionHessianClientServiceV6.
 */
public interface DistributionHessianClientService {

    BCombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams requestParams);

    BCombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo requestParams);

    KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams requestParams);
}
