/*
 * Wraps call-forwarding data under the CallForwardingNotReachable key without adding any fields;
 * apart from that key, it mirrors the busy variant.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesCallForwardingNotReachable extends BaseUserServicesCallForwarding {

    public UserServicesCallForwardingNotReachable(JSONObject json, String version) throws JSONException {
        super(json, "CallForwardingNotReachable", version);
    }

    /**
     * Returns a flat object without the outer key; toJsonString is the writer that adds it.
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
     * All field text comes from the base class; this method only adds the opening and closing
     * wrapper.
     */
    @Override
    public String toJsonString() {
        return "{\"CallForwardingNotReachable\":{" + super.toJsonString() + "}}";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesCallForwardingNotReachable");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", forwardToPhoneNumber='").append(forwardToPhoneNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
