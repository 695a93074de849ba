/*
 * Hashes text two ways through one shared digest helper. One method gives the lowercase hex MD5 of
 * a value and the other the Base64 SHA-1 of a string, both computed over UTF-8 bytes.
 */
package com.cydeno.flipsi.network.flipsnetwork;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the device identifiers into the device hash that FlipsApi sends as dev_uid and password:
 * each identifier is digested on its own, and the joined digests are digested into Base64 text.
 */
public class PayloadCodec {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encodePayload(String value) {
        StringBuilder hex = new StringBuilder();
        // String.valueOf turns a null value into the text "null", so null is hashed instead of
        // failing; each of the 16 digest bytes becomes two hex digits, 32 characters in all.
        for (byte b : digest("MD5", String.valueOf(value))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String decodePayload(String payload) {
        // NO_WRAP keeps the 20-byte digest's 28 Base64 characters on one line with no trailing
        // newline; a null payload throws NullPointerException inside digest.
        return Base64.encodeToString(digest("SHA-1", payload), Base64.NO_WRAP);
    }

    private static byte[] digest(String algorithm, String value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(value.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception becomes unchecked; MD5 and SHA-1 are among the algorithms
            // every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }
}
