/*
 * Version 6 name for the device request params; the uid constructor only passes the uid to the
 * base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;

public class MobileDeviceRequestParams extends BMobileDeviceRequestParams {

    public MobileDeviceRequestParams() {
    }

    public MobileDeviceRequestParams(String uid) {
        super(uid);
    }
}
