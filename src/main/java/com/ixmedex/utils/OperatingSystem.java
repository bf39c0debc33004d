/*
 * Lazily detects the host OS from the os.name property and the runtime version from java.version,
 * caching each in a static field on first request.
 */
package com.ixmedex.utils;

/**
 * Detects the operating system and the running Java version.
 */
public final class OperatingSystem {
    private static String osName;
    private static JavaVersion javaVersion;
    /**
     * -1 marks the type as not yet resolved, and each detected value is one of the positive
     * constants below.
     */
    private static byte osType = -1;

    public static byte getOsType() {
        if (OperatingSystem.osType < 0) {
            if (osName == null) osName = System.getProperty("os.name").toLowerCase();
            // Checks run in order, and anything not matched as Windows, Mac or Solaris is treated
            // as Linux.
            if (osName.indexOf("windows") >= 0) osType = OS_WIN;
            else if (osName.indexOf("mac") >= 0) osType = OS_MAC;
            else if (osName.indexOf("solaris") >= 0) osType = OS_SOLARIS;
            else osType = OS_LINUX;
        }
        return osType;
    }

    public static JavaVersion getJavaVersion() {
        if (javaVersion == null) {
            String jv = System.getProperty("java.version");
            if (jv != null) javaVersion = new JavaVersion(jv);
        }
        return javaVersion;
    }

    public static final byte OS_SOLARIS = 1;
    public static final byte OS_LINUX = 2;
    public static final byte OS_MAC = 3;
    public static final byte OS_WIN = 4;
}
