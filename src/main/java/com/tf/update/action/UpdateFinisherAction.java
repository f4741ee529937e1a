/*
 * Moves each entry under the installer variable "updateDir" to the same relative place under
 * "homeDir", recursing into subdirectories and replacing existing files. A file whose name ends in
 * an underscore plus the current platform suffix is installed without that suffix. install returns
 * false when either variable is missing, and otherwise the AND of every move's result.
 */
package com.tf.update.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UpdateFinisherAction extends AbstractInstallAction {

	/**
	 * Falls back to "win" when none of the three platforms is detected; on Linux, for example,
	 * "start_linux" is installed as "start".
	 */
	private String platformSuffix = Util.isWindows() ? "win" : (Util.isLinux() ? "linux" : (Util.isMacOS() ? "mac" : "win"));
	
	public boolean install(InstallerContext ctx) throws UserCanceledException {
		String homeDir = (String)ctx.getVariable("homeDir");
		String updateDir = (String)ctx.getVariable("updateDir");
		if (homeDir == null || updateDir == null) {
			return false;
		}   
		boolean moved = true;
		File[] list = new File(updateDir).listFiles();		
		for (int i=0;i<list.length;i++) {
			// The non-short-circuit &= still calls moveFile for every entry, so one failed move
			// does not stop the others.
			moved &= moveFile(homeDir, list[i]);
		}
		return moved;
	}
	
	private boolean moveFile(String rootDir, File updateFile) {
		boolean moved = true;
		if (updateFile.isDirectory()) {
			File[] list = updateFile.listFiles();
			for (int i=0,n=list.length;i<n;i++) {
				// Appending the directory name keeps the layout, so updateDir/lib/a.jar lands in
				// homeDir/lib/a.jar.
				moved &= moveFile(rootDir + File.separator + updateFile.getName(), list[i]);	
			}
		} else {
			String fileName = updateFile.getName();
			// Only the current platform's suffix is cut; "start_mac" on Windows keeps its full
			// name.
			if (fileName.endsWith('_' + platformSuffix)) {
				fileName = fileName.substring(0, fileName.lastIndexOf('_'));	
			}
			File homeFile = new File(rootDir, fileName);
			if (!homeFile.getParentFile().exists()) homeFile.getParentFile().mkdirs();
			try {
				// replaces the old file only once the new one can take its place, also across file systems
				Files.move(updateFile.toPath(), homeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				moved = false;
			}
		}
		return moved;
	}
}
