package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BOperationResultWrapper;

/**
 * Reply to signup: the CMS unique id (uid) and the Xsi account: url (xu), user name (xun), enabled (xe), version (xv).
 */
public class SignupResultWrapper extends BOperationResultWrapper {

    private String uid;
    private String xu;
    private String xun;
    private boolean xe;
    private String xv;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getXu() {
        return xu;
    }

    public void setXu(String xu) {
        this.xu = xu;
    }

    public String getXun() {
        return xun;
    }

    public void setXun(String xun) {
        this.xun = xun;
    }

    public boolean isXe() {
        return xe;
    }

    public void setXe(boolean xe) {
        this.xe = xe;
    }

    public String getXv() {
        return xv;
    }

    public void setXv(String xv) {
        this.xv = xv;
    }
}
