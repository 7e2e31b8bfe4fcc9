/*
 * Represents a criteria entry by its name, active flag and uri, created from values or read from
 * json. The active key follows the XSI version handled in BaseXsiObject, isActive for v1.0 and
 * active for v2.0. It is written either as an org.json object or as a hand-built string with
 * slashes escaped.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaActivation extends BaseXsiObject {

    /**
     * The uri
     */
    private String uri;

    /**
     * Name for this criteria used for reference by its creator
     */
    private String criteriaName;

    public CriteriaActivation(final String xsiVersionNumber, final boolean active, final String criteriaName,
                              final String uri) {
        super("CriteriaActivation", xsiVersionNumber, active);

        this.criteriaName = criteriaName;
        this.uri = uri;
    }

    public CriteriaActivation(final JSONObject json, String xsiVersionNumber) throws JSONException {
        // Unlike the base reading, the three fields come straight from this json object; active is
        // read again here, replacing the value the base took from a "CriteriaActivation" child.
        super(json, "CriteriaActivation", xsiVersionNumber);
        criteriaName = getJsonDollarValue(json, "criteriaName");
        active = "true".equals(getJsonDollarValue(json, activeKey));
        uri = getJsonDollarValue(json, "uri");
    }

    public String getCriteriaName() {
        return criteriaName;
    }

    public void setCriteriaName(String criteriaName) {
        this.criteriaName = criteriaName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("criteriaName", jsonDollarValue(criteriaName));
        // No @xmlns is written in either output form.
        json.put(activeKey, jsonDollarValue(active));
        json.put("uri", jsonDollarValue(uri));
        return json;
    }

    /**
     * Builds the raw json string by hand, escaping forward slashes.
     */
    @Override
    public String toJsonString() throws JSONException {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(jsonDollarValueStr("criteriaName", criteriaName)).append(",");
        sb.append(jsonDollarValueStr(activeKey, active)).append(",");
        sb.append(jsonDollarValueStr("uri", uri));
        sb.append("}");

        // Every "/" in the whole string is escaped, keys and values alike, so a uri of /a/b is
        // sent as \/a\/b; an escaped slash is valid JSON and decodes back to the same text.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CriteriaActivation");
        sb.append("{criteriaName='").append(criteriaName).append('\'');
        sb.append(", ").append(activeKey).append("=").append(active);
        sb.append(", uri='").append(uri).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
