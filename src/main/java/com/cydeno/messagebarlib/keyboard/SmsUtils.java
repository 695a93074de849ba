/*
 * Works out how many SMS parts a text needs. getEncoding chooses the 7-bit alphabet when every
 * character is in one of the two tables, and UCS-2 otherwise. getSmsCount then measures the text
 * in that encoding's units and divides by the per-part limit.
 */
package com.cydeno.messagebarlib.keyboard;

/**
 * SMS length rules. Encoding 0: the GSM 7-bit alphabet, 160 characters in one SMS and 153 per part
 * of a longer one (characters of the extension table take two). Encoding 2: UCS-2, 70 and 67.
 */
public class SmsUtils {

    public static final int ENCODING_7BIT = 0;
    public static final int ENCODING_16BIT = 2;

    private static final String GSM_BASIC = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final String GSM_EXTENSION = "\f^{}\\[~]|\u20ac";

    /**
     * One character outside both tables makes the whole text UCS-2, and an empty text stays 7-bit.
     * A null text throws NullPointerException.
     */
    public static int getEncoding(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (GSM_BASIC.indexOf(c) < 0 && GSM_EXTENSION.indexOf(c) < 0) {
                return ENCODING_16BIT;
            }
        }
        return ENCODING_7BIT;
    }

    /**
     * Number of SMS parts the text is sent in; an empty text counts as one.
     */
    public static int getSmsCount(String text) {
        int length;
        int single;
        int part;
        if (getEncoding(text) == ENCODING_7BIT) {
            length = 0;
            for (int i = 0; i < text.length(); i++) {
                // Extension characters cost two units each, so 150 letters and 6 euro signs count
                // as 162 units and need two parts.
                length += GSM_EXTENSION.indexOf(text.charAt(i)) >= 0 ? 2 : 1;
            }
            single = 160;
            part = 153;
        } else {
            length = text.length();
            single = 70;
            part = 67;
        }
        if (length <= single) {
            return 1;
        }
        // Ceiling division by the per-part size: 161 units give (161 + 152) / 153 = 2 and 307 give
        // 3. In UCS-2, 71 characters give (71 + 66) / 67 = 2.
        return (length + part - 1) / part;
    }
}
