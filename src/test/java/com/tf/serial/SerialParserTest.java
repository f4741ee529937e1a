/*
 * Checks the two serial parsers on dash-separated serials. parse accepts the five-field form,
 * whose last field is the name, while parseV2 accepts only the four-field form and leaves the name
 * empty. A serial of neither form gives an invalid result with an empty version and name, not
 * null.
 */
package com.tf.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerialParserTest {

	@Test
	public void fiveFieldSerialCarriesTheWebSite() {
		SerialInfo info = SerialParser.parse("S-W-3-ACME-www.example.com");
		assertTrue(info.isValid());
		assertEquals("S", info.getType());
		assertEquals("W", info.getProductType());
		assertEquals("3", info.getVersion());
		assertEquals("ACME", info.getVendor());
		assertEquals("www.example.com", info.getName());
		assertFalse(SerialParser.parseV2("S-W-3-ACME-www.example.com").isValid());
	}

	@Test
	public void fourFieldSerialIsTheRetailForm() {
		assertFalse(SerialParser.parse("R-C-3-ACME").isValid());
		SerialInfo info = SerialParser.parseV2("R-C-3-ACME");
		assertTrue(info.isValid());
		assertEquals("ACME", info.getVendor());
		assertEquals("", info.getName());
	}

	@Test
	public void serialOfNeitherFormIsInvalidWithEmptyFields() {
		// Too few fields, an empty middle field and an empty string are all rejected.
		for (String serial : new String[] { "R-C-3", "R--3-ACME", "" }) {
			SerialInfo info = SerialParser.parseV2(serial);
			assertFalse(serial, info.isValid());
			assertEquals("", info.getVersion());
			assertEquals("", info.getName());
		}
	}
}
