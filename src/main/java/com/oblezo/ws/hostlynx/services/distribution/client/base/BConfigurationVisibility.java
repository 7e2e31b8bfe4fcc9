/*
 * Serializable bean holding one FieldVisibilityStatus for each of seven SIP account fields; each
 * getter and setter reads or writes one of them, and nothing is derived or checked.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import java.io.Serializable;

/**
 * Visibility of the SIP account fields, in the order of BSipConfiguration.
 */
public class BConfigurationVisibility implements Serializable {

    /**
     * Every field starts null, which is none of READ_ONLY, READ_ONLY_HIDDEN or READ_WRITE, so
     * readers must handle null as an unset status.
     */
    private FieldVisibilityStatus uv;
    private FieldVisibilityStatus dnv;
    private FieldVisibilityStatus anv;
    private FieldVisibilityStatus apv;
    private FieldVisibilityStatus ssav;
    private FieldVisibilityStatus sspv;
    private FieldVisibilityStatus sstv;

    /**
     * ordinal() of the returned constant gives 0 for READ_ONLY, 1 for READ_ONLY_HIDDEN and 2 for
     * READ_WRITE.
     */
    public FieldVisibilityStatus getUv() {
        return uv;
    }

    public void setUv(FieldVisibilityStatus uv) {
        this.uv = uv;
    }

    public FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(FieldVisibilityStatus dnv) {
        this.dnv = dnv;
    }

    public FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(FieldVisibilityStatus anv) {
        this.anv = anv;
    }

    public FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(FieldVisibilityStatus apv) {
        this.apv = apv;
    }

    public FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(FieldVisibilityStatus ssav) {
        this.ssav = ssav;
    }

    public FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(FieldVisibilityStatus sspv) {
        this.sspv = sspv;
    }

    public FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(FieldVisibilityStatus sstv) {
        this.sstv = sstv;
    }
}
