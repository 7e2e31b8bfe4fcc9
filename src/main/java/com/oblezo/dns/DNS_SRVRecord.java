/*
 * Holds one SRV answer: priority, weight, port and target host, all set once in the constructor;
 * toString writes them after "SRV" in that order.
 */
package com.oblezo.dns;

public class DNS_SRVRecord {
	private final int priority;
	private final int weight;
	private final int port;
	private final String target;

	public DNS_SRVRecord(int priority, int weight, int port, String target) {
		this.priority = priority;
		this.weight = weight;
		this.port = port;
		this.target = target;
	}

	public int getPriority() {
		return priority;
	}

	public int getWeight() {
		return weight;
	}

	public int getPort() {
		return port;
	}

	public String getTarget() {
		return target;
	}

	public String toString() {
		return "SRV " + priority + " " + weight + " " + port + " " + target;
	}
}
