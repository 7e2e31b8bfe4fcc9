/*
 * Version 5 SMS reply type with no fields beyond its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;

public class SmsResultWrapper extends BSmsResultWrapper {
}
