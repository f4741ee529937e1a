/*
 * Tests the autostart helpers on a session file under a temporary home. Adding appends a numbered
 * client that runs the desktop entry's Exec command and copies the entry into .kde/Autostart.
 * Removing by command drops that client and renumbers the clients after it. The session file keeps
 * each client as keys prefixed with its number and a comma, plus a num_clients count that both
 * operations must keep in step.
 */
package com.tf.installer.action;

import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TfoInstallUtilTest {

	@Test
	public void autostartClientIsAddedAfterTheOthersAndRemovedWithTheirNumbering() throws Exception {
		File home = folder("home");
		// One existing client, numbered 0: the added client must become client 1, and num_clients
		// must become 2.
		String other = "[Default]\nnum_clients=1\n0,RestartStyleHint=3\n0,Priority=50\n0,RestartCommand=/usr/bin/other\n";
		File session = new File(home, ".gnome2/session-manual");
		write(session, other);
		File entry = new File(folder("link"), "thinkfree-office.desktop");
		write(entry, "[Desktop Entry]\nExec=/opt/tfo/ThinkFreeOffice\n");

		TfoInstallUtil.addAutostart(home.getPath(), entry);
		// The appended client takes its RestartCommand from the entry's Exec line, with no newline
		// at the end of the file.
		assertEquals(other.replace("num_clients=1", "num_clients=2")
				+ "1,RestartStyleHint=3\n1,Priority=50\n1,RestartCommand=/opt/tfo/ThinkFreeOffice", read(session));
		assertTrue(new File(home, ".kde/Autostart/thinkfree-office.desktop").exists());

		TfoInstallUtil.removeAutostartByName(home.getPath(), "/opt/tfo/ThinkFreeOffice");
		assertEquals(other, read(session));
	}

	@Test
	public void removingAClientRenumbersTwoDigitClientsAndKeepsEmptyLines() throws Exception {
		File home = folder("home");
		// Twelve clients, with the one to remove at index 1; clients 2 through 11 must become 1
		// through 10, so two-digit numbers are renumbered too, and the blank line after
		// num_clients must stay.
		StringBuilder before = new StringBuilder("[Default]\nnum_clients=12\n\n");
		StringBuilder after = new StringBuilder("[Default]\nnum_clients=11\n\n");
		for (int i = 0; i < 12; i++) {
			String command = i == 1 ? "/opt/tfo/ThinkFreeOffice" : "/usr/bin/other" + i;
			before.append(i).append(",Priority=50\n").append(i).append(",RestartCommand=").append(command).append('\n');
			if (i != 1) {
				int renumbered = Math.max(i - 1, 0);
				after.append(renumbered).append(",Priority=50\n").append(renumbered).append(",RestartCommand=").append(command).append('\n');
			}
		}
		File session = new File(home, ".gnome2/session-manual");
		write(session, before.toString());

		TfoInstallUtil.removeAutostartByName(home.getPath(), "/opt/tfo/ThinkFreeOffice");
		assertEquals(after.toString(), read(session));
	}
}
