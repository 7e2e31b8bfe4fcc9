/*
 * Serializable request bean holding a country code and a list of address book entries, set either
 * through the two-argument constructor or through the setters.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;
import java.util.List;

/**
 * Country code (cc) and address book (ab) of an application users query.
 */
public class BApplicationUsersQueryRequest implements Serializable {

    private String cc;
    private List<BNativeAddressBookEntry> ab;

    public BApplicationUsersQueryRequest() {
    }

    public BApplicationUsersQueryRequest(String countryCode, List<BNativeAddressBookEntry> addressBook) {
        this.cc = countryCode;
        // Keeps the caller's list itself, so later changes to that list show up in this request.
        this.ab = addressBook;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public List<BNativeAddressBookEntry> getAb() {
        return ab;
    }

    public void setAb(List<BNativeAddressBookEntry> ab) {
        this.ab = ab;
    }
}
