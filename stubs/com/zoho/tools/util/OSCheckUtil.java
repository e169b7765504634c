package com.zoho.tools.util;

/**
 * Stand-in for the UpdateManager's OSCheckUtil: the platform as os.name and os.arch tell it.
 */
public class OSCheckUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindowsPlatform() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacPlatform() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean is64BitArchitecture() {
        return System.getProperty("os.arch", "").contains("64");
    }
}
