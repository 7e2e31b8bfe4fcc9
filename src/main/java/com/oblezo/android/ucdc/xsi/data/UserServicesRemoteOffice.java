/*
 * Models remote office: an active flag and the remote office number. The number is always read
 * from the remoteOfficeNumber entry, but the key it is written under is chosen once per object
 * from the API version, so v1.0 and v2.0 objects serialize differently. Both constructors throw
 * IllegalArgumentException for any other version.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServicesRemoteOffice extends BaseUserServices {

    private String remoteOfficeNumber;
    /**
     * Set once by a constructor: "remoteOfficePhoneNumber" for v1.0 and "remoteOfficeNumber" for
     * v2.0. The comparison ignores case, so "V2.0" is also accepted.
     */
    private String remoteOfficeNumberKey;

    public UserServicesRemoteOffice(JSONObject json, String version) throws JSONException {
        super(json, "RemoteOffice", version);
        JSONObject jsonObject = getJsonObjectValue(json, "RemoteOffice");
        // The number is read from this same key for both versions; only the key used for writing
        // varies.
        remoteOfficeNumber = getJsonDollarValue(jsonObject, "remoteOfficeNumber");
        // the serialized key name depends on the API version
        if (version.equalsIgnoreCase("v1.0")) {
            remoteOfficeNumberKey = "remoteOfficePhoneNumber";
        } else if (version.equalsIgnoreCase("v2.0")) {
            remoteOfficeNumberKey = "remoteOfficeNumber";
        } else {
            // A null version never reaches this line, because calling equalsIgnoreCase on it
            // throws NullPointerException first.
            throw new IllegalArgumentException("Invalid version " + version);
        }
    }

    /**
     * Applies the same version rule as the JSON constructor, checked only after the base
     * constructor has run.
     */
    public UserServicesRemoteOffice(String version, boolean active, String remoteOfficeNumber) {
        super("RemoteOffice", version, active);
        this.remoteOfficeNumber = remoteOfficeNumber;
        if (version.equalsIgnoreCase("v1.0")) {
            remoteOfficeNumberKey = "remoteOfficePhoneNumber";
        } else if (version.equalsIgnoreCase("v2.0")) {
            remoteOfficeNumberKey = "remoteOfficeNumber";
        } else {
            throw new IllegalArgumentException("Invalid version " + version);
        }
    }

    public String getRemoteOfficeNumber() {
        return remoteOfficeNumber;
    }

    public void setRemoteOfficeNumber(String remoteOfficeNumber) {
        this.remoteOfficeNumber = remoteOfficeNumber;
    }

    /**
     * Returns a flat object with no RemoteOffice wrapper, and writes the number under the
     * version's key even when the service is inactive.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("@xmlns", jsonDollarValue(xmlns));
        json.put(activeKey, jsonDollarValue(active));
        json.put(remoteOfficeNumberKey, jsonDollarValue(remoteOfficeNumber));
        return json;

    }

    /**
     * The number is written only while active; for a v1.0 object it appears under
     * remoteOfficePhoneNumber.
     */
    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"RemoteOffice\":{");
        sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
        sb.append(jsonDollarValueStr(activeKey, active));
        if (active) {
            sb.append(",").append(jsonDollarValueStr(remoteOfficeNumberKey, remoteOfficeNumber));
        }
        sb.append("}}");
        return sb.toString();

    }

    /**
     * Labels the number with the version-specific key, matching the name the JSON writers use.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserServicesRemoteOffice");
        sb.append("{xmlns='").append(xmlns).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", ").append(remoteOfficeNumberKey).append("='").append(remoteOfficeNumber).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
