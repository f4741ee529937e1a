/*
 * Finishes an install4j installation of the office suite after the files are copied, with
 * `install` running its steps in a fixed order. `readInstallVariables` goes first: it fills the
 * instance fields (which components were chosen, the heap size, edition and distribution flags),
 * and every later step reads those fields. Next, `configureLaunchers` unpacks the pack200 jars and
 * sets the launcher heap options for each OS. `applyOptionalSetup` adds the autostart entry and
 * file associations. `installHelpAndFonts` writes encoded data, unpacks help and fonts and sets
 * Linux permissions. Preferences are written last. A false result from any step stops the sequence
 * and fails the action.
 */
package com.tf.installer.action;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.LauncherSetup;
import com.install4j.api.context.LauncherType;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.installer.platform.win32.Registry;
import com.tf.webtop.digest.LicenseEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * install4j action class; a false result from `install` tells install4j that this action failed.
 */
public class PostInstallAction extends AbstractInstallAction {

	/**
	 * Name of the compiler variable giving the default `-Xmx` heap size in megabytes;
	 * `computeMaxHeap` falls back to 256 when it is unset.
	 */
	private static final String VM_MAX_HEAP = "VM_MAX_HEAP";
	/**
	 * Name of the compiler variable giving the upper cap on the computed heap in megabytes; the
	 * fallback is 1024.
	 */
	private static final String VM_MAX_HEAP_LIMIT = "VM_MAX_HEAP_LIMIT";

	/**
	 * Set by `readInstallVariables` when the component matching `CALC_NAME` is selected; it
	 * controls preferences, file associations and the desktop entry.
	 */
	private boolean calcSelected;

	private boolean showSelected;

	private boolean writeSelected;

	/**
	 * Value of the `STARTUP` installer variable; when true, `applyOptionalSetup` creates the Linux
	 * desktop entry and autostart.
	 */
	private boolean startupRequested;

	/**
	 * Value of the `FA` installer variable; when true, `applyOptionalSetup` registers file
	 * associations.
	 */
	private boolean fileAssociations;

	/**
	 * True only when `TFO.PREMIUM.EDITION` is "true" in any letter case; it also sets the default
	 * for `retailDist`.
	 */
	private boolean premium;

	/**
	 * Chooses the "_retail" or "_online" suffix of the preferences node.
	 */
	private boolean retailDist;

	/**
	 * True when `TFO.NAG.NAME` is exactly "TF"; in that case the name suffix is left out of the
	 * preferences node path.
	 */
	private boolean tfEdition;

	/**
	 * When true, one unified executable and one desktop entry serve all three components, instead
	 * of a separate one for each.
	 */
	private boolean unifiedLauncher;

	/**
	 * Folder under the install directory that holds the package, help and font subfolders. It must
	 * be set before any helper builds a path from it.
	 */
	private String sysFolder;

	/** installation dir */
	private File installDir;

	/**
	 * Heap size in megabytes, computed once in `readInstallVariables` and then used by the
	 * Windows, macOS and Linux launcher setup.
	 */
	private int maxHeap;

	/**
	 * Both fields below must be assigned before the steps run, because every helper resolves its
	 * paths against them. The steps stop at the first false result.
	 */
	public boolean install(InstallerContext ctx) throws UserCanceledException {

		sysFolder = ctx.getCompilerVariable("TFO_SYSFOLDER");
		installDir = ctx.getInstallationDirectory();

		if (!readInstallVariables(ctx)) {
			return false;
		}

		if (!configureLaunchers(ctx)) {
			return false;
		}

		if (!applyOptionalSetup(ctx)) {
			return false;
		}

		if (!installHelpAndFonts(ctx)) {
			return false;
		}

		// Preference writing comes last and its failures are only printed, so it cannot change the
		// result.
		writePreferences(ctx);

		return true;
	}

