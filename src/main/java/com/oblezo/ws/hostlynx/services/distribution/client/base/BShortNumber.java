package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * A short number (sn) and the full number it stands for (fn).
 */
public class BShortNumber implements Serializable {

    private String sn;
    private String fn;

    public BShortNumber() {
    }

    public BShortNumber(String sn, String fn) {
        this.sn = sn;
        this.fn = fn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }
}
