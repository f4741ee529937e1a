/*
 * Chooses a font configuration file for the detected Linux distribution, copies it from bundled
 * resources into the user's config folder, and points the sun.awt.fontconfig system property at
 * the copy. init drives the steps: detectFontConfigName maps a PlatformDetector check to a key in
 * the bundled properties, copyFontConfigFile extracts the named resource unless a copy already
 * exists, and applyFontConfig sets the property. A missing name or a failed copy leaves the
 * property unset.
 */
package com.tf.webtop.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class LinuxFontConfig {
    private static final String RESOURCE_DIR = "com/tf/webtop/launcher/resources/";
    private static final String PROPERTIES_NAME = "linuxfontconfig.properties";
    private static final String PROPERTIES_RESOURCE = RESOURCE_DIR + PROPERTIES_NAME;
    /**
     * Fixed at class load as user.home plus the tfo.configfolder property, ".tfo3" when that is
     * unset.
     */
    private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + System.getProperty("tfo.configfolder", ".tfo3");

    public static void init() {
        String fileName = detectFontConfigName();
        if (fileName == null)
            return;
        String path = copyFontConfigFile(fileName);
        if (path != null) {
            applyFontConfig(path);
        }
    }
    /**
     * Checks run in order and the first match wins, so variants come before their family:
     * isUbuntu8 precedes isUbuntu because an Ubuntu 8 system also passes isUbuntu. Returns null
     * when nothing matches or the properties lack the key.
     */
    private static String detectFontConfigName() {
        Properties props = loadProperties();
        if (PlatformDetector.isHancomMobile()) {
            return props.getProperty("HaansoftMobile");
        } else if (PlatformDetector.isLinpus()) {
            return props.getProperty("Linpus");
        } else if (PlatformDetector.isXandros()){
            return props.getProperty("Xandros");
        } else if (PlatformDetector.isHyperspace()){
            return props.getProperty("Hyperspace");
        }
        else if (PlatformDetector.isFedora()) {
            // "Fedora release 9" in /etc/issue parses to 9 and selects Fedora8; an issue line
            // without the release prefix gives -1 and selects Fedora.
            if (PlatformDetector.getFedoraVersion() >= 8) {
                return props.getProperty("Fedora8");
            } else {
                return props.getProperty("Fedora");
            }
        } else if (PlatformDetector.isHaansoft()) {
            return props.getProperty("HaanSoft");
        } else if (PlatformDetector.isBooyo()) {
            return props.getProperty("Booyo");
        } else if (PlatformDetector.isRedHat()) {
            return props.getProperty("RedHat");
        } else if (PlatformDetector.isUbuntu8()) {
            return props.getProperty("Ubuntu8");
        } else if (PlatformDetector.isUbuntu()) {
            return props.getProperty("Ubuntu");
        } else if (PlatformDetector.isDebian()) {
            return props.getProperty("Debian");
        } else if (PlatformDetector.isAsianux()) {
            // Asianux UMPC and Midinux share one configuration key.
            return props.getProperty("AsianuxUMPC");
        } else if (PlatformDetector.isMidinux()) {
            return props.getProperty("AsianuxUMPC");
        } else if(PlatformDetector.isMatchboxUbuntu()) {
            return props.getProperty("Ubuntu");
        } else {
            return null;
        }
    }
    private static Properties loadProperties() {
        // If the resource is absent, load receives null and throws; the catch then yields an empty
        // Properties, so every lookup returns null.
        InputStream is =  LinuxFontConfig.class.getClassLoader().getResourceAsStream(PROPERTIES_RESOURCE);
        Properties props = new Properties();
        try {
            props.load(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }
    private static void applyFontConfig(String path) {
        System.out.println("System.setProerty " +" sun.awt.fontconfig" + " = " + path);
        System.setProperty("sun.awt.fontconfig", path);
    }
    private static String copyFontConfigFile(String fileName) {
        String resultPath = CONFIG_DIR + File.separator + fileName;
        String resourcePath = RESOURCE_DIR + fileName;
        File result = new File(resultPath);
        // An existing file is reused without checking its content, so it must be deleted for a
        // changed resource to be copied again.
        if (!result.exists()) {
            File dir = new File(CONFIG_DIR);
            if(!dir.exists())
                dir.mkdir();
            try {
                InputStream is = LinuxFontConfig.class.getClassLoader().getResourceAsStream(resourcePath);
                if (is != null ) {
                    result.createNewFile();
                    OutputStream os = new FileOutputStream(result);
                    try {
                        copyStream(is, os);
                    } finally {
                        is.close();
                        os.close();
                    }
                } else {
                    // A missing resource returns null before any file is created.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.delete(); // a partial copy would be taken for a good one on the next start
                return null;
            }
        }
        return resultPath;
    }
    
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] b = new byte[10 * 1024];
        int len = -1;
        // read returns -1 at end of stream; each pass writes only the len bytes just read, up to
        // 10 KB.
        while ((len = is.read(b)) > -1) {
            os.write(b, 0, len);
        }
    }
}
