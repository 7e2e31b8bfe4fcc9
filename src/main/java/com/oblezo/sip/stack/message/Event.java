package com.oblezo.sip.stack.message;

/**
 * Event header (RFC 6665): package name with optional id parameter.
 */
public class Event extends ParametersHeader {
	public Event(String value) {
		super("Event", value);
	}

	/** Event package, e.g. "message-summary". */
	public String getEventType() {
		return mainValue;
	}

	public String getId() {
		return getParameter("id");
	}
}
