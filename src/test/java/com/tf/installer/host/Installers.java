package com.tf.installer.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;

/** Test support: installers made as the README says, run through the stand-in host. */
public class Installers {

	/** the test JVM's home (HOME and user.home, set in the build) */
	public static final File HOME = new File(System.getProperty("user.home"));

	/** a new, empty folder under target/ */
	public static File folder(String name) throws IOException {
		// Made absolute and kept under target/work. The temp-directory suffix keeps folders with
		// the same name apart.
		File work = new File("target/work").getAbsoluteFile();
		work.mkdirs();
		return Files.createTempDirectory(work.toPath(), name).toFile();
	}

	/** a host over the compiler variables given as key, value, key, value... */
	public static InstallerHost host(File installationDirectory, boolean unattended, String... keysAndValues) throws IOException {
		Properties variables = new Properties();
		// Arguments come in key, value pairs. An odd count throws, and a repeated key keeps its
		// last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			variables.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new InstallerHost(variables, installationDirectory, unattended);
	}

	/** runs the beans through the host and returns what was printed meanwhile */
	public static String run(final InstallerHost host, final String... beans) throws Exception {
		// Beans run in order and their results are dropped; only the printed text is returned.
		return printed(new Callable<Object>() {
			public Object call() throws Exception {
				for (String bean : beans) {
					host.run(bean);
				}
				return null;
			}
		});
	}

	/** what was printed while the work ran */
	public static String printed(Callable<?> work) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so nothing stays buffered. Output from other threads is captured too
		// while the work runs.
		System.setOut(new PrintStream(printed, true));
		try {
			work.call();
		} finally {
			// Restored even when the work throws, so later tests print normally.
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/**
	 * Lays out an installation directory as the installer leaves it for the custom actions: the
	 * packed jar in sys/package/pack200, the launchers ThinkFreeOffice and uninstall, the help
	 * archives, tfo.txp and the desktop entry in link/.
	 */
	public static File installation(String name) throws IOException {
		File dir = folder(name);
		File pack200 = new File(dir, "sys/package/pack200");
		pack200.mkdirs();
		File jar = new File(dir, "office.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("office/readme.txt"));
		out.write("ThinkFree Office".getBytes(StandardCharsets.UTF_8));
		out.close();
		// Only the packed, gzipped form is left; the plain jar is deleted below, just as the
		// custom actions find it.
		OutputStream packed = new GZIPOutputStream(new FileOutputStream(new File(pack200, "office.jar.pack.gz")));
		Pack200.newPacker().pack(new java.util.jar.JarFile(jar), packed);
		packed.close();
		jar.delete();
		// Both launchers get the same text, so a test can tell which ones an action rewrote.
		String launcher = "#!/bin/sh\n# install4j launcher ............................................................................\n";
		write(new File(dir, "ThinkFreeOffice"), launcher);
		write(new File(dir, "uninstall"), launcher);
		write(new File(dir, "sys/package/tfo.txp"), "tfo_version=3\n");
		write(new File(dir, "link/thinkfree-office.desktop"), "[Desktop Entry]\nName=ThinkFree Office");
		zip(new File(dir, "sys/help/help_linux.zip"), "index.html");
		// Both help archives exist, so a test can check which one an action keeps.
		zip(new File(dir, "sys/help/help_win.zip"), "index.html");
		return dir;
	}

	/** the entry names of a jar */
	public static String entries(File jar) throws IOException {
		JarInputStream in = new JarInputStream(Files.newInputStream(jar.toPath()));
		StringBuilder names = new StringBuilder();
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
			// Each name is followed by a space; a single entry reads "office/readme.txt ".
			names.append(entry.getName()).append(' ');
		}
		in.close();
		return names.toString();
	}

	public static void zip(File file, String entry) throws IOException {
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		out.putNextEntry(new JarEntry(entry));
		// The entry's content is the archive's own file name.
		out.write(file.getName().getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	public static void write(File file, String text) throws IOException {
		// Parent folders are created, and an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return read(Files.newInputStream(file.toPath()));
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end; 0 comes only from an empty buffer, which is never passed
		// here.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
