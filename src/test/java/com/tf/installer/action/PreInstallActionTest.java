/*
 * Checks how the pre-install action treats a running office process, which it finds through a UDP
 * command port recorded under the user's config folder. With no answer the action goes on, and
 * without TFO_CONFIGFOLDER it returns false. In the running case a local UDP socket answers the
 * action's queries, and the installer runs as a child JVM driven through its console, because the
 * console reads that process's own stdin.
 */
package com.tf.installer.action;

import static com.tf.installer.host.Installers.HOME;
import static com.tf.installer.host.Installers.folder;
import static com.tf.installer.host.Installers.host;
import static com.tf.installer.host.Installers.read;
import static com.tf.installer.host.Installers.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tf.installer.host.InstallerHost;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class PreInstallActionTest {

	private static final String ACTION = "com.tf.installer.action.PreInstallAction";

	@Test
	public void goesOnWhenNoThinkFreeOfficeAnswers() throws Exception {
		assertEquals(true, host(folder("pre"), false, "TFO_CONFIGFOLDER", ".tfo-idle").run(ACTION));
	}

	@Test
	public void refusesWithoutTheConfigFolder() throws Exception {
		assertEquals(false, host(folder("pre"), false).run(ACTION));
	}

	@Test
	public void stopsWhenTheUserCancelsWhileThinkFreeOfficeRuns() throws Exception {
		// Bound to a free port on the loopback address; the ten-second timeout ends the answering
		// thread if no query arrives.
		final DatagramSocket office = new DatagramSocket(0, InetAddress.getByName(null));
		office.setSoTimeout(10000);
		Thread answering = new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					while (true) {
						DatagramPacket query = new DatagramPacket(buffer, buffer.length);
						office.receive(query);
						// Each query is sent back with QUERY_ replaced by REPLY_, so the reply
						// mirrors the query's text.
						String reply = new String(buffer, 0, query.getLength(), "UTF-8").replace("QUERY_", "REPLY_");
						office.send(new DatagramPacket(reply.getBytes("UTF-8"), reply.length(), query.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			}
		};
		answering.start();
		// The action finds the port in .cmdport under HOME/.tfo-running, the config folder named
		// in the variables file; the child JVM gets the same home through -Duser.home.
		write(new File(HOME, ".tfo-running/.cmdport"), office.getLocalPort() + "\n");
		File variables = new File(folder("pre"), "variables.properties");
		write(variables, "TFO_CONFIGFOLDER=.tfo-running\nsys.fullName=ThinkFree Office\n");
		// install4j's console talks on the process's own stdin and stdout: run the installer as its own process
		Process installer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME, InstallerHost.class.getName(),
				"-c", variables.getPath(), folder("pre").getPath(), ACTION).redirectErrorStream(true).start();
		try {
			// Answers c to the console prompt and closes stdin, so the console gets no further
			// input.
			installer.getOutputStream().write("c\n".getBytes());
			installer.getOutputStream().close();
			String printed = read(installer.getInputStream());
			assertTrue(printed, printed.contains("ThinkFree Office is currently running"));
			assertTrue(printed, printed.contains(ACTION + ": false"));
		} finally {
			// Closing the socket makes receive throw, which ends the answering thread.
			office.close();
		}
	}
}
