/*
 * Version 4 callback-trigger reply type with no fields beyond its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;

public class TriggerCallbackResultWrapper extends BTriggerCallbackResultWrapper {
}
