/*
 * Holds the CSeq number and method, either given directly or parsed from a value, and writes them
 * back as "number method".
 */
package com.oblezo.sip.stack.message;

/**
 * CSeq header: sequence number and method.
 */
public class CSeq extends SipHeader {
	private final long sequenceNumber;
	private final String method;

	public CSeq(long seq, String method) {
		super("CSeq", null);
		this.sequenceNumber = seq;
		this.method = method;
	}

	CSeq(String value) {
		super("CSeq", null);
		// "7 INVITE" with any whitespace gives 7 and INVITE; a missing method or non-numeric
		// number throws, which SipHeader.create turns into a SipException.
		String[] p = value.trim().split("\\s+");
		sequenceNumber = Long.parseLong(p[0]);
		method = p[1];
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public String getMethod() {
		return method;
	}

	@Override
	public String getValue() {
		return sequenceNumber + " " + method;
	}
}
