/*
 * Wraps a v5 SignupResultWrapper and exposes its short-named fields under descriptive accessors,
 * each getter and setter reading or writing the wrapped object directly.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.manager.BaseSRW;

/**
 * Typed view over a signup result: the CMS unique id and the Xsi account the user logs in to next.
 */
public class SRW extends BaseSRW {

    /**
     * This is the only state: setters write through to this object, so anyone else holding the
     * same SignupResultWrapper sees the changes.
     */
    private final SignupResultWrapper signupResultWrapper;

    public SRW(SignupResultWrapper signupResultWrapper) {
        this.signupResultWrapper = signupResultWrapper;
    }

    public String getCmsUniqueID() {
        // getCmsUniqueID maps to getUid, and the Xsi accessors below map in turn to getXun, getXu,
        // isXe and getXv with their setters.
        return signupResultWrapper.getUid();
    }

    public void setCmsUniqueId(String cmsUniqueId) {
        signupResultWrapper.setUid(cmsUniqueId);
    }

    public String getXsiUsername() {
        return signupResultWrapper.getXun();
    }

    public void setXsiUsername(String xsiUsername) {
        signupResultWrapper.setXun(xsiUsername);
    }

    public String getXsiUrl() {
        return signupResultWrapper.getXu();
    }

    public void setXsiUrl(String xsiUrl) {
        signupResultWrapper.setXu(xsiUrl);
    }

    public boolean isXsiEnabled() {
        return signupResultWrapper.isXe();
    }

    public void setXsiEnabled(boolean xsiEnabled) {
        signupResultWrapper.setXe(xsiEnabled);
    }

    public String getXsiVersion() {
        return signupResultWrapper.getXv();
    }

    public void setXsiVersion(String xsiVersion) {
        signupResultWrapper.setXv(xsiVersion);
    }
}
