/*
 * Version 6 name for the UI info; it adds nothing.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;

public class UiInfo extends BUiInfo {
}
