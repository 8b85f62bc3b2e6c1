package com.ralnevan.android.shellappsdk.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * utilities for Crypto
 */
public class CryptoUtils {
    /**
     * generate hex string of the sha-1 digest
     *
     * @param val source string
     * @return hex digest string
     */
    public static String sha1Hex(String val) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            // getBytes uses the platform default charset, so for non-ASCII input the digest
            // depends on it.
            digest.update(val.getBytes());
            byte[] digestBytes=digest.digest();
            // Signum 1 reads the digest as unsigned, and %040x pads to 40 hex digits so leading
            // zero bytes survive. For example, a digest starting 00 1f prints "001f...".
            String s = String.format("%040x", new BigInteger(1, digestBytes ));
            Logger.verbose("Crypt","sha-1 format  :" +s);
            Logger.verbose("Crypt","sha-1 conv hex:" +CryptoUtils.toHex(digestBytes));
            return s;
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected in practice.
            throw new RuntimeException(e);
        }
    }

    /**
     * generate HmacSHA256 of data
     *
     * @param secret key bytes
     * @param data   source data
     * @return mac bytes
     */
    public static byte[] hmacSha256(byte[] secret, byte[] data) {
        try {
            // An empty or null secret makes SecretKeySpec throw IllegalArgumentException, which is
            // not wrapped here.
            SecretKeySpec signingKey = new SecretKeySpec(secret, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * generate String assumed bytes by two character
     *
     * @param bytes byte array
     * @return string
     */
    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for( byte b : bytes ) {
            // Masking each nibble avoids sign extension, so byte -1 prints "ff", not "ffffffff".
            sb.append(Integer.toHexString((b >> 4) & 0x0f));
            sb.append(Integer.toHexString(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * convert bytes plane to base64
     *
     * @param plane bytes
     * @return base64 bytes
     */
    public static String base64Encode(byte[] plane) {
        // Uses the URL-safe alphabet with no line breaks and no '=' padding. One input byte yields
        // two characters instead of four.
        return Base64.encodeToString(plane,Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );
    }

    /**
     * convert bytes plane from base64
     *
     * @param encoded string
     * @return plane bytes
     */
    public static byte[] base64Decode(String encoded) {
        // Input must use the same URL_SAFE alphabet as base64Encode; malformed input throws
        // IllegalArgumentException.
        return Base64.decode(encoded,Base64.URL_SAFE);
    }
}
