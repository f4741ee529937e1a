/*
 * Installer helpers that find a running instance by sending a UDP query to local ports and
 * matching the reply. They read Unix user homes from /etc/passwd and add or remove desktop
 * autostart entries and GNOME session-manual entries in each home. They also work out where the
 * license properties file goes, write encoded license values there, unpack Pack200 archives (plain
 * or gzipped) into jars and delete directory trees. Shared static state includes the lazily built
 * userHomes cache used by every for-all-users method, the reply buffer, the single unpacker and
 * iniFileName, which getLicenseFilePath may overwrite for all later calls.
 */
package com.tf.installer.action;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.WinEnvVars;
import com.tf.webtop.digest.LicenseEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.compress.java.util.jar.Pack200;

public class TfoInstallUtil {	
	/**
	 * Each probe waits at most this long for an answer, so a full scan of the 21 ports with
	 * nothing listening takes about 10.5 seconds.
	 */
	private static final int SOCKET_TIMEOUT_MS = 500;
	/**
	 * Shared by every sendQuery call; a reply is copied out into a new String before the method
	 * returns.
	 */
	private static byte[] receiveBuffer = new byte[1024];
	
	/**
	 * Null until getUserHomes first runs; after that the same table is returned, so later changes
	 * to /etc/passwd are not seen.
	 */
	private static Hashtable userHomes;

	/**
	 * Inclusive range probed when no port file gives a port: 39100 through 39120, which is 21
	 * ports.
	 */
	public static final int PORT_MIN = 39100;
	public static final int PORT_MAX = 39120;

	public static final String userName = System.getProperty("user.name");
		
	public static String userHome;
	static {
		// Outside Windows the HOME environment variable wins and the user.home property is only a
		// fallback; on Windows user.home is used directly.
		if (!Util.isWindows()) {
			String envHome = System.getenv("HOME");
			if (envHome != null) {
				userHome = envHome;
			} else {
				userHome = System.getProperty("user.home");
			}
		} else {
			userHome = System.getProperty("user.home");
		}
	}

	private final static String QUERY_PREFIX = "QUERY_TFO_RUNNING";
	private final static String REPLY_PREFIX = "REPLY_TFO_RUNNING";

	/**
	 * Both strings embed the current user name, for example "QUERY_TFO_RUNNING|<user>|", so only
	 * an instance that answers with the same user name counts as running.
	 */
	private final static String queryMessage = QUERY_PREFIX + "|" + userName + "|";
	private final static String replyMessage = REPLY_PREFIX + "|" + userName + "|";

	/**
	 * Not final: getLicenseFilePath replaces it when the TFO.INI.FILE compiler variable is set,
	 * and the new name stays in effect for every later call.
	 */
	static String iniFileName = "tfoini.properties";
	
	/**
	 * Property keys that saveLicense writes into the license file.
	 */
	static final String KEY_REGISTERED_NAME = "RegisteredName";
	static final String KEY_REGISTERED_ORG = "RegisteredOrg";
	static final String KEY_REGISTERED_KEY = "RegisteredKey";
	

