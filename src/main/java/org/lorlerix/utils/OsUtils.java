/*
 * Operating-system helpers: the platform file separator and a Windows check by the os.name prefix.
 */
package org.lorlerix.utils;

import java.io.File;

public class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
