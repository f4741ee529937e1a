/*
 * Before installing on Linux or macOS, keeps showing a dialog while a running copy is found
 * through the config folder in the user's home. It returns false to stop the install when the user
 * gives up or TFO_CONFIGFOLDER is unset.
 */
package com.tf.installer.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class PreInstallAction extends AbstractInstallAction {

	public boolean install(InstallerContext ctx) throws UserCanceledException {
	
		if(Util.isLinux() || Util.isMacOS()) {
			
			String configFolder = ctx.getCompilerVariable("TFO_CONFIGFOLDER");
			if(configFolder == null) {
				return false;
			}
				
			File userHome = new File(TfoInstallUtil.userHome);
			File tfoConfigFolder = new File(userHome, configFolder);
			
			// The scan is repeated after each dialog, so the loop ends only once the application
			// has closed or the dialog returns false.
			while(TfoInstallUtil.isTfoRunningScan(tfoConfigFolder, false)) {
				if(!TfoInstallUtil.showAppRunningDialog(ctx)) {
					return false;
				}
			}
		}
		
		return true;
	}

	public int getPercentOfTotalInstallation() {
		return 5;
	}
}
