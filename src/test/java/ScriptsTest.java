/*
 * Runs the installer's compiled script expressions by class name through an InstallerHost built
 * over a new scripts folder, and checks the value each one returns. Each test builds a host from
 * compiler variables given as key, value pairs. It can then change installer variables on
 * host.context between runs, so a later run of the same script sees the new values. Scripts that
 * print rather than return are checked through Installers.run, which captures System.out. The
 * update tests first read a real update descriptor from a file URI through install4j's
 * UpdateChecker, then hand its entry to the scripts.
 */
import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.run;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.tf.installer.host.InstallerHost;
import com.tf.installer.host.Installers;

import java.io.File;

import javax.swing.JCheckBox;

import org.junit.Test;

/** The installer's script expressions, evaluated through the stand-in host as install4j evaluates them. */
public class ScriptsTest {

	/**
	 * Each test gets an attended host over its own new folder; the varargs pair up as key, value,
	 * so an odd count fails with an index error in Installers.host.
	 */
	private static InstallerHost host(String... keysAndValues) throws Exception {
		return Installers.host(folder("scripts"), false, keysAndValues);
	}

	@Test
	public void platformConditionsOnLinux() throws Exception {
		InstallerHost host = host();
		assertEquals(true, host.run("I4jScript_Internal_2"));
		assertEquals(false, host.run("I4jScript_Internal_6"));
		assertEquals(false, host.run("I4jScript_Internal_7"));
		assertEquals(true, host.run("I4jScript_Internal_9"));
		assertEquals(true, host.run("I4jScript_Internal_15"));
	}

	@Test
	public void launcherAndStartPageConditions() throws Exception {
		// The variable.-prefixed key sets the same installer variable that a later setVariable
		// call overwrites; with both values true, script 10 gives false and script 11 gives true.
		InstallerHost host = host("app.unifiedLauncher", "true", "variable.executeLauncherAction", "true");
		assertEquals(false, host.run("I4jScript_Internal_10"));
		assertEquals(true, host.run("I4jScript_Internal_11"));
		assertEquals(false, host.run("I4jScript_Internal_12"));
		// Script 12 stays false until boolStartPage is set on the same host, so the script reads
		// the variable at each run.
		host.context.setVariable("boolStartPage", Boolean.TRUE);
		assertEquals(true, host.run("I4jScript_Internal_12"));
		// On a new host without app.unifiedLauncher, script 10 follows executeLauncherAction
		// alone: true at first, then false once the variable is overwritten.
		host = host("variable.executeLauncherAction", "true");
		assertEquals(true, host.run("I4jScript_Internal_10"));
		host.context.setVariable("executeLauncherAction", Boolean.FALSE);
		assertEquals(false, host.run("I4jScript_Internal_10"));
	}

	@Test
	public void launcherCheckboxIsHiddenAndClearedOffWindows() throws Exception {
		InstallerHost host = host("TFO.NAG.NAME", "TF", "variable.executeLauncherAction", "true");
		// Run through Installers.run so the printed message can be checked: the script reports
		// setting executeLauncherAction to false.
		assertTrue(run(host, "I4jScript_Internal_13").contains("executeLauncherAction changed to false"));
		JCheckBox checkbox = new JCheckBox("Start ThinkFree Office", true);
		// Evaluated directly, with a real checkbox as the second element of the argument array and
		// null as the first, the script must leave the checkbox unselected and hidden.
		new I4jScript_Internal_13().evaluate(host.context, null, new Object[] { null, checkbox });
		assertFalse(checkbox.isSelected());
		assertFalse(checkbox.isVisible());
	}

	@Test
	public void editionConditions() throws Exception {
		// Each condition gets its own host with a single compiler variable, so no value carries
		// over from one check to the next.
		assertEquals(false, host("TFO.NAG.LEVEL", "Bundle").run("I4jScript_Internal_5"));
		assertEquals(true, host("TFO.NAG.LEVEL", "retail").run("I4jScript_Internal_5"));
		assertEquals(false, host("TFO.PREMIUM.EDITION", "true").run("I4jScript_Internal_8"));
		assertEquals(false, host("TFO.NAG.NAME", "TM").run("I4jScript_Internal_3"));
		// Script 16 is checked on an unattended host, the only host in this class built with that
		// flag set.
		assertEquals(true, Installers.host(folder("scripts"), true).run("I4jScript_Internal_16"));
	}

