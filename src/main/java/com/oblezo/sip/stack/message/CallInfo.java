package com.oblezo.sip.stack.message;

/**
 * Call-Info header: &lt;uri&gt; with parameters (e.g. appearance-index, appearance-state).
 */
public class CallInfo extends ParametersHeader {
	public CallInfo(String value) {
		super("Call-Info", value);
	}
}
