/*
 * Classifies the running OS once from os.name and os.version in a static initializer. It names
 * Linux distributions from the first line of /etc/issue and the first lines of several /etc
 * release files, each read once and cached in static fields. It also reads tfo.* system
 * properties, looks for a running KDE by running ps through a temporary shell script, and sets the
 * X multi-click time through xrdb.
 */
package com.tf.webtop.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

public class PlatformDetector {

	public static final int OS_WINDOWS = 0x0001;
	public static final int OS_MAC = 0x0002;
	public static final int OS_LINUX = 0x0003;
	public static final int OS_OTHER = 0x0009;
	public static final int OS_UNKNOWN = 0x0000;

	public static final int VERSION_UNKNOWN = 0x0000;

	/**
	 * The Windows variants share bit 0x0100 (XP 0x0110, Vista 0x0111), so the mask test in
	 * isWindowsNt counts XP and Vista as NT, while WIN_9X 0x0200 lacks that bit.
	 */
	public static final int WIN_NT = 0x0100;
	public static final int WIN_XP = 0X0110;
	public static final int WIN_VISTA = 0X0111;
	public static final int WIN_9X = 0x0200;
	public static final int WIN_NT_OR_9X = WIN_NT | WIN_9X;

	/**
	 * MAC_OS_X_10_5 0x0031_0000 holds every bit of MAC_OS_X_10_4 0x0030_0000, so isMacOsX is true
	 * for both; MAC_OS_9 0x0010_0000 fails that mask.
	 */
	public static final int MAC_OS_9 = 0x0010_0000;
	public static final int MAC_OS_X_10_4 = 0x0030_0000;
	public static final int MAC_OS_X_10_5 = 0x0031_0000;
	public static final int MAC_FLAG = 0x0040_0000;

	private static String osName = null;

	private static int osType = OS_UNKNOWN;
	private static int osVariant = VERSION_UNKNOWN;

	static {
		osName = System.getProperty("os.name");
		// Locale.US keeps the lowercasing independent of the default locale, so the substring
		// tests match.
		osName = osName.toLowerCase(Locale.US);

		if (osName.indexOf("windows") > -1) {
			osType = OS_WINDOWS;

			// Substring tests decide the variant in order, first match winning; a name with none
			// of these markers, such as "windows 10", gets VERSION_UNKNOWN and fails isWindowsNt.
			if (osName.indexOf("95") > -1 
					|| osName.indexOf("98") > -1 
					|| osName.indexOf("me") > -1) {
				osVariant = WIN_9X;
			} else if (osName.indexOf("nt") > -1 
						|| osName.indexOf("2000") > -1) {
				osVariant = WIN_NT;
			} else if (osName.indexOf("xp") > -1) {
				osVariant = WIN_XP;
			} else if (osName.indexOf("vista") > -1) {
				osVariant = WIN_VISTA;
			} else {
				osVariant = VERSION_UNKNOWN;
			}

		} else if (osName.indexOf("mac os") > -1) {
			osType = OS_MAC;
			if (osName.indexOf("x") > -1) {
				String osVersionName = System.getProperty("os.version");
				// compareTo is lexicographic: "10.4.11" is below "10.5", giving 10.4, and "10.6"
				// or "11.0" give the 10.5 variant; "10.10" sorts below "10.5", so the regex
				// catches two-digit minor versions.
				if (osVersionName != null
						&& (osVersionName.compareTo("10.5") >= 0 || osVersionName.matches("10\\.\\d\\d.*")))
					osVariant = MAC_OS_X_10_5;
				else
					osVariant = MAC_OS_X_10_4;
			} else {
				osVariant = MAC_OS_9;

			}
		} else if (osName.indexOf("linux") > -1) {
			// Any other os.name leaves osType at OS_UNKNOWN.
			osType = OS_LINUX;
		}
	}

	public static boolean isWindows() {
		return getOsType() == OS_WINDOWS;	
	}

	public static boolean isWindows9x() {
		if (getOsType() == OS_WINDOWS
				&& osVariant == WIN_9X) {
			return true;
		}

		return false;
	}

	public static boolean isWindowsNt() {
		if (getOsType() == OS_WINDOWS
				&& (osVariant & WIN_NT) != 0) {
			return true;
		}

		return false;
	}

