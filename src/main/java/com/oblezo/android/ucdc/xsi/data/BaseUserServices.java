package com.oblezo.android.ucdc.xsi.data;

import org.json.JSONObject;

/**
 * Base class for user services json object hierarchy
 */
public abstract class BaseUserServices extends BaseXsiObject {
    /**
     * Constructor that assumes to receive an object that already exists
     */
    public BaseUserServices(final JSONObject json, String name, final String xsiVersionNumber) {
        // Reads active and @xmlns from the child object stored under name inside json.
        super(json, name, xsiVersionNumber);
    }

    /**
     * Constructor that assumes to create an object from scratch
     */
    public BaseUserServices(final String name, final String xsiVersionNumber, final boolean active) {
        // The version must be v1.0 or v2.0, and it selects the active key and xmlns.
        super(name, xsiVersionNumber, active);
    }
}
