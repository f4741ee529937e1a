/*
 * Runs the post-install actions on an installation directory laid out by Installers.installation,
 * then checks what they leave behind: the jar unpacked from its pack200 archive, the launchers,
 * help, fonts, MIME defaults, preferences and license file. The action classes run by name through
 * an InstallerHost, whose run returns the action's boolean result. Files are written to several
 * places: the installation folder, a share folder passed as linux.shareAppsDir.kde, a fonts folder
 * and the test JVM's home. Preferences are written to both the system and the user root.
 */
package com.tf.installer.action;

import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.entries;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.installation;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.run;
import static com.tf.installer.host.Installers.write;
import static com.tf.installer.host.Installers.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tf.installer.host.InstallerHost;
import com.tf.webtop.digest.LicenseEncoder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.prefs.Preferences;

import org.junit.Test;

public class InstallActionsTest {

	@Test
	public void postInstallSetsUpTheLinuxInstallation() throws Exception {
		// Installers.installation does not create the fonts archive, so it is added here; after
		// the action its entry must sit in the fonts folder and the archive must be gone.
		File dir = installation("post dir");
		zip(new File(dir, "sys/font/fonts.zip"), "gulim.ttf");
		File fonts = folder("fonts dir");
		File share = folder("share");
		write(new File(share, "thinkfree-write.desktop"), "");
		write(new File(share, "thinkfree-write-2.desktop"), "");
		write(new File(share, "thinkfree-write-beta.desktop"), "");
		// The three entries share the write.name.link prefix and carry distinct modification
		// times; the asserts below expect thinkfree-write-2.desktop to be chosen, which is neither
		// the oldest nor the newest.
		new File(share, "thinkfree-write.desktop").setLastModified(1000000000000L);
		new File(share, "thinkfree-write-2.desktop").setLastModified(1100000000000L);
		new File(share, "thinkfree-write-beta.desktop").setLastModified(1200000000000L);
		// The MIME cache already maps application/msword to another entry; that line must be saved
		// to mimeinfo.cache_tfo, and text/plain must stay untouched in both lists.
		write(new File(share, "mimeinfo.cache"), "[MIME Cache]\napplication/msword=other.desktop\ntext/plain=gedit.desktop\n");
		write(new File(share, "defaults.list"), "[Default Applications]\ntext/plain=gedit.desktop\n");
		// Saved so the test can check that the launcher named by the uninstaller variable keeps
		// its text while the main launcher is rewritten.
		String launcher = read(new File(dir, "uninstall"));

		// TFO_SECURE_DATA_LIST names the key that ends up encoded in tfo.txp; the volume license
		// values end up encoded in tfoini.properties under TFO_CONFIGFOLDER in HOME.
		InstallerHost host = host(dir, false, "TFO_SYSFOLDER", "sys", "TFO_CONFIGFOLDER", ".tfo-post", "WRITE_NAME", "Write",
				"CALC_NAME", "Calc", "SHOW_NAME", "Show", "TFO.NAG.NAME", "TF", "TFO.NAG.VENDOR", "POST", "app.version", "3.5",
				"write.name.link", "thinkfree-write", "linux.shareAppsDir.kde", share.getPath(), "components", "Write",
				"launchers", "ThinkFreeOffice, uninstall", "uninstaller", "uninstall", "variable.FA", "true",
				"TFO_SECURE_DATA_LIST", "tfo.nag.vendor", "TFO.NAG.VOLUME.LICENSE", "VOL-KEY", "TFO.NAG.VOLUME.NAME", "Kim",
				"TFO.NAG.VOLUME.ORG", "ACME", "LINUX_FONTS_DIR", fonts.getPath());
		assertEquals(true, host.run("com.tf.installer.action.PostInstallAction"));

		assertEquals("office/readme.txt ", entries(new File(dir, "sys/package/office.jar")));
		assertFalse(new File(dir, "sys/package/pack200").exists());
		// The main launcher must start by exporting JAVA_HOME as the installation's jre folder and
		// setting a maximum heap in megabytes, followed by the original text from its comment line
		// on.
		assertTrue(read(new File(dir, "ThinkFreeOffice")).matches("(?s)#!/bin/sh\nexport JAVA_HOME=" + dir + "/jre\nINSTALL4J_ADD_VM_PARAMS=-Xmx\\d+m\n#.*"));
		assertEquals(launcher, read(new File(dir, "uninstall")));
		assertTrue(new File(dir, "sys/help/index.html").exists());
		// index.html is extracted from the help archives, and the Windows help archive is deleted.
		assertFalse(new File(dir, "sys/help/help_win.zip").exists());
		assertTrue(new File(fonts, "gulim.ttf").exists());
		assertFalse(new File(dir, "sys/font/fonts.zip").exists());
		// Others must not be able to write to the launcher after the action.
		assertFalse(Files.getPosixFilePermissions(new File(dir, "ThinkFreeOffice").toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		// The secured vendor value follows the data list line in encoded form, not as plain text.
		assertTrue(read(new File(dir, "sys/package/tfo.txp")).endsWith(
				"\ntfo_data_list=tfo.nag.vendor\n\ntfo.nag.vendor=" + LicenseEncoder.encode("POST")));

		// Both lists must map the Word document types to the chosen entry while keeping the
		// text/plain line that was already there.
		for (String list : new String[] { "mimeinfo.cache", "defaults.list" }) {
			String entries = read(new File(share, list));
			assertTrue(entries, entries.contains("\napplication/msword=thinkfree-write-2.desktop\n"));
			assertTrue(entries, entries.contains("\napplication/vnd.openxmlformats-officedocument.wordprocessingml.document=thinkfree-write-2.desktop\n"));
			assertTrue(entries, entries.contains("\ntext/plain=gedit.desktop\n"));
		}
		assertEquals("application/msword=other.desktop\n", read(new File(share, "mimeinfo.cache_tfo")));

		// The node name joins TFO.NAG.VENDOR with _retail; each root must hold the canonical
		// install path, the version and the Write installed flag.
		for (Preferences root : new Preferences[] { Preferences.systemRoot(), Preferences.userRoot() }) {
			Preferences node = root.node("com/tf/install/POST_retail");
			assertEquals(dir.getCanonicalPath(), node.get("installpath", null));
			assertEquals("3.5", node.get("version", null));
			assertEquals("true", node.get("write.installed", null));
		}

		// The license file is written under the user home in the TFO_CONFIGFOLDER folder, not in
		// the installation directory.
		String license = read(new File(HOME, ".tfo-post/tfoini.properties"));
		assertTrue(license.contains("RegisteredName=" + LicenseEncoder.encode("Kim")));
		assertTrue(license.contains("RegisteredOrg=" + LicenseEncoder.encode("ACME")));
		assertTrue(license.contains("RegisteredKey=" + LicenseEncoder.encode("VOL-KEY")));
	}

	@Test
	public void postInstallGoesOnWithoutTheApplicationsDesktopFile() throws Exception {
		// The share folder here holds no desktop entry for write.name.link, and the action must
		// still return true.
		assertEquals(true, host(installation("post"), false, "TFO_SYSFOLDER", "sys", "WRITE_NAME", "Write", "TFO.NAG.NAME", "TF",
				"TFO.NAG.VENDOR", "POST", "app.version", "3.5", "write.name.link", "thinkfree-write", "linux.shareAppsDir.kde", folder("share").getPath(),
				"components", "Write", "variable.FA", "true").run("com.tf.installer.action.PostInstallAction"));
	}

	@Test
	public void postInstallFailsWithoutThePackedJars() throws Exception {
		// A bare folder without the packed jars makes the action return false rather than throw.
		assertEquals(false, host(folder("post"), false, "TFO_SYSFOLDER", "sys").run("com.tf.installer.action.PostInstallAction"));
	}

	@Test
	public void sePostInstallUnpacksTheJarsAndRemovesThePacks() throws Exception {
		File dir = installation("se");
		// what is printed after the unpacking shows that the console stays open
		assertTrue(run(host(dir, false, "TFO_SYSFOLDER", "sys"), "com.tf.installer.action.SePostInstallAction").endsWith("SePostInstallAction: true\n"));
		assertEquals("office/readme.txt ", entries(new File(dir, "sys/package/office.jar")));
		assertFalse(new File(dir, "sys/package/pack200").exists());

		// With office.jar deleted and the pack already gone, a second run has nothing to unpack
		// and returns false.
		new File(dir, "sys/package/office.jar").delete();
		assertEquals(false, host(dir, false, "TFO_SYSFOLDER", "sys").run("com.tf.installer.action.SePostInstallAction"));
	}
}
