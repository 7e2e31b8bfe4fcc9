/*
 * Version 5 name for the codec type, adding nothing to its base.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

public class Codec extends BCodec {
}
