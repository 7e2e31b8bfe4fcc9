/*
 * Holds one A answer's address as text; toString prefixes it with "A ".
 */
package com.oblezo.dns;

public class DNS_ARecord {
	private final String address;

	public DNS_ARecord(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		return "A " + address;
	}
}
