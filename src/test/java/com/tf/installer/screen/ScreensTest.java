/*
 * Drives the license key and server info screens without a display. Each screen gets an installer
 * context from a host and builds its Swing component. The test then fills the text fields it finds
 * by walking that component tree. Next is pressed by calling next(), and its messages are read
 * from the console, where install4j sends them while unattended mode is on for the class.
 */
package com.tf.installer.screen;

import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.printed;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.tf.installer.host.InstallerHost;
import com.tf.webtop.digest.LicenseEncoder;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScreensTest {

	private static final String KEY = "S-W-3-ACME-www.example.com";

	/** with no display install4j shows its messages as an unattended installer does: on the console */
	@BeforeClass
	public static void messagesOnTheConsole() {
		InstallerUtil.setUnattended(true);
	}

	@AfterClass
	public static void messagesInDialogs() {
		InstallerUtil.setUnattended(false);
	}

	@Test
	public void licenseKeyScreenFillsInTheSavedLicenseAndRefusesKeysItCannotCheck() throws Exception {
		File ini = new File(HOME, ".tfo-key/tfoini.properties");
		// Name and organisation are saved encoded but no key; the key comes from the encoded
		// VENDOR_SPECIFIC_KEY variable, and with that variable set the key field is disabled.
		write(ini, "RegisteredName=" + LicenseEncoder.encode("Kim") + "\nRegisteredOrg=" + LicenseEncoder.encode("ACME") + "\n");
		String saved = read(ini);

		LicenseKeyScreen screen = screen(host(folder("key"), false, "TFO_CONFIGFOLDER", ".tfo-key", "VENDOR_SPECIFIC_KEY", LicenseEncoder.encode(KEY)));
		List<JTextField> fields = fields(screen.createComponent(), new ArrayList<JTextField>());
		assertEquals("Kim", screen.getName());
		assertEquals("ACME", screen.getOrg());
		assertEquals(KEY, screen.getLicenseKey());
		// Fields come in component order, and the third one is the key field.
		assertFalse(fields.get(2).isEnabled());

		// A blank name is refused before the key is checked; once the name is restored, the vendor
		// key is refused as invalid.
		fields.get(0).setText(" ");
		assertTrue(next(screen, false).contains("Please enter your information."));
		fields.get(0).setText("Kim");
		assertTrue(next(screen, false).contains("The license key is not valid."));

		// Without a vendor key the key field can be filled in; a typed key is refused too, and the
		// saved properties file is left unchanged.
		screen = screen(host(folder("key"), false, "TFO_CONFIGFOLDER", ".tfo-key", "TFO_INSTALL_TYPE", "0"));
		fields = fields(screen.createComponent(), new ArrayList<JTextField>());
		fields.get(2).setText(KEY);
		assertTrue(next(screen, false).contains("The license key is not valid."));
		assertEquals(saved, read(ini));
	}

	@Test
	public void serverInfoScreenSavesTheAddressForUninstall() throws Exception {
		File dir = folder("server");
		ServerInfoScreen screen = new ServerInfoScreen();
		// TFO_SERVER_INFO names the file inside the installation folder where an accepted Next
		// saves the address.
		screen.setInstallerContext(host(dir, false, "TFO_SERVER_INFO", "server.info").context);
		JTextField field = fields(screen.createComponent(), new ArrayList<JTextField>()).get(0);

		assertTrue(next(screen, false).contains("Please enter your information."));

		// The surrounding spaces are trimmed before the address is saved.
		field.setText("  office.example.com ");
		File info = new File(dir, "server.info");
		assertTrue(next(screen, true).contains("registered for uninstall: " + info));
		assertEquals("office.example.com", read(info));
	}

	private static LicenseKeyScreen screen(InstallerHost host) {
		LicenseKeyScreen screen = new LicenseKeyScreen();
		screen.setInstallerContext(host.context);
		return screen;
	}

	/** what Next printed, once it has been accepted or refused */
	private static String next(final AbstractInstallerScreen screen, final boolean accepted) throws Exception {
		return printed(new Callable<Object>() {
			public Object call() {
				assertEquals(accepted, screen.next());
				return null;
			}
		});
	}

	/**
	 * Collects text fields depth first in component order, so the indexes the tests use follow the
	 * screen's layout.
	 */
	private static List<JTextField> fields(Component component, List<JTextField> fields) {
		if (component instanceof JTextField) {
			fields.add((JTextField) component);
		} else if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				fields(child, fields);
			}
		}
		return fields;
	}
}
