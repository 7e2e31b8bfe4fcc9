package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * Sent with every distribution call: the user's unique id (uid), mobile country and network codes
 * (mcc, mnc), GPS position (gpsn, gpst), the device (mdi), the authorization token the CMS gave (at)
 * and the client token computed from it (ct).
 */
public class BMobileDeviceRequestParams implements Serializable {

    private String uid;
    private String mcc;
    private String mnc;
    private float gpsn;
    private float gpst;
    private BMobileDeviceInfo mdi;
    private String at;
    private String ct;

    public BMobileDeviceRequestParams() {
    }

    public BMobileDeviceRequestParams(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setGpsn(float gpsn) {
        this.gpsn = gpsn;
    }

    public void setGpst(float gpst) {
        this.gpst = gpst;
    }

    public BMobileDeviceInfo getMdi() {
        return mdi;
    }

    public void setMdi(BMobileDeviceInfo mdi) {
        this.mdi = mdi;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    @Override
    public String toString() {
        return "MobileDeviceRequestParams{uid=" + uid + " mcc=" + mcc + " mnc=" + mnc + " gps=" + gpsn + "," + gpst
                + " at=" + at + " ct=" + ct + " mdi=" + mdi + "}";
    }
}
