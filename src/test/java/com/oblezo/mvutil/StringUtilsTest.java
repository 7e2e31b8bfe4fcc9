/*
 * Checks StringUtils through direct calls with fixed inputs. It builds a name@domain string and
 * splits it back, turns an empty string into null, and joins the pieces of a split string.
 */
package com.oblezo.mvutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void uriIsBuiltFromAuthNameAndDomainAndSplitBack() {
        assertEquals("alice@example.org", StringUtils.makeUri("alice", "example.org"));
        // A null domain leaves the name as it is, but a null name gives an empty string even when
        // a domain is given.
        assertEquals("alice", StringUtils.makeUri("alice", null));
        assertEquals("", StringUtils.makeUri(null, "example.org"));
        assertEquals("alice", StringUtils.getFirstFromUri("alice@example.org"));
        assertEquals("example.org", StringUtils.getSecondFromUri("alice@example.org"));
        // Without an @ the whole input is the first part and the second part is empty.
        assertEquals("alice", StringUtils.getFirstFromUri("alice"));
        assertEquals("", StringUtils.getSecondFromUri("alice"));
    }

    @Test
    public void emptyStringsBecomeNullAndSplitPartsAreJoined() {
        assertNull(StringUtils.checkEmptyString(""));
        assertEquals("x", StringUtils.checkEmptyString("x"));
        // The pieces a, b, an empty one and c are joined with no separator, so the doubled comma
        // leaves no trace.
        assertEquals("abc", StringUtils.splitAndUnitByChar("a,b,,c", ","));
    }
}