	/**
	 * Sends the message as one UTF-8 datagram and waits for a single reply. It returns null for a
	 * negative port, a null message, a failure to resolve or encode, a timeout or any other I/O
	 * error.
	 */
	private static String sendQuery(String message, int port) {
		if (port < 0 || message == null) {
			return null;
		}
    	InetAddress address = null;
    	byte[] sendBuffer = null;
    	try {
    		// A null host name resolves to the loopback address, so the query never leaves the
    		// machine.
    		address = InetAddress.getByName(null);
    		sendBuffer = message.getBytes("UTF-8");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}

    	DatagramSocket sendSocket = null;
       	DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, address, port);
       	DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
    	try {
    		sendSocket = new DatagramSocket();
    		// The timeout must be set before receive; without it, receive would block indefinitely
    		// on a port where nothing answers.
    		sendSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
       		sendSocket.send(sendPacket);
       		sendSocket.receive(receivePacket);
    	} catch (IOException e) {
    		// A timeout arrives as SocketTimeoutException, which is an IOException, so "no answer"
    		// and a send failure both give null.
    		return null;
		} finally {
			if (sendSocket != null) {
				sendSocket.close();
    		}
    	}
    	// Only the received length is decoded, using the platform default charset; bytes past 1024
    	// are lost because of the buffer size.
    	return new String(receivePacket.getData(), 0, receivePacket.getLength());
    }

    
    private static boolean isRunningOnPort(int port) {
    	String reply = sendQuery(queryMessage, port);
    	// The reply is trimmed first, so trailing whitespace or a newline from the responder still
    	// matches.
    	if (reply != null && reply.trim().equals(replyMessage)) {
    		return true;
    	}
    	return false;
    }

    
    public static boolean isTfoRunning(final File applicationRoot) {
    	return isTfoRunningScan(applicationRoot, true);
    }

    
   	/**
   	 * The first line of .cmdport in the application root gives the port. If that port is positive,
   	 * only that port is probed. Otherwise, with scan true, ports PORT_MIN to PORT_MAX are tried in
   	 * order until one answers; with scan false, only PORT_MIN is tried.
   	 */
   	public static boolean isTfoRunningScan(final File applicationRoot, boolean scan) {
   		File cmdFile = new File(applicationRoot, ".cmdport");
   		int tfoPort = -1;

   		if (cmdFile.exists()) {
   			try {
   				BufferedReader reader = new BufferedReader(new FileReader(cmdFile));
   				String line = reader.readLine();
   				reader.close();
   				// An empty file makes readLine return null, and Integer.parseInt(null) throws
   				// NumberFormatException; that and non-numeric text both leave tfoPort at -1.
   				tfoPort = Integer.parseInt(line);
   			} catch (Exception e) {
   				System.out.println("Cannot read the port file");
   			}
   		}

   		// Zero and negative values count as "no port read" and fall through to scanning.
   		if (tfoPort > 0) {
			return isRunningOnPort(tfoPort);
   		} else if (scan) {
   			for(int p = PORT_MIN; p <= PORT_MAX; p++) {
   				if (isRunningOnPort(p)) {
   					return true;
   				}
   			}
   			return false;
   		} else {
   			return isRunningOnPort(PORT_MIN);
   		}
    }

    
    public static boolean showAppRunningDialog(Context ctx) throws UserCanceledException {
		   String message = MessageFormat.format(ctx.getMessage("UninstallAppRunningError"),
				   new Object[] { ctx.getCompilerVariable("sys.fullName") });
		   String[] options = new String[] {
               ctx.getMessage("ButtonOK"),
               ctx.getMessage("ButtonCancel")
           };
		   
           // Only the first option (OK) returns true; any other result, such as Cancel, gives
           // false.
           int result = Util.showOptionDialog(message, options, JOptionPane.WARNING_MESSAGE);
           return result == 0;
   		
   	}

   	
   	/**
   	 * Set user_name-user_home map. Exclude non-user accounts.
   	 */
   	public static Hashtable getUserHomes() {
		// Each line is split with returnDelims true, so every ':' comes back as its own token and
		// an empty field appears as a ':' where a value would be. Example:
		// "user:x:1000:1000::/home/user:/bin/bash" gives the name, skips the password and
		// separators, parses uid 1000, sees ':' for the empty comment field, reads home
		// "/home/user" and shell "/bin/bash", and is stored. A line with an empty password field
		// puts ':' where the uid is expected, fails to parse and is skipped. Lines with too few
		// tokens throw NoSuchElementException and are skipped.
		if (userHomes == null) {
			userHomes = new Hashtable();
			try {
				File passwordFile =  new File("/etc/passwd");
				if (passwordFile.exists()) {
					BufferedReader reader =  new BufferedReader(new FileReader(passwordFile));
					String line = null;
					while ((line = reader.readLine()) != null) {
						StringTokenizer stk = new StringTokenizer(line, ":", true);
						try {
							String userName = stk.nextToken(); // user name
							stk.nextToken();
							stk.nextToken();
							stk.nextToken();
							int uid = 0;
							try {
								uid = new Integer(stk.nextToken()); // user id
								stk.nextToken();
							} catch (NumberFormatException e) {
								continue;
							}
							stk.nextToken();
							stk.nextToken();
							// When the comment field has text, this token is that text and the
							// next call consumes the ':' after it.
							if (!stk.nextToken().equals(":")) { // skip a non-empty comment field
								stk.nextToken();
							}
							String home = stk.nextToken();
							if (home.equals(":")) { // in some cases there is no home directory
								continue;
							}
							stk.nextToken();
							String shell = null; // login shell
							if (stk.hasMoreTokens()) { // the login shell may be missing
								shell = stk.nextToken();
							}
							// store user account if it's not a system account
							if ( uid >= 500 && uid <= 60000 && (shell != null && !shell.endsWith("nologin")) ) {
								userHomes.put(userName, home);
							}
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					}
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The current user is always added when missing, so the table is never empty. Where
			// /etc/passwd does not exist, such as on Windows, this is the only entry.
			String defaultUser = System.getProperty("user.name");
			String defaultHome = System.getProperty("user.home");
			if (!userHomes.containsKey(defaultUser)) {
				userHomes.put(defaultUser, defaultHome);
			}
		}
		return userHomes;
   	}

   	
    /**
     * Remove Autostart repository. 
     */
    public static void removeAutostartForAllUsers(final File scriptFile) {
    	// Does nothing when the script file does not exist; otherwise each cached home is
    	// processed in turn.
    	if (scriptFile.exists()) {
    		Hashtable homes = getUserHomes();
    		for (Iterator iter = homes.keySet().iterator(); iter.hasNext();) {
    			String user = (String) iter.next();
    			removeAutostartFile((String)homes.get(user), scriptFile);
    		}
    	}
    }

    
    public static void removeAutostartByNameForAllUsers(final String exec) {
    	if (exec != null) {
    		Hashtable homes = getUserHomes();
    		for (Iterator iter = homes.keySet().iterator(); iter.hasNext();) {
    			String user = (String) iter.next();
    			removeAutostartByName((String)homes.get(user), exec);
    		}
    	}
    }

    
    public static void removeAutostartFile(final String home, final File scriptFile) {
    	removeAutostart(home, scriptFile, null);
    }
    
    public static void removeAutostartByName(final String home, final String exec) {
    	removeAutostart(home, null, exec);
    }

    /**
     * Without an explicit exec, the Exec= value is taken from the script file as everything after
     * the first '='. If the file cannot be read, thisExec stays null and only the two file
     * deletions run.
     */
    private static void removeAutostart(final String home, final File scriptFile, final String exec) {
		String thisExec = null;
		if (exec == null) {
			BufferedReader reader = null;
	    	try {
	    		reader = new BufferedReader(new FileReader(scriptFile));
	    		String line = null;
	    		while ((line = reader.readLine()) != null) {
	    			if (line.startsWith("Exec=")) {
	    				thisExec = line.substring(line.indexOf("=") + 1);	
	    				break;
	    			}
	    		}
	    	} catch (Exception e) {
	    	} finally {
	    		if (reader != null) {
	    			try {
	    				reader.close();
	    			} catch (Exception e) {
	    			}
	    		}
	    	}
		} else {
			thisExec = exec;
		}

		// Step 1. Delete KDE desktop autostart
    	String[] cmdStr = null;
    	// With a script file, its own name is removed; otherwise a fixed default desktop file name
    	// is used. Failures of rm, such as a missing file, are ignored, and waitFor keeps the
    	// steps in order.
    	if (scriptFile != null) {
    		cmdStr = new String[] { "rm", home + "/.kde/Autostart/" + scriptFile.getName() };
    	} else {
    		cmdStr = new String[] { "rm", home + "/.kde/Autostart/thinkfree-office.desktop" };
    	}
    	try {
    		Process p = Runtime.getRuntime().exec(cmdStr);
    		p.waitFor();
    	} catch (Exception e) {
    	}

    	// Step 2. Delete ~/.config/autostart entry
    	if (scriptFile != null) {
    		cmdStr = new String[] { "rm", home + "/.config/autostart/" + scriptFile.getName() };
    	} else {
    		cmdStr = new String[] { "rm", home + "/.config/autostart/thinkfree-office.desktop" };
    	}
    	try {
    		Process p = Runtime.getRuntime().exec(cmdStr);
    		p.waitFor();
    	} catch (Exception e) {
    	}

    	// Step 3. Delete from manual-session of GNOME
    	if (thisExec != null) {
    		// Reads the session file into memory. The num_clients value is lowered by one, and the
    		// leading number of a line ending with the exec becomes delPriority; if several lines
    		// match, the last one wins.
    		Vector gnomeSession = new Vector();
    		int delPriority = -1;
    		File manual_session = new File(home, ".gnome2/session-manual");
    		File manual_session_backup = new File(home, ".gnome2/session-manual_backup");
    		if (manual_session.exists()) {
    			BufferedReader reader = null;
    	    	try {
    	    		reader = new BufferedReader(new FileReader(manual_session));
    	    		String line = null;
    	    		String num_clients = "num_clients=";
    	    		while ((line = reader.readLine()) != null) {
    	    			if (line.startsWith(num_clients)) {
    	    				String clStr = line.substring(line.indexOf("=") + 1).trim();		
    		    			int clInt = new Integer(clStr).intValue();
    		    			gnomeSession.add(num_clients + (clInt - 1)); // store new "num_clients"
    	    			} else {
    	    				if (line.endsWith(thisExec)) {
    	    					delPriority = new Integer(line.substring(0, line.indexOf(","))).intValue();
    	    				}
    	    				gnomeSession.add(line);
    	    			}
    	    		}
    	    	} catch (Exception e) {
    	    	} finally {
    	    		if (reader != null) {
    	    			try {
    	    				reader.close();
    	    			} catch (Exception e) {
    	    			}
    	    		}
    	    	}
    	    	// write new contents to the 'manual_session' file
    	    	if (delPriority > -1) {
    	    		// The old file is kept as the backup; writing in append mode to the
    	    		// now-missing path creates a new file.
    	    		manual_session.renameTo(manual_session_backup);
    	    		BufferedWriter writer = null;
    	    		try {
    	    			writer = new BufferedWriter(new FileWriter(manual_session, true));
        	    		for (Iterator iter = gnomeSession.iterator(); iter.hasNext();) {
        	    			String s = (String) iter.next();
        	    			try {
        	    				// Lines without a numeric prefix, such as "[Default]" or
        	    				// "num_clients=2", throw NumberFormatException here and are
        	    				// written unchanged.
        	    				String num = s.split(",")[0];
        	    				int p = new Integer(num).intValue();
        	    				if (delPriority == p) { // skip the deleted script
        	    					continue;
        	    				} else if (delPriority < p) { // change priority for all the scripts with priority > deleted_script_priority
        	    					s = (p - 1) + s.substring(num.length());
        	    				}
        	    			} catch (NumberFormatException nfe) {
        	    			}
    	    				writer.write(s);
    	    				writer.newLine();
						}
    	    			writer.flush();
    	    		} catch (IOException ioe) {
    	    		} finally {
    	    			if (writer != null) {
	    	    			try {
	    	    				writer.close();
	    	    			} catch (Exception e) {
	    	    			}
	    	    		}
    	    		}
    	    		
    	    	}
    		}
    	}
    }

    
    /**
     * Add Autostart repository. 
     */
    public static void addAutostartForAllUsers(final File scriptFile) {
    	if (scriptFile.exists()) {
    		Hashtable homes = getUserHomes();
    		for (Iterator iter = homes.keySet().iterator(); iter.hasNext();) {
    			String user = (String) iter.next();
    			addAutostart((String)homes.get(user), scriptFile);
    		}
    	}
    }

    
    /**
     * Copies the script into the KDE and ~/.config autostart directories, creating them first,
     * then registers the Exec= command as a new GNOME session-manual client.
     */
    public static void addAutostart(final String home, final File scriptFile) {
    	// get the executable of the application
		String thisExec = null;
		BufferedReader reader = null;
    	try {
    		reader = new BufferedReader(new FileReader(scriptFile));
    		String line = null;
    		while ((line = reader.readLine()) != null) {
    			if (line.startsWith("Exec=")) {
    				thisExec = line.substring(line.indexOf("=") + 1);	
    				break;
    			}
    		}
    	} catch (Exception e) {
    	} finally {
    		if (reader != null) {
    			try {
    				reader.close();
    			} catch (Exception e) {
    			}
    		}
    	}

    	// Step 1. Add KDE desktop autostart
    	File kdeAutostartDir = new File(home + "/.kde/Autostart");
    	if (!kdeAutostartDir.exists()) {
    		kdeAutostartDir.mkdirs();
    	}
    	// cp runs as an external process; its failures are ignored, and waitFor makes the copy
    	// finish before the next step.
    	String[] cmdStr = { "cp", scriptFile.getAbsolutePath(), kdeAutostartDir.getAbsolutePath() };
    	try {
    		Process p = Runtime.getRuntime().exec(cmdStr);
    		p.waitFor();
    	} catch (Exception e) {
    	}

    	// Step 2. Add ~/.config/autostart entry
    	File autostartDir = new File(home + "/.config/autostart");
    	if (!autostartDir.exists()) {
    		autostartDir.mkdirs();
    	}
    	String[] cmdStr2 = { "cp", scriptFile.getAbsolutePath(), autostartDir.getAbsolutePath() };
    	try {
    		Process p = Runtime.getRuntime().exec(cmdStr2);
    		p.waitFor();
    	} catch (Exception e) {
    	}

    	// Step 3. Add to manual-session of GNOME
    	if (thisExec != null) {
    		Vector gnomeSession = new Vector();
    		int currNumClients = -1;
    		File manual_session = new File(home, ".gnome2/session-manual");
    		File manual_session_backup = new File(home, ".gnome2/session-manual_backup");
    		if (manual_session.exists()) {
    			BufferedReader reader2 = null;
    	    	try {
    	    		reader2 = new BufferedReader(new FileReader(manual_session));
    	    		String line = null;
    	    		String num_clients = "num_clients=";
    	    		while ((line = reader2.readLine()) != null) {
    	    			if (line.startsWith(num_clients)) {
    	    				String clStr = line.substring(line.indexOf("=") + 1).trim();	
    		    			currNumClients = new Integer(clStr).intValue();
    		    			// The new client takes the old count as its index. Example:
    		    			// num_clients=2 becomes num_clients=3, and the new lines start with
    		    			// "2,".
    		    			gnomeSession.add(num_clients + (currNumClients + 1)); // store new "num_clients"
    	    			} else {
    	    				gnomeSession.add(line);
    	    			}
    	    		}
    	    	} catch (Exception e) {
    	    	} finally {
    	    		if (reader2 != null) {
    	    			try {
    	    				reader2.close();
    	    			} catch (Exception e) {
    	    			}
    	    		}
    	    	}
    	    	// The backup is made only when the file existed; the writer below then creates a
    	    	// new file in append mode.
    	    	manual_session.renameTo(manual_session_backup);
    		}
    		// This also applies when the file existed but had no num_clients line; in that case
    		// the header is appended after the copied lines and the new client gets index 0.
    		if (currNumClients < 0) { // currNumClients was not read - this is the first script for this user
    			gnomeSession.add("[Default]");
    			gnomeSession.add("num_clients=1");	
    			currNumClients = 0;
    		}
    		// write new contents to the 'manual_session' file
    		BufferedWriter writer = null;
    		try {
    			writer = new BufferedWriter(new FileWriter(manual_session, true));
	    		for (Iterator iter = gnomeSession.iterator(); iter.hasNext();) {
	    			String s = (String) iter.next();
	    			writer.write(s);
	    			writer.newLine();
				}
	    		writer.write(currNumClients + ",RestartStyleHint=3");
	    		writer.newLine();
	    		writer.write(currNumClients + ",Priority=50");
	    		writer.newLine();
	    		// The last line is written without a trailing newline.
	    		writer.write(currNumClients + ",RestartCommand=" + thisExec);
	    		writer.flush();
    		} catch (IOException ioe) {
    		} finally {
    			if (writer != null) {
	    			try {
	    				writer.close();
	    			} catch (Exception e) {
	    			}
	    		}
    		}
    	}
    }

    
   	/**
   	 * Get the full path to the <code>iniFileName</code> file (tfoini.properties by default)
   	 */
   	public static String getLicenseFilePath(final InstallerContext ctx) {
		// Each platform reads its own compiler variable. On Windows, "windir" maps to the system32
		// folder under %windir%, "user.home" falls back to the default, and a value starting with
		// '.' is taken relative to the installation directory after the dot is dropped (".conf"
		// gives <installdir>/conf). Any other value, and every Mac or Linux value, is used as
		// given.
		String targetDir = null;
		if (Util.isWindows()) {
			targetDir = ctx.getCompilerVariable("TFO_SYS_DIR_WIN");
			if (targetDir != null) {
				if (targetDir.equalsIgnoreCase("windir")) {
					targetDir = WinEnvVars.getenv(targetDir) + File.separatorChar + "system32";
				} else if (targetDir.equalsIgnoreCase("user.home")) { // use the user's home directory
					targetDir = null;
				} else if (targetDir.startsWith(".")) { // subdir of the installation directory
					File dir = new File(ctx.getInstallationDirectory(), targetDir.substring(1));
					targetDir = dir.getAbsolutePath();
				}
			}
		} else if (Util.isMacOS()) {
			targetDir = ctx.getCompilerVariable("TFO_SYS_DIR_MAC");
		} else {
			targetDir = ctx.getCompilerVariable("TFO_SYS_DIR_LINUX");
		}
		if (targetDir == null) { // default: config folder in the user's home directory
			String configDirName = ctx.getCompilerVariable("TFO_CONFIGFOLDER");
			if (configDirName == null) {
				configDirName = ".tfo3";
			}
			// The default uses the user.home property, not the userHome field, so HOME is not
			// consulted here.
			File d = new File(System.getProperty("user.home"), configDirName);
			targetDir = d.getAbsolutePath();
		}

		String tfoIni = ctx.getCompilerVariable("TFO.INI.FILE");
		if (tfoIni != null) {
			iniFileName = tfoIni;
		}
		// Example with the defaults on Linux: <user.home>/.tfo3/tfoini.properties.
		return targetDir + File.separator + iniFileName;
   	}
   	
   	
    /**
     * Save the license information to the local file.
     */
    public static boolean saveLicense(final InstallerContext ctx, final String name, final String org, final String key) {
		try {
			Properties props = new Properties();
			// Each value is passed through LicenseEncoder.encode before it is stored.
			props.put(KEY_REGISTERED_NAME, LicenseEncoder.encode(name));
			props.put(KEY_REGISTERED_ORG, LicenseEncoder.encode(org));
			props.put(KEY_REGISTERED_KEY, LicenseEncoder.encode(key));
			
			String liPath = getLicenseFilePath(ctx);
			File liFile = new File(liPath);
			File parentDir = liFile.getParentFile();
			// Missing parent directories are created so the file can be written at a path that
			// does not exist yet.
			if (!parentDir.exists()) {
				// create the parent directory if it doesn't exist
				parentDir.mkdirs();
			}			
			props.store(new FileOutputStream(liFile), "TFO License");
			return true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any I/O failure, including on the path or the write, is reported by returning false
			// after printing the trace.
			return false;
		}    
	}
	
	/**
	 * A single unpacker shared by unpackGzPack200 and unpackPack200.
	 */
	private static Pack200.Unpacker unpacker = Pack200.newUnpacker();

	/**
	 * The unpacker logs to System.out and closes it when it is done: lend it a stream of its own.
	 */
	private static void unpack(InputStream in, JarOutputStream out) throws IOException {
		PrintStream console = System.out;
		// Whatever the unpacker prints goes into a discarded buffer; the finally block restores
		// the real console even when unpacking throws.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			unpacker.unpack(in, out);
		} finally {
			System.setOut(console);
		}
	}

    /**
	 * packed gzip 압축된 파일을 푼다. 
	 * @throws java.io.IOException 
	 */
	public static void unpackGzPack200(File src, File dst) throws IOException {
		// Data flows from the file through gzip decompression with a 4096-byte buffer into the
		// unpacker, which writes the jar.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
		GZIPInputStream gIn = new GZIPInputStream(in, 4096);
		JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
		
		try {
			unpack(gIn, out);
		} finally {
			in.close();
			gIn.close();
			out.close();
		}
	}
	
	
	/**
	 * Pack200으로 압축된 파일을 푼다.<br>
	 * @throws java.io.IOException 
	 */
	public static void unpackPack200(File src, File dst) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
		JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(dst)));
		
		try {
			unpack(in, out);
		} finally {
			out.close();
			in.close();
		}
	}

	
	/**
	 * delete recursively
	 */
	public static void deleteRecursively(File toDelete) {
		// use Unix command when possible
		if(!Util.isWindows()) {
			// On non-Windows systems rm -rf is run on the canonical path and the method returns
			// once it finishes, whatever its exit status; the Java fallback runs only if building
			// the path or starting the process throws.
			try {
				String[] cmdElements = new String[3];
				cmdElements[0] = "rm";
				cmdElements[1] = "-rf";
				cmdElements[2] = toDelete.getCanonicalPath();
				final Process p = Runtime.getRuntime().exec(cmdElements);
				p.waitFor();
				return;
			} catch (Exception e) {
				// can't use Unix command, fall back to Java implementation
			}
		}
		// The fallback deletes files inside a directory and recurses into subdirectories; a plain
		// file passed in directly is left in place here.
		if (toDelete.exists() && toDelete.isDirectory()) {
			File[] children = toDelete.listFiles();
	        for (int i = 0; i < children.length; i++) {
	        	if (children[i].isFile()) {
	        		children[i].delete();
	        	} else {
	        		deleteRecursively(children[i]);
	        	}
	        }
	        // The directory is deleted last because File.delete only succeeds on an empty
	        // directory.
	        toDelete.delete();
        }
	}
}
