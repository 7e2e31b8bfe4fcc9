package com.oblezo.ws.hostlynx.services.distribution.client.v6;

/**
 * Key table of the v6 client token (CmsManagerV6.getKeyFromIndex). The keys are the CMS operator's
 * and are not part of this project: the table is empty, so the v6 domain list cannot compute a token.
 */
public class Random {

    public static String[] KEY_LIST = {};
}
