/*
 * Tests the action that moves an update folder's contents into the home directory; both folders
 * come from the installer variables homeDir and updateDir. The first test fills those variables by
 * running scripts 31 and 32 in name=script form, and the scripts read the tfo.homeDir and
 * tfo.updateDir system properties. The other tests set the variables directly through variable.
 * keys. A file ending in _linux replaces the file of the same name without that suffix, other
 * files keep their names, and moved files leave the update folder.
 */
package com.tf.update.action;

import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tf.installer.host.InstallerHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UpdateFinisherActionTest {

	private static final String ACTION = "com.tf.update.action.UpdateFinisherAction";

	@Test
	public void movesTheUpdateIntoTheHomeDirectory() throws Exception {
		File home = folder("home");
		File update = folder("update");
		write(new File(home, "tfo.sh"), "old");
		write(new File(update, "tfo.sh_linux"), "linux");
		write(new File(update, "tfo.exe_win"), "windows");
		write(new File(update, "lib/fonts/office.jar"), "jar");
		System.setProperty("tfo.homeDir", home.getPath());
		System.setProperty("tfo.updateDir", update.getPath());
		InstallerHost host = host(folder("installer"), true);
		// Each run stores the script's result in the installer variable named before the equals
		// sign.
		host.run("homeDir=I4jScript_Internal_31");
		host.run("updateDir=I4jScript_Internal_32");

		assertEquals(true, host.run(ACTION));
		assertEquals("linux", read(new File(home, "tfo.sh")));
		assertEquals("windows", read(new File(home, "tfo.exe_win")));
		assertEquals("jar", read(new File(home, "lib/fonts/office.jar")));
		assertFalse(new File(update, "lib/fonts/office.jar").exists());
	}

	@Test
	public void replacesTheOldFileFromAnUpdateOnAnotherFileSystem() throws Exception {
		File home = folder("home");
		// /dev/shm is a tmpfs: another file system than target/
		File update = Files.createTempDirectory(Paths.get("/dev/shm"), "update").toFile();
		write(new File(home, "tfo.sh"), "old");
		write(new File(update, "tfo.sh_linux"), "linux");
		InstallerHost host = host(folder("installer"), true, "variable.homeDir", home.getPath(), "variable.updateDir", update.getPath());
		try {
			// A move to another file system cannot be a rename, yet the old tfo.sh must still be
			// replaced.
			assertEquals(true, host.run(ACTION));
			assertEquals("linux", read(new File(home, "tfo.sh")));
		} finally {
			// The tmpfs folder lies outside target/, so it is removed here by hand.
			new File(update, "tfo.sh_linux").delete();
			update.delete();
		}
	}

	@Test
	public void refusesWithoutHomeOrUpdateDirectory() throws Exception {
		// Only homeDir is given, so the action returns false.
		InstallerHost host = host(folder("installer"), true, "variable.homeDir", folder("home").getPath());
		assertEquals(false, host.run(ACTION));
	}
}
