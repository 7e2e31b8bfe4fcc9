package com.oblezo.ws.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The client token (ct) of the distribution services, shared by the client and the CMS that checks it.
 */
public final class DistributionServerUtils {

    private DistributionServerUtils() {
    }

    /**
     * Hex SHA-256 of the authorization token, a colon and the identifying value (the unique id, IMSI,
     * IMEI or OS id, as af says). Null when either is null: without a token there is nothing to answer.
     */
    public static String getAuthValue(String at, String value) {
        if (at == null || value == null)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((at + ":" + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
