/*
 * Version 5 name for the address-book user query; both constructors only delegate to the base
 * request type.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import java.util.List;

public class ApplicationUsersQueryRequest extends BApplicationUsersQueryRequest {

    public ApplicationUsersQueryRequest() {
    }

    /**
     * Hands the country code and address book unchanged to the base constructor.
     */
    public ApplicationUsersQueryRequest(String countryCode, List<BNativeAddressBookEntry> addressBook) {
        super(countryCode, addressBook);
    }
}
