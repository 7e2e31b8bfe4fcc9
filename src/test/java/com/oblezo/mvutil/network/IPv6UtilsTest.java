/*
 * Tests IPv6Utils against addresses built by hand or by InetAddress. parseIP6 must give the 16
 * address bytes for compressed, bracketed, zoned and IPv4-tail forms, and null for malformed text.
 * The classifiers and the printer must agree with what kind of address they get.
 */
package com.oblezo.mvutil.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class IPv6UtilsTest {

    @Test
    public void parsesCompressedBracketedZonedAndEmbeddedIPv4Forms() throws Exception {
        byte[] one = new byte[16];
        // Expected loopback: fifteen zero bytes and a final 1.
        one[15] = 1;
        assertArrayEquals(one, IPv6Utils.parseIP6("::1"));
        assertArrayEquals(one, IPv6Utils.parseIP6("[::1]"));
        // The zone after % is dropped, so the bytes equal what InetAddress makes of the same
        // address without it.
        assertArrayEquals(InetAddress.getByName("fe80::1").getAddress(), IPv6Utils.parseIP6("fe80::1%eth0"));
        byte[] mapped = new byte[16];
        // Expected IPv4-mapped form: bytes 10 and 11 are 0xff and the last four hold 10.0.0.1.
        mapped[10] = mapped[11] = (byte) 0xff;
        mapped[12] = 10;
        mapped[15] = 1;
        assertArrayEquals(mapped, IPv6Utils.parseIP6("::ffff:10.0.0.1"));
        assertArrayEquals(InetAddress.getByName("1:2:3:4:5:6:7:8").getAddress(), IPv6Utils.parseIP6("1:2:3:4:5:6:7:8"));
    }

    @Test
    public void rejectsMalformedAddresses() {
        // Each case breaks one rule: two ::, a group of five hex digits, seven groups without ::,
        // :: after eight groups, an empty zone, and an IPv4 tail with only three parts.
        assertNull(IPv6Utils.parseIP6("1::2::3"));
        assertNull(IPv6Utils.parseIP6("12345::1"));
        assertNull(IPv6Utils.parseIP6("1:2:3:4:5:6:7"));
        assertNull(IPv6Utils.parseIP6("1:2:3:4:5:6:7:8::"));
        assertNull(IPv6Utils.parseIP6("fe80::1%"));
        assertNull(IPv6Utils.parseIP6("::1.2.3"));
    }

    @Test
    public void classifiesAndPrintsAddresses() throws Exception {
        InetAddress link = InetAddress.getByName("fe80:0:0:0:1:0:0:2");
        // Of the two zero runs, the three groups after fe80 are shortened to :: and the later pair
        // stays written out as 0:0.
        assertEquals("fe80::1:0:0:2", IPv6Utils.toString(link));
        assertTrue(IPv6Utils.isLinkLocal(link));
        assertFalse(IPv6Utils.isGlobalUnicast(link));
        assertTrue(IPv6Utils.isGlobalUnicast(InetAddress.getByName("2001:db8::1")));
        assertTrue(IPv6Utils.isIP4(InetAddress.getByName("127.0.0.1")));
        // A null address prints as null instead of throwing.
        assertNull(IPv6Utils.toString(null));
    }
}
