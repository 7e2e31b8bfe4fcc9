/*
 * Plain SIP account holder with a getter and setter per field and no checks, so every value, the
 * port included, is stored exactly as given.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.mvutil.enums.TransportType;
import java.io.Serializable;

/**
 * SIP account: user (un), domain (dn), authorization name (an) and password (ap), softswitch address (ssa),
 * port (ssp; 0 or -1 = unset) and transport (sst).
 */
public class BSipConfiguration implements Serializable {

    private String un;
    private String dn;
    private String an;
    private String ap;
    private String ssa;
    /**
     * Primitive int, so a fresh instance holds 0, which the class comment counts as unset. Callers
     * must treat both 0 and -1 as "no port" before using it.
     */
    private int ssp;
    /**
     * Stays null until set; no default transport is chosen here.
     */
    private TransportType sst;

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }
}
