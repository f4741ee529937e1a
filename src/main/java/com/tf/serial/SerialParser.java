/*
 * Accepts a serial only when splitting it on hyphens gives exactly the expected count of non-empty
 * fields; parse wants five, while parseV2 wants four and leaves the name empty.
 */
package com.tf.serial;

public class SerialParser {

	/**
	 * Reads a serial of the form TYPE-PRODUCT-VERSION-VENDOR-NAME.
	 */
	public static SerialInfo parse(String serial) {
		return parse(serial, 5);
	}

	/**
	 * Reads the alternative retail form TYPE-PRODUCT-VERSION-VENDOR.
	 */
	public static SerialInfo parseV2(String serial) {
		return parse(serial, 4);
	}

	private static SerialInfo parse(String serial, int fieldCount) {
		// Limit -1 keeps trailing empty fields, so "A-B-C-D-" yields five fields with the last one
		// empty and fails both forms; null yields no fields.
		String[] fields = serial == null ? new String[0] : serial.split("-", -1);
		boolean valid = fields.length == fieldCount;
		for (int i = 0; valid && i < fields.length; i++) {
			valid = fields[i].length() > 0;
		}
		if (!valid) {
			return new SerialInfo(false, "", "", "", "", "");
		}
		return new SerialInfo(true, fields[0], fields[1], fields[2], fields[3], fieldCount == 5 ? fields[4] : "");
	}
}
