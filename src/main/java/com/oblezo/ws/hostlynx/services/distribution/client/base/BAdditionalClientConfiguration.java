package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * SIP account (sc) and which of its fields the user may see or change (fv).
 */
public class BAdditionalClientConfiguration implements Serializable {

    private BSipConfiguration sc;
    private BConfigurationVisibility fv;

    public BSipConfiguration getSc() {
        return sc;
    }

    public void setSc(BSipConfiguration sc) {
        this.sc = sc;
    }

    public BConfigurationVisibility getFv() {
        return fv;
    }

    public void setFv(BConfigurationVisibility fv) {
        this.fv = fv;
    }
}
