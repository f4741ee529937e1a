package com.tf.installer.action;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts any file whose name ends in ".pack.gz"; the directory is not consulted.
 */
class SePostInstallPackFilter implements FilenameFilter {
	final SePostInstallAction owner;

	SePostInstallPackFilter(SePostInstallAction owner) {
		this.owner = owner;
	}

	/**
	 * Tests if a specified file should be included in a file list.
	 */
	public boolean accept(File dir, String name) {
		// Case-sensitive, so "a.pack.gz" matches but "a.PACK.GZ" does not.
		if (name.endsWith(".pack.gz")) {
			return true;
		}
		return false;
	}
}
