/*
 * Turns text into lowercase hex of its UTF-8 bytes and back; encode gives "" for null.
 */
package com.tf.webtop.digest;

import java.io.UnsupportedEncodingException;

public class LicenseEncoder {

    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The shift sign-extends, so the mask keeps only the high nibble: byte 0xE9 (-23) >> 4
            // is -2, and -2 & 0x0f is 14, giving 'e'.
            sb.append(Character.forDigit((data[i] >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(data[i] & 0x0f, 16));
        }
        return sb.toString();
    }

    public static String encode(String data) {
        if (data == null)
            return "";

        try {
            return toHex(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String hex) {
        // An odd trailing character is ignored, and a non-hex pair makes parseInt throw
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
