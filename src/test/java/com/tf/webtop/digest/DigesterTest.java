/*
 * Tests that Digester hashes a string to its MD5 in lowercase hex, and that LicenseEncoder output
 * is lowercase and decodes back to mixed Hangul and Latin text.
 */
package com.tf.webtop.digest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigesterTest {

    @Test
    public void digestHexGivesTheMd5InLowerCaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new Digester().digestHex("abc"));
    }

    @Test
    public void licenseEncoderRoundTripsNonAsciiText() {
        String name = "씽크프리 Office Ü";
        String encoded = LicenseEncoder.encode(name);
        assertEquals(encoded.toLowerCase(), encoded);
        assertEquals(name, LicenseEncoder.decode(encoded));
        // Null input encodes to an empty string.
        assertEquals("", LicenseEncoder.encode(null));
    }
}
