package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * A codec: name (cdc), RTP payload type (pt), fmtp parameters (pr) and packet time in ms (ptm).
 */
public class BCodec implements Serializable {

    private String cdc;
    private int pt;
    private String pr;
    private int ptm;

    public String getCdc() {
        return cdc;
    }

    public void setCdc(String cdc) {
        this.cdc = cdc;
    }

    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public String getPr() {
        return pr;
    }

    public void setPr(String pr) {
        this.pr = pr;
    }

    public int getPtm() {
        return ptm;
    }

    public void setPtm(int ptm) {
        this.ptm = ptm;
    }
}
