/*
 * Holds one AAAA answer's address as text; toString prefixes it with "AAAA ".
 */
package com.oblezo.dns;

public class DNS_AAAARecord {
	private final String address;

	public DNS_AAAARecord(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return "AAAA " + address;
	}
}
