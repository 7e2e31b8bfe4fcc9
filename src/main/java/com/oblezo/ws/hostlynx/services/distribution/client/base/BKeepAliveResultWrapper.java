/*
 * Keep-alive reply type that adds nothing to the shared result fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

public class BKeepAliveResultWrapper extends BOperationResultWrapper {
}
