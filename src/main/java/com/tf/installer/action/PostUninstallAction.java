/*
 * Undoes, at uninstall time, what the installer set up for the office modules. It first reads
 * build-time compiler variables into module, edition and brand flags, then deletes the product's
 * Java preference nodes. On Windows it removes desktop shortcuts, .vmoptions files and
 * file-extension registry associations. On Linux it removes autostart entries, MIME desktop
 * entries and lines in the MIME cache and default-application lists. The flags must be read first
 * because clearPreferenceNodes and removeLink both depend on them.
 */
package com.tf.installer.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.installer.platform.win32.Registry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class PostUninstallAction extends AbstractUninstallAction {
    /**
     * All three module flags start true, and a recognised TFO_INSTALL_MODULE value clears the
     * other two, so an unset or unknown value makes the uninstaller clean up after every module.
     */
    boolean calcInstalled=true;
    boolean showInstalled=true;
    boolean writeInstalled=true;
    
    boolean premiumEdition ;
    private boolean retailDist;
	private boolean isTfBrand;
    
    String sysFolder;
    /**
     * Stays 0 unless TFO_INSTALL_TYPE is set, so isSE is false by default and true only for the
     * value "4".
     */
    int installType = 0;
    
    public static final int SE_INSTALL_TYPE = 4;
    
    /* (non-Javadoc)
     * @see com.install4j.api.actions.UninstallAction#uninstall(com.install4j.api.context.UninstallerContext)
     */
    public boolean uninstall(UninstallerContext ctx) throws UserCanceledException {
    	// Must run before the other two calls, since the preference node name and the module and
    	// edition branches read the fields it sets.
    	readCompilerVariables(ctx);
    	clearPreferenceNodes(ctx);
        // removeLink returns true on every path, so uninstall never reports failure from here; a
        // thrown runtime exception is the only way out early.
        return removeLink(ctx);
    }
    
    public boolean isSE() {
    	return installType == SE_INSTALL_TYPE;
    }
    
    private void clearPreferenceNodes(Context ctx) {
    	// Parent node shared by every vendor and edition; the product's own node is one level
    	// below it.
    	String sysRoot = "com/tf/install";
    	// Builds the child node path, e.g. vendor "V" in a retail build named "N" gives
    	// "com/tf/install/V_retail_N", while the TF brand stops at "com/tf/install/V_retail".
    	StringBuilder sb = new StringBuilder(sysRoot);
    	sb.append('/').append(ctx.getCompilerVariable("TFO.NAG.VENDOR"));
    	sb.append(retailDist ? "_retail" : "_online");
    	if(isTfBrand == false) {
    		sb.append('_').append(ctx.getCompilerVariable("TFO.NAG.NAME"));
    	}
    	
    	String prefNode = sb.toString();
    	try {
			// node() creates the node if it is missing, so removeNode always has a node to remove;
			// flush then writes the removal to the backing store.
			Preferences sysPrefs = Preferences.systemRoot().node(prefNode);
			sysPrefs.removeNode();
			sysPrefs.flush();
			
			sysPrefs = Preferences.systemRoot().node(sysRoot);
			// The shared parent is removed only when no other product's node remains under it;
			// otherwise only its own keys are cleared, so sibling nodes survive.
			if(sysPrefs.childrenNames().length == 0) {
				sysPrefs.removeNode();
			} else {
				sysPrefs.clear();
			}
			sysPrefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		} catch (SecurityException e) { // no rights to the system preferences
			e.printStackTrace();
		}
		try {
			// Unlike the system branch, this removes the whole user-level com/tf/install subtree,
			// including any children, and does not catch SecurityException.
			Preferences prefs = Preferences.userRoot().node(sysRoot);
			prefs.removeNode();
			prefs.flush();
			
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
    	
    }
    
    private boolean readCompilerVariables(Context ctx) {
        String str = ctx.getCompilerVariable("TFO_INSTALL_TYPE");
        if (str != null) {
            // A non-numeric value makes the Integer constructor throw NumberFormatException, which
            // propagates out of uninstall.
            installType = new Integer(str).intValue();
        }

        // install module

        str = ctx.getCompilerVariable("TFO_INSTALL_MODULE");
        if (str != null) {
        	// The match ignores case, so "CALC" or "Calc" also count as the calc module.
        	if(str.equalsIgnoreCase("calc")) {
                showInstalled = false;
                writeInstalled = false;
        	}
        	else if(str.equalsIgnoreCase("show")) {
                calcInstalled = false;
                writeInstalled = false;
        	}
        	else if(str.equalsIgnoreCase("write")) {
                calcInstalled = false;
                showInstalled = false;
        	}
        }
        
        str = ctx.getCompilerVariable("TFO.PREMIUM.EDITION");
        // parseBoolean yields false for null or for any text other than "true" in any case.
        premiumEdition = Boolean.parseBoolean(str);
        
        str = ctx.getCompilerVariable("TF_RETAIL_DIST");
        // When the retail variable is absent, a non-premium build is treated as retail and a
        // premium build as online.
        if(str == null) {
        	retailDist = !premiumEdition;
        } else {
        	retailDist = Boolean.parseBoolean(str);
        }
        
        // Case-sensitive: only the exact name "TF" drops the name suffix from the preference node.
        isTfBrand = "TF".equals(ctx.getCompilerVariable("TFO.NAG.NAME"));

        return true;
    }
    
    public boolean removeLink(Context ctx) {
        sysFolder = ctx.getCompilerVariable("TFO_SYSFOLDER");

        File outdir = ctx.getInstallationDirectory();

        if (Util.isWindows()) {

            // false asks for the desktop folder without creating it.
            File dtop = WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, false);
            
            if (calcInstalled) {
                  File lnk = new File(dtop, ctx.getCompilerVariable("CALC_WIN_DESKTOP") + ".lnk");
                  // delete() just returns false for a missing file; the result is ignored, so
                  // absent shortcuts or option files don't stop the uninstall.
                  lnk.delete();
                  File vmopt = new File(outdir, ctx.getCompilerVariable("CALC_NAME") + ".exe.vmoptions");
                  vmopt.delete();
                  
                  String s = ctx.getCompilerVariable("CALC_SUPPORT_FILES");
                  // Splits a list such as "xls,xlsx" into ".xls" and ".xlsx", each restored only
                  // if it still points at this module's class name; a null list makes
                  // StringTokenizer throw.
                  StringTokenizer st = new StringTokenizer(s, ",");
                  while (st.hasMoreTokens()) {
                      String t = st.nextToken();
                      restoreRegistryKey("." + t, "Thinkfree.Calc." + t);
                  }
              }
              if (showInstalled) {
                  File lnk = new File(dtop, ctx.getCompilerVariable("SHOW_WIN_DESKTOP") + ".lnk");
                  lnk.delete();
                  File vmopt = new File(outdir, ctx.getCompilerVariable("SHOW_NAME") + ".exe.vmoptions");
                  vmopt.delete();
                  
                  String s = ctx.getCompilerVariable("SHOW_SUPPORT_FILES");
                  StringTokenizer st = new StringTokenizer(s, ",");
                  while (st.hasMoreTokens()) {
                      String t = st.nextToken();
                      restoreRegistryKey("." + t, "Thinkfree.Show." + t);
                  }
              }
              if (writeInstalled) {
                  File lnk = new File(dtop, ctx.getCompilerVariable("WRITE_WIN_DESKTOP") + ".lnk");
                  lnk.delete();
                  File vmopt = new File(outdir, ctx.getCompilerVariable("WRITE_NAME") + ".exe.vmoptions");
                  vmopt.delete();
                  
                  String s = ctx.getCompilerVariable("WRITE_SUPPORT_FILES");
                  StringTokenizer st = new StringTokenizer(s, ",");
                  while (st.hasMoreTokens()) {
                      String t = st.nextToken();
                      restoreRegistryKey("." + t, "Thinkfree.Write." + t);
                  }
              }
              
              // These shared launcher option files are deleted whatever the module flags say.
              File vmopt = new File(outdir, ctx.getCompilerVariable("OFFICE_NAME_EXE") + ".exe.vmoptions");
              vmopt.delete();
              vmopt = new File(outdir, ctx.getCompilerVariable("CONFIG_NAME_EXE") + ".exe.vmoptions");
              vmopt.delete();
              vmopt = new File(outdir, "update.exe.vmoptions");
              vmopt.delete();
              if (premiumEdition) {
                  File lnk = new File(dtop, ctx.getCompilerVariable("FILE_MANAGER_WIN_DESKTOP") + ".lnk");
                  lnk.delete();
                  vmopt = new File(outdir, ctx.getCompilerVariable("FILE_MANAGER_NAME_EXE") + ".exe.vmoptions");
                  vmopt.delete();
              }
              try {
                  // Any exception from this call is swallowed so the uninstall still completes.
                  Registry.changeNotifyAssociations();
              } catch (Exception e) {
              }
          } else if (!Util.isMacOS() && Util.isLinux()) {

            File file = new File(outdir, ctx.getCompilerVariable("OFFICE_NAME_LINUX"));
              try {
            	  // The canonical path is passed so it matches the stored autostart entries; if
            	  // resolving it fails, the error is logged and cleanup continues.
            	  TfoInstallUtil.removeAutostartByNameForAllUsers(file.getCanonicalPath());
              } catch (IOException ioe) {
                  ioe.printStackTrace();
              }
              
            
              File desktopDir = new File(ctx.getCompilerVariable("linux.mimeDir.kde"));
              if (calcInstalled) {

                  // Each call also deletes the shared MIME package file and reruns
                  // update-mime-database, so with all modules installed that tool runs eight
                  // times.
                  removeDesktopEntry(desktopDir, "vnd.ms-excel");
                  removeDesktopEntry(desktopDir, "vnd.openxmlformats-officedocument.spreadsheetml.sheet");
              }
              if (writeInstalled) {

                  removeDesktopEntry(desktopDir, "msword");
                  removeDesktopEntry(desktopDir, "vnd.ms-word");
                  removeDesktopEntry(desktopDir, "rtf");
                  removeDesktopEntry(desktopDir, "vnd.openxmlformats-officedocument.wordprocessingml.document");
              }
              if (showInstalled) {

                  removeDesktopEntry(desktopDir, "vnd.ms-powerpoint");
                  removeDesktopEntry(desktopDir, "vnd.openxmlformats-officedocument.presentationml.presentation");
              }
              
              // The two lists hold the same MIME types but must be separate objects, because
              // updateMimeList removes entries from the list it is given and would otherwise
              // change the second call's input.
              Vector deleteList = new Vector();
              Vector defaultList = new Vector();
              if (writeInstalled) {
                  deleteList.add("application/msword");
                  defaultList.add("application/msword");
                  
                  deleteList.add("application/vnd.ms-word");
                  defaultList.add("application/vnd.ms-word");
                  
                  deleteList.add("application/rtf");
                  defaultList.add("application/rtf");
                  
                  deleteList.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                  defaultList.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
              }
              if (showInstalled) {
                  deleteList.add("application/vnd.ms-powerpoint");
                  defaultList.add("application/vnd.ms-powerpoint");
                  
                  deleteList.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                  defaultList.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
              }
              if (calcInstalled) {
                  deleteList.add("application/vnd.ms-excel");
                  defaultList.add("application/vnd.ms-excel");
                  
                  deleteList.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                  defaultList.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
              }

              // The cache file is rewritten before the defaults file; each call works on its own
              // file in linux.shareAppsDir.kde.
              updateMimeList("[MIME Cache]", "mimeinfo.cache", deleteList, ctx);
              updateMimeList("[Default Applications]", "defaults.list", defaultList, ctx);

              File f = new File("/etc/openrc");
              if (f.exists())
                  f.delete();
          }

        return true;
    }
    
    private static void removeDesktopEntry(File dir, String s) {
        // The product's .desktop file is deleted first, then any .desktop_backup saved at install
        // time is renamed back into its place.
        File n = new File(dir, s + ".desktop");
        n.delete();
        File b = new File(dir, s + ".desktop_backup");
        if (b.exists()) {
            b.renameTo(n);
        }
        File f = new File("/usr/share/mime/packages", "thinkfree-office.xml");
        f.delete();
        
        try {
        	Process p = Runtime.getRuntime().exec("/usr/bin/update-mime-database /usr/share/mime");
        	// waitFor blocks until the MIME database rebuild finishes, so calls run one after
        	// another.
        	p.waitFor();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Rewrites one list file. Lines after a matching header are keyed by the text before '=', the
     * original is kept as _backup, and lines from the _tfo tracking file replace matching keys and
     * drop them from deleteList so they survive. Every other key in deleteList is then removed.
     * For example, "application/msword=a.desktop" with no tracking entry is dropped, but a tracked
     * "application/msword=old.desktop" is written back.
     */
    private void updateMimeList(String header, String fileName, Vector deleteList, Context ctx) {
        LinkedHashMap table = new LinkedHashMap();

        // With no modules selected the list is empty and the file is left untouched.
        if (deleteList != null && deleteList.size() > 0) {
            try {
                String shareAppsDir = ctx.getCompilerVariable("linux.shareAppsDir.kde");
              if (shareAppsDir != null) {
                
                  File f = new File(shareAppsDir, fileName);
                  File backup = new File(shareAppsDir, fileName + "_backup");
                  
                  if (f.exists()) {
                      BufferedReader cache = null;
                      String str;
                      int eq;
                      try {
                          cache = new BufferedReader(new FileReader(f));
                      
                          str = cache.readLine();
                          // If the first line is not the expected header, the table stays empty,
                          // so the file is rewritten with just the header.
                          if (str != null && str.trim().equalsIgnoreCase(header)) {
                              while ((str = cache.readLine()) != null) {
                    
                                  eq = str.indexOf('=');
                                  if (eq > -1) {
                                      // LinkedHashMap keeps the file's line order; a repeated key
                                      // keeps its first position but holds the last line seen.
                                      table.put(str.substring(0, eq), str);
                                  }
                              }
                          }
                      } finally {
                          if (cache != null)
                              try { cache.close(); cache=null; } catch (Exception ex) {}
                      }
                      // The original is kept under the _backup name before the file is rewritten.
                      f.renameTo(backup);
                  
                  }
              
                  BufferedReader cache = null;
                  BufferedWriter bw = null;
                  File trackFile = new File(shareAppsDir, fileName + "_tfo");
                  try {
                      if (trackFile.exists()) {
                    
                          String str;
                          int eq;

                          cache = new BufferedReader(new FileReader(trackFile));
                    
                      
                          while ((str = cache.readLine()) != null) {
                              eq = str.indexOf('=');
                              if (eq > -1) {
                                  String key = str.substring(0, eq);
                                  if (table.containsKey(key)) {
                                      table.put(key, str);
                                      deleteList.remove(key);
                                  }
                              }
                          }
                      }
                      // Runs even when the file did not exist, creating it with only the header
                      // line.
                      bw = new BufferedWriter(new FileWriter(f));
                      bw.write(header);
                      bw.newLine();
                    
                      if (table.size() > 0) {
                          Set keys = table.keySet();
                          for (Iterator it = keys.iterator(); it.hasNext(); ) {
                  
                              String key = (String)it.next();
                              if (deleteList.contains(key)) continue;
                  
                              bw.write((String)table.get(key));
                              bw.newLine();
                          }
                          bw.flush();
                      }
                  } finally {
                      if (bw != null) try { bw.close(); bw=null; } catch (Exception ex) {}
                      if (cache != null) try { cache.close(); cache=null; } catch(Exception ex) {}
                  }
                  // The tracking file is only needed once, so it is removed after the rewrite.
                  trackFile.delete();
              
              }
            
            } catch (IOException ioe) {}
        }

        table.clear();
        table = null;
    }
    
    private void restoreRegistryKey(String extension, String value) {
        // Only touches an extension whose default value still names this module's class; a class
        // changed by another program is left alone.
        if (WinRegistry.keyExists(RegistryRoot.HKEY_CLASSES_ROOT, extension)) {
            String val = (String) WinRegistry.getValue(RegistryRoot.HKEY_CLASSES_ROOT, extension, "");
            if (val != null && val.equals(value)) {
                if (WinRegistry.keyExists(RegistryRoot.HKEY_CLASSES_ROOT, value)) {
                    // A default value under the class's backup subkey holds the association saved
                    // at install time; if present it is restored, otherwise the extension key is
                    // deleted. In both cases the class key is then removed.
                    val = (String) WinRegistry.getValue(RegistryRoot.HKEY_CLASSES_ROOT, value + "\\backup", "");
                    if (val != null) {
                        WinRegistry.setValue(RegistryRoot.HKEY_CLASSES_ROOT, extension, "", val);
                    } else {
                        WinRegistry.deleteKey(RegistryRoot.HKEY_CLASSES_ROOT, extension, false);
                    }
                    WinRegistry.deleteKey(RegistryRoot.HKEY_CLASSES_ROOT, value, false);
                } else {
                    WinRegistry.deleteKey(RegistryRoot.HKEY_CLASSES_ROOT, extension, false);
                }
            }
        }
    }

    
    /* (non-Javadoc)
     * @see com.install4j.api.actions.UninstallAction#getPercentOfTotalInstallation()
     */
    public int getPercentOfTotalInstallation() {
        return 5;
    }
}
