/*
 * Represents always-on call forwarding by adding a ring-splash flag to the forwarding data handled
 * by BaseUserServicesCallForwarding. The flag is read from the nested CallForwardingAlways object
 * of the given JSON and counts as set only when it is exactly "true". Both JSON writers nest the
 * fields under a CallForwardingAlways key.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesCallForwardingAlways extends BaseUserServicesCallForwarding {

    private boolean ringSplash;

    public UserServicesCallForwardingAlways(JSONObject json, String version) throws JSONException {
        super(json, "CallForwardingAlways", version);
        JSONObject innerJsonObject = getJsonObjectValue(json, "CallForwardingAlways");
        ringSplash = "true".equals(getJsonDollarValue(innerJsonObject,"ringSplash"));
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
    }


    /**
     * Writes xmlns, active, the forward-to number and the ring-splash flag together, whatever the
     * active state.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject callForwardingAlways = new JSONObject();
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put(activeKey, jsonDollarValue(active));
        json.put("forwardToPhoneNumber", jsonDollarValue(forwardToPhoneNumber));
        json.put("ringSplash", jsonDollarValue(ringSplash));
        callForwardingAlways.put("CallForwardingAlways", json);
        return callForwardingAlways;
    }

    /**
     * Wraps the base class's field text and appends ringSplash only while active. An inactive
     * service therefore gives {"CallForwardingAlways":{...base fields...}} with no flag.
     */
    @Override
    public String toJsonString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{\"CallForwardingAlways\":{");
        sb.append(super.toJsonString());
        if (active) {
            sb.append(",").append(jsonDollarValueStr("ringSplash", ringSplash));
        }
        sb.append("}}");
        return sb.toString();

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesCallForwardingAlways");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", forwardToPhoneNumber='").append(forwardToPhoneNumber).append('\'');
        sb.append(", ringSplash=").append(ringSplash);
        sb.append('}');
        return sb.toString();
    }
}
