/*
 * File wrapper for root paths. It always reports itself as a directory and uses its whole path as
 * its name.
 */
package com.ixmedex.ui.field;

import java.io.File;

final class FileSystemRootFile extends File {

    public FileSystemRootFile(File file) {
        super(file, "");
    }

    public final boolean isDirectory() {
        return true;
    }

    public final String getName() {
        return getPath();
    }
}
