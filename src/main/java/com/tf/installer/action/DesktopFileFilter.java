/*
 * Accepts file names made of a fixed prefix, an optional dash and number, then ".desktop".
 */
package com.tf.installer.action;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class DesktopFileFilter implements FilenameFilter {

	final String fileNamePrefix;
	private Pattern pattern;
	DesktopFileFilter(String filenamePrefix) {
		this.fileNamePrefix = filenamePrefix;
		// With prefix "app", "app-12.desktop" matches but "app-x.desktop" does not.
		pattern = Pattern.compile(fileNamePrefix + "(?:-\\d+)?\\.desktop");
	}
	
	public boolean accept(File dir, String name) {
		// matches() needs the whole name to fit, so "myapp.desktop" fails.
		return pattern.matcher(name).matches();
	}
}
