/*
 * Mutable holder of the device and client details sent with each request. Fields are filled
 * through setters. Only IMSI, IMEI and OS id can be read back; the rest show up only through
 * toString.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * The device and client: version major/minor/patch (vmj, vmn, vpt), branch (vbr), platform (pi),
 * IMSI, IMEI, uuid, MSISDN, device name (di) and OS identifier (oi).
 */
public class BMobileDeviceInfo implements Serializable {

    /**
     * Version parts stay 0 until set, so an unset version prints as 0.0.0.
     */
    private int vmj;
    private int vmn;
    private int vpt;
    private String vbr;
    private String pi;
    private String imsi;
    private String imei;
    private String uuid;
    private String msisdn;
    private String di;
    private String oi;

    /**
     * No range check: negative or any other int values are stored as given.
     */
    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setDi(String di) {
        this.di = di;
    }

    public String getOi() {
        return oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }

    @Override
    public String toString() {
        // Joins the three version ints with dots, so 5, 2 and 10 give "v=5.2.10". Unset string
        // fields print as "null", and IMSI, IMEI and MSISDN appear in full.
        return "{v=" + vmj + "." + vmn + "." + vpt + " vbr=" + vbr + " pi=" + pi + " imsi=" + imsi + " imei=" + imei
                + " uuid=" + uuid + " msisdn=" + msisdn + " di=" + di + " oi=" + oi + "}";
    }
}