	/**
	 * Builds the per-edition node path. For example, vendor V, a retail build and name N give
	 * "com/tf/install/V_retail_N". With `tfEdition` set the path is "com/tf/install/V_retail".
	 */
	private void writePreferences(InstallerContext ctx) {
		String familyPath = "com/tf/install";
		StringBuilder sb = new StringBuilder(familyPath);
		sb.append('/').append(ctx.getCompilerVariable("TFO.NAG.VENDOR"));
		sb.append(retailDist ? "_retail" : "_online");
		if (!tfEdition) {
			sb.append('_').append(ctx.getCompilerVariable("TFO.NAG.NAME"));
		}

		String nodePath = sb.toString();
		try {
			// system preferences
			writePreferenceNode(Preferences.systemRoot(), familyPath, nodePath, ctx);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		try {
			// user preferences
			writePreferenceNode(Preferences.userRoot(), familyPath, nodePath, ctx);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes into the given root. It syncs first, then optionally writes the shared family node,
	 * then the edition node; each node is flushed so its values reach the backing store at once.
	 */
	private void writePreferenceNode(Preferences rootPrefs, String familyPath, String nodePath, InstallerContext ctx) throws IOException,
			BackingStoreException {

		rootPrefs.sync();

		// common family install path
		if (premium) {
			// Only premium installs record the shared family node, so it holds the path of the
			// last premium install written.
			Preferences prefs = rootPrefs.node(familyPath);
			prefs.put("installpath", installDir.getCanonicalPath());
			prefs.put("ispremium", String.valueOf(premium));
			prefs.flush();
		}

		// version distinct path
		Preferences prefs = rootPrefs.node(nodePath);
		// The three component flags are stored as "true" or "false" strings taken from the
		// selection made in `readInstallVariables`.
		prefs.put("write.installed", String.valueOf(writeSelected));
		prefs.put("calc.installed", String.valueOf(calcSelected));
		prefs.put("show.installed", String.valueOf(showSelected));

		prefs.put("installpath", installDir.getCanonicalPath());
		prefs.put("version", ctx.getCompilerVariable("app.version"));

		prefs.flush();
	}

	/**
	 * Runs four independent sections: secure data, help, fonts and Linux permissions. Errors in
	 * each are swallowed, so it always returns true.
	 */
	private boolean installHelpAndFonts(InstallerContext ctx) {

		// write tfo.txp file
		String secureDataList = ctx.getCompilerVariable("TFO_SECURE_DATA_LIST");
		// The data list is appended only when the variable is set, `tfo.txp` already exists and
		// the list has at least one comma-separated token.
		if (secureDataList != null) {
			File txpFile = new File(installDir, sysFolder + "/package/tfo.txp");
			if (txpFile.exists()) {
				BufferedWriter writer = null;
				try {
					StringTokenizer st = new StringTokenizer(secureDataList, ",");
					if (st.countTokens() > 0) {
						// The writer opens in append mode, so the existing `tfo.txp` content is
						// kept and the new lines go after it.
						writer = new BufferedWriter(new FileWriter(txpFile, true));
						writer.newLine();
						// The raw list is written first, then one encoded `token=value` line per
						// token. For example, the list "a,b" looks up compiler variables "A" and
						// "B"; a token with no variable gets no line but is still named in
						// `tfo_data_list`.
						writer.write("tfo_data_list=" + secureDataList);
						writer.newLine();
						String token = null;
						String tokenValue = null;
						while (st.hasMoreTokens()) {
							token = st.nextToken();
							// `Locale.ENGLISH` keeps the upper-casing independent of the default
							// locale.
							tokenValue = ctx.getCompilerVariable(token.toUpperCase(Locale.ENGLISH));
							if (tokenValue == null) {
								continue;
							}

							writer.newLine();
							String encoded = LicenseEncoder.encode(tokenValue);
							writer.write(token + "=" + encoded);
						}
						writer.flush();
					}
				} catch (IOException ioe) {
					// ignore
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		/******************************************************************************
		 * install help
		 ******************************************************************************/
		File helpDir = new File(installDir, sysFolder + "/help");
		// Help archives are filtered by the OS suffix of their base name, and only zip or jar
		// files are handled.
		if (helpDir.exists()) {
			// remove other os help
			String osName = null;
			String linux = "linux";
			String win = "win";
			String mac = "mac";
			if (Util.isWindows()) {
				osName = win;
			} else if (Util.isLinux()) {
				osName = linux;
			} else if (Util.isMacOS()) {
				osName = mac;
			}

			File[] files = helpDir.listFiles();
			String fileName;
			for (int i = 0, len = files.length; i < len; i++) {
				try {
					fileName = files[i].getName();
					int dotIndex = fileName.lastIndexOf(".");
					if (dotIndex > -1) {
						String mainName = fileName.substring(0, dotIndex);
						String extension = fileName.substring(dotIndex + 1);
						// On Windows, for example, "guide_linux.zip" is deleted, while "guide.zip"
						// or "guide_win.zip" is extracted next to itself. The extracted archive is
						// left in place.
						if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("jar")) {
							if (osName.equals(win)) {
								if (mainName.endsWith(linux) || mainName.endsWith(mac)) {
									files[i].delete();
								} else {
									// extract
									extractToParent(files[i]);
								}
							} else if (osName.equals(linux)) {
								if (mainName.endsWith(win) || mainName.endsWith(mac)) {
									files[i].delete();
								} else {
									// extract
									extractToParent(files[i]);
								}
							} else if (osName.equals(mac)) {
								if (mainName.endsWith(linux) || mainName.endsWith(win)) {
									files[i].delete();
								} else {
									// extract
									extractToParent(files[i]);
								}
							}
						}
					}
				} catch (IOException ex) {
					// ignore
				}
			}

		}

		/******************************************************************************
		 * install font
		 ******************************************************************************/
		String fontPath = null;
		// Only Linux has a built-in fallback directory. On Windows or macOS without the variable,
		// `fontPath` stays null and fonts are skipped.
		if (Util.isLinux()) {
			fontPath = ctx.getCompilerVariable("LINUX_FONTS_DIR");
			if (fontPath == null) {
				fontPath = "/usr/share/fonts/ko/TrueType";
			}
		} else if (Util.isWindows()) {
			fontPath = ctx.getCompilerVariable("WIN_FONTS_DIR");
		} else if (Util.isMacOS()) {
			fontPath = ctx.getCompilerVariable("MAC_FONTS_DIR");
		}

		if (fontPath != null) {
			File fontSrcFile = new File(installDir, sysFolder + "/font/fonts.zip");
			File fontHangFile = new File(installDir, sysFolder + "/font/common.tar.gz");
			File fontDir = new File(fontPath);
			try {
				// `common.tar.gz` is extracted before `fonts.zip`; `extractArchive` deletes each
				// archive only after it extracts successfully. An exception from the first call
				// also skips the second.
				extractArchive(fontHangFile, fontDir, ctx);
				extractArchive(fontSrcFile, fontDir, ctx);
			} catch (Exception e) {
				// ignore
			}
		}

		/******************************************************************************
		 * linux permission
		 ******************************************************************************/
		if( Util.isLinux()) {
			Process process = null;
			String installDirPath = null;
			try {
				installDirPath = installDir.getCanonicalPath();
			} catch (IOException e) {
				installDirPath = installDir.getAbsolutePath();
			}
			// Makes the whole install tree readable by all users. The canonical path is preferred,
			// with the absolute path as fallback.
			String[] cmdArray = { "chmod", "a+r", installDirPath, "--recursive" };
			try {
				process = Runtime.getRuntime().exec(cmdArray);
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		return true;
	}

	/**
	 * @param ctx
	 */
	private boolean applyOptionalSetup(InstallerContext ctx) {
		if (startupRequested) {
			createLinuxDesktopEntry(ctx);	
		}

		if (fileAssociations) {
			registerAssociations(ctx);
		}

		return true;
	}

	/**
	 * Saves the volume license only when the compiler variable is non-empty, together with the
	 * configured organization and name.
	 */
	private void registerVolumeLicense(InstallerContext ctx) {
		String licenseStr = ctx.getCompilerVariable("TFO.NAG.VOLUME.LICENSE");
		if (licenseStr != null && licenseStr.length() > 0) {
			String organization = ctx.getCompilerVariable("TFO.NAG.VOLUME.ORG");
			TfoInstallUtil.saveLicense(ctx, ctx.getCompilerVariable("TFO.NAG.VOLUME.NAME"), organization, licenseStr);
		}
	}

	/**
	 * Returns false, and so fails the whole install, when `package` or `package/pack200` is not a
	 * directory.
	 */
	private boolean unpackPack200(InstallerContext ctx) {
		// LOOK, package directory name should be changed when used custom paths in
		// install4j project
		String packageDirName = ctx.getCompilerVariable("TFO_SYSFOLDER") + "/package";

		File packageDir = new File(ctx.getInstallationDirectory(), packageDirName);
		if (!packageDir.isDirectory())
			return false;

		File pack200Dir = new File(packageDir, "pack200");
		if (!pack200Dir.isDirectory())
			return false;

		// The file name passed to `substring` must contain ".pack.gz". For example,
		// "core.jar.pack.gz" is unpacked to "package/core.jar".
		File[] pack200Files = pack200Dir.listFiles(new PostInstallPackFilter(this));
		try {
			String jarFileName;
			File unpackedFile;
			for (File file : pack200Files) {
				jarFileName = file.getName();
				jarFileName = jarFileName.substring(0, jarFileName.lastIndexOf(".pack.gz"));

				unpackedFile = new File(packageDir, jarFileName);
				TfoInstallUtil.unpackGzPack200(file, unpackedFile);

				// the packed file is no longer needed
				file.delete();
				// The unpacked jar is created here rather than copied by install4j, so it is
				// registered explicitly for removal on uninstall.
				ctx.registerUninstallFile(unpackedFile);
			}
		} catch (IOException ioe) {
			// One failed unpack stops the loop and fails the step; earlier jars stay unpacked.
			return false;
		}

		// delete package/pack200
		File[] pack200FileArray = pack200Dir.listFiles();
		for (File file : pack200FileArray) {
			file.delete();
		}
		pack200Dir.delete();

		return true;
	}

	/**
	 * Unpacks the jars, saves the volume license, then applies the heap size in the form each OS
	 * launcher expects. Returns false if unpacking fails or any Linux command throws.
	 */
	private boolean configureLaunchers(InstallerContext ctx) {

		/*******************************************************************************************************
		 * pack200 unpack
		 *******************************************************************************************************/
		boolean unpacked = unpackPack200(ctx);
		if (!unpacked) {
			return false;
		}

		registerVolumeLicense(ctx);

		/*******************************************************************************************************
		 * calculate max heap
		 *******************************************************************************************************/
		if (Util.isWindows()) {
			// Windows launchers read their heap and system directory from `.vmoptions` files.
			writeWindowsVmOptions(ctx);
		} else if (Util.isMacOS()) {
			// set vm max heap
			ctx.setVariable("vmMaxHeap", new Integer(maxHeap));
		} else if (Util.isLinux()) {
			try {
				File jreDir = new File(installDir, "jre");
				String LF = "\n";
				// With `maxHeap` 512, this gives four lines: "#!/bin/sh", the `JAVA_HOME` export,
				// "INSTALL4J_ADD_VM_PARAMS=-Xmx512m" and a lone "#". `writeFileContents`
				// overwrites the start of the launcher without truncating it, and the trailing "#"
				// turns the rest of the overwritten original line into a shell comment.
				String script = "#!/bin/sh" + LF + "export JAVA_HOME=" + jreDir.getPath() + LF + "INSTALL4J_ADD_VM_PARAMS=-Xmx" + maxHeap + "m" + LF
						+ "#";

				Collection<LauncherSetup> launchers = ctx.getLaunchers();
				for (LauncherSetup launchInfo : launchers) {
					if (launchInfo.getType() != LauncherType.GUI) {
						continue;
					}

					File launcherFile = new File(installDir, launchInfo.getRelativeFileName());
					// Only existing GUI launchers are patched; uninstallers are skipped.
					if (launcherFile.exists() && (!launchInfo.isUninstaller())) {
						writeFileContents(launcherFile, script);
					}
				}

				// move openrc to /etc and make the help "open" script executable
				File helpLinkFolder = new File(installDir, sysFolder + "/help/bin/linux");
				if (helpLinkFolder.exists()) {
					File openrcFile = new File(helpLinkFolder, "openrc");
					if (openrcFile.exists()) {

						// `openrc` is moved to `/etc`, and the help `open` script is made
						// executable only when `openrc` was found.
						String[] cmd = { "mv", openrcFile.getAbsolutePath(), "/etc" };
						Process executor = Runtime.getRuntime().exec(cmd);
						executor.waitFor();

						File openFile = new File(helpLinkFolder, "open");
						if (openFile.exists()) {
							cmd = new String[] { "chmod", "+x", openFile.getAbsolutePath() };
							executor = Runtime.getRuntime().exec(cmd);
							executor.waitFor();
						}
					}
				}

				File fontConfigProperties = new File(installDir, "jre/lib/fontconfig.properties");
				File fontConfigSource = new File(installDir, "jre/lib/fontconfig.RedHat.properties.src");
				// The existing JRE font configuration is removed and replaced by a copy of the
				// RedHat source file; the copy is registered for uninstall.
				if (fontConfigProperties.exists()) {
					fontConfigProperties.delete(); // remove
				}

				if (fontConfigSource.exists()) {

					String[] cmd = { "cp", fontConfigSource.getAbsolutePath(), fontConfigProperties.getAbsolutePath() };
					Process executor = Runtime.getRuntime().exec(cmd);
					executor.waitFor();

					// it will be removed on uninstall
					if (fontConfigProperties.exists()) {
						ctx.registerUninstallFile(fontConfigProperties);
					}
				}
			} catch (Exception e) {
				// Any exception in the Linux branch fails the step, and with it the install.
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads selection and configuration into the fields. Always returns true.
	 */
	private boolean readInstallVariables(InstallerContext ctx) {

		maxHeap = computeMaxHeap(ctx);

		// read install components
		Collection<InstallationComponentSetup> components = ctx.getInstallationComponents();
		for (InstallationComponentSetup component : components) {

			if (!component.isSelected()) {
				continue;
			}

			// Component names are trimmed and compared without regard to case against the
			// `WRITE_NAME`, `CALC_NAME` and `SHOW_NAME` compiler variables.
			String selectedComponentName = component.getName().trim();
			if (selectedComponentName.equalsIgnoreCase(ctx.getCompilerVariable("WRITE_NAME").trim())) {
				writeSelected = true;
			} else if (selectedComponentName.equalsIgnoreCase(ctx.getCompilerVariable("CALC_NAME").trim())) {
				calcSelected = true;
			} else if (selectedComponentName.equalsIgnoreCase(ctx.getCompilerVariable("SHOW_NAME").trim())) {
				showSelected = true;
			} else if (ctx.getCompilerVariable("TFO.NAG.NAME").equals("TM")) {
				showSelected = false;
				calcSelected = false;
				writeSelected = false;
				break;
			} else if ("TFO Premium Mac".equals(selectedComponentName) || "Mobile Edition".equals(selectedComponentName)
					|| "Unified".equals(selectedComponentName)) {
				// these editions include every component
				showSelected = true;
				calcSelected = true;
				writeSelected = true;
				break;
			}
		}

		// read question page results
		startupRequested = ctx.getBooleanVariable("STARTUP");
		fileAssociations = ctx.getBooleanVariable("FA");

		// With `TF_RETAIL_DIST` unset, retail follows non-premium. Otherwise `parseBoolean` treats
		// anything except "true" (any case) as false.
		premium = "true".equalsIgnoreCase(ctx.getCompilerVariable("TFO.PREMIUM.EDITION"));
		String distType = ctx.getCompilerVariable("TF_RETAIL_DIST");
		if (distType == null) {
			retailDist = !premium;
		} else {
			retailDist = Boolean.parseBoolean(distType);
		}
		tfEdition = "TF".equals(ctx.getCompilerVariable("TFO.NAG.NAME"));
		unifiedLauncher = Boolean.parseBoolean(ctx.getCompilerVariable("app.unifiedLauncher"));
		return true;
	}

	/**
	 * Extracts with the `unzip` or `tar` commands on Linux and macOS, and with `unzipJar`
	 * elsewhere. The archive is deleted only after success; an unknown extension on Linux or
	 * macOS, or a non-zero exit code, leaves it in place.
	 */
	private void extractArchive(File arcFile, File toDir, InstallerContext ctx) throws IOException, UserCanceledException, InterruptedException {
		arcFile = arcFile.getCanonicalFile();
		toDir = toDir.getCanonicalFile();

		if (arcFile.exists()) {

			if (!toDir.exists()) {
				toDir.mkdirs();
			}

			if (Util.isLinux() || Util.isMacOS()) {
				Process process = null;
				String[] cmd = null;
				if (arcFile.getName().endsWith(".zip")) { // fonts.zip
					cmd = new String[] { "unzip", "-o", arcFile.getPath(), "-d", toDir.getPath() };
				} else if (arcFile.getName().endsWith(".tar.gz")) { // common.tar.gz
					cmd = new String[] { "tar", "-xzf", arcFile.getPath(), "-C", toDir.getPath() };
				} else {
					// not listed
					return;
				}

				process = Runtime.getRuntime().exec(cmd);
				if (process.waitFor() != 0) {
					return; // keep the archive when it could not be extracted
				}
			} else {
				unzipJar(arcFile, toDir);
			}

			arcFile.delete();
		}
	}

	/**
	 * Extracts the archive into its own directory.
	 */
	private void extractToParent(File jarFile) throws IOException {
		unzipJar(jarFile, jarFile.getParentFile());
	}

	/**
	 * Each entry is written under `toDir` by its stored path. Directories are created and existing
	 * files are overwritten.
	 */
	private void unzipJar(File jarFile, File toDir) throws IOException {
		int BUFFER_SIZE = 4096;

		byte[] data = new byte[BUFFER_SIZE];
		JarFile jar = new JarFile(jarFile);
		Enumeration enums = jar.entries();
		while (enums.hasMoreElements()) {
			JarEntry file = (JarEntry) enums.nextElement();
			if (file.isDirectory()) { // if its a directory, create it
				File f = new File(toDir, file.getName());
				if (!f.exists()) {
					f.mkdirs();
				}
				continue;
			}

			File f = new File(toDir, file.getName());
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}

			// write the current file to disk
			BufferedInputStream bis = null;
			BufferedOutputStream out = null;
			try {
				bis = new BufferedInputStream(jar.getInputStream(file));
				FileOutputStream fos = new FileOutputStream(f);
				out = new BufferedOutputStream(fos, BUFFER_SIZE);

				int currentByte;
				// `read` returns the number of bytes filled, and only that many are written, so a
				// final partial block is copied exactly.
				while ((currentByte = bis.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, currentByte);
				}
				out.flush();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}

				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e) {
					}
				}
			}
		}

		jar.close();
	}

	/**
	 * Does nothing if the file is missing. Opening with "rw" writes from offset 0 without
	 * truncating, so any original bytes beyond the text's length remain. `getBytes` uses the
	 * platform default charset, and I/O errors are ignored.
	 */
	private void writeFileContents(File file, String text) {
		if (!file.exists()) {
			return;
		}

		RandomAccessFile rwFile = null;
		try {
			rwFile = new RandomAccessFile(file, "rw");
			rwFile.write(text.getBytes());
		} catch (IOException e) {
			// do nothing
		} finally {
			try {
				if (rwFile != null) {
					rwFile.close();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Starts from the configured default (256) and cap (1024). It raises the heap to 80% of
	 * physical memory when that is larger, then applies the cap. Memory is read by reflection, and
	 * `setAccessible` lets the method be called on the bean's implementation class.
	 */
	@SuppressWarnings("unchecked")
	private int computeMaxHeap(InstallerContext ctx) {

		int maxHeap = 256;
		int maxHeapLimit = 1024;
		String maxHeapString = ctx.getCompilerVariable(VM_MAX_HEAP);
		String maxHeapLimitString = ctx.getCompilerVariable(VM_MAX_HEAP_LIMIT);

		Method method;
		try {
			if (maxHeapString != null) {
				maxHeap = new Integer(maxHeapString);
			}

			if (maxHeapLimitString != null) {
				maxHeapLimit = new Integer(maxHeapLimitString);
			}

			/*
			 * Actual maxHeap, compare to maxHeap. If it is larger than maxHeap, use actual maxHeap. If it is larger
			 * than maxHeapLimit, use maxHeapLimit. Else use maxHeap. If exception occurred, it'll be maxHeap
			 */
			// read memory info to auto configure -Xmx option
			Class managementClass = Class.forName("java.lang.management.ManagementFactory");

			method = managementClass.getMethod("getOperatingSystemMXBean");
			Object osMXBean = method.invoke(null);

			method = osMXBean.getClass().getMethod("getTotalPhysicalMemorySize");
			AccessibleObject.setAccessible(new AccessibleObject[] { method }, true);

			long physicalMemorySize = (Long) method.invoke(osMXBean);
			// use 80% of physical memory : GIVEN AS MB
			int p = (int) (physicalMemorySize * 0.8D / 1048576L);
			if (p > maxHeap) {
				maxHeap = p;
			}
		} catch (Exception e) {
		}

		// The cap is applied even when an exception cut the steps above short.
		if (maxHeap > maxHeapLimit) {
			maxHeap = maxHeapLimit;
		}

		return maxHeap;
	}

	/**
	 * Resolves the system directory from `TFO_SYS_DIR_WIN`. "windir" maps to its `system32`
	 * folder; "user.home" or an unset value uses home plus `TFO_CONFIGFOLDER` (default ".tfo3"). A
	 * leading dot is resolved against the install directory, so ".config" becomes
	 * installDir/config; any other value is used as is.
	 */
	private void writeWindowsVmOptions(InstallerContext ctx) {

		String folder = ctx.getCompilerVariable("TFO_SYS_DIR_WIN");
		String docFolder = folder;
		if (folder != null) {
			if (folder.equalsIgnoreCase("windir")) {
				docFolder = WinEnvVars.getenv(folder) + File.separatorChar + "system32";
			} else if (folder.equalsIgnoreCase("user.home")) {
				// use default
				docFolder = null;
			} else {
				if (folder.startsWith(".")) {
					docFolder = new File(ctx.getInstallationDirectory(), folder.substring(1)).getAbsolutePath();
				}
			}
		}

		if (docFolder == null) {
			// use default tfo3 folder
			String tfoFolderName = ctx.getCompilerVariable("TFO_CONFIGFOLDER");
			if (tfoFolderName == null) {
				tfoFolderName = ".tfo3";
			}

			docFolder = new File(System.getProperty("user.home"), tfoFolderName).getAbsolutePath();
		}

		// A heap of zero or less skips writing the option files.
		if (docFolder == null || maxHeap <= 0) {
			return;
		}

		String tfoSysProperty = "-Dtfo.sys.dir=" + docFolder;
		String[] optionLines = new String[] { tfoSysProperty, "-Xmx" + maxHeap + "m" };

		Collection<LauncherSetup> launchers = ctx.getLaunchers();
		for (LauncherSetup launchInfo : launchers) {
			if ((launchInfo.isUninstaller()) || (launchInfo.getType() != LauncherType.GUI)) {
				continue;
			}

			String launcherFile = launchInfo.getRelativeFileName();
			if (!new File(installDir, launcherFile).exists()) {
				continue;
			}

			// For example, launcher "app.exe" gets "app.exe.vmoptions" beside it, holding one
			// option per line, and the file is registered for uninstall.
			File vmoptionsFile = new File(installDir, launcherFile + ".vmoptions");
			writeLines(vmoptionsFile, optionLines);
			ctx.registerUninstallFile(vmoptionsFile);
		}
	}

	/**
	 * Replaces the file's content with each line followed by the platform line separator. A null
	 * array does nothing, and I/O errors are ignored.
	 */
	private void writeLines(File file, String[] lines) {
		BufferedWriter writer = null;
		if (lines != null) {
			try {
				writer = new BufferedWriter(new FileWriter(file));
				for (String line : lines) {
					writer.write(line);
					writer.newLine();
				}
				writer.flush();
			} catch (IOException ioe) {
				// do nothing
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Handles a comma-separated list. For example, "doc,docx" with prefix "Thinkfree.Write."
	 * registers ".doc" as "Thinkfree.Write.doc" with icon installDir/doc.ico. An existing
	 * extension's default value is passed along as the backup.
	 */
	private void registerFileExtensions(File openCmd, String extensions, String progIDPrefix) {

		StringTokenizer st = new StringTokenizer(extensions, ",");
		while (st.hasMoreTokens()) {
			String ext = st.nextToken(); // Write, Calc, Show's ext
			String extWithDot = "." + ext;

			File docIcon = new File(installDir, "/" + ext + ".ico");

			String backUpExtAss = null;
			if (!WinRegistry.keyExists(RegistryRoot.HKEY_CLASSES_ROOT, extWithDot)) {
				WinRegistry.createKey(RegistryRoot.HKEY_CLASSES_ROOT, extWithDot);
			} else {
				// backup 만들기 위해 현재 레지스트리값 불러오기
				backUpExtAss = (String) WinRegistry.getValue(RegistryRoot.HKEY_CLASSES_ROOT, extWithDot, "");
			}

			// 레지스트리 등록을 병행한다.
			registerProgId(extWithDot, progIDPrefix + ext, docIcon, openCmd, backUpExtAss);
		}
	}

	/**
	 * On Windows this writes registry ProgIDs for each selected component; on Linux it updates the
	 * MIME database and the XDG association files. The method always returns true.
	 */
	private boolean registerAssociations(InstallerContext ctx) {
		if (Util.isWindows()) {
			if (writeSelected) {
				String extWrite = ctx.getCompilerVariable("WRITE_SUPPORT_FILES");

				File openCmd = unifiedLauncher ? new File(installDir, ctx.getCompilerVariable("unified.name.exe.win") + ".exe") : new File(installDir,
						ctx.getCompilerVariable("WRITE_NAME_EXE") + ".exe");
				registerFileExtensions(openCmd, extWrite, "Thinkfree.Write.");
			}
			if (showSelected) {
				String extShow = ctx.getCompilerVariable("SHOW_SUPPORT_FILES");

				File openCmd = unifiedLauncher ? new File(installDir, ctx.getCompilerVariable("unified.name.exe.win") + ".exe") : new File(installDir,
						ctx.getCompilerVariable("SHOW_NAME_EXE") + ".exe");
				registerFileExtensions(openCmd, extShow, "Thinkfree.Show.");
			}
			if (calcSelected) {
				String extCalc = ctx.getCompilerVariable("CALC_SUPPORT_FILES");

				File openCmd = unifiedLauncher ? new File(installDir, ctx.getCompilerVariable("unified.name.exe.win") + ".exe") : new File(installDir,
						ctx.getCompilerVariable("CALC_NAME_EXE") + ".exe");
				registerFileExtensions(openCmd, extCalc, "Thinkfree.Calc.");
			}
			try {
				// Notifies the Windows shell that associations changed so it picks up the new
				// registrations.
				Registry.changeNotifyAssociations();
			} catch (Exception e) {
			}
		} else if (Util.isLinux()) {
			// register mime types through the shared mime database, mimeinfo.cache and defaults.list

			File linksDir = new File(installDir, "link");
			if (linksDir.exists()) {
				File desktopFile = null;
				BufferedReader br = null;
				BufferedWriter bw = null;

				Hashtable mimeInfos = new Hashtable(4);
				Hashtable defaultInfos = new Hashtable(4);

				File kdeShareAppsDir = new File(ctx.getCompilerVariable("linux.shareAppsDir.kde"));

				// vendor-specific desktop entry
				if ("ACR".equals(ctx.getCompilerVariable("TFO.NAG.VENDOR"))
						&& (desktopFile = findLatestFile(kdeShareAppsDir, ctx.getCompilerVariable("unified.name.link"))) != null) {

					String line = null;
					StringBuilder sb = new StringBuilder();
					try {
						br = new BufferedReader(new FileReader(desktopFile));
						while ((line = br.readLine()) != null) {
							if (line.startsWith("Name=")) {
								sb.append("Name=").append(ctx.getCompilerVariable("FILE_MANAGER_NAME_MAC")).append('\n');
							} else if (line.startsWith("Exec=")) {
								sb.append(line.replace("/bin/sh ", "").replace("\"", "")).append('\n');
							}
						}
						sb.append("Comment=").append(ctx.getCompilerVariable("unified.name.link")).append('\n');
						sb.append("MimeType=")
								.append("application/msword;application/rtf;application/vnd.ms-word;application/msexcel;application/vnd.ms-excel;application/mspowerpoint;application/vnd.ms-powerpoint")
								.append('\n');
					} catch (IOException ioe) {
						ioe.printStackTrace();
					} finally {
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					try {
						// The file is opened without append, so it is overwritten with the rebuilt
						// content; if reading failed part way, only what was gathered is written.
						bw = new BufferedWriter(new FileWriter(desktopFile, false));
						bw.write(sb.toString());
						bw.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (bw != null) {
							try {
								bw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}

				/** WRITE */
				if (writeSelected) {
					desktopFile = unifiedLauncher ? findLatestFile(kdeShareAppsDir, ctx.getCompilerVariable("unified.name.link")) : findLatestFile(kdeShareAppsDir,
							ctx.getCompilerVariable("write.name.link"));

					if (desktopFile != null) {
						String extName = "msword";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.ms-word";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "rtf";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.openxmlformats-officedocument.wordprocessingml.document";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());
					}
				}
				/** SHOW */
				if (showSelected) {
					desktopFile = unifiedLauncher ? findLatestFile(kdeShareAppsDir, ctx.getCompilerVariable("unified.name.link")) : findLatestFile(kdeShareAppsDir,
							ctx.getCompilerVariable("show.name.link"));

					if (desktopFile != null) {
						String extName = "mspowerpoint";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.ms-powerpoint";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.openxmlformats-officedocument.presentationml.presentation";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());
					}
				}

				/** CALC */
				if (calcSelected) {
					desktopFile = unifiedLauncher ? findLatestFile(kdeShareAppsDir, ctx.getCompilerVariable("unified.name.link")) : findLatestFile(kdeShareAppsDir,
							ctx.getCompilerVariable("calc.name.link"));

					if (desktopFile != null) {
						String extName = "msexcel";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.ms-excel";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());

						extName = "vnd.openxmlformats-officedocument.spreadsheetml.sheet";
						mimeInfos.put("application/" + extName, desktopFile.getName());
						defaultInfos.put("application/" + extName, desktopFile.getName());
					}
				}

				// update mime database
				if (writeSelected || calcSelected || showSelected) {
					File f = new File(linksDir, "thinkfree-office.xml");
					updateMimeDatabase(f);
				}

				// `mergeDesktopEntries` removes the keys it overrides from each table, so the
				// tables are cleared afterwards.
				mergeDesktopEntries("[MIME Cache]", "mimeinfo.cache", mimeInfos, ctx);
				mergeDesktopEntries("[Default Applications]", "defaults.list", defaultInfos, ctx);

				mimeInfos.clear();
				defaultInfos.clear();
			}

		} else if (Util.isMacOS()) {
		}

		return true;
	}

	/**
	 * Moves the MIME package file into the system packages directory, then rebuilds the database.
	 * If the canonical path fails, the given path is used.
	 */
	private static void updateMimeDatabase(File mimeFile) {
		try {
			mimeFile = mimeFile.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Runtime runtime = Runtime.getRuntime();

		// move the package file into place and rebuild the database
		String[] cmd = { "mv", mimeFile.getPath(), "/usr/share/mime/packages" };
		String cmd2 = "/usr/bin/update-mime-database /usr/share/mime";

		try {
			runtime.exec(cmd).waitFor();
			runtime.exec(cmd2).waitFor();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the most recently modified file accepted by the filter; on ties the first listed is
	 * kept. Returns null when no file matches or the directory cannot be listed.
	 */
	private static File findLatestFile(File xdgDir, final String containsWord) {
		File[] files = xdgDir.listFiles(new DesktopFileFilter(containsWord));

		if (files == null || files.length < 1) {
			return null;
		}
		File maxFile = files[0];
		for (int i = 1; i < files.length; i++) {
			if (files[i].lastModified() > maxFile.lastModified()) {
				maxFile = files[i];
			}
		}

		return maxFile;
	}

	/**
	 * Points the extension at the ProgID and sets the ProgID's icon and open command. The command
	 * value has the form "\"<path>\" \"%1\"", where Windows puts the document path in place of %1.
	 * The previous association is saved under `progId\backup`.
	 */
	private void registerProgId(String extWithDot, String progId, File defIcon, File openCmd, String backUpExtAss) {
		// "progId" is like Thinkfree.Show.pptx"
		WinRegistry.setValue(RegistryRoot.HKEY_CLASSES_ROOT, extWithDot, "", progId);

		WinRegistry.createKey(RegistryRoot.HKEY_CLASSES_ROOT, progId);
		WinRegistry.createKey(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\DefaultIcon");

		// 문서 icon
		WinRegistry.setValue(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\DefaultIcon", "", defIcon.getAbsolutePath());

		// 실행 명령어 등록
		WinRegistry.createKey(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\shell\\open\\command");
		WinRegistry.setValue(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\shell\\open\\command", "", "\"" + openCmd.getAbsolutePath() + "\" \"%1\"");

		if (backUpExtAss != null) {
			WinRegistry.createKey(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\backup");
			// backUp값
			WinRegistry.setValue(RegistryRoot.HKEY_CLASSES_ROOT, progId + "\\backup", "", backUpExtAss);
		}
	}

	/**
	 * Appends Icon and Exec lines to `link/thinkfree-office.desktop`, then registers it for
	 * autostart for all users. This runs only on Linux, when the file exists and a component is
	 * selected; it always returns true.
	 */
	private boolean createLinuxDesktopEntry(InstallerContext ctx) {
		// register autostart when any of write/calc/show is selected and not on Windows
		if ((writeSelected || calcSelected || showSelected) && !Util.isWindows()) {
			if( Util.isLinux()) {
				File officeLink = new File(installDir, "link/thinkfree-office.desktop");
				if( officeLink.exists() ) {
					BufferedWriter writer = null;		
					try {
						writer = new BufferedWriter( new FileWriter( officeLink , true ));
						writer.newLine();
						writer.write( "Icon=" + installDir.getAbsolutePath() + "/" + ".install4j/" +ctx.getCompilerVariable( "OFFICE_NAME_LINUX" ) + ".png" );
						writer.newLine();
						writer.write( "Exec=" + installDir.getAbsolutePath() + "/" + ctx.getCompilerVariable( "OFFICE_NAME_LINUX" ));
						writer.flush();
					} catch( IOException ex ) {
					} finally {
						if ( writer != null) {
							try { writer.close(); } catch (Exception e) {}
						}
					}

					TfoInstallUtil.addAutostartForAllUsers( officeLink );
				}
			} else if( Util.isMacOS()) {
			}
		}
		return true;
	}

	/**
	 * Share of the install4j progress bar given to this action.
	 */
	public int getPercentOfTotalInstallation() {
		return 5;
	}

	private void mergeDesktopEntries(String sectionName, String mimeFile, Hashtable newSectionEntries, InstallerContext ctx) {

		BufferedReader reader = null;
		BufferedWriter writer = null;
		BufferedWriter writer2 = null;
		Vector oldEntry = new Vector();

		// 새로운 섹션이 없으면 재작업 불필요
		if (newSectionEntries == null || newSectionEntries.size() <= 0) {
			oldEntry.clear();
			return;
		}

		try {
			String userConfigPath = ctx.getCompilerVariable("linux.shareAppsDir.kde");
			if (userConfigPath != null) {
				File oldFile = new File(userConfigPath, mimeFile);
				File backupFile = new File(userConfigPath, mimeFile + "_backup");

				// 기존 파일백업
				if (oldFile.exists()) {
					try {
						reader = new BufferedReader(new FileReader(oldFile));
						String line = reader.readLine();
						if (line != null && line.trim().equalsIgnoreCase(sectionName)) {
							while ((line = reader.readLine()) != null) {
								oldEntry.add(line);
							}
						}
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e) {
							}
						}
					}
					oldFile.renameTo(backupFile);
				}

				// 결과물 작성
				// update 할 것 기록용.
				File trackFile = new File(userConfigPath, mimeFile + "_tfo");

				try {
					writer = new BufferedWriter(new FileWriter(oldFile));
					writer2 = new BufferedWriter(new FileWriter(trackFile));

					writer.write(sectionName);
					writer.newLine();

					if (oldEntry.size() > 0) {
						int eqIndex = -1;
						String oldPair = null;
						String keyName = null;
						String valueName = null;

						for (Iterator iter = oldEntry.iterator(); iter.hasNext();) {
							oldPair = (String) iter.next();
							eqIndex = oldPair.indexOf('=');
							if (eqIndex > -1) {
								keyName = oldPair.substring(0, eqIndex); // 여기서 생긴게 키 이름

								if (newSectionEntries.containsKey(keyName)) {
									valueName = (String) newSectionEntries.get(keyName);
									// For example, the old line "application/rtf=a.desktop" with
									// the new value "b.desktop" becomes
									// "application/rtf=b.desktop", and the old line goes to the
									// track file.
									writer.write(keyName + "=" + valueName); // 써야 할 새 값.
									writer.newLine();

									writer2.write(oldPair); // old value write to track
									writer2.newLine();

									// remove from hashtable
									newSectionEntries.remove(keyName);
								} else {
									writer.write(oldPair);
									writer.newLine();
									// track하지 않음.
								}
							}
						}
					}

					// 추가할 부분 쓰기
					if (!newSectionEntries.isEmpty()) {
						Set keySet = newSectionEntries.keySet();
						Iterator iter = keySet.iterator();
						String key = null;
						while (iter.hasNext()) {
							key = (String) iter.next();
							writer.write(key + "=" + newSectionEntries.get(key));
							writer.newLine();
						}
					}
					writer.flush();
					writer2.flush();
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (Exception e) {
						}
					}
					if (writer2 != null) {
						try {
							writer2.close();
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (IOException ex2) {
			// fall through
		}

		oldEntry.clear();
	}

	/**
	 * Deletes any existing file at the link path, then creates a symbolic link to `destLink` with
	 * `ln -s` and waits for it to finish.
	 */
	public static void createShellLink(String destLink, File shellFile) throws IOException {
		shellFile.delete();
		Process p = Runtime.getRuntime().exec(new String[] { "ln", "-s", destLink, shellFile.getAbsolutePath() });
		try {
			// create shell link synchronously
			p.waitFor();
			p.destroy();
		} catch (InterruptedException e) {
		}
		p.destroy();
	}
}
