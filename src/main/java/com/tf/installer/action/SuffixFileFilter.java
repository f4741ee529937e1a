/*
 * Accepts any file name that ends with the suffix given at construction, compared
 * case-sensitively; the stored owner plays no part in the test.
 */
package com.tf.installer.action;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFileFilter implements FilenameFilter {

	final String suffix;
	final PreUninstallAction owner;
	SuffixFileFilter(PreUninstallAction owner, String suffix) {
		this.owner = owner;
		this.suffix = suffix;
	}
	
	public boolean accept(File dir, String name) {
		return name.endsWith(suffix);
	}

}
