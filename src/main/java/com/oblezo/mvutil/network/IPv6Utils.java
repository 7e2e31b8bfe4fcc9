/*
 * Parses IPv6 text into a 16-byte network-order array, classifies addresses by their leading and
 * fixed bytes, and picks this host's global IPv6 addresses. parseIP6 walks the text group by group
 * and hands any dotted tail to parseIP4Part. The classification predicates all read
 * InetAddress.getAddress() and throw for anything not 16 bytes long. getAddressType therefore
 * tests isIP4 before calling them, and getIPv6Hosts tests isIP6 before isGlobalUnicast.
 */
package com.oblezo.mvutil.network;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IPv6Utils {
    /**
     * Bytes in one colon-separated hex group.
     */
    private static final int INT16SZ = 2;

    /**
     * Bytes in an IPv4 address, and so in a dotted tail.
     */
    private static final int INADDR4SZ = 4;

    /**
     * Bytes in a full IPv6 address; parseIP6 succeeds only when exactly this many are filled.
     */
    private static final int INADDR16SZ = 16;

    /**
     * Returns four bytes or null; an empty part, more than three dots, a non-numeric field or an
     * out-of-range field all give null. The last field fills the remaining low bytes, so "1.2.3"
     * gives 1, 2, 0, 3. parseIP6 checks for exactly three dots before calling, so from there only
     * the four-field form is reached.
     */
    private static byte[] parseIP4Part(String part) {
        int limit;
        byte[] result = null;
        if (part.length() == 0) {
            return result;
        }
        result = new byte[INADDR4SZ];
        String[] d = part.split("\\.", -1);
        try {
            switch (d.length) {

                case 1:
                    // a single 32 bit number.
                    long l = Long.parseLong(d[0]);
                    // Example: "16909060" is 0x01020304 and yields bytes 1, 2, 3, 4.
                    if (l < 0L || l > 0xFFFFFFFFL) {
                        return null;
                    }
                    result[0] = (byte) ((l >> 24) & 0xFF);
                    result[1] = (byte) (((0x00FFFFFF & l) >> 16) & 0xFF);
                    result[2] = (byte) (((0x0000FFFF & l) >> 8) & 0xFF);
                    result[3] = (byte) (l & 0xFF);
                    break;
                case 2:
                    // an 8 bit and a 24 bit number.
                    l = Integer.parseInt(d[0]);
                    if (l < 0L || l > 0x000000FF) {
                        return null;
                    }
                    result[0] = (byte) (l & 0xFF);
                    l = Integer.parseInt(d[1]);
                    if (l < 0L || l > 0x00FFFFFF) {
                        return null;
                    }
                    result[1] = (byte) ((l >> 16) & 0xFF);
                    result[2] = (byte) (((0x0000FFFF & l) >> 8) & 0xFF);
                    result[3] = (byte) (l & 0xFF);
                    break;
                case 3:
                    // two dots; two 8 bit numbers and a 16 bit number.
                    limit = 2;
                    for (int i = 0; i < limit; i++) {
                        l = Integer.parseInt(d[i]);
                        if (l < 0L || l > 0x000000FF) {
                            return null;
                        }
                        result[i] = (byte) (l & 0xFF);
                    }
                    l = Integer.parseInt(d[2]);
                    if (l < 0L || l > 0x0000FFFF) {
                        return null;
                    }
                    result[2] = (byte) ((l >> 8) & 0xFF);
                    result[3] = (byte) (l & 0xFF);
                    break;
                case 4:
                    // three dots; 8 bits per digit.
                    limit = 4;
                    for (int i = 0; i < limit; i++) {
                        l = Integer.parseInt(d[i]);
                        if (l < 0L || l > 0x000000FF) {
                            return null;
                        }
                        result[i] = (byte) (l & 0xFF);
                    }
                    break;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * Convert IPv6 presentation level address to network order binary form.
     */
    public static byte[] parseIP6(String src) {

        // Brackets are stripped only when something lies between them, so "[]" stays as is and
        // fails the length check below.
        if (src.length() > 2 && src.charAt(0) == '[' && src.charAt(src.length() - 1) == ']') {
            src = src.substring(1, src.length() - 1);
        }
        int colonp;
        char ch;
        boolean saw_xdigit;
        int val;

        if (src.length() < 2) {
            return null;
        }
        char[] srcb = src.toCharArray();
        byte[] dst = new byte[INADDR16SZ];

        int srcb_length = srcb.length;
        // A "%" marks a zone suffix, which parsing stops before and drops from the result; a "%"
        // with nothing after it is rejected.
        int pc = src.indexOf("%");
        if (pc == srcb_length - 1) {
            return null;
        }

        if (pc != -1) {
            srcb_length = pc;
        }

        // colonp holds the byte offset in dst where "::" appeared, or -1; j is the next byte to
        // fill.
        colonp = -1;
        int i = 0, j = 0;

        /* Leading :: requires some special handling. */
        if (srcb[i] == ':') if (srcb[++i] != ':') return null;
        // curtok marks where the current group starts, so a dotted tail can be cut out from there.
        int curtok = i;
        saw_xdigit = false;
        val = 0;
        while (i < srcb_length) {
            ch = srcb[i++];
            // Hex digits build val four bits at a time; a fifth digit pushes it past 0xffff and
            // the address is rejected.
            int chval = Character.digit(ch, 16);
            if (chval != -1) {
                val <<= 4;
                val |= chval;
                if (val > 0xffff) return null;
                saw_xdigit = true;
                continue;
            }
            if (ch == ':') {
                curtok = i;
                // A colon with no digits before it is the second half of "::"; a second "::" is
                // rejected.
                if (!saw_xdigit) {
                    if (colonp != -1) return null;
                    colonp = j;
                    continue;
                } else if (i == srcb_length) {
                    return null;
                }
                if (j + INT16SZ > INADDR16SZ) return null;
                dst[j++] = (byte) ((val >> 8) & 0xff);
                dst[j++] = (byte) (val & 0xff);
                saw_xdigit = false;
                val = 0;
                continue;
            }
            // A dot starts an embedded IPv4 tail only if four bytes still fit; the tail is cut
            // from the start of the current group, so the hex digits read so far are dropped.
            if (ch == '.' && ((j + INADDR4SZ) <= INADDR16SZ)) {
                String v4part = src.substring(curtok, srcb_length);
                // the embedded IPv4 part must contain exactly three dots
                int k = 0, tk = 0;
                while ((k = v4part.indexOf('.', k)) != -1) {
                    tk++;
                    k++;
                }
                if (tk != 3) return null;
                byte[] v4addr = parseIP4Part(v4part);
                if (v4addr == null) return null;
                for (int k1 = 0; k1 < INADDR4SZ; k1++) dst[j++] = v4addr[k1];
                saw_xdigit = false;
                break; /* the IPv4 part ends the address. */
            }
            return null;
        }
        // Flushes the final group, which has no colon after it.
        if (saw_xdigit) {
            if (j + INT16SZ > INADDR16SZ) return null;
            dst[j++] = (byte) ((val >> 8) & 0xff);
            dst[j++] = (byte) (val & 0xff);
        }

        // Shifts the n bytes written after "::" to the end and zeros the gap. Example "1::2": dst
        // starts 00 01 00 02, colonp 2, j 4, n 2; the bytes 00 02 move to offsets 14-15 and
        // offsets 2-3 become zero.
        if (colonp != -1) {
            int n = j - colonp;

            // "::" must stand for at least one zero group, so a full 16 bytes plus "::" fails.
            if (j == INADDR16SZ) return null;
            for (i = 1; i <= n; i++) {
                dst[INADDR16SZ - i] = dst[colonp + n - i];
                dst[colonp + n - i] = 0;
            }
            j = INADDR16SZ;
        }
        if (j != INADDR16SZ)
            return null;
        byte[] newdst = dst;
        return newdst;
    }

    public static boolean isIP4(InetAddress address) {
        return address instanceof Inet4Address;
    }

    public static boolean isIP6(InetAddress address) {
        return address instanceof Inet6Address;
    }

    /**
     * Same as toString(address, true).
     */
    public static String toString(InetAddress address) {
        return toString(address, true);
    }

    /**
     * Null gives null; IPv4 text and non-compact IPv6 text come straight from getHostAddress.
     */
    public static String toString(InetAddress address, boolean compact) {
        String result;
        if (address == null) {
            result = null;
        } else {
            result = address.getHostAddress();
            if (isIP6(address) && compact) {
                // Collapses the first run of two or more ":0" groups into "::", as in
                // "fe80:0:0:0:1:2:3:4" becoming "fe80::1:2:3:4".
                result = result.replaceFirst("((?::0\\b){2,}):?(?!\\S*\\b\\1:0\\b)(\\S*)", "::$2");
            }
        }
        return result;
    }

    /**
     * True when the top three bits are 001, as with a first byte of 0x2a (0x2a & 0xe0 == 0x20).
     */
    public static boolean isGlobalUnicast(InetAddress address) {
        // 001
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] & 0xe0) == 0x20;
    }

    /**
     * First byte 0xfe with the next byte's top two bits 10.
     */
    public static boolean isLinkLocal(InetAddress address) {
        // 1111 1110 10
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == (byte) 0xfe && (addr[1] & 0xc0) == 0x80);
    }

    /**
     * First byte 0xfe with the next byte's top two bits 11.
     */
    public static boolean isSiteLocal(InetAddress address) {
        // 1111 1110 11
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == (byte) 0xfe && (addr[1] & 0xc0) == 0xc0);
    }

    /**
     * First byte 0xff, and only when the top three bits of the second byte are zero.
     */
    public static boolean isMulticast(InetAddress address) {
        // 1111 1111 000
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == (byte) 0xff && (addr[1] & 0xe0) == 0);
    }

    /**
     * Ten zero bytes followed by 0xff 0xff; the last four bytes, which hold the IPv4 address, are
     * not checked.
     */
    public static boolean isIP4Mapped(InetAddress address) {
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0 && addr[4] == 0 && addr[5] == 0
                && addr[6] == 0 && addr[7] == 0 && addr[8] == 0 && addr[9] == 0 && addr[10] == (byte) 0xff && addr[11] == (byte) 0xff);
    }

    public static boolean isUnspecified(InetAddress address) {
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0 && addr[4] == 0 && addr[5] == 0
                && addr[6] == 0 && addr[7] == 0 && addr[8] == 0 && addr[9] == 0 && addr[10] == 0 && addr[11] == 0
                && addr[12] == 0 && addr[13] == 0 && addr[14] == 0 && addr[15] == 0);
    }

    /**
     * Fifteen zero bytes followed by 1, that is ::1.
     */
    public static boolean isLoopback(InetAddress address) {
        byte[] addr = address.getAddress();
        if (addr.length != INADDR16SZ) throw new IllegalArgumentException("no Inet6Address: " + address.getClass().getName());
        return (addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] == 0 && addr[4] == 0 && addr[5] == 0
                && addr[6] == 0 && addr[7] == 0 && addr[8] == 0 && addr[9] == 0 && addr[10] == 0 && addr[11] == 0
                && addr[12] == 0 && addr[13] == 0 && addr[14] == 0 && addr[15] == 1);
    }

    /**
     * Order matters: IPv4 is tested first because every later check throws on a 4-byte address.
     * The prefix tests come before the all-zero-prefix forms, which start with byte 0 and match
     * none of them.
     */
    public static String getAddressType(InetAddress address) {
        if (isIP4(address)) {
            return "ip4";
        }
        if (isGlobalUnicast(address)) {
            return "global";
        }
        if (isLinkLocal(address)) {
            return "link-local";
        }
        if (isSiteLocal(address)) {
            return "site-local";
        }
        if (isMulticast(address)) {
            return "multicast";
        }
        if (isIP4Mapped(address)) {
            return "ip4-mapped";
        }
        if (isUnspecified(address)) {
            return "unspecified";
        }
        if (isLoopback(address)) {
            return "loopback";
        }
        return "ip6 unknown type";
    }

    /**
     * Collects global-unicast IPv6 addresses in interface enumeration order. Any failure is
     * printed and ends the scan, returning whatever was gathered; with none found the array is
     * empty, never null.
     */
    public static InetAddress[] getIPv6Hosts() {
        List<InetAddress> list = new ArrayList<InetAddress>();
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> ex = ni.getInetAddresses();
                while (ex.hasMoreElements()) {
                    InetAddress a = ex.nextElement();
                    // isIP6 is checked first so that isGlobalUnicast never sees a 4-byte address
                    // and throws.
                    if (isIP6(a) && isGlobalUnicast(a)) {
                        list.add(a);
                    }
                }
            }
        } catch (Throwable e) {
            System.out.println(e);
        }
        InetAddress[] result = new InetAddress[list.size()];
        result = list.toArray(result);
        return result;
    }

    /**
     * Returns the first address from getIPv6Hosts, or null when there is none.
     */
    public static InetAddress getIPv6Host() {
        InetAddress[] hosts = getIPv6Hosts();
        if (hosts.length > 0) {
            return hosts[0];
        } else {
            return null;
        }
    }
}