	@Test
	public void updateEntryValues() throws Exception {
		// The descriptor holds one entry; its baseUrl joined with fileName gives the download URL
		// that script 24 must return.
		File updates = new File(folder("updates"), "updates.xml");
		write(updates, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<updateDescriptor baseUrl=\"http://localhost/tfo/\">\n"
				+ "  <entry targetMediaFileId=\"8\" updatableVersionMin=\"\" updatableVersionMax=\"\" fileName=\"tfo_linux_3_6.sh\""
				+ " newVersion=\"3.6\" newMediaFileId=\"8\" fileSize=\"2097152\" bundledJre=\"\" archive=\"true\" singleBundle=\"false\">\n"
				+ "    <comment>Faster start</comment>\n"
				+ "  </entry>\n"
				+ "</updateDescriptor>\n");
		UpdateDescriptorEntry entry = UpdateChecker.getUpdateDescriptor(updates.toURI().toString(), ApplicationDisplayMode.UNATTENDED).getEntries()[0];
		InstallerHost host = host();
		// Script 19 gives false until updateDescriptorEntry and updaterDownloadLocation are set.
		assertEquals(false, host.run("I4jScript_Internal_19"));
		host.context.setVariable("updateDescriptorEntry", entry);
		host.context.setVariable("updaterDownloadLocation", "/tmp/downloads");
		assertEquals(true, host.run("I4jScript_Internal_19"));
		assertEquals("3.6", host.run("I4jScript_Internal_20"));
		// The expected size text comes from the entry itself, so the test does not depend on how
		// getFileSizeVerbose formats 2097152 bytes.
		assertEquals(entry.getFileSizeVerbose(), host.run("I4jScript_Internal_21"));
		assertEquals("Faster start", host.run("I4jScript_Internal_22"));
		assertEquals("http://localhost/tfo/tfo_linux_3_6.sh", host.run("I4jScript_Internal_24"));
		assertEquals(true, host.run("I4jScript_Internal_25"));
		// Script 27 joins updaterDownloadLocation and the entry's fileName with the platform
		// separator.
		assertEquals("/tmp/downloads" + File.separator + "tfo_linux_3_6.sh", host.run("I4jScript_Internal_27"));
	}

	@Test
	public void updaterLaunchesOnlyAnInstallerItSelected() throws Exception {
		InstallerHost host = host();
		// updaterLaunchSelection is set as an int; with 0 and isArchive unset, script 28 allows
		// the launch.
		host.context.setVariable("updaterLaunchSelection", 0);
		assertEquals(true, host.run("I4jScript_Internal_28"));
		host.context.setVariable("isArchive", Boolean.TRUE);
		// An archive download is not launched even with selection 0, and script 29 then prints
		// that it hides a form component.
		assertEquals(false, host.run("I4jScript_Internal_28"));
		assertTrue(run(host, "I4jScript_Internal_29").contains("FormComponent.setVisible[false]"));
		host.context.setVariable("isArchive", Boolean.FALSE);
		// Selection 1 also blocks the launch, and in this case script 29 prints no visibility
		// change at all.
		host.context.setVariable("updaterLaunchSelection", 1);
		assertEquals(false, host.run("I4jScript_Internal_28"));
		assertFalse(run(host, "I4jScript_Internal_29").contains("setVisible"));
	}

	@Test
	public void valuesFromTheLauncher() throws Exception {
		// These system properties are set before the host is built and are never cleared, so they
		// remain for any later test in the same JVM.
		System.setProperty("tfo.update.descriptorUrl", "http://localhost/tfo/updates.xml");
		System.setProperty("tfo.homeDir", "/opt/tfo");
		System.setProperty("tfo.updateDir", "/opt/tfo/.update");
		InstallerHost host = host();
		assertEquals("http://localhost/tfo/updates.xml", host.run("I4jScript_Internal_17"));
		// Script 23 gives the test JVM's user home, not tfo.homeDir, while scripts 31 and 32
		// return the two directory properties as set.
		assertEquals(HOME.getPath(), host.run("I4jScript_Internal_23"));
		assertEquals("/opt/tfo", host.run("I4jScript_Internal_31"));
		assertEquals("/opt/tfo/.update", host.run("I4jScript_Internal_32"));
	}
}
