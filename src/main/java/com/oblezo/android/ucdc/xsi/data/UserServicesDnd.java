/*
 * Models do-not-disturb: an active flag from the base class plus a ring-splash flag read from the
 * nested DoNotDisturb object, which is set only for the exact string "true". Unlike the forwarding
 * services, it extends BaseUserServices directly and writes its own xmlns and active fields.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesDnd extends BaseUserServices {

    private boolean ringSplash;

    public UserServicesDnd(JSONObject json, String version) throws JSONException {
        super(json, "DoNotDisturb", version);
        JSONObject jsonObject = getJsonObjectValue(json, "DoNotDisturb");
        ringSplash = "true".equals(getJsonDollarValue(jsonObject, "ringSplash"));
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
    }

    /**
     * Nests the fields under DoNotDisturb and always includes ringSplash, whatever the active
     * state.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject doNotDisturb = new JSONObject();
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put(activeKey, jsonDollarValue(active));
        json.put("ringSplash", jsonDollarValue(ringSplash));
        doNotDisturb.put("DoNotDisturb",json);
        return doNotDisturb;
    }

    /**
     * An inactive service serializes as just xmlns and the active key; ringSplash, with its
     * leading comma, is added only while active, so the text stays valid either way.
     */
    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"DoNotDisturb\":{");
        sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
        sb.append(jsonDollarValueStr(activeKey, active));
        if (active) {
            sb.append(",").append(jsonDollarValueStr("ringSplash", ringSplash));
        }
        sb.append("}}");
        return sb.toString();
    }

    /**
     * Unlike the other booleans in these classes, ringSplash is printed in quotes here.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesDnd");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", ringSplash='").append(ringSplash).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
