package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

/**
 * An entry of the phone's address book: name (n) and phone numbers (pn).
 */
public class BNativeAddressBookEntry implements Serializable {

    private String n;
    private List<String> pn;

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public List<String> getPn() {
        return pn;
    }

    public void setPn(List<String> pn) {
        this.pn = pn;
    }
}
