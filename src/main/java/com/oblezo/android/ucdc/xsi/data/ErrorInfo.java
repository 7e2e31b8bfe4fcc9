/*
 * Holds the details of an error response: a summary, its English form and an error code, all read
 * from the $ values under ErrorInfo. It can be written back to JSON either as a JSONObject or as a
 * hand-built string, and the two shapes differ.
 */
package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo extends BaseXsiObject {
	private final String summary;
	private final String summaryEnglish;
	private final String errorCode;
	
	public ErrorInfo(JSONObject json, String version) throws JSONException {
		super(json, "ErrorInfo", version);
		JSONObject errorInfo = getJsonObjectValue(json, "ErrorInfo");
		this.summary = getJsonDollarValue(errorInfo, "summary");
		this.summaryEnglish = getJsonDollarValue(errorInfo, "summaryEnglish");
		this.errorCode = getJsonDollarValue(errorInfo, "errorCode");
	}

	public String getSummary() {
		return summary;
	}

	public String getSummaryEnglish() {
		return summaryEnglish;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		// Unlike toJsonString, the object built here carries the fields at its top level, with no
		// ErrorInfo wrapper around them.
		final JSONObject json = new JSONObject();
		json.put("@xmlns", jsonDollarValue(xmlns));
		json.put("summary", jsonDollarValue(summary));
		json.put("summaryEnglish", jsonDollarValue(summaryEnglish));
		json.put("errorCode", jsonDollarValue(errorCode));
		return json;
	}
        
        @Override
        public String toJsonString() {
            final StringBuilder sb = new StringBuilder();
            // The string form wraps the fields in an outer ErrorInfo object and writes them in the
            // order @xmlns, summary, summaryEnglish, errorCode, with xmlns taken from the base
            // class.
            sb.append("{\"ErrorInfo\":{");
            sb.append(jsonDollarValueStr("@xmlns", xmlns)).append(",");
            sb.append(jsonDollarValueStr("summary", summary)).append(",");
            sb.append(jsonDollarValueStr("summaryEnglish", summaryEnglish)).append(",");
            sb.append(jsonDollarValueStr("errorCode", errorCode));
            sb.append("}}");
            return sb.toString();
        }
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("ErrorInfo");
		sb.append("{summary='").append(summary).append('\'');
		sb.append(", summaryEnglish='").append(summaryEnglish).append('\'');
		sb.append(", errorCode='").append(errorCode).append('\'');
		sb.append('}');
		return sb.toString();
	}
	
}
