package com.tf.installer.action;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFileFilter implements FilenameFilter {

	final String suffix;
	final PreUninstallAction owner;
	SuffixFileFilter(PreUninstallAction a, String suffix) {
		this.owner = a;
		this.suffix = suffix;
	}
	
	public boolean accept(File dir, String name) {
		return name.endsWith(suffix);
	}

}
