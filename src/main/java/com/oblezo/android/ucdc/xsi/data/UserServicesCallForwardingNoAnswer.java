/*
 * Wraps call-forwarding data under the CallForwardingNoAnswer key and adds a ring count read from
 * that nested object. Reading, writing and debug output follow the same pattern as the other
 * forwarding services, with the count placed after the base fields.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesCallForwardingNoAnswer extends BaseUserServicesCallForwarding {

    private int numberOfRings;

    public UserServicesCallForwardingNoAnswer(JSONObject json, String version) throws JSONException {
        super(json, "CallForwardingNoAnswer", version);
        JSONObject jsonObject = getJsonObjectValue(json, "CallForwardingNoAnswer");
        // Parses the count as a decimal integer, so "3" gives 3. A null, empty or non-numeric
        // value throws NumberFormatException, and the object is not built.
        numberOfRings = Integer.valueOf(getJsonDollarValue(jsonObject, "numberOfRings"));
    }

    public int getNumberOfRings() {
        return numberOfRings;
    }

    public void setNumberOfRings(int numberOfRings) {
        this.numberOfRings = numberOfRings;
    }


    /**
     * Returns flat fields without the outer key and includes numberOfRings even when the service
     * is inactive.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put(activeKey, jsonDollarValue(active));
        json.put("numberOfRings", jsonDollarValue(numberOfRings));
        json.put("forwardToPhoneNumber", jsonDollarValue(forwardToPhoneNumber));
        return json;
    }

    /**
     * Nests the text under CallForwardingNoAnswer and writes the count only while active, so an
     * inactive service carries only the base fields.
     */
    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"CallForwardingNoAnswer\":{");
        sb.append(super.toJsonString());
        if (active) {
            sb.append(",").append(jsonDollarValueStr("numberOfRings", numberOfRings));
        }
        sb.append("}}");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesCallForwardingNoAnswer");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", numberOfRings=").append(numberOfRings);
        sb.append(", forwardToPhoneNumber='").append(forwardToPhoneNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
