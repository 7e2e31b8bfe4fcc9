package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONObject;

/**
 * Adds the forward-to number shared by every call forwarding service.
 */
public abstract class BaseUserServicesCallForwarding extends BaseUserServices {
    protected String forwardToPhoneNumber;

    /**
     * Constructs this object from an incoming internal json object
     */
    public BaseUserServicesCallForwarding(final JSONObject json, final String name, final String xsiVersionNumber) {
        super(json, name, xsiVersionNumber);
        // This is the same nested object the base constructor read active and @xmlns from.
        final JSONObject callForwardingObject = getJsonObjectValue(json, name);
        forwardToPhoneNumber = getJsonDollarValue(callForwardingObject, "forwardToPhoneNumber");
    }

    public String getForwardToPhoneNumber() {
        return forwardToPhoneNumber;
    }

    public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
        // An empty string becomes null, so toJsonString leaves the number out instead of sending
        // an empty value.
        if (forwardToPhoneNumber != null && forwardToPhoneNumber.equals("")) {
            forwardToPhoneNumber = null;
        }

        this.forwardToPhoneNumber = forwardToPhoneNumber;
    }

    /**
     * Builds the raw json string of this object's fields.
     */
    @Override
    public String toJsonString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
        sb.append(jsonDollarValueStr(activeKey, active));

        // Only add forwardToPhoneNumber if active is true and a forwardToPhoneNumber exists
        if (active && forwardToPhoneNumber != null) {
            // The leading comma is needed because the active entry was appended without one. The
            // result has no outer braces.
            sb.append(",")
                .append(jsonDollarValueStr("forwardToPhoneNumber", forwardToPhoneNumber));
        }

        return sb.toString();
    }

}
