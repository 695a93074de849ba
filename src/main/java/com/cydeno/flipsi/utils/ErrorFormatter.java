/*
 * Builds the short error suffix from three numbers, which are either given directly or have the
 * error number read from a failure message through CODE_PATTERN.
 */
package com.cydeno.flipsi.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the short code appended to error toasts: " (network-screen-error)", e.g. " (3-1-6)" for
 * error 6 on screen 1 of network 3.
 */
public class ErrorFormatter {

    /**
     * Finds the error number in a failure message: the "code" field of a JSON error
     * ({"code":306,...}) or the number of an "error 103: ..." text.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("\"code\"\\s*:\\s*(-?\\d+)|^error (\\d+)");

    public static String errorCode(int networkId, int screen, int error) {
        return " (" + networkId + "-" + screen + "-" + error + ")";
    }

    /**
     * Uses error 0 when the message is null or holds no error number.
     */
    public static String errorCodeFromMessage(int networkId, int screen, String message) {
        int error = 0;
        if (message != null) {
            Matcher matcher = CODE_PATTERN.matcher(message);
            if (matcher.find()) {
                // Group 1 holds a JSON code and group 2 an "error NNN" number, and only one of
                // them is set on a match; e.g. "error 103: timeout" gives 103. The "error" form
                // must start the message, while a JSON code may appear anywhere in it.
                error = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
        }
        return errorCode(networkId, screen, error);
    }
}
