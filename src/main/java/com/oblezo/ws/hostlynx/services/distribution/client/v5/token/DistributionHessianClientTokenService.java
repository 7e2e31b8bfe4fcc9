package com.oblezo.ws.hostlynx.services.distribution.client.v5.token;

import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

/**
 * Remote token service (v5): hands out an authorization token and the device field (af) the client
 * token is computed from.
 */
public interface DistributionHessianClientTokenService {

    BTokenResultWrapper getToken();
}
