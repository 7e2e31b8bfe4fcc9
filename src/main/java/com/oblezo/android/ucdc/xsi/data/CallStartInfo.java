/*
 * Carries the call id and external tracking id returned for a click-to-dial call, read from the
 * "CallStartInfo" object of the response. It can be written back either as a flat org.json object
 * or as a hand-built string wrapped in a "CallStartInfo" key.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information on a click-to-dial call (json representation of xsi-call-actions Call-StartInfo
 * xml element).
 */
public class CallStartInfo extends BaseXsiObject {
    /**
     * The broadsoft call id
     */
    private String callId;

    private String externalTrackingId;

    public CallStartInfo(final JSONObject json, String xsiVersionNumber) throws JSONException {
        // The base constructor takes active and @xmlns from the "CallStartInfo" child; the two ids
        // are then read from that same child.
        super(json, "CallStartInfo", xsiVersionNumber);
        final JSONObject callStartInfo = getJsonObjectValue(json, "CallStartInfo");
        callId = getJsonDollarValue(callStartInfo, "callId");
        externalTrackingId = getJsonDollarValue(callStartInfo, "externalTrackingId");
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(final String callId) {
        this.callId = callId;
    }

    public String getExternalTrackingId() {
        return externalTrackingId;
    }

    public void setExternalTrackingId(final String externalTrackingId) {
        this.externalTrackingId = externalTrackingId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Unlike toJsonString this has no CallStartInfo wrapper, and a null id is left out because
        // its wrapper is null.
        final JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put("callId", jsonDollarValue(callId));
        json.put("externalTrackingId", jsonDollarValue(externalTrackingId));
        return json;
    }

    @Override
    public String toJsonString() {
        final StringBuilder sb = new StringBuilder();
        // Values are concatenated without escaping; a null value is written as an empty object,
        // for example "callId":{}.
        sb.append("{\"CallStartInfo\":{");
        sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
        sb.append(jsonDollarValueStr("callId", callId)).append(",");
        sb.append(jsonDollarValueStr("externalTrackingId", externalTrackingId));
        sb.append("}}");
        return sb.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CallStartInfo");
        sb.append("{callId='").append(callId).append('\'');
        sb.append(", externalTrackingId='").append(externalTrackingId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
