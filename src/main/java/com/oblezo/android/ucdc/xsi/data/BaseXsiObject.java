package com.oblezo.android.ucdc.xsi.data;

import com.oblezo.android.infra.json.BaseJsonObject;
import com.oblezo.android.infra.json.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for any object that will talk to the json xsi server.
 * This contains common methods and returns.
 */
abstract public class BaseXsiObject extends BaseJsonObject implements Jsonable {
    /* The name the broadsoft server assigned to this xsi object */
    protected final String name;

    /**
     * The key that indicates whether this object is active
     */
    protected final String activeKey;

    /**
     * The xmlns that this object uses to communicate with the broadsoft server (interpreted from the XSI version)
     */
    protected final String xmlns;

    /**
     * The active value for this object, which applies to all XSI objects (true or false)
     */
    protected boolean active;

    /**
     * Constructor that assumes to create an object from scratch
     */
    public BaseXsiObject(final String name, final String xsiVersionNumber, final boolean active) {
        this.name = name;

        // The version selects the active key and namespace: v1.0 uses isActive with the
        // xsi-actions namespace, and v2.0 uses active with the xsi namespace. A null version
        // throws NullPointerException here.
        if (xsiVersionNumber.equalsIgnoreCase("v1.0")) {
            activeKey = "isActive";
            xmlns = "http://schema.broadsoft.com/xsi-actions";
        } else if (xsiVersionNumber.equalsIgnoreCase("v2.0")) {
            activeKey = "active";
            xmlns = "http://schema.broadsoft.com/xsi";
        } else {
            throw new IllegalArgumentException("Invalid version " + xsiVersionNumber);
        }
        
        this.active = active;
    }


    /**
     * Constructor to create this from an incoming internal json complex object
     */
    public BaseXsiObject(final JSONObject json, String name, final String xsiVersionNumber) {
        this.name = name;
        
        if (xsiVersionNumber.equalsIgnoreCase("v1.0")) {
            activeKey = "isActive";
        } else if (xsiVersionNumber.equalsIgnoreCase("v2.0")) {
            activeKey = "active";
        } else {
            throw new IllegalArgumentException("Invalid version " + xsiVersionNumber);
        }

        // Unlike the other constructor, xmlns comes from the incoming json, so it is null when the
        // server omits @xmlns.
        final JSONObject obj = getJsonObjectValue(json, name);
        // Only the exact lowercase "true" counts as active. A missing key or any other value gives
        // false.
        active = "true".equals(getJsonDollarValue(obj, activeKey));
        xmlns = getJsonDollarValue(obj, "@xmlns");
    }


    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public String getXmlns() {
        return xmlns;
    }

    protected String jsonDollarValueStr(final String key, final boolean value) {
        return jsonDollarValueStr(key, value ? "true" : "false");
    }

    protected String jsonDollarValueStr(final String key, final int value) {
        return jsonDollarValueStr(key, String.valueOf(value));
    }

    protected String jsonDollarValueStr(final String key, final String value) {
        // A null value still writes the key, as an empty object. Example: ("active", "true") gives
        // "active":{"$":"true"} and ("uri", null) gives "uri":{}.
        return value == null ? "\"" + key + "\":{}" : "\"" + key + "\":{\"$\":\"" + value + "\"}";
    }

    protected String getJsonDollarValue(final JSONObject json, final String key) {
        final JSONObject jsonObject = getJsonObjectValue(json, key);
        final String res;

        // A missing key yields null instead of an exception.
        if (jsonObject != null) {
            res = getJsonStringValue(jsonObject, "$");
        } else {
            res = null;
        }

        return res;
    }

    protected JSONObject jsonDollarValue(final boolean value) {
        return jsonDollarValue(value ? "true" : "false");
    }

    protected JSONObject jsonDollarValue(final int value) {
        return jsonDollarValue(String.valueOf(value));
    }

    /**
     * Null yields null, and JSONObject.put with a null value removes the key. So toJsonObject
     * callers drop null fields, while jsonDollarValueStr writes them as {}.
     */
    protected JSONObject jsonDollarValue(final String value) {
        JSONObject json;

        if (value == null) {
            json = null;
        } else {
            json = new JSONObject();

            try {
                json.put("$", value);
            } catch (final JSONException e) {
                // A put failure is also reported as null, so the field is dropped.
                json = null;
            }
        }

        return json;
    }

}
