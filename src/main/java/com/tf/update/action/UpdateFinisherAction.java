package com.tf.update.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class UpdateFinisherAction extends AbstractInstallAction {

	private String platformSuffix = Util.isWindows() ? "win" : (Util.isLinux() ? "linux" : (Util.isMacOS() ? "mac" : "win"));
	
	public boolean install(InstallerContext ctx) throws UserCanceledException {
		String homeDir = (String)ctx.getVariable("homeDir");
		String updateDir = (String)ctx.getVariable("updateDir");
		if (homeDir == null || updateDir == null) {
			return false;
		}   
		File[] list = new File(updateDir).listFiles();		
		for (int i=0;i<list.length;i++) {
			moveFile(homeDir, list[i]);
		}
		return true;
	}
	
	private void moveFile(String rootDir, File updateFile) {
		if (updateFile.isDirectory()) {
			File[] list = updateFile.listFiles();
			for (int i=0,n=list.length;i<n;i++) {
				moveFile(rootDir + File.separator + updateFile.getName(), list[i]);	
			}
		} else {
			String fileName = updateFile.getName();
			if (fileName.endsWith('_' + platformSuffix)) {
				fileName = fileName.substring(0, fileName.lastIndexOf('_'));	
			}
			File homeFile = new File(rootDir, fileName);
			if (!homeFile.exists()) {
				if (!homeFile.getParentFile().exists()) homeFile.getParentFile().mkdirs();
			} else {				
				homeFile.delete();
			}
			updateFile.renameTo(homeFile);			
		}
	}
}
