/*
 * Tests launcher helpers against the Debian machine the suite runs on: an installer script that
 * copies and applies a font configuration, PlatformDetector's distribution checks, and its
 * readings of install type and nag name from system properties. The Fedora test injects cached
 * release and issue text through static fields, then clears the loaded flags in finally.
 */
package com.tf.webtop.launcher;

import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class LauncherHelpersTest {

	@Test
	public void fontConfigurationOfThisDebianIsCopiedAndApplied() throws Exception {
		// Runs the installer's internal script on a host built from the installer folder and
		// expects true.
		assertEquals(true, host(folder("installer"), false).run("I4jScript_Internal_1"));
		File copy = new File(HOME, ".tfo3/fontconfig.Debian.properties");
		// The script must point the AWT font configuration property at the copy under the home
		// folder.
		assertEquals(copy.getPath(), System.getProperty("sun.awt.fontconfig"));
		Properties fonts = new Properties();
		fonts.load(new java.io.StringReader(read(copy)));
		// The copied configuration must name a font file that exists here.
		assertTrue(new File(fonts.getProperty("filename.DejaVu_Sans")).isFile());
	}

	@Test
	public void platformIsThisDebianMachine() {
		assertTrue(PlatformDetector.isLinux());
		assertTrue(PlatformDetector.isDebian());
		assertFalse(PlatformDetector.isUbuntu());
		assertFalse(PlatformDetector.isWindows());
	}

	@Test
	public void fedoraVersionIsUnknownWhenTheIssueLacksTheRelease() {
		// Marking both texts as loaded makes getFedoraVersion use this injected text, which yields
		// -1.
		PlatformDetector.releaseInfo = "Fedora release 38 (Thirty Eight)";
		PlatformDetector.issueText = "\\S";
		PlatformDetector.releaseLoaded = PlatformDetector.issueLoaded = true;
		try {
			assertEquals(-1, PlatformDetector.getFedoraVersion());
		} finally {
			PlatformDetector.releaseLoaded = PlatformDetector.issueLoaded = false;
		}
	}

	@Test
	public void installTypeAndNagNameComeFromSystemProperties() {
		System.clearProperty("tfo.install.type");
		// Both an absent and a non-numeric property give -1, while "2" makes isInstallType2 true.
		assertEquals(-1, PlatformDetector.getInstallType());
		System.setProperty("tfo.install.type", "2");
		assertTrue(PlatformDetector.isInstallType2());
		System.setProperty("tfo.install.type", "two");
		assertEquals(-1, PlatformDetector.getInstallType());

		System.clearProperty("tfo.nag.name");
		// An unset nag name counts as known, but "XX" does not.
		assertTrue(PlatformDetector.isKnownNagName());
		System.setProperty("tfo.nag.name", "XX");
		assertFalse(PlatformDetector.isKnownNagName());
		System.clearProperty("tfo.nag.name");
	}
}
