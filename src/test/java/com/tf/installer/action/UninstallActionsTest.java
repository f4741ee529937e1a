/*
 * Checks that the uninstall actions undo the install. The pre-uninstall action clears the update
 * folder and the log. The post-uninstall action runs on the same host right after
 * PostInstallAction, so it sees exactly the state the install left. It must restore both MIME
 * lists and delete the preference nodes, the autostart entries and the session client.
 */
package com.tf.installer.action;

import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.installation;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tf.installer.host.InstallerHost;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.Test;

public class UninstallActionsTest {

	@Test
	public void preUninstallRemovesTheUpdateFolderAndLogs() throws Exception {
		File dir = folder("preuninstall");
		write(new File(dir, ".update/patch/office.jar"), "");
		write(new File(dir, "install.log"), "");
		write(new File(dir, "keep.txt"), "");
		// Only .update and install.log are removed; other files in the folder stay.
		assertEquals(true, host(dir, true, "TFO_CONFIGFOLDER", ".tfo-idle").run("com.tf.installer.action.PreUninstallAction"));
		assertFalse(new File(dir, ".update").exists());
		assertFalse(new File(dir, "install.log").exists());
		assertTrue(new File(dir, "keep.txt").exists());
	}

	@Test
	public void postUninstallUndoesWhatPostInstallSetUp() throws Exception {
		File dir = installation("uninstall");
		File share = folder("share");
		String mimeCache = "[MIME Cache]\napplication/msword=other.desktop\ntext/plain=gedit.desktop\n";
		String defaults = "[Default Applications]\ntext/plain=gedit.desktop\n";
		write(new File(share, "thinkfree-write.desktop"), "");
		write(new File(share, "mimeinfo.cache"), mimeCache);
		write(new File(share, "defaults.list"), defaults);
		new File(HOME, ".gnome2").mkdirs();
		File session = new File(HOME, ".gnome2/session-manual");
		// Deleting any session file left by earlier tests in the shared HOME makes this
		// installation client 0.
		session.delete();
		File[] autostart = { new File(HOME, ".config/autostart/thinkfree-office.desktop"), new File(HOME, ".kde/Autostart/thinkfree-office.desktop") };

		// With STARTUP set, the install adds both autostart entries and a session client, which
		// the post-uninstall action must then remove.
		InstallerHost host = host(dir, true, "TFO_SYSFOLDER", "sys", "WRITE_NAME", "Write", "CALC_NAME", "Calc", "SHOW_NAME", "Show",
				"TFO.NAG.NAME", "TF", "TFO.NAG.VENDOR", "UNINST", "app.version", "3.5", "OFFICE_NAME_LINUX", "ThinkFreeOffice",
				"write.name.link", "thinkfree-write", "linux.shareAppsDir.kde", share.getPath(),
				"linux.mimeDir.kde", folder("mime").getPath(), "components", "Write", "variable.FA", "true", "variable.STARTUP", "true");
		assertEquals(true, host.run("com.tf.installer.action.PostInstallAction"));
		assertTrue(autostart[0].exists() && autostart[1].exists());
		assertTrue(read(session).contains("0,RestartCommand=" + dir + "/ThinkFreeOffice"));
		assertTrue(Preferences.userRoot().nodeExists("com/tf/install/UNINST_retail"));

		assertEquals(true, host.run("com.tf.installer.action.PostUninstallAction"));
		assertEquals(mimeCache, read(new File(share, "mimeinfo.cache")));
		assertEquals(defaults, read(new File(share, "defaults.list")));
		// The vendor node goes from the system root, and the whole com/tf/install node goes from
		// the user root.
		assertFalse(Preferences.systemRoot().nodeExists("com/tf/install/UNINST_retail"));
		assertFalse(Preferences.userRoot().nodeExists("com/tf/install"));
		assertFalse(autostart[0].exists() || autostart[1].exists());
		assertFalse(read(session).contains("RestartCommand"));
	}
}
