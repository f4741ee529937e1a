/*
 * Immutable result of reading one serial: a validity flag and five text fields, set once in the
 * package-private constructor so only classes in com.tf.serial can build one; SerialParser fills
 * every field with "" when it rejects the serial.
 */
package com.tf.serial;

public class SerialInfo {
	private final boolean valid;
	private final String type, productType, version, vendor, name;

	SerialInfo(boolean valid, String type, String productType, String version, String vendor, String name) {
		this.valid = valid;
		this.type = type;
		this.productType = productType;
		this.version = version;
		this.vendor = vendor;
		this.name = name;
	}

	public boolean isValid() {
		return valid;
	}

	public String getType() {
		return type;
	}

	public String getProductType() {
		return productType;
	}

	public String getVersion() {
		return version;
	}

	public String getVendor() {
		return vendor;
	}

	/** the web site of a server key, "" for a retail key */
	public String getName() {
		return name;
	}
}
