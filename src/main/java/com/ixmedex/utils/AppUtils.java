/*
 * Resolves relative paths against the process working directory and reads or writes files there
 * through FileUtils, including the client id and version files that UpdateProtocol names. Each
 * path-taking method goes through getRelativeToHomeOrAppDirectory, so the working directory is
 * read anew on each call.
 */
package com.ixmedex.utils;

import com.ixmedex.updater.UpdateProtocol;

import java.io.File;

/**
 * Paths and files of the application directory, the working directory the program started in.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static File getHomeDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    public static File getRelativeToHomeOrAppDirectory(final String path) {
        return new File(getHomeDirectory(), path);
    }

    /**
     * Replaces the characters a file name may not hold, e.g. "AC/DC: Live?" gives "AC_DC_ Live_".
     */
    public static String cleanName(final String name) {
        // Control characters become underscores too. Trimming runs after the replacement, so it
        // drops only spaces at the ends.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    public static String getClientId() {
        final String id = getFileAsStringFromHome(UpdateProtocol.CLIENT_ID);
        // A null read result passes through; otherwise surrounding white space, such as a trailing
        // newline, is trimmed.
        return id == null ? null : id.trim();
    }

    public static String getClientVersion() {
        // Unlike the client id, the version text is returned untrimmed.
        return getFileAsStringFromHome(UpdateProtocol.VERSION);
    }

    public static String getFileAsStringFromHome(final String path) {
        return FileUtils.readText(getRelativeToHomeOrAppDirectory(path));
    }

    public static byte[] getFileAsByteArrayFromHome(final String path) {
        return FileUtils.readBytes(getRelativeToHomeOrAppDirectory(path));
    }

    public static boolean writeToHome(final String path, final String text) {
        return FileUtils.writeText(getRelativeToHomeOrAppDirectory(path), text);
    }

    public static boolean writeToHome(final String path, final byte[] data) {
        return FileUtils.writeBytes(getRelativeToHomeOrAppDirectory(path), data);
    }
}
