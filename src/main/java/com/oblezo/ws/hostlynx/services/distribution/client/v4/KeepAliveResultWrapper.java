/*
 * Version 4 keep-alive reply type with no fields beyond its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;

public class KeepAliveResultWrapper extends BKeepAliveResultWrapper {
}
