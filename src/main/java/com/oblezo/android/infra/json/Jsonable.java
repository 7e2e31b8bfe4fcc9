package com.oblezo.android.infra.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as json: as a JSONObject, or as the string sent on the wire.
 */
public interface Jsonable {
	JSONObject toJsonObject() throws JSONException;

	String toJsonString() throws JSONException;
}
