/*
 * Unpacks gzipped Pack200 archives from a pack200 folder into its parent package folder under the
 * installation directory, then deletes that pack200 folder.
 */
package com.tf.installer.action;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;

public class SePostInstallAction extends AbstractInstallAction {
    
    /* (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#install(com.install4j.api.context.InstallerContext)
     */
    public boolean install(InstallerContext ctx) throws UserCanceledException {
    	// The action fails if a folder is missing or an unpack fails.
    	return unpackPack200Files(ctx);
    }
    
    private boolean unpackPack200Files(InstallerContext ctx) {
    	String pack200 = "/package";
    	String pack200Dir = ctx.getCompilerVariable("TFO_SYSFOLDER");
    	pack200Dir += pack200;
    	
    	File dir = new File(ctx.getInstallationDirectory(), pack200Dir);
    	if(!dir.isDirectory()) {
    		return false;
    	}
        
    	File pathFile = new File(dir, "pack200");
    	if(!pathFile.isDirectory()) {
    		return false;
    	}
    	
    	File[] files = pathFile.listFiles(new SePostInstallPackFilter(this));
    	try {
	    	for (int i = 0; i < files.length; i++) {
	    		File f = files[i];
	    		String fileName = f.getName();
				// Drops the last ".pack.gz", so "core.jar.pack.gz" becomes "core.jar" beside the
				// pack200 folder.
				String newName = fileName.substring(0, fileName.lastIndexOf(".pack.gz"));
				
				TfoInstallUtil.unpackGzPack200(f, new File(dir, newName));
				f.delete();
	        }
		} catch (IOException e) {
			// Archives not yet processed and the pack200 folder stay in place.
			return false;
		}
    	
    	// This unfiltered listing also removes files the filter skipped, since File.delete cannot
    	// remove a non-empty directory.
    	File[] files2 = pathFile.listFiles();
    	for (int i = 0; i < files2.length; i++) {
			files2[i].delete();
		}
    	
    	pathFile.delete();
    	
    	return true;
    }
}
