/*
 * Version 5 name for the login params that carry UI info; it adds nothing.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParamsWithUiInfo;

public class MobileDeviceRequestParamsWithUiInfo extends BMobileDeviceRequestParamsWithUiInfo {
}
