/*
 * Platform-dependent locations and identifiers, read from environment variables and system
 * properties on every call.
 */
package com.ixvara.mementofx.utils;

import java.io.File;

public class SystemUtils {

    private static final String APP_DIR_NAME = "dbapp";

    /**
     * The folder for the database, user config, reports and local files: %APPDATA%\dbapp on
     * Windows, ~/.dbapp elsewhere. It is created on first use.
     */
    public static File getAppDir() {
        String appData = System.getenv("APPDATA");
        // On Windows without APPDATA the home-directory form is used as well.
        File dir = isWindows() && appData != null
                ? new File(appData, APP_DIR_NAME)
                : new File(System.getProperty("user.home"), "." + APP_DIR_NAME);
        // Missing parent directories are created too.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A browser-style user agent describing this operating system and Java version, e.g.
     * "Mozilla/5.0 (Windows NT 10.0) Java/17.0.9".
     */
    public static String getUserAgent() {
        // Traced: macOS with os.version 14.2 gives "Macintosh; Intel Mac OS X 14_2", Linux on
        // amd64 gives "X11; Linux amd64".
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String platform;
        if (isWindows()) {
            platform = "Windows NT " + osVersion;
        } else if (osName.startsWith("Mac")) {
            platform = "Macintosh; Intel Mac OS X " + osVersion.replace('.', '_');
        } else {
            platform = "X11; " + osName + " " + System.getProperty("os.arch");
        }
        return "Mozilla/5.0 (" + platform + ") Java/" + System.getProperty("java.version");
    }

    private static boolean isWindows() {
        // Prefix test on os.name, so every Windows edition counts.
        return System.getProperty("os.name").startsWith("Windows");
    }
}
