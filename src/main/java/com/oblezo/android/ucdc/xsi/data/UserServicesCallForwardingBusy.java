/*
 * Wraps the call-forwarding data handled by BaseUserServicesCallForwarding under the
 * CallForwardingBusy key and adds no fields of its own.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesCallForwardingBusy extends BaseUserServicesCallForwarding {


    public UserServicesCallForwardingBusy(JSONObject json, String version) throws JSONException {
        super(json, "CallForwardingBusy", version);
    }

    /**
     * Returns the fields unwrapped, without the CallForwardingBusy key that toJsonString adds, and
     * writes the forward-to number even when inactive.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put(activeKey, jsonDollarValue(active));
        json.put("forwardToPhoneNumber", jsonDollarValue(forwardToPhoneNumber));
        return json;
    }


    /**
     * Only adds the outer key around the field text produced by the base class.
     */
    @Override
    public String toJsonString() {
        return "{\"CallForwardingBusy\":{" + super.toJsonString() + "}}";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesCallForwardingBusy");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", forwardToPhoneNumber='").append(forwardToPhoneNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
