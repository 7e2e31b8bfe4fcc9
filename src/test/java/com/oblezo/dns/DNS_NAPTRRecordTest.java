/*
 * Checks NAPTR next-hop resolution: a record with a regexp rewrites a matching input through its
 * substitution and gives null for one that does not match, and a record with an empty regexp gives
 * its replacement.
 */
package com.oblezo.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DNS_NAPTRRecordTest {
	@Test
	public void nextHopAppliesSubstitutionOrGivesReplacement() {
		DNS_NAPTRRecord r = new DNS_NAPTRRecord(10, 50, "u", "E2U+sip", "!^\\+(\\d+)$!sip:\\1@example.net!", ".");
		assertEquals("sip:4930123@example.net", r.getNextHop("+4930123"));
		// Without the leading '+', the ^\+ pattern does not match.
		assertNull(r.getNextHop("4930123"));
		assertEquals("_sip._udp.example.net", new DNS_NAPTRRecord(10, 50, "s", "SIP+D2U", "", "_sip._udp.example.net").getNextHop("x"));
	}
}
