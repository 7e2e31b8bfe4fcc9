package com.oblezo.android.infra.json;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the json data objects. The getters return null, and never throw, when the json is null,
 * the key is missing, its value is json null, or of another type.
 */
public abstract class BaseJsonObject {

	public abstract JSONObject toJsonObject() throws JSONException;

	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}

	protected Object getObjectValue(JSONObject json, String key) {
		if (json == null || json.isNull(key)) return null;
		return json.opt(key);
	}

	protected JSONObject getJsonObjectValue(JSONObject json, String key) {
		Object value = getObjectValue(json, key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	protected JSONArray getJsonArrayValue(JSONObject json, String key) {
		Object value = getObjectValue(json, key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	protected String getJsonStringValue(JSONObject json, String key) {
		Object value = getObjectValue(json, key);
		if (value == null || value instanceof JSONObject || value instanceof JSONArray) return null;
		return value.toString();
	}

	/**
	 * The wire strings of the items as a json array, e.g. [{...},{...}].
	 */
	protected String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException {
		StringBuilder sb = new StringBuilder("[");
		for (Jsonable item : collection) {
			if (sb.length() > 1) sb.append(",");
			sb.append(item.toJsonString());
		}
		return sb.append("]").toString();
	}
}
