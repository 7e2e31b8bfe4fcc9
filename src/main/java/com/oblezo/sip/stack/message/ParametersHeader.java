/*
 * Keeps a header's main value and its named parameters apart, and joins them again when the value
 * is read. Subclasses change only how the main value is written.
 */
package com.oblezo.sip.stack.message;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Header "value;name=val;flag" (Event, Call-Info, Subscription-State, Via ...). A value in angle
 * brackets keeps its own ';'.
 */
public class ParametersHeader extends SipHeader {
	protected String mainValue;
	/**
	 * Insertion order is kept, so getValue writes parameters in the order they were parsed or set.
	 */
	protected LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

	public ParametersHeader(String name, String value) {
		super(name, null);
		// Splitting skips ';' inside quotes and angle brackets: "active;expires=600" gives the
		// main value "active" and the parameter expires.
		List<String> parts = split(value, ';');
		mainValue = parts.get(0).trim();
		for (int i = 1; i < parts.size(); i++) {
			SipURL.parseParameters(parts.get(i), parameters);
		}
	}

	/** The value without parameters, e.g. "active" of Subscription-State. */
	public String getMainValue() {
		return mainValue;
	}

	/**
	 * Names are lower-cased by these accessors, so getParameter("Expires") finds a parameter set
	 * as "expires".
	 */
	public String getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name.toLowerCase());
	}

	public void setParameter(String name, String value) {
		parameters.put(name.toLowerCase(), value);
	}

	public void removeParameter(String name) {
		parameters.remove(name.toLowerCase());
	}

	protected String formatMainValue() {
		return mainValue;
	}

	@Override
	public String getValue() {
		// Subclasses override formatMainValue only; the parameters are always appended the same
		// way.
		StringBuilder sb = new StringBuilder(formatMainValue());
		SipURL.appendParameters(sb, parameters);
		return sb.toString();
	}
}
