/*
 * Before uninstalling on Linux or macOS, waits through the running-application dialog in the same
 * way as the installer, returning false if TFO_CONFIGFOLDER is unset or the user declines. On
 * every platform that gets past this, it then deletes the .update folder and the .log files in the
 * installation directory.
 */
package com.tf.installer.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class PreUninstallAction extends AbstractUninstallAction {

	public boolean uninstall(UninstallerContext ctx) throws UserCanceledException {
	
		if(Util.isLinux() || Util.isMacOS()) {
			
			String configFolder = ctx.getCompilerVariable("TFO_CONFIGFOLDER");
			if(configFolder == null) {
				return false;
			}
			
			File userHome = new File(TfoInstallUtil.userHome);
			File tfoConfigFolder = new File(userHome, configFolder);
			
			while(TfoInstallUtil.isTfoRunningScan(tfoConfigFolder, false)) {
				if(!TfoInstallUtil.showAppRunningDialog(ctx)) {
					return false;
				}
			}
		}
		
		// remove the update folder and log files.
		File installDir = ctx.getInstallationDirectory();
		TfoInstallUtil.deleteRecursively(new File(installDir, ".update"));
		
		// Only files directly in the installation directory are matched; subfolders are not
		// searched.
		deleteFilesBySuffix(installDir, ".log");
		
		return true;
	}
	
	private void deleteFilesBySuffix(File dir, String suffix) {
		// listFiles returns null if the directory is missing or unreadable, which would make the
		// loop below throw.
		File[] files = dir.listFiles(new SuffixFileFilter(this, suffix));
		
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	public int getPercentOfTotalInstallation() {
		return 5;
	}
}