	public static boolean isWindowsXp() {
		if (getOsType() == OS_WINDOWS && osVariant == WIN_XP) {
			return true;
		}

		return false;
	}
	
	public static boolean isWindowsVista() {
	    if (getOsType() == OS_WINDOWS && osVariant == WIN_VISTA) {
	        return true;
	    }
	    
		return false;
	}
	
	public static boolean isMac() {
		return getOsType() == OS_MAC;		
	}

	public static boolean isMacOs9() {
		if (getOsType() == OS_MAC
				&& osVariant == MAC_OS_9) {
			return true;
		}

		return false;
	}

	public static boolean isMacOsX() {
		if (getOsType() == OS_MAC
				&& (osVariant & MAC_OS_X_10_4) == MAC_OS_X_10_4) {
			return true;
		}

		return false;
	}

	public static boolean isMacOsX105() {
		if (getOsType() == OS_MAC
				&& osVariant == MAC_OS_X_10_5) {
			return true;
		}

		return false;
	}
	
	public static boolean isLinux() {
		if (getOsType() == OS_LINUX) {
			return true;
		}

		return false;
	}

	public static int getOsType() {
		return osType;
	}

	public static boolean isRedHat() {
		if (!isLinux()) {
			return false;
		}
		// readReleaseFiles must run first, since releaseInfo stays null until it is loaded.
		readReleaseFiles();
		if (releaseInfo.indexOf("Red Hat") > -1 ||
				releaseInfo.indexOf("Red Flag") > -1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRedHat6() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Red Hat") > -1 ||
				releaseInfo.indexOf("Red Flag") > -1) {
			// A line such as "Red Hat Enterprise Linux Server release 6.4" matches here.
			if (releaseInfo.indexOf("release 6.") > -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean isRedHat72() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Red Hat") > -1 ||
				releaseInfo.indexOf("Red Flag") > -1) {
			if (releaseInfo.indexOf("release 7.2") > -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean isRedHat73() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Red Hat") > -1 ||
				releaseInfo.indexOf("Red Flag") > -1) {
			if (releaseInfo.indexOf("release 7.3") > -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean isRedHat74() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Red Hat") > -1 ||
				releaseInfo.indexOf("Red Flag") > -1) {
			if (releaseInfo.indexOf("release 7.4") > -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLinspire() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Linspire") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isVineLinux() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Vine Linux") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isHaansoft() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Hancom Linux") > -1) {
			return true;
		}
		if (releaseInfo.indexOf("Haansoft Linux") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isBooyo() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Booyo Desktop Linux") > -1) {
			return true;
		}
		return false;
	}
	public static boolean isFedora() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Fedora") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isFedora8() {
		if (!isLinux()) {
			return false;
		}
		String issue = readIssue();
		if (issue.toLowerCase().indexOf("fedora release 8") > -1) {
			return true;
		}
		return false;
	}
	public static int getFedoraVersion() {
		// Distribution membership comes from the release files, but the number comes from
		// /etc/issue, so a Fedora system whose issue line lacks the prefix gives -1.
		if (!isFedora()) return -1;
		String issue = readIssue();
		return parseFedoraVersion(issue);

	}

	private static int parseFedoraVersion(String issue) {
		issue = issue.toLowerCase();
		int version = -1;

		String prefix1 = "fedora release ";
		String prefix2 = "fedora core release ";

		int start = issue.indexOf(prefix1);
		int startIndex = 0;
		if (start >= 0 ) {
			startIndex = start + prefix1.length();
		} else {
			start = issue.indexOf(prefix2);
			if (start < 0) {
				return version;
			}
			startIndex = start + prefix2.length();
		}
		// Takes the two characters after the prefix and trims them: "fedora release 8 (werewolf)"
		// gives "8 " and so 8, and "fedora release 10" gives 10. The plain prefix is tried before
		// the "core" form.
		String ver = issue.substring(startIndex, startIndex + 2).trim();
		version = Integer.valueOf(ver);
		return version;
	}

	public static boolean isUbuntu() {
		if (!isLinux()) {
			return false;
		}
		String issue = readIssue();
		if (issue.toLowerCase().indexOf("ubuntu") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isUbuntu8() {
		return (isUbuntu() && getUbuntuVersion() == 8);
	}

	public static int getUbuntuVersion() {
		if (!isUbuntu()) return -1;
		int version = 0;
		String issue = readIssue();
		// Only 8 is recognised: "Ubuntu 8.10" gives 8, while "Ubuntu 9.04" gives 0.
		if (issue.toLowerCase().indexOf("ubuntu 8") > -1) {
			version = 8;
		}
		return version;
	}

	public static boolean isDebian() {
		if (!isLinux()) {
			return false;
		}
		// Ubuntu systems also carry /etc/debian_version, so they are excluded first.
		if (isUbuntu()) {
			// both with /etc/debian_version exist
			return false;
		}
		String firstPart = File.separator + "etc" + File.separator;
		String filename = firstPart + "debian_version";
		File file = new File(filename);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public static boolean isAsianux() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		// Both words may appear anywhere in the concatenated release text, not necessarily in the
		// same file.
		if (releaseInfo.indexOf("Asianux") > -1 && 
				releaseInfo.indexOf("UMPC") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isHancomMobile() {
		if (!isLinux())
			return false;
		String issue = readIssue();
		if (issue.toLowerCase(Locale.ENGLISH).indexOf("hancom linux mobile2") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isLinpus() {
		if (!isLinux()) {
			return false;
		}
		readReleaseFiles();
		if (releaseInfo.indexOf("Linpus") > -1) {
			return true;
		}
		return false;
	}

	public static boolean isMatchbox() {
		if (!isLinux())
			return false;
		String firstPart = File.separator + "etc" + File.separator;
		String filename = firstPart + "matchbox";
		File file = new File(filename);
		if (file.exists()) {
			return true;
		}
		return false;
	}
	public static boolean isMidinux() {
		if (!isMatchbox()) {
			return false;
		}
		// Setting tfo.os.midinux=true marks a Matchbox system as Midinux without reading
		// /etc/issue.
		String flag = System.getProperty("tfo.os.midinux", "false");
		if (flag != null && flag.equalsIgnoreCase("true")) {
			return true;
		}
		String issue = readIssue();
		if (issue.toLowerCase().indexOf("midinux") > -1) {
			return true;
		}
		return false;
	}
	public static boolean isMatchboxUbuntu() {
		if (!isMatchbox())
			return false;

		String issue = readIssue();
		if (issue.toLowerCase().indexOf("ubuntu") > -1) {
			return true;
		}
		return false;
	}
	public static boolean isXandros() {
		if (!isLinux())
			return false;
		String issue = readIssue();
		if (issue.toLowerCase().indexOf("xandros") > -1) {
			return true;
		}
		return false;

	}
	public static boolean isHyperspace() {
		if (!isLinux())
			return false;
		String issue = readIssue();
		if (issue.toLowerCase().indexOf("hyperspace") > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Each flag marks its cached text as loaded; once set, the files are not read again for the
	 * JVM's lifetime.
	 */
	static boolean releaseLoaded = false;
	static String releaseInfo;

	static boolean issueLoaded = false;
	static String issueText;

	static String readIssue() {
		if (issueLoaded == true) {
			return issueText;
		}
		issueLoaded = true;
		String firstPart = File.separator + "etc" + File.separator;
		String filename = firstPart + "issue";
		issueText = readFirstLine(filename);
		// A missing or empty /etc/issue is cached as "", so callers can lowercase and search it
		// without a null check.
		if (issueText == null) {
			issueText = "";
		}
		return issueText;
	}

	public static boolean isInstallType2() {

		return getInstallType() == 2;
	}

	/**
	 * Concatenates the first lines of the known release files in /etc.
	 */
	public static String readReleaseFiles() {

		if (releaseLoaded == true) {
			return releaseInfo;
		}
		String filename;

		// readFirstLine gives null for a missing file, and StringBuffer appends that as "null";
		// with all files missing the text is "null" eight times, which matches none of the names
		// searched.
		StringBuffer output = new StringBuffer();

		String firstPart = File.separator + "etc" + File.separator;
		filename = firstPart + "redhat-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "vine-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "redflag-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "Hancom-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "Haansoft-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "booyo-release";
		output.append(readFirstLine(filename));

		filename = firstPart + "linspire-version";
		output.append(readFirstLine(filename));

		filename = firstPart + "linpus-release";
		output.append(readFirstLine(filename));

		releaseInfo = output.toString();
		releaseLoaded = true;

		return releaseInfo;
	}

	public static int getInstallType() {

		try {
			String str = System.getProperty("tfo.install.type");
			if (str == null)
				return -1;
			// A non-numeric value throws NumberFormatException, which is caught and turned into
			// -1, as is an unset property.
			int type = new Integer(str).intValue();
			return type;
		} catch (Exception e) {
			// do nothing
		}
		return -1;
	}

	public static boolean isKnownNagName() {
		// The default "TF" makes an unset property count as known.
		String str = System.getProperty("tfo.nag.name", "TF");
		if (str.equals("TF") || str.equals("MS") || str.equals("ML")
				|| str.equals("MV")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first line of the file, or null if it is not a readable file.
	 */
	static String readFirstLine(String pathName) {

		String firstLine = null;
		File file = new File(pathName);
		if (file == null) {
			return "";
		}
		// Directories and missing paths give null, as do an empty file and a read error, which
		// leaves firstLine unset.
		if (file.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(
						new FileReader(file));
				firstLine = reader.readLine();
				reader.close();

			} catch (Exception excpt) {
				// do nothing

			}
		}
		return firstLine;
	}

	/**
	 * -1 means not yet checked, 1 means startkde was seen and 0 means it was not; the first result
	 * is kept.
	 */
	private static int kdeSessionState = -1; 

	/**
	 * Looks for a running /usr/bin/startkde process; returns true when none is found.
	 */
	public static boolean isKdeSession() {

		if (kdeSessionState == -1) {
			File exeFile = null;

			try {
				// Runtime.exec with a single string splits on spaces and starts no shell, so the
				// pipe is written to a script and run by sh.
				exeFile = File.createTempFile("tfo", ".tmp");

				PrintWriter writer = new PrintWriter(new FileWriter(exeFile));
				writer.println("ps aux | grep startkde");
				writer.flush();
				writer.close();

				Process process = Runtime.getRuntime().exec("sh " + exeFile.getAbsolutePath());
				process.waitFor();

				InputStream in = process.getInputStream();
				// Output is read only if it is already buffered after the process ends; otherwise
				// nothing is parsed.
				if (in != null && in.available() > 0) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String str = null;

					while ((str = reader.readLine()) != null) {
						int patternIndex = str.lastIndexOf("/usr/bin/startkde");
						// An index above 0 requires the path after the user and pid columns of ps
						// output; the "grep startkde" line lacks the full path and is not counted.
						if (patternIndex > 0) {
							kdeSessionState = 1;

							break;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (exeFile != null)
					exeFile.delete();
			}

			// Exceptions also end here with the state at -1, so a failed check is cached as 0 and
			// isKdeSession returns true.
			if (kdeSessionState == -1)
				kdeSessionState = 0;
		}

		return kdeSessionState == 0;
	}

	/**
	 * Default multi-click time.
	 */
	private static final Integer DEFAULT_MULTI_CLICK_TIME = new Integer(600);

	/**
	 * Initialize multi clicking time.
	 */
	public static final void initMultiClickTime() {

		// Integer.getInteger gives null when the property is unset or not a number; that and
		// negative values fall back to 600.
		Integer multiClickTime = Integer.getInteger("tfo.multiclicktime");

		if (multiClickTime == null || multiClickTime < 0)
			multiClickTime = DEFAULT_MULTI_CLICK_TIME;

		applyMultiClickTime(multiClickTime);
	}

	public static void applyMultiClickTime(int multiClickTime) {

		try {
			File exeFile = File.createTempFile("tfo", null);
			FileOutputStream fout = new FileOutputStream(exeFile);
			// Writes an X resource line such as "*multiClickTime: \t600" for xrdb to merge.
			byte[] data = ("*multiClickTime: \t" + multiClickTime + "\n\n").getBytes();
			fout.write(data);
			fout.flush();
			fout.close();

			Process process = Runtime.getRuntime().exec("xrdb -merge " + exeFile.getAbsolutePath());
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				// do nothing
			}
			// The temp file is removed only when the JVM exits, after xrdb has read it.
			exeFile.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
