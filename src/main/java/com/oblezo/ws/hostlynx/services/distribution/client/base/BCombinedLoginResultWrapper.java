package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply to a combined login: whether an update is available (ua), critical (cu), its version (uvfi) and link (ul);
 * keep-alive enabled (eka) and its interval in seconds (kasi); the SIP account (acc); the client settings (cc);
 * and flat settings as named string attributes.
 */
public class BCombinedLoginResultWrapper extends BOperationResultWrapper {

    private boolean ua;
    private boolean cu;
    private String uvfi;
    private String ul;
    private boolean eka;
    private int kasi;
    private BAdditionalClientConfiguration acc;
    private BSimplifiedBasicClientConfiguration cc;

    private Map<String, String> attributes = new HashMap<>();

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean ua) {
        this.ua = ua;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean cu) {
        this.cu = cu;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String uvfi) {
        this.uvfi = uvfi;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String ul) {
        this.ul = ul;
    }

    public boolean isEka() {
        return eka;
    }

    public void setEka(boolean eka) {
        this.eka = eka;
    }

    public int getKasi() {
        return kasi;
    }

    public void setKasi(int kasi) {
        this.kasi = kasi;
    }

    public BAdditionalClientConfiguration getAcc() {
        return acc;
    }

    public void setAcc(BAdditionalClientConfiguration acc) {
        this.acc = acc;
    }

    public BSimplifiedBasicClientConfiguration getCc() {
        return cc;
    }

    public void setCc(BSimplifiedBasicClientConfiguration cc) {
        this.cc = cc;
    }

    /**
     * A flat setting sent by name, e.g. "com.oblezo.xmpp.host"; null when absent.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
